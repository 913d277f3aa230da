/*
 * Wraps an iFlytek SpeechRecognizer as a single shared instance driven from Unity. setContent
 * initializes the SDK utility, the recognizer and a reusable toast, and must precede
 * StartRecognize, StopRecognize and CancelRecognize. StartRecognize clears partial results, resets
 * parameters and starts listening. Each onResult stores its partial text keyed by the result's sn
 * field and rebuilds voiceResult; the last one sends the joined text to Unity as SpeechResult.
 * Errors and speech begin or end only show toasts, while setup failures are reported to Unity.
 */
package xin.unwrap.xiami.speech;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import xin.unwrap.xiami.util.JsonParser;
import xin.unwrap.xiami.util.UnityUtil;

public class SpeechManager
{
	private static SpeechManager m_instance = null;
	private Activity mContext;
	/**
	 * Holds the latest joined text; it is sent to Unity only when isLast is true.
	 */
	private static String voiceResult;
	private SpeechRecognizer mIat;
	/**
	 * Insertion order keeps the sn keys in arrival order, and a repeated sn replaces its text in
	 * place.
	 */
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	private Toast mToast;
	
	public static SpeechManager instance()
	{
		if (m_instance == null)
		{
			m_instance = new SpeechManager();
		}
		return m_instance;
	}

	@SuppressLint("ShowToast")
	public void setContent(Activity act)
	{
		mContext = act;
		// A null activity reports the problem to Unity and leaves mIat unset.
		if (mContext != null)
		{
			try
			{
				SpeechUtility.createUtility(mContext, "appid=YOUR_IFLYTEK_APP_ID");
				mIat = SpeechRecognizer.createRecognizer(mContext, mInitListener);
				mToast= Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
			}
			catch (Exception e)
			{
				UnityUtil.SendMessage2Unity("SpeechResult", "create speech error.");
			}
		}
		else
		{
			UnityUtil.SendMessage2Unity("SpeechResult", "setContent is null");
		}
	}

	/**
	 * Holds the last return code of startListening; any nonzero value is shown as a tip.
	 */
	int ret = 0;
	
	public void StartRecognize()
	{
		// Clearing stops a new session from appending the previous session's text.
		mIatResults.clear();
		setParam();
		ret = mIat.startListening(mRecognizerListener);
		if (ret != 0) 
		{
			showTip("听写失败,错误码：" + ret);
		}
	}

	public void StopRecognize()
	{
		mIat.stopListening();
	}
	
	public void CancelRecognize()
	{
		mIat.cancel();
	}
	
	private RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() 
		{
			showTip("开始说话");
		}

		@Override
		public void onError(SpeechError error) 
		{
			// Shown only as a toast; this callback sends nothing to Unity.
			showTip(error.getPlainDescription(true));
		}

		@Override
		public void onEndOfSpeech() 
		{
			showTip("结束说话");
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) 
		{
			printResult(results);
			if (isLast)
			{
				// 最后的结果
				UnityUtil.SendMessage2Unity("SpeechResult", voiceResult);
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) 
		{
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) 
		{
		}
	};

	
	/**
	 * Reuses one Toast so new text replaces the old; it needs setContent to have succeeded.
	 */
	private void showTip(String str)
	{
		mToast.setText(str);
		mToast.show();
	}
	
	private InitListener mInitListener = new InitListener()
	{
		@Override
		public void onInit(int code)
		{
			if (code != 0)
			{
				showTip("初始化失败,错误码："+code);
			}
		}
	};
	
	/**
	 * 参数设置
	 */
	private void setParam()
	{
		// 清空参数
		mIat.setParameter("params", null);
		
		// 设置听写领域
		mIat.setParameter("domain", "iat");
		
		// 设置语言
		mIat.setParameter("language", "zh_cn");
		// 设置语言区域
		mIat.setParameter("accent", "mandarin");
		
		// 设置音频保存格式和路径
		mIat.setParameter("audio_format", "wav");
		String saveFileName = "/msc/iat.wav";
		// The recording is written under external storage at /msc/iat.wav.
		mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory()+ saveFileName);
	}
	
	private void printResult(RecognizerResult results)
	{
		String text = JsonParser.parseIatResult(results.getResultString());
		
		// If parsing fails, sn stays null and the text is stored under the single null key the map
		// allows.
		String sn = null;
		// 读取json结果中的sn字段
		try 
		{
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		mIatResults.put(sn, text);
		
		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) 
		{
			resultBuffer.append(mIatResults.get(key));
		}
		
		voiceResult = resultBuffer.toString();
	}
}
