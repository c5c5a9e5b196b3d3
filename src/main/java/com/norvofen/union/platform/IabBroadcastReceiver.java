/*
 * Relays a broadcast to one listener: onReceive ignores the intent and calls receivedBroadcast, so
 * the listener learns only that a broadcast arrived.
 */
package com.norvofen.union.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the store says that the purchases changed.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null listener is allowed, and broadcasts are then dropped.
		if (mListener != null) {
			mListener.receivedBroadcast();
		}
	}
}
