package com.norvofen.union;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The SDK for a Unity game: each answer goes to the named Unity object's OnSDKCallBack.
 */
public class NorvofenUnity {
	public static final String CALLBACK_METHOD = "OnSDKCallBack";

	public static void init(Activity activity, boolean debug, boolean showLog, final String callbackObject) {
		Norvofen.getInstance().init(activity, new NorvofenListener() {
			@Override
			public void onCallBack(String data) {
				UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_METHOD, data);
			}
		}, debug, showLog);
	}
}
