/*
 * Stand-in for Facebook Audience Network (not rebuilt here): an interstitial. A load answers onAdLoaded; a show
 * of a loaded ad answers displayed, impression and dismissed, in that order. Each answer is posted
 * on the main looper.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementId;
    private InterstitialAdListener mListener;
    private boolean mLoaded = false;

    public InterstitialAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        Log.i("InterstitialAd", "loadAd " + mPlacementId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mListener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    /** Returns false, showing nothing, unless loaded. */
    public boolean show() {
        if (!mLoaded)
            return false;
        mLoaded = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onInterstitialDisplayed(InterstitialAd.this);
                mListener.onLoggingImpression(InterstitialAd.this);
                mListener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }
}
