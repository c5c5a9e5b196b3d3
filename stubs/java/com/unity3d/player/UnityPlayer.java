/*
 * Stand-in for the Unity engine's UnityPlayer (not rebuilt here): a message the game sends to a
 * Unity object becomes one log line, which the start prints and the tests read.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String param) {
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + param + ")");
    }
}
