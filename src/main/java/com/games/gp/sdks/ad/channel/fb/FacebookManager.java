/*
 * Connects the com.facebook.ads SDK to the shared ad channel framework as a singleton serving
 * interstitial and rewarded video units. doLoadUnit builds and stores one SDK object per unit, and
 * its listener forwards SDK events to the base-class event methods. reloadAd posts a message that
 * a main-looper handler turns into loadAd on the stored object. Both ad objects receive their unit
 * id at construction, so loadAd takes no arguments. doInitSDK does no SDK setup, and availability
 * depends on an installed package rather than an app id.
 */
package com.games.gp.sdks.ad.channel.fb;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.games.gp.sdks.account.Utils;
import com.games.gp.sdks.ad.AdSDKApi;
import com.games.gp.sdks.ad.channel.BaseChannel;
import com.games.gp.sdks.ad.channel.ChannelType;
import com.games.gp.sdks.ad.models.PushItem;
import com.games.gp.sdks.ad.models.PushPoolManager;
import com.games.gp.sdks.ad.models.PushType;

public class FacebookManager extends BaseChannel {
    private static final int MSG_LOAD_AD = 1;
    /**
     * Handler message codes; only their distinctness within this class's handler matters, and
     * unmatched values go to the default dispatch.
     */
    private static final int MSG_LOAD_VIDEO = 4;

    private static FacebookManager _instance = new FacebookManager();

    public static FacebookManager getInstance() {
        return _instance;
    }

    private FacebookManager() {
    }

    @Override
    protected void doInitSDK(){
    }

    @Override
    protected boolean doLoadUnit(final PushItem item) {
        boolean result = true;
        switch (item.mUnitType){
            case AD:
                createAd(item);
                break;
            case Video:
                createVideo(item);
                break;
            default:
                result = false;
        }
        return result;
    }

    private void createVideo(final PushItem item) {
        // The video object is created for the current activity, while the interstitial uses the
        // context from AdSDKApi.
        RewardedVideoAd view = new RewardedVideoAd(getActivity(), item.mUnitId);
        setAdView(PushType.Video, item.mUnitId, view);
        view.setAdListener(new RewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Errors are split by code: the SDK's no-fill code is reported as no fill, and any
                // other code is sent as its decimal string.
                if(AdError.NO_FILL.getErrorCode() == adError.getErrorCode()){
                    onAdNoFill(item);
                }else{
                    onAdLoadFail(item, "" + adError.getErrorCode());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // FacebookManager.super is needed because the listener's own onAdLoaded(Ad)
                // shadows the base-class method of the same name.
                FacebookManager.super.onAdLoaded(item);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                onAdDisplay(item);
            }

            @Override
            public void onRewardedVideoCompleted() {
                onAdCompletion(item);
            }

            @Override
            public void onRewardedVideoClosed() {
                onAdClose(item);
                // The reload after a video close is delayed by 1000 ms through the handler,
                // whereas the interstitial reloads immediately on dismissal.
                GetSelfHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadAd(item);
                    }
                }, 1000);
            }
        });
        reloadAd(item);
    }

    private void createAd(final PushItem item){
        InterstitialAd view = new InterstitialAd(AdSDKApi.GetContext(), item.mUnitId);
        setAdView(PushType.AD, item.mUnitId, view);
        view.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                onAdDisplay(item);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Every dismissal counts as a completion, because interstitials have no reward
                // step.
                onAdClose(item);
                onAdCompletion(item);
                reloadAd(item);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                if(AdError.NO_FILL.getErrorCode() == adError.getErrorCode()){
                    onAdNoFill(item);
                }else{
                    onAdLoadFail(item, "" + adError.getErrorCode());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                FacebookManager.super.onAdLoaded(item);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        reloadAd(item);
    }

    @Override
    public void reloadAd(PushItem cfg) {
        if(PushPoolManager.checkCanLoadUnit(cfg)){
            Message msg = new Message();
            msg.obj = cfg.mUnitId;
            switch (cfg.mUnitType){
                case AD:
                    msg.what = MSG_LOAD_AD;
                    break;
                case Video:
                    msg.what = MSG_LOAD_VIDEO;
                    break;
                default:
                    break;
            }
            GetSelfHandler().sendMessage(msg);
        }
    }

    @Override
    public void showAd(int sdkConfigIndex,final PushItem vo){
        super.showAd(sdkConfigIndex, vo);
        InterstitialAd view = (InterstitialAd) getAdView(PushType.AD, vo.mUnitId);
        if (view == null) {
            onCacheError(PushType.AD, vo);
        } else {
            view.show();
        }
    }

    @Override
    public void showVideo(int sdkConfigIndex, final PushItem vo){
        super.showVideo(sdkConfigIndex, vo);
        RewardedVideoAd view = (RewardedVideoAd) getAdView(PushType.Video, vo.mUnitId);
        if (view == null) {
            onCacheError(PushType.Video, vo);
        } else {
            view.show();
        }
    }

    /**
     * Created on first use by GetSelfHandler and shared by all load requests and by the delayed
     * video reload.
     */
    private Handler mHandler = null;
    private Handler GetSelfHandler() {
        if(mHandler == null){
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    // A found object is loaded and the message continues to super.dispatchMessage;
                    // a missing one ends dispatch with an early return.
                    switch (msg.what) {
                        case MSG_LOAD_AD:{
                            String unitId = msg.obj.toString();
                            InterstitialAd fullView = (InterstitialAd)getAdView(PushType.AD, unitId);
                            if(fullView != null){
                                fullView.loadAd();
                                break;
                            }
                            return;
                        }
                        case MSG_LOAD_VIDEO:{
                            String unitId = msg.obj.toString();
                            RewardedVideoAd videoView = (RewardedVideoAd) getAdView(PushType.Video, unitId);
                            if(videoView != null){
                                videoView.loadAd();
                                break;
                            }
                            return;
                        }
                    }
                    super.dispatchMessage(msg);
                }
            };
        }
        return mHandler;
    }

    @Override
    public ChannelType getChannel() {
        return ChannelType.facebook;
    }

    @Override
    public boolean hasAdType(PushType _type) {
        boolean result  = false;
        switch (_type){
            case AD:
            case Video:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public boolean validateParam(PushType _type) {
        return  Utils.isInstall(AdSDKApi.GetContext(), "com.facebook.katana");
    }

    @Override
    public boolean isReady(PushItem cfg) {
        boolean result = false;
        switch (cfg.mUnitType){
            case AD:
                InterstitialAd ad = (InterstitialAd) getAdView(cfg.mUnitType, cfg.mUnitId);
                if(ad != null){
                    result = ad.isAdLoaded();
                }
                break;
            case Video:
                RewardedVideoAd video = (RewardedVideoAd) getAdView(cfg.mUnitType, cfg.mUnitId);
                if(video != null){
                    result = video.isAdLoaded();
                }
                break;
            default:
                break;
        }
        return result;
    }
}
