/*
 * Static facade whose Send only writes the type and value to the debug log; Init does nothing.
 */
package com.games.gp.sdks.analysis;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.games.gp.sdks.Logger;

public class FirebaseAnalystics {
	private static FirebaseAnalystics Instance = new FirebaseAnalystics();
	private static final int MSG_SEND_LOG = 1;

	public static void Init(Activity context) {
	}

	public static void Send(String type, String value) {
		Logger.d("FireabaseAnalys:" + type + " , " + value);
	}

	private FirebaseAnalystics() {

	}
	
	private void DoSend(Bundle b){
	}

	/**
	 * Routes MSG_SEND_LOG messages to DoSend, casting obj to a Bundle; any other what code is
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_LOG:
				DoSend((Bundle) msg.obj);
				break;
			}
		}
	};
}
