/*
 * Checks ShareUtil against the stubbed QQ SDK, a WeChat install in Robolectric's package manager,
 * and a local HTTP server. It covers WeChat webpage and image shares, QQ and QZone shares, and the
 * QQ result path back to toasts and Unity messages. Its static helpers install WeChat, pop sent
 * requests, read Unity messages and serve an image; PluginExample and SpeechManagerTest use them
 * too. Every test starts from startGame: WeChat installed, a fresh MainActivity, and ShareUtil
 * pointed at it.
 */
package xin.unwrap.xiami;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import xin.unwrap.xiami.share.ShareUtil;

/**
 * The helpers are package-visible statics so the other test classes can call them without a
 * ShareUtilTest instance.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest
{
    private MainActivity activity;
    /**
     * ShareUtil is a singleton, so its state outlives each test; startGame sets the content and
     * asset domain again every time.
     */
    private final ShareUtil share = ShareUtil.instance();

    /** WeChat installed, signed with the certificate that the SDK checks. */
    static void installWeChat() throws Exception
    {
        // The SDK's private constant holds the certificate it accepts; reading it by reflection
        // lets the fake install pass the signature check.
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] { new Signature((String) field.get(null)) };
        // This only registers the package with Robolectric's package manager; no WeChat code runs,
        // so sent requests stay in the started-activity queue.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** The request that the last share sent to WeChat, or null when none left. */
    static SendMessageToWX.Req sentToWeChat()
    {
        // Each call removes one Intent from the queue. A share that sends nothing leaves nothing,
        // and the call then gives null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : new SendMessageToWX.Req(intent.getExtras());
    }

    static List<String> unityMessages()
    {
        // Each entry's text is gameObject.method: text, as the stub UnityPlayer logs it, for
        // example "AndroidPlugin.ShareSuccess: QQ".
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The port of the client connection that each request to the latest serve() came on. */
    static final List<Integer> clientPorts = new CopyOnWriteArrayList<>();

    /** A server on 127.0.0.1: the image as PNG at /image.png, a body that is no image elsewhere. */
    static HttpServer serve(Bitmap image) throws IOException
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 makes the OS pick a free port; callers read it from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Clearing here means a test sees only the requests made to its own server.
        clientPorts.clear();
        server.createContext("/", exchange -> {
            // A new TCP connection gets a new client port, so a repeated port shows that a
            // connection was reused.
            clientPorts.add(exchange.getRemoteAddress().getPort());
            // Any other path gets the 8-byte text "no image" with status 200, so the client must
            // notice a body that does not decode as an image.
            byte[] body = exchange.getRequestURI().getPath().equals("/image.png") ? png.toByteArray() : "no image".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // The exchange is closed after every request, so the server never keeps a connection
            // open itself.
            exchange.close();
        });
        server.start();
        return server;
    }

    @Before
    public void startGame() throws Exception
    {
        installWeChat();
        // setup() runs onCreate, so PayUtils.wxApi is set before any share.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        share.setContent(activity);
        share.setAssetDomain("https://cdn.test");
    }

    @Test
    public void sharesWebpageToWeChatChatAndMoments()
    {
        assertEquals(R.drawable.app_icon, ShareUtil.GetIdFromR("drawable", "app_icon"));
        share.shareWebpage(0, "t", "https://game.test/p", "d");
        // Platform 0 maps to no target, so nothing is sent.
        assertNull(sentToWeChat());

        share.shareWebpage(1, "Title", "https://game.test/p", "Come play");
        SendMessageToWX.Req req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Title", req.message.title);
        assertEquals("Come play", req.message.description);
        assertEquals("https://game.test/p", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // getByteCount counts decoded pixel bytes, so this bounds the thumbnail's size in memory,
        // not its PNG length. At 4 bytes per pixel, 32768 bytes allow 8192 pixels, for example 90
        // by 91.
        assertTrue(thumb.getByteCount() <= 32 * 1024 && thumb.getWidth() > 0);

        share.shareWebpage(2, "Title", "https://game.test/p", "Come play");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sentToWeChat().scene);
    }

    @Test
    public void sharesImageFromUrlShrunkAndSkipsNonImages() throws Exception
    {
        HttpServer server = serve(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        share.shareImage(2, base + "/image.png");
        SendMessageToWX.Req req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        byte[] data = ((WXImageObject) req.message.mediaObject).imageData;
        Bitmap sent = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertTrue(sent.getByteCount() <= 2 * 1024 * 1024 && sent.getWidth() > 500);

        share.shareImage(1, base + "/text");
        share.shareImage(3, base + "/image.png");
        // This test requires that neither a body that is not an image nor an image share to
        // platform 3 starts anything at all.
        assertNull(sentToWeChat());
        // The share at 336 and the one at 343 each download once, so their ports must differ.
        assertEquals("each download closes its connection", clientPorts.size(), Set.copyOf(clientPorts).size());
        server.stop(0);
    }

    @Test
    public void sharesWebpageToQQAndQZoneAndReportsTheResult()
    {
        share.shareWebpage(3, "Title", "https://game.test/p", "Come play");
        // QQ shares are started for result on the activity, so they are read from the activity's
        // shadow with their request code.
        Intent qq = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        Bundle extras = qq.getExtras();
        assertEquals("Title", extras.getString("title"));
        assertEquals("https://game.test/p", extras.getString("targetUrl"));
        assertEquals("Come play", extras.getString("summary"));
        assertEquals("https://cdn.test/share/app_icon.png", extras.getString("imageUrl"));
        // Only the QZone share (platform 4) adds cflag 1; a plain QQ share leaves the key out.
        assertFalse(extras.containsKey("cflag"));

        share.shareWebpage(4, "Title", "https://game.test/p", "Come play");
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("cflag", 0));

        // Reusing the started Intent lets Robolectric find its request code, so the result reaches
        // ShareUtil through MainActivity.
        shadowOf(activity).receiveResult(qq, Activity.RESULT_OK, new Intent());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(qq, Activity.RESULT_CANCELED, null);
        assertEquals("取消分享", ShadowToast.getTextOfLatestToast());
        // A result code other than OK or CANCELED becomes an error. Its message is read from the
        // error_message extra, and code 7 is shown after it in brackets.
        shadowOf(activity).receiveResult(qq, 7, new Intent().putExtra("error_message", "busy"));
        assertEquals("分享失败:busy(7)", ShadowToast.getTextOfLatestToast());
        // A cancel sends ShareFail to Unity as well; only success sends ShareSuccess.
        assertEquals(List.of("AndroidPlugin.ShareSuccess: QQ", "AndroidPlugin.ShareFail: QQ", "AndroidPlugin.ShareFail: QQ"),
                unityMessages());
    }
}
