/*
 * Routes share requests from a Unity game to WeChat or QQ through a single shared instance.
 * setContent must run first: it stores the activity, captures an application context, and creates
 * the Tencent client and the QQ result listener. onActivityResult then feeds QQ results to that
 * listener, which shows a toast and reports success or failure back to Unity. WeChat webpage
 * shares attach the app icon, found by reflection on R, as a shrunken thumbnail. WeChat image
 * shares download the picture over HTTP, shrink it under a byte limit and send it through
 * PayUtils.wxApi.
 */
package xin.unwrap.xiami.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import xin.unwrap.xiami.pay.PayUtils;
import xin.unwrap.xiami.util.UnityUtil;
import xin.unwrap.xiami.util.Util;

public class ShareUtil
{
    public enum SharePlatform
    {
        Unknown,
        WeChat,
        WeChatMonents,
        QQ,
        QZone
    }

    /**
     * Callers pass an int that indexes this array, and its order matches the enum, so 0 is
     * Unknown, 1 WeChat, 2 moments, 3 QQ and 4 QZone; any index outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static SharePlatform[] platformList = new SharePlatform[]
    { SharePlatform.Unknown, SharePlatform.WeChat, SharePlatform.WeChatMonents, SharePlatform.QQ, SharePlatform.QZone };

    /**
     * Limits for getShareBitmap, measured against Bitmap.getByteCount (decoded pixel memory):
     * 32768 bytes for thumbnails and 2097152 bytes for full images.
     */
    int MAX_SIZE_THUMBNAIL_BYTE = 32 * 1024;
    int MAX_SIZE_LARGE_BYTE = 2 * 1024 * 1024;
    /**
     * Static so that the static GetIdFromR can read it; it is set by the first setContent call and
     * kept afterwards.
     */
    private static Context context;
    private static ShareUtil m_instance = null;
    private Activity mActivity;
    private Tencent mTencent;
    private String mAssetDomain;
    private QQUiListenerWrap m_QQListener;

    /**
     * Creates the instance lazily without synchronization, so calls are assumed to come from one
     * thread.
     */
    public static ShareUtil instance()
    {
        if (m_instance == null)
        {
            m_instance = new ShareUtil();
        }
        return m_instance;
    }

    /**
     * Must run before any share or onActivityResult call, because it creates mTencent and
     * m_QQListener; each call replaces both along with the activity.
     */
    @SuppressLint("ShowToast")
    public void setContent(Activity act)
    {
        mActivity = act;
        if (context == null)
        {
            context = UnityPlayer.currentActivity.getApplicationContext();
        }

        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        m_QQListener = new QQUiListenerWrap();
    }

    /**
     * The host activity must forward its onActivityResult here so the Tencent SDK can deliver the
     * QQ share outcome to m_QQListener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Tencent.onActivityResultData(requestCode, resultCode, data, m_QQListener);
    }

    /**
     * Used as the prefix of the QQ share image URL, so set it before a webpage is shared to QQ or
     * QZone.
     */
    public void setAssetDomain(String domain)
    {
        mAssetDomain = domain;
    }

    /**
     * WeChat maps to the session scene and moments to the timeline scene; QQ and QZone both call
     * shareWebpageToQQ, which tells them apart by the type passed in, and Unknown does nothing.
     */
    public void shareWebpage(int platform, String shareTitle, String shareUrl, String shareDescribe)
    {
        SharePlatform platformType = platformList[platform];
        if (platformType == SharePlatform.WeChat)
        {
            shareWebpageToWeChat(shareTitle, shareUrl, shareDescribe, SendMessageToWX.Req.WXSceneSession);
        }
        else if (platformType == SharePlatform.WeChatMonents)
        {
            shareWebpageToWeChat(shareTitle, shareUrl, shareDescribe, SendMessageToWX.Req.WXSceneTimeline);
        }
        else if (platformType == SharePlatform.QQ)
        {
            shareWebpageToQQ(shareTitle, shareUrl, shareDescribe, platformType);
        }
        else if (platformType == SharePlatform.QZone)
        {
            shareWebpageToQQ(shareTitle, shareUrl, shareDescribe, platformType);
        }
    }

    /**
     * Handles only the two WeChat scenes; QQ, QZone and Unknown indices fall through with no share
     * and no message to Unity.
     */
    public void shareImage(int platform, String imgUrl)
    {
        SharePlatform platformType = platformList[platform];
        if (platformType == SharePlatform.WeChat)
        {
            shareImageToWeChat(imgUrl, SendMessageToWX.Req.WXSceneSession);
        }
        else if (platformType == SharePlatform.WeChatMonents)
        {
            shareImageToWeChat(imgUrl, SendMessageToWX.Req.WXSceneTimeline);
        }
    }

