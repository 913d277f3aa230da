/*
 * Checks SpeechManager's dictation flow against the stub recogniser: toasts on start and stop, and
 * one Unity message with the joined text once the last result has arrived. It also covers a result
 * that is not JSON, silence, cancel, and a null content. SpeechManager is a singleton, so each
 * test gives it a fresh MainActivity first.
 */
package xin.unwrap.xiami;

import static org.junit.Assert.*;
import static xin.unwrap.xiami.ShareUtilTest.unityMessages;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechRecognizer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import xin.unwrap.xiami.speech.SpeechManager;

@RunWith(RobolectricTestRunner.class)
public class SpeechManagerTest
{
    private final SpeechManager speech = SpeechManager.instance();

    @Before
    public void startGame()
    {
        // Building MainActivity also sets UnityPlayer.currentActivity through the stub base class.
        speech.setContent(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void dictationSendsTheJoinedTextOnce()
    {
        speech.StartRecognize();
        assertEquals("开始说话", ShadowToast.getTextOfLatestToast());
        // Two phrases give two results on stop, the second with isLast true. Only then is the text
        // sent, in one message.
        SpeechRecognizer.hear("打开 地图 ");
        SpeechRecognizer.hear("导航");
        speech.StopRecognize();
        assertEquals("结束说话", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("AndroidPlugin.SpeechResult: 打开 地图 导航"), unityMessages());
    }

    @Test
    public void aResultThatIsNoJsonDoesNotBreakTheSession() throws Exception
    {
        // The private listener is reached by reflection to inject a result the stub never
        // produces; JsonParser turns it into "", so the session goes on.
        Field field = SpeechManager.class.getDeclaredField("mRecognizerListener");
        field.setAccessible(true);
        speech.StartRecognize();
        ((RecognizerListener) field.get(speech)).onResult(new RecognizerResult("no json"), false);
        SpeechRecognizer.hear("你好");
        speech.StopRecognize();
        // The injected result adds nothing to the text, and the later phrase is still sent alone.
        assertEquals(List.of("AndroidPlugin.SpeechResult: 你好"), unityMessages());
    }

    @Test
    public void silenceShowsTheErrorAndCancelSendsNothing()
    {
        speech.StartRecognize();
        // With nothing heard, the stub reports error 10118, and the toast shows its description
        // with the code.
        speech.StopRecognize();
        assertEquals("no speech was heard (error code: 10118)", ShadowToast.getTextOfLatestToast());
        speech.StartRecognize();
        SpeechRecognizer.hear("你好");
        // Cancel drops the listener and what was heard, so the stop that follows finds no session
        // and sends nothing.
        speech.CancelRecognize();
        speech.StopRecognize();
        assertEquals(List.of(), unityMessages());
    }

    @Test
    public void setContentNullIsReported()
    {
        // A null content is reported to Unity through the same SpeechResult method that carries
        // dictation text.
        speech.setContent(null);
        assertEquals(List.of("AndroidPlugin.SpeechResult: setContent is null"), unityMessages());
    }
}
