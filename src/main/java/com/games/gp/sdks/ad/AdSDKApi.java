package com.games.gp.sdks.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.OnResultListener;
import com.games.gp.sdks.ad.channel.BaseChannel;
import com.games.gp.sdks.ad.channel.ChannelManager;
import com.games.gp.sdks.ad.inf.ADCallBack;
import com.games.gp.sdks.ad.models.PushChannelItem;
import com.games.gp.sdks.ad.models.PushItem;
import com.games.gp.sdks.ad.models.PushPoolManager;
import com.games.gp.sdks.ad.models.PushType;
import com.games.gp.sdks.ad.net.ADNet;
import com.games.gp.sdks.ad.util.DataCenter;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * The ad SDK's entry points. Positions are ad slots: a negative one is a rewarded Video, any other
 * an AD (interstitial). A callback name is the Unity object that gets the answers through
 * UnityPlayer.UnitySendMessage; "" sends nothing.
 */
public class AdSDKApi {
    /** Whether ADNet posts ad logs; set from the config's "send_log". */
    public static boolean isSendLog = false;
    private static Activity mActivity = null;
    private static String mCallbackName = "";
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static Activity GetContext() {
        return mActivity;
    }

    /** The Unity object named by the last ShowWithCallbackName. */
    public static String GetCallbackName() {
        return mCallbackName;
    }

    /**
     * loadDelayMs: the channels start loading their units this many ms after the config is read;
     * initCallbackName: the Unity object told "OnInitResult" with "1" when a config was read, else
     * "0".
     */
    public static void initAd(Activity activity, final int loadDelayMs, final String initCallbackName) {
        mActivity = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean loaded = PushPoolManager.LoadConfig(ADNet.getInstance().LoadServerAdConfig())
                        || PushPoolManager.LoadConfig(DataCenter.loadDefaultAdConfig());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.i("ad config read: " + loaded);
                        sendToUnity(initCallbackName, "OnInitResult", loaded ? "1" : "0");
                    }
                });
                if (loaded) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadUnits();
                        }
                    }, loadDelayMs);
                }
            }
        }).start();
    }

    private static void loadUnits() {
        OnResultListener listener = new OnResultListener() {
            @Override
            public void OnResult(boolean result, PushItem item) {
                Logger.i("ad unit load result: [" + item + "] " + result);
            }
        };
        for (PushChannelItem channelItem : PushPoolManager.getChannels()) {
            BaseChannel channel = ChannelManager.getChannel(channelItem.mChannel);
            ArrayList<PushItem> items = new ArrayList<PushItem>();
            for (PushItem item : channelItem.mItems) {
                if (channel.validateParam(item.mUnitType))
                    items.add(item);
                else
                    Logger.i("ad unit not loaded, its channel refuses it: [" + item + "]");
            }
            channel.doLoadUnits(items, listener);
        }
    }

    /**
     * Shows the first ready unit of the position's type, in config order; the result reaches
     * callbackName through ADCallBack.
     */
    public static void ShowWithCallbackName(int position, String callbackName) {
        mCallbackName = callbackName;
        PushType type = getType(position);
        PushItem item = findReadyItem(type);
        Logger.i("show " + type + " at position " + position + ": [" + item + "]");
        if (item == null) {
            ADCallBack.getInstance().onPlayError(null, type, "no_ready_" + type.name, position);
            return;
        }
        BaseChannel channel = ChannelManager.getChannel(item.mChannel);
        if (type == PushType.Video) {
            DataCenter.setIsVideoPlaying(true);
            channel.showVideo(position, item);
        } else {
            DataCenter.setIsADPlaying(true);
            channel.showAd(position, item);
        }
    }

    /**
     * Whether ShowWithCallbackName(position, ...) would find a ready unit; the answer also goes to
     * callbackName as "OnIsAdReady".
     */
    public static boolean isAdReadyT(int position, String callbackName) {
        PushType type = getType(position);
        boolean ready = findReadyItem(type) != null;
        sendToUnity(callbackName, "OnIsAdReady", "{\"type\":\"" + type.name + "\",\"position\":" + position + ",\"ready\":" + ready + "}");
        return ready;
    }

    /**
     * Whether a Video unit is ready; the answer also goes to callbackName as "OnIsVideoReady".
     */
    public static boolean isVideoReadyT(String callbackName) {
        boolean ready = findReadyItem(PushType.Video) != null;
        sendToUnity(callbackName, "OnIsVideoReady", "{\"type\":\"video\",\"ready\":" + ready + "}");
        return ready;
    }

    private static PushType getType(int position) {
        return position < 0 ? PushType.Video : PushType.AD;
    }

    private static PushItem findReadyItem(PushType type) {
        for (PushChannelItem channelItem : PushPoolManager.getChannels()) {
            BaseChannel channel = ChannelManager.getChannel(channelItem.mChannel);
            for (PushItem item : channelItem.mItems) {
                if (item.mUnitType == type && channel.isReady(item))
                    return item;
            }
        }
        return null;
    }

    private static void sendToUnity(String callbackName, String method, String data) {
        Logger.i(callbackName + "." + method + " " + data);
        if (!TextUtils.isEmpty(callbackName))
            UnityPlayer.UnitySendMessage(callbackName, method, data);
    }
}