    private void shareWebpageToQQ(String shareTitle, String shareUrl, String shareDescribe, SharePlatform platformType)
    {
        final Bundle bundle = new Bundle();
        // The bundle is handed to Tencent.shareToQQ, and the result comes back later through
        // m_QQListener via onActivityResult.
        bundle.putInt("req_type", 1);
        bundle.putString("title", shareTitle);
        bundle.putString("targetUrl", shareUrl);
        bundle.putString("summary", shareDescribe);
        bundle.putString("imageUrl", mAssetDomain + "/share/app_icon.png");
        if (platformType == SharePlatform.QZone)
        {
            // Ask the QQ client to also open the QZone share dialog
            bundle.putInt("cflag", 1);
        }

        mTencent.shareToQQ(mActivity, bundle, m_QQListener);
    }

    private void shareImageToQQ(String imgUrl, SharePlatform platformType)
    {

    }

    private void shareWebpageToWeChat(String shareTitle, String shareUrl, String shareDescribe, int scene)
    {
        final WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareTitle;
        msg.description = shareDescribe;

        Resources re = UnityPlayer.currentActivity.getResources();
        // A result of -1 means the reflective lookup failed, so the message is sent without
        // thumbData.
        int id = GetIdFromR("drawable", "app_icon");
        if (id != -1)
        {
            Bitmap bmp = BitmapFactory.decodeResource(re, id);
            msg.thumbData = Util.bmpToByteArray(getShareBitmap(bmp, MAX_SIZE_THUMBNAIL_BYTE), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "webpage" followed by the current epoch milliseconds.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;

        PayUtils.wxApi.sendReq(req);
    }

    private void shareImageToWeChat(String imgUrl, int scene)
    {
        try
        {
            // getNetImage does blocking network I/O on the calling thread; a null bitmap skips the
            // send silently, and any exception is only logged.
            Bitmap bmp = getNetImage(imgUrl);
            if (bmp != null)
            {
                Bitmap img = getShareBitmap(bmp, MAX_SIZE_LARGE_BYTE);

                WXImageObject imgObj = new WXImageObject(img);

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("img");
                req.message = msg;
                req.scene = scene;

                PayUtils.wxApi.sendReq(req);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private String buildTransaction(final String type)
    {
        // A null type yields just the millisecond string.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Scales both sides by the square root of byteCount/maxSize, which cuts the byte count by that
     * ratio. For example, 1000x1000 ARGB_8888 is 4000000 bytes against 2097152, giving a scale of
     * about 1.381 and 724x724, which is 2096704 bytes. The input is recycled only when it is
     * scaled, so callers must not reuse it.
     */
    private Bitmap getShareBitmap(Bitmap originalImg, int maxSize)
    {
        Bitmap targetImg = originalImg;
        if (originalImg.getByteCount() > maxSize)
        {
            double scale = Math.sqrt(1.0 * originalImg.getByteCount() / maxSize);
            int scaleW = (int) (originalImg.getWidth() / scale);
            int scaleH = (int) (originalImg.getHeight() / scale);
            targetImg = Bitmap.createScaledBitmap(originalImg, scaleW, scaleH, true);
            originalImg.recycle();
        }
        return targetImg;
    }

    /**
     * After its toast, each callback reports to Unity with the argument "QQ": cancel and error
     * send "ShareFail", and complete sends "ShareSuccess".
     */
    private class QQUiListenerWrap implements IUiListener
    {
        @Override
        public void onCancel()
        {
            Util.toastMessage(UnityPlayer.currentActivity, "取消分享");
            UnityUtil.SendMessage2Unity("ShareFail", "QQ");
        }

        @Override
        public void onComplete(Object response)
        {
            Util.toastMessage(UnityPlayer.currentActivity, "分享成功");
            UnityUtil.SendMessage2Unity("ShareSuccess", "QQ");
        }

        @Override
        public void onError(UiError error)
        {
            Util.toastMessage(UnityPlayer.currentActivity, "分享失败:" + error.errorMessage + "(" + error.errorCode + ")");
            UnityUtil.SendMessage2Unity("ShareFail", "QQ");
        }
    }

    /**
     * Reads a static int field from the generated class packageName + ".R$" + the_class, for
     * example R$drawable.app_icon. It returns -1 on any exception and requires context to be set
     * by setContent.
     */
    public static int GetIdFromR(String the_class, String the_name)
    {
        int id = -1;
        try
        {
            String packageName = context.getPackageName();
            Class<?> the_r_class = Class.forName(packageName + ".R$" + the_class);
            id = the_r_class.getField(the_name).getInt(the_r_class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Performs a GET with a 5 s read timeout and returns null on IOException.
     */
    public static Bitmap getNetImage(String path)
    {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try
        {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            InputStream inputStream = conn.getInputStream();
            // 把流BitMap对象实例化
            byte[] data = readInputStream(inputStream);
            // decodeByteArray returns null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the response stream and releases the socket, on success or failure.
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    // 读取整个流到byte[]
    public static byte[] readInputStream(InputStream inputStream) throws IOException
    {
        // Copies in 1024-byte chunks until read returns -1, which collects the whole response
        // body.
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1)
        {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }
}
