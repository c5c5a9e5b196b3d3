/*
 * Base class for one ad network channel. Subclasses supply SDK setup, readiness checks, unit
 * loading and reloading; this class runs the shared flow around them. doLoadUnits sets up the SDK
 * once, then starts each load and arms a timeout on the main-thread handler. Subclasses report the
 * result back through onAdLoaded or onAdLoadFail, which update the item's status, tell LoaderPool
 * (which schedules retries) and answer the stored listener. showAd/showVideo record the placement
 * position in a per-type ChannelStatus; the completion, skip and cache-error callbacks later read
 * that position back when they report to ADCallBack.
 */
package com.games.gp.sdks.ad.channel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.OnResultListener;
import com.games.gp.sdks.ad.AdSDKApi;
import com.games.gp.sdks.ad.biz.AdLogManager;
import com.games.gp.sdks.ad.inf.ADCallBack;
import com.games.gp.sdks.ad.models.PushChannelItem;
import com.games.gp.sdks.ad.models.PushItem;
import com.games.gp.sdks.ad.models.PushPoolManager;
import com.games.gp.sdks.ad.models.PushType;
import com.games.gp.sdks.ad.models.UnitLoadStatus;

import java.util.HashMap;
import java.util.List;

public abstract class BaseChannel {
    /**
     * Static, so it is shared by every channel: onAdDisplay sets it and onAdClose clears it, but
     * only for AD and Video units.
     */
    public static boolean hasVideoOrAdViewShowing = false; // Ad正在展示，
    /**
     * Holds one ChannelStatus per PushType; entries are created on demand by getStatus.
     */
    private HashMap<PushType, ChannelStatus> mStatusMap = new HashMap<>();
    /**
     * Stays false until doLoadUnits handles its first item, so doInitSDK runs at most once per
     * channel instance.
     */
    private boolean isChannelInitialized = false;
    private Handler mHandler = null;


    public abstract ChannelType getChannel();

    protected abstract void doInitSDK();

    public abstract boolean isReady(PushItem item);

    public abstract boolean validateParam(PushType type);

    public abstract boolean hasAdType(PushType type);

    protected Activity getActivity() {
        return AdSDKApi.GetContext();
    }

    /**
     * Returns an empty string when PushPoolManager has no config for this channel; getAppKey
     * follows the same rule.
     */
    public String getAppId() {
        PushChannelItem channelItem = PushPoolManager.getPushChannelConfig(getChannel());
        return channelItem == null ? "" : channelItem.mAppId;
    }

    public String getAppKey() {
        PushChannelItem channelItem = PushPoolManager.getPushChannelConfig(getChannel());
        return channelItem == null ? "" : channelItem.mAppKey;
    }

    @NonNull
    public ChannelStatus getStatus(PushType _type) {
        ChannelStatus status = null;
        if (mStatusMap.containsKey(_type)) {
            status = mStatusMap.get(_type);
        }
        else {
            status = new ChannelStatus();
            mStatusMap.put(_type,status);
        }

        return status;
    }

    /**
     * 展示 视频广告
     */
    public void showVideo(int position, PushItem item) {
        printLog(PushType.Video, " 广告请求播放[" + item + "]");

        // The position stored here is what onAdCompletion, onAdSkip and onCacheError report for
        // Video; showAd does the same for AD.
        ChannelStatus status = getStatus(PushType.Video);
        status.mPosition = position;
        status.isRequestPlaying = true;
        status.mPushItem = item;

        AdLogManager.sendADDisplayLog(getChannel(),item.mUnitType,position);
    }

    /**
     * 展示 非视频广告
     */
    public void showAd(int position, PushItem item) {
        printLog(PushType.AD, " 广告请求播放[" + item + "]");

        ChannelStatus status = getStatus(PushType.AD);
        status.mPosition = position;
        status.isRequestPlaying = true;
        status.mPushItem = item;

        AdLogManager.sendADDisplayLog(getChannel(),item.mUnitType,position);
    }

    protected abstract boolean doLoadUnit(PushItem key);

    /**
     * reload ads
     */
    public abstract void reloadAd(final PushItem item);

