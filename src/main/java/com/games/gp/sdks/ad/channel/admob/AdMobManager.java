/*
 * Connects the AdMob SDK to the shared ad channel framework as an eagerly created singleton that
 * serves interstitial and rewarded video units. doLoadUnit builds one SDK object per unit and
 * stores it with setAdView, keyed by type and unit id. It wires the SDK callbacks to the
 * base-class event methods and starts the first load through reloadAd. reloadAd does not load
 * directly: it posts a message carrying the unit id to a main-looper handler, which looks the
 * stored object up again and calls loadAd. Closing an ad triggers another reloadAd, so each unit
 * is fetched again after every showing.
 */
package com.games.gp.sdks.ad.channel.admob;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.games.gp.sdks.ad.AdSDKApi;
import com.games.gp.sdks.ad.channel.BaseChannel;
import com.games.gp.sdks.ad.channel.ChannelType;
import com.games.gp.sdks.ad.models.PushItem;
import com.games.gp.sdks.ad.models.PushPoolManager;
import com.games.gp.sdks.ad.models.PushType;
import com.games.gp.sdks.analysis.FirebaseAnalystics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdMobManager extends BaseChannel {
    /**
     * Message codes for the handler; reloadAd picks one from the unit type, and any other value
     * falls through to the default Handler dispatch.
     */
    private static final int MSG_LOAD_AD = 1;
    private static final int MSG_LOAD_VIDEO = 2;

    private static AdMobManager _instance = new AdMobManager();

    /**
     * Created lazily by getSelfHandler and then reused for every load request.
     */
    private Handler mHandler = null;

    private AdMobManager() {

    }

    public static AdMobManager getInstance() {
        return _instance;
    }

    @Override
    protected void doInitSDK(){
        String admobId = getAppId();
        printLog(PushType.Null, "admobId == " + admobId);
        if (!"".equals(admobId)) {
            MobileAds.initialize(AdSDKApi.GetContext(), admobId);
        }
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

    /**
     * The rewarded video object is obtained from MobileAds for the current activity rather than
     * constructed, and its unit id is supplied later, at loadAd time in the handler, instead of
     * being set on the object.
     */
    private void createVideo(final PushItem item) {
        RewardedVideoAd view = MobileAds.getRewardedVideoAdInstance(getActivity());
        setAdView(PushType.Video, item.mUnitId, view);
        view.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                onAdLoaded(item);
            }

            @Override
            public void onRewardedVideoAdOpened() {
                onAdDisplay(item);
            }

            @Override
            public void onRewardedVideoStarted() {
                printLog(PushType.Video, "onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // playCompleteFlags is reset to false by showVideo and set true only in
                // onRewardedVideoCompleted, so an early close reports a skip: show, close after 5
                // s of a 30 s video, the flag is still false, so onAdClose, then onAdSkip, then a
                // reload.
                onAdClose(item);
                if(item.playCompleteFlags == false){
                    onAdSkip(item);
                }
                reloadAd(item);
            }

            // The reward callback, not onRewardedVideoCompleted, is what reports completion to the
            // base class.
            @Override
            public void onRewarded(RewardItem rewardItem) {
                onAdCompletion(item);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                printLog(PushType.Video, "onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                // The no-fill code is reported separately; every other error code is passed as its
                // decimal string, so code 2 becomes "2".
                if(i == AdRequest.ERROR_CODE_NO_FILL){
                    onAdNoFill(item);
                }else{
                    onAdLoadFail(item, "" + i);
                }
            }

            @Override
            public void onRewardedVideoCompleted() {
                printLog(PushType.Video, "onRewardedVideoCompleted");
                item.playCompleteFlags = true;
            }
        });
        reloadAd(item);
    }

    private void createAd(final PushItem item){
        InterstitialAd view = new InterstitialAd(AdSDKApi.GetContext());
        setAdView(PushType.AD, item.mUnitId, view);
        view.setAdUnitId(item.mUnitId);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // An interstitial has no reward step, so every close is also reported as a
                // completion before the unit is reloaded.
                onAdClose(item);
                onAdCompletion(item);
                reloadAd(item);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                if(i == AdRequest.ERROR_CODE_NO_FILL){
                    onAdNoFill(item);
                }else{
                    onAdLoadFail(item, "" + i);
                }
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdLoaded() {
                AdMobManager.this.onAdLoaded(item);
            }

            @Override
            public void onAdOpened() {
                onAdDisplay(item);
            }
        });
        reloadAd(item);
    }

    @Override
    public void showVideo(int sdkConfigIndex,final PushItem vo) {
        super.showVideo(sdkConfigIndex, vo);
        RewardedVideoAd view = (RewardedVideoAd) getAdView(PushType.Video, vo.mUnitId);
        if (view == null) {
            onCacheError(PushType.Video, vo);
        } else {
            vo.playCompleteFlags = false;
            view.show();
        }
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
                // Other unit types leave what at 0, which matches neither case in the handler and
                // goes to the default Handler dispatch.
                default:
                    break;
            }
            getSelfHandler().sendMessage(msg);
        }
    }

    @Override
    public void showAd(int sdkConfigIndex,final PushItem vo) {
        super.showAd(sdkConfigIndex, vo);
        InterstitialAd view = (InterstitialAd) getAdView(PushType.AD, vo.mUnitId);
        if (view == null) {
            onCacheError(PushType.AD, vo);
        } else {
            if (view.isLoaded()) {
                view.show();
                try {
                    // The mediation adapter class name sent to analytics falls back to "none" when
                    // null; any exception here is only printed and does not affect the ad already
                    // shown.
                    String adapterName = view.getMediationAdapterClassName();
                    if(adapterName == null){
                        adapterName = "none";
                    }
                    FirebaseAnalystics.Send("admob-screen-media", adapterName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public ChannelType getChannel() {
        return ChannelType.admob;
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
        return !TextUtils.isEmpty(getAppId());
    }

    @Override
    public boolean isReady(PushItem cfg) {
        boolean result = false;
        switch (cfg.mUnitType){
            case AD:
                InterstitialAd ad = (InterstitialAd) getAdView(cfg.mUnitType, cfg.mUnitId);
                if(ad != null){
                    result = ad.isLoaded();
                }
                break;
            case Video:
                RewardedVideoAd video = (RewardedVideoAd) getAdView(cfg.mUnitType, cfg.mUnitId);
                if(video != null){
                    result = video.isLoaded();
                }
                break;
            default:
                break;
        }
        return result;

    }

    private AdRequest getRequest(){
        return new AdRequest.Builder().build();
    }

    /**
     * The handler is bound to the main looper, so every loadAd call runs on the main thread
     * whichever thread called reloadAd.
     */
    private Handler getSelfHandler() {
        if(mHandler == null){
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_LOAD_AD:{
                            String unitId = msg.obj.toString();
                            InterstitialAd fullView = (InterstitialAd)getAdView(PushType.AD, unitId);
                            // When the stored object is found, the load starts and the message
                            // still reaches super.dispatchMessage; when it is missing, the message
                            // is dropped by the early return.
                            if(fullView != null){
                                fullView.loadAd(getRequest());
                                break;
                            }
                            return;
                        }
                        case MSG_LOAD_VIDEO:{
                            String unitId = msg.obj.toString();
                            RewardedVideoAd videoView = (RewardedVideoAd) getAdView(PushType.Video, unitId);
                            if(videoView != null){
                                videoView.loadAd(unitId, getRequest());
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
}
