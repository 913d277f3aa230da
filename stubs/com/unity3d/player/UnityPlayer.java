// Stand-in for the Unity engine's player (the host program, not rebuilt here): it keeps the
// current activity and writes each message meant for the game to android.util.Log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    /**
     * This stub only logs; Unity calls that method on the object's scripts.
     */
    public static void UnitySendMessage(String gameObject, String method, String text)
    {
        Log.i(TAG, gameObject + "." + method + ": " + text);
    }
}
