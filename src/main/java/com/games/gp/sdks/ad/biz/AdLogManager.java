/*
 * Turns ad events into result strings (display, load_success or load_fail, or an error message)
 * and hands each one to ADNet on a new thread, so the caller never waits on the network. Only
 * display logs carry a real position; the others send 0.
 */
package com.games.gp.sdks.ad.biz;

import com.games.gp.sdks.ad.channel.ChannelType;
import com.games.gp.sdks.ad.models.PushType;
import com.games.gp.sdks.ad.net.ADNet;

/**
 * Ad logs, each posted to the ad server on its own thread (ADNet drops them unless isSendLog).
 */
public class AdLogManager {

    public static void sendADDisplayLog(ChannelType channel, PushType type, int position) {
        send(channel, type, position, "display");
    }

    public static void sendADInitResultLog(ChannelType channel, PushType type, boolean result) {
        send(channel, type, 0, result ? "load_success" : "load_fail");
    }

    public static void sendADErrorLog(ChannelType channel, PushType type, String message) {
        send(channel, type, 0, message);
    }

    /**
     * The parameters are final so that the anonymous Runnable can capture them for the background
     * thread.
     */
    private static void send(final ChannelType channel, final PushType type, final int position, final String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ADNet.getInstance().SendAdResult(channel.getName(), type, position, result);
            }
        }).start();
    }
}
