/*
 * Sends text to a named method on one fixed Unity game object; each call is one message.
 */
package xin.unwrap.xiami.util;

import com.unity3d.player.UnityPlayer;

public class UnityUtil
{
    /**
     * The game object in the Unity scene whose script receives the plug-in's messages.
     */
    public static final String GAME_OBJECT = "AndroidPlugin";

    public static void SendMessage2Unity(String method, String text)
    {
        // The method name is passed through unchanged, so it must match a method on that object's
        // script.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, text);
    }
}
