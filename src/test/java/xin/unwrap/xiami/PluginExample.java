/*
 * Drives the plug-in as the game would, in one Robolectric run, and prints what leaves the app
 * instead of asserting it: four webpage shares, one image share fetched from a local HTTP server,
 * a QQ share result fed back through the activity, and a dictation session. It reuses
 * ShareUtilTest's helpers. Each printSent call takes the next started Intent off the application's
 * queue, so its calls pair up in order with the shares that sent something.
 */
package xin.unwrap.xiami;

import static org.robolectric.Shadows.shadowOf;
import static xin.unwrap.xiami.ShareUtilTest.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.iflytek.cloud.SpeechRecognizer;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xin.unwrap.xiami.share.ShareUtil;
import xin.unwrap.xiami.speech.SpeechManager;

/** The game's part, as its C# side calls the plug-in: mvn test -Dtest=PluginExample */
@RunWith(RobolectricTestRunner.class)
public class PluginExample
{
    @Test
    public void run() throws Exception
    {
        // The WeChat SDK checks for a signed WeChat install, so this must come before any share.
        installWeChat();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShareUtil share = ShareUtil.instance();
        share.setContent(activity);
        share.setAssetDomain("https://cdn.test");
        Intent qq = null;
        // Platforms 1 and 2 go to WeChat and 3 and 4 to QQ. After the loop, qq holds platform 4's
        // Intent, the last one sent to QQ.
        for (int platform = 1; platform <= 4; platform++)
        {
            share.shareWebpage(platform, "Invite", "https://game.test/invite", "Come play");
            qq = printSent();
        }

        HttpServer server = serve(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        share.shareImage(1, "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png");
        // The share has already fetched and sent the image by the time it returns, so the server
        // can stop before the request is read back.
        server.stop(0);
        printSent();

        // The held QQ Intent comes back with RESULT_OK through MainActivity.onActivityResult,
        // which should log a ShareSuccess message for Unity.
        shadowOf(activity).receiveResult(qq, Activity.RESULT_OK, new Intent());

        SpeechManager speech = SpeechManager.instance();
        speech.setContent(activity);
        speech.StartRecognize();
        // The stub recogniser splits these after each space, so the joined text sent to Unity is
        // "打开 地图".
        SpeechRecognizer.hear("打开 ");
        SpeechRecognizer.hear("地图");
        speech.StopRecognize();
        // UnityPlayer here writes each message to the log instead of the game, so the run ends by
        // reading them back.
        for (String message : unityMessages())
        {
            System.out.println("to Unity: " + message);
        }
    }

    /** Prints the request that left for WeChat or QQ, and returns its Intent. */
    private static Intent printSent()
    {
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // QQ requests are told apart by their target package; everything else is read as a WeChat
        // request.
        if (Tencent.QQ_PACKAGE.equals(sent.getPackage()))
        {
            System.out.println("to QQ: " + sent.getExtras());
            return sent;
        }
        // The SDK's request is rebuilt from the Intent's extras, which gives back the scene, the
        // title and the media object type that were sent.
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
        System.out.println("to WeChat: scene " + req.scene + ", title " + req.message.title + ", "
                + req.message.mediaObject.getClass().getSimpleName());
        return sent;
    }
}
