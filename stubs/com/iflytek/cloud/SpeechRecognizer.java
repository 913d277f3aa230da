// Stand-in for iFlytek MSC's recogniser, the microphone and the cloud behind it (none can be had
// here). What the microphone hears comes in through hear(); stopListening() delivers each phrase
// heard as one dictation result in iFlytek's JSON.
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpeechRecognizer
{
	public static final int ERROR_NO_UTILITY = 21001;
	public static final int ERROR_NO_SPEECH = 10118;

	private static SpeechRecognizer recognizer;
	private final HashMap<String, String> params = new HashMap<String, String>();
	private final List<String> heard = new ArrayList<String>();
	private RecognizerListener listener;

	public static SpeechRecognizer createRecognizer(Context context, InitListener initListener)
	{
		recognizer = new SpeechRecognizer();
		initListener.onInit(SpeechUtility.getUtility() == null ? ERROR_NO_UTILITY : 0);
		return recognizer;
	}

	/**
	 * The microphone: a phrase heard while the recogniser listens; ignored otherwise.
	 */
	public static void hear(String phrase)
	{
		if (recognizer != null && recognizer.listener != null)
		{
			recognizer.heard.add(phrase);
		}
	}

	/**
	 * Parameters are stored but never read in this stub, so they change nothing, unlike iFlytek's
	 * recogniser, whose engine, language and result format follow them.
	 */
	public boolean setParameter(String key, String value)
	{
		// "params" set to null clears every parameter.
		if ("params".equals(key) && value == null)
		{
			params.clear();
		}
		else
		{
			params.put(key, value);
		}
		return true;
	}

	public int startListening(RecognizerListener listener)
	{
		heard.clear();
		this.listener = listener;
		listener.onBeginOfSpeech();
		return 0;
	}

	/**
	 * Here results are delivered at once on the calling thread, unlike iFlytek's recogniser, which
	 * calls back after its cloud answers.
	 */
	public void stopListening()
	{
		RecognizerListener session = listener;
		if (session == null)
		{
			return;
		}
		listener = null;
		session.onEndOfSpeech();
		if (heard.isEmpty())
		{
			session.onError(new SpeechError(ERROR_NO_SPEECH, "no speech was heard"));
			return;
		}
		for (int i = 0; i < heard.size(); i++)
		{
			boolean last = i == heard.size() - 1;
			session.onResult(new RecognizerResult(toResultJson(i + 1, heard.get(i), last)), last);
		}
	}

	public void cancel()
	{
		listener = null;
		heard.clear();
	}

	/**
	 * {"sn":1,"ls":false,"ws":[{"cw":[{"w":"word "}]}, ...]}: a ws entry for each word of the
	 * phrase, each word keeping the space after it.
	 */
	private static String toResultJson(int sn, String phrase, boolean last)
	{
		try
		{
			JSONArray ws = new JSONArray();
			for (String word : phrase.split("(?<= )"))
			{
				JSONObject candidate = new JSONObject().put("w", word);
				ws.put(new JSONObject().put("cw", new JSONArray().put(candidate)));
			}
			return new JSONObject().put("sn", sn).put("ls", last).put("ws", ws).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
