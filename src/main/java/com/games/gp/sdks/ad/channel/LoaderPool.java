/*
 * Keeps track of load results per channel, type and unit, and schedules retries after failures.
 * BaseChannel calls addLoadFail and addSuccessLoad, which move an entry between a fail list and a
 * success list. A failure posts a delayed message to the main looper; when it fires, the channel's
 * reloadAd is called if the unit is still not ready and PushPoolManager allows loading.
 * reloadQueue holds a counter per channel and type that adds 5 s to each new delay; a fired
 * message lowers it and a success resets it to 0.
 */
package com.games.gp.sdks.ad.channel;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.ad.models.PushItem;
import com.games.gp.sdks.ad.models.PushPoolManager;
import com.games.gp.sdks.ad.models.PushType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class LoaderPool {
    private final static ArrayList<PoolItem> successMap = new ArrayList<PoolItem>();
    private final static ArrayList<PoolItem> failMap = new ArrayList<PoolItem>();
    /**
     * Keys come from getKey as "<channel>_<type>", so all units of one channel and type share one
     * counter.
     */
    private final static HashMap<String, Integer> reloadQueue = new HashMap<String, Integer>();//[渠道_广告类型][重新加载次数]

    /**
     * Retry delays in seconds for the first to fourth failure of a unit; the array length also
     * caps retries at four.
     */
    private final static int[] reloadTimes = {60, 180, 360, 600};
    private static Handler mHandler = null;


    private static String getKey(ChannelType channel, PushType type) {
        return channel + "_" + type;
    }

    private static void printLog(String message) {
        Logger.i("LoaderPool", message);
    }

    private static Handler getHandler() {
        if (mHandler == null) {
            // Lowers the counter first, treating a missing key as 1 so it becomes 0, then reloads
            // only if the unit is still not ready. Inside this method the local reloadTimes hides
            // the static array.
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    PoolItem data = (PoolItem) msg.obj;
                    if (data != null) {
                        String key = getKey(data.mItem.mChannel, data.mItem.mUnitType);
                        int reloadTimes = 1;
                        if (reloadQueue.containsKey(key)){
                            reloadTimes = reloadQueue.get(key);
                        }
                        reloadTimes --;
                        reloadQueue.put(key,reloadTimes);

                        if (!ChannelManager.getChannel(data.mItem.mChannel).isReady(data.mItem)) {
                            if (PushPoolManager.checkCanLoadUnit(data.mItem)) {
                                ChannelManager.getChannel(data.mItem.mChannel).reloadAd(data.mItem);
                                printLog("尝试重新加载广告:[" + data.mItem + "]");
                            }
                        }

                    }
                }
            };
        }

        return mHandler;
    }

    /**
     * 加载失败后加入到失败列表中
     */
    public static final synchronized void addLoadFail(PushItem pushItem) {
        // times equals the array length, 4, and is the maximum number of retries.
        int times = reloadTimes.length;
        if (times > 0) {
            times = Math.min(times, reloadTimes.length);
            ChannelType channel = pushItem.mChannel;
            PushType type = pushItem.mUnitType;
            String unit = pushItem.mUnitId;

            // Reuses the existing fail entry, so failTimes keeps counting across repeated failures
            // of the same unit.
            PoolItem item = find(channel, type, unit, failMap);
            if (item == null) {
                item = new PoolItem();
                item.mItem = pushItem;
                failMap.add(item);
            }

            item.cacheTime = System.currentTimeMillis();
            // Removing the unit from successMap means it is never in both lists at once.
            remove(channel, type, unit, successMap);

            int curFailTimes = item.failTimes;

            // Once a unit has used all four retries, it stays in the fail list with no further
            // retry.
            if (curFailTimes >= times) {
                printLog("尝试次数已经使用完，不再重新加载广告:[" + pushItem + "]");
            } else {
                int delayTime = reloadTimes[curFailTimes];

                String key = getKey(channel, type);
                // From here on, reloadTimes means the local counter, not the static delay array.
                int reloadTimes = 0;
                if (reloadQueue.containsKey(key)){
                    reloadTimes = reloadQueue.get(key);
                }

                // Example: a third failure (failTimes 2) while the counter is 1 gives 360 + 1*5 =
                // 365 s, sent as 365000 ms.
                delayTime = delayTime +  reloadTimes * 5;

                // The message id is random so that addSuccessLoad can cancel this retry with
                // removeMessages.
                item.reloadMsgId = new Random().nextInt();
                item.failTimes++;

                printLog(delayTime + "秒之后尝试重新加载广告:[" + pushItem + "]");

                Message msg = new Message();
                msg.what = item.reloadMsgId;
                msg.obj = item;
                getHandler().sendMessageDelayed(msg, delayTime * 1000);

                reloadTimes ++;
                reloadQueue.put(key,reloadTimes);
            }
            printPool();
        }
    }

    /**
     * 加载成功后接入到成功列表中
     */
    public static synchronized void addSuccessLoad(PushItem pushItem) {
        ChannelType channel = pushItem.mChannel;
        PushType type = pushItem.mUnitType;
        String unit = pushItem.mUnitId;

        PoolItem item = find(channel, type, unit, failMap);
        if (item == null) {
            item = new PoolItem();
            item.mItem = pushItem;
        }

        item.cacheTime = System.currentTimeMillis();
        item.failTimes = 0;
        boolean ret = remove(channel, type, unit, failMap);
        printLog("[" + channel + ", " + type + ", " + unit + "]加载成功，从失败表中移除>>" + ret);
        // Cancels the pending retry so a unit that loaded in the meantime is not reloaded.
        getHandler().removeMessages(item.reloadMsgId);

        PoolItem item2 = find(channel, type, unit, successMap);

        // Checking first avoids adding a duplicate when the unit is already in the success list.
        if (item2 == null)
            successMap.add(item);

        String key = getKey(channel, type);
        // Resets this channel and type's counter, so its next failure gets no extra delay.
        reloadQueue.put(key, 0);

        printPool();
    }


    private static void printPool() {
        printLog("成功列表:");
        for (int i = 0; i < successMap.size(); i++) {
            PoolItem item = successMap.get(i);
            printLog("[" + item.mItem + ", " + item.failTimes + "]");
        }

        printLog("失败列表:");
        for (int i = 0; i < failMap.size(); i++) {
            PoolItem item = failMap.get(i);
            printLog("[" + item.mItem + ", " + item.failTimes + "]");
        }
    }

    /**
     * Removes only the first entry whose channel, type and unit id all match; returns whether one
     * was removed.
     */
    private final static boolean remove(ChannelType channel, PushType type, String unit, ArrayList<PoolItem> items) {
        if (items != null)
            for (int i = 0; i < items.size(); i++) {
                PoolItem item = items.get(i);

                if (item != null && item.mItem.mChannel == channel && item.mItem.mUnitType == type && unit.equals(item.mItem.mUnitId)) {
                    items.remove(item);
                    return true;
                }

            }
        return false;
    }

    private static final PoolItem find(ChannelType channel, PushType type, String unit, ArrayList<PoolItem> items) {
        if (items != null)
            for (int i = 0; i < items.size(); i++) {
                PoolItem item = items.get(i);
                if (item != null && item.mItem.mChannel == channel && item.mItem.mUnitType == type && unit.equals(item.mItem.mUnitId))
                    return item;
            }
        return null;
    }

    private static class PoolItem {
        PushItem mItem;
        public long cacheTime;
        public int failTimes = 0;
        public int reloadMsgId = 0;
    }

}