    /**
     * For each item: set up the SDK if needed, answer success at once for a unit that is already
     * ready, otherwise keep the listener on the item and start the load. onAdLoaded, onAdLoadFail
     * and the timeout all answer through that stored listener.
     */
    public final void doLoadUnits(List<PushItem> items, @NonNull OnResultListener listener) {
        for (int i = 0; i < items.size(); i++) {
            final PushItem item = items.get(i);
            // The check sits inside the loop but runs doInitSDK only once; an empty list triggers
            // no setup.
            if (!isChannelInitialized) {
                doInitSDK();
                isChannelInitialized = true;
            }

            printLog(item.mUnitType,"加载广告:" + item);
            if (isReady(item)) {
                printLog(item.mUnitType,"广告已经加载完成，不需要重复加载");

                listener.OnResult(true, item);
            } else {
                item.mInitCallback = listener;
                // A true return means the subclass started a load that will finish later, so the
                // item is marked LOADING and a timeout check is posted.
                if(doLoadUnit(item)) {
                    item.mLoadStatus = UnitLoadStatus.LOADING;
                    // AD waits 15000 ms and Video 30000 ms; any other type keeps 0, so its check
                    // is posted with no delay.
                    long timeout = 0;
                    switch (item.mUnitType) {
                        case AD:
                            timeout = 15000;
                            break;
                        case Video:
                            timeout = 30000;
                            break;
                    }
                    GetHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The check acts only if no load callback has changed the status
                            // since. For example, a Video still LOADING after 30000 ms becomes
                            // TIMEOUT and the listener receives false.
                            if (item.mLoadStatus == UnitLoadStatus.LOADING) {
                                item.mLoadStatus = UnitLoadStatus.TIMEOUT;
                                printLog(item.mUnitType,"timeout real");
                                if (listener != null)
                                    listener.OnResult(false, item);
                            }
                        }
                    }, timeout);
                }
                else {
                    // When doLoadUnit returns false, no timeout is armed and the listener is
                    // answered true at once.
                    printLog(item.mUnitType,"广告真正执行加载");
                    listener.OnResult(true,item);
                }
            }
        }
    }

    /**
     * Reports an error to ADCallBack with the reason "<channel name>_<type>_cache_error" and the
     * position from the last show request for that type, which is -1 if none was made.
     */
    protected void onCacheError(PushType _type,PushItem item){
        printLog(_type," 内部代码缓存报错["+item+"]");

        ChannelStatus status = getStatus(_type);
        int cachePos = status.mPosition;
        ADCallBack.getInstance().onPlayError(getChannel(),_type,getChannel().getName() + "_" + _type.name() +"_cache_error",cachePos);
    }

    protected Object getAdView(PushType type,String adId){
        // The key joins the channel enum name, type name, ad id and a "__view" suffix; setAdView
        // builds the identical key, so a view stored there is found here.
        String key = getChannel().name() + "_" + type.name() + "_" + adId  + "__view";
        return Redis.getKey(key);
    }

    protected void setAdView(PushType type,String adId,Object view){
        String key = getChannel().name() + "_" + type.name() + "_" + adId + "__view";
        Redis.setKey(key,view);
    }

    /**
     * All messages go out at error level; PushType.Null leaves the type out of the prefix.
     */
    protected void printLog(PushType type,String message){
        if(type == PushType.Null)
            Logger.e("[" + getChannel() + "]    " + message);
        else
            Logger.e("[" + getChannel() + ", " + type + "]    " + message);
    }

    /**
     * Created on first use on the main looper, so the load-timeout runnables run on the UI thread.
     */
    protected Handler GetHandler(){
        if(mHandler != null)
            return mHandler;

        mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                int code = msg.what;
            }
        };
        return mHandler;
    }

    protected PushItem findPushItem(PushType type,String unitId){
        return PushPoolManager.findPushItemByUnit(getChannel(),type,unitId);
    }

    /**
     * Setting SUCCESS also stops a pending timeout from acting, because the timeout only handles
     * LOADING. LoaderPool then drops the unit from its fail list and cancels any scheduled retry.
     */
    protected void onAdLoaded(PushItem item) {
        Logger.i("广告加载成功: " + item);
        if(item != null) {
            item.mLoadStatus = UnitLoadStatus.SUCCESS;
            LoaderPool.addSuccessLoad(item);

            AdLogManager.sendADInitResultLog(getChannel(),item.mUnitType,true);
            if (item.mInitCallback != null)
                item.mInitCallback.OnResult(true, item);
        }
    }

    /**
     * Marks the item FAILED and hands it to LoaderPool, which may schedule a delayed reloadAd; a
     * null item is only logged.
     */
    protected void onAdLoadFail(PushItem item, String message) {
        Logger.i("广告加载错误: " + item + " , " + message);
        if(item != null) {
            item.mLoadStatus = UnitLoadStatus.FAILED;
            LoaderPool.addLoadFail(item);

            AdLogManager.sendADErrorLog(getChannel(),item.mUnitType,message);
            if (item.mInitCallback != null)
                item.mInitCallback.OnResult(false, item);
        }
    }

    protected void onAdNoFill(PushItem item) {
        // A no-fill is handled as an ordinary load failure with the message "nofill".
        onAdLoadFail(item, "nofill");
    }

    protected void onAdDisplay(PushItem item) {
        Logger.i("广告开始播放: " + item);
        if(item == null)
            return;
        if(item.mUnitType == PushType.AD || item.mUnitType == PushType.Video)
            hasVideoOrAdViewShowing = true;
    }

    protected void onAdClose(PushItem item) {
        Logger.i("广告关闭: " + item);
        // Unlike onAdDisplay, this reads item without a null check, so callers must pass a real
        // item.
        if(item.mUnitType == PushType.AD || item.mUnitType == PushType.Video)
            hasVideoOrAdViewShowing = false;
    }

    protected void onAdCompletion(PushItem item) {
        Logger.i("广告播放成功: " + item);
        if (item != null) {
            // Uses the position recorded by the last showAd or showVideo call for the item's type.
            ChannelStatus status = getStatus(item.mUnitType);
            int cachePos = status.mPosition;

            ADCallBack.getInstance().onPlayCompletion(getChannel(), item.mUnitType, cachePos);
        }
    }

    protected void onAdSkip(PushItem item) {
        Logger.i("广告跳过: " + item);

        // Always reported as a Video play error with the reason "<channel name>_Video_skip", using
        // the last Video position.
        ChannelStatus status = getStatus(PushType.Video);
        int cachePos = status.mPosition;
        ADCallBack.getInstance().onPlayError(getChannel(),PushType.Video,getChannel().getName() + "_Video_skip",cachePos);
    }

    /**
     * A non-static inner class, so each status belongs to one BaseChannel instance.
     */
    public class ChannelStatus {
        public int mPosition; //点位
        public boolean isRequestPlaying; //去播放
        public PushItem mPushItem; //播放的广告
        public ChannelStatus(){
            // -1 means no show has been requested for this type yet.
            mPosition = -1;
            isRequestPlaying = false;
            mPushItem = null;
        }
    }
}
