/*
 * Stand-in for Facebook Audience Network (not rebuilt here): a rewarded video. A load answers onAdLoaded; a
 * show of a loaded video answers impression, completed and closed, in that order. Each answer is
 * posted on the main looper.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RewardedVideoAd implements Ad {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementId;
    private RewardedVideoAdListener mListener;
    private boolean mLoaded = false;

    public RewardedVideoAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        Log.i("RewardedVideoAd", "loadAd " + mPlacementId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mListener.onAdLoaded(RewardedVideoAd.this);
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
                mListener.onLoggingImpression(RewardedVideoAd.this);
                mListener.onRewardedVideoCompleted();
                mListener.onRewardedVideoClosed();
            }
        });
        return true;
    }
}
