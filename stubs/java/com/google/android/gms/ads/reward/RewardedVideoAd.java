/*
 * Stand-in for Google's AdMob SDK (not rebuilt here): a rewarded video. A load answers
 * onRewardedVideoAdLoaded; a show of a loaded video answers opened, started, completed, rewarded
 * and closed, in that order, or, after a test's own closeNextEarly(), opened, started and closed.
 * Each answer is posted on the main looper.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private boolean mLoaded = false;
    private static boolean sCloseEarly = false;

    /** A test's own call: the user closes the next video shown before it completes. */
    public static void closeNextEarly() {
        sCloseEarly = true;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        Log.i("RewardedVideoAd", "loadAd " + adUnitId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mListener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /** Does nothing unless loaded. */
    public void show() {
        if (!mLoaded)
            return;
        mLoaded = false;
        final boolean early = sCloseEarly;
        sCloseEarly = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRewardedVideoAdOpened();
                mListener.onRewardedVideoStarted();
                if (!early) {
                    mListener.onRewardedVideoCompleted();
                    mListener.onRewarded(new RewardItem());
                }
                mListener.onRewardedVideoAdClosed();
            }
        });
    }
}
