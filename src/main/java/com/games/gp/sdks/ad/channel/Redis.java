package com.games.gp.sdks.ad.channel;

import java.util.HashMap;

/**
 * In-memory store of the channels' ad views, keyed by channel, type and unit id.
 */
public class Redis {
    private static HashMap<String, Object> mStore = new HashMap<String, Object>();

    public static Object getKey(String key) {
        return mStore.get(key);
    }

    public static void setKey(String key, Object value) {
        mStore.put(key, value);
    }
}
