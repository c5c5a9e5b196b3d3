/*
 * Parses the JSON ad config into a fresh list of channel entries and swaps it in only after the
 * whole parse succeeds, so a bad config leaves the previous one in place. A unit that matches an
 * existing one by channel, type and id reuses that PushItem object, which keeps its runtime state
 * across reloads. Lookups search the current list in order, and checkCanLoadUnit requires a unit
 * to be both in the current config and accepted by its channel.
 */
package com.games.gp.sdks.ad.models;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.ad.AdSDKApi;
import com.games.gp.sdks.ad.channel.ChannelManager;
import com.games.gp.sdks.ad.channel.ChannelType;
import com.games.gp.sdks.ad.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The current ad config: {"send_log":1,"channels":[{"name","app_id","app_key","units":[{"type",
 * "unit_id"}]}]}. Unknown channel names and unit types are skipped.
 */
public class PushPoolManager {
    private static ArrayList<PushChannelItem> mChannels = new ArrayList<PushChannelItem>();

    /**
     * Returns false, keeping the current config, when json is empty or does not parse.
     */
    public static boolean LoadConfig(String json) {
        try {
            // An empty or malformed string throws here, and a missing "channels" or "units" array
            // throws below; any of these fails the whole load.
            JSONObject config = new JSONObject(json);
            JSONArray channels = config.getJSONArray("channels");
            ArrayList<PushChannelItem> list = new ArrayList<PushChannelItem>();
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                // A name that matches no ChannelType exactly, case included, skips that whole
                // channel with its units.
                ChannelType type = findChannelType(JsonUtils.GetString(channel, "name", ""));
                if (type == null)
                    continue;
                PushChannelItem channelItem = new PushChannelItem();
                channelItem.mChannel = type;
                channelItem.mAppId = JsonUtils.GetString(channel, "app_id", "");
                channelItem.mAppKey = JsonUtils.GetString(channel, "app_key", "");
                JSONArray units = channel.getJSONArray("units");
                for (int j = 0; j < units.length(); j++) {
                    JSONObject unit = units.getJSONObject(j);
                    PushType unitType = PushType.ParseType(JsonUtils.GetString(unit, "type", ""));
                    if (unitType == PushType.Null)
                        continue;
                    String unitId = JsonUtils.GetString(unit, "unit_id", "");
                    // A unit already configured keeps its item, which its loaded ad reports to.
                    PushItem item = findPushItemByUnit(type, unitType, unitId);
                    // The search runs over the previous list, because mChannels is replaced only
                    // after parsing ends.
                    if (item == null) {
                        item = new PushItem();
                        item.mChannel = type;
                        item.mUnitType = unitType;
                        item.mUnitId = unitId;
                    }
                    channelItem.mItems.add(item);
                }
                list.add(channelItem);
            }
            // The list is replaced, not changed in place, so code already iterating the old list
            // keeps a list that no longer changes.
            mChannels = list;
            // send_log is read only after the channels parse, so a failed load keeps the old
            // setting; any value but 1 turns logging off.
            AdSDKApi.isSendLog = JsonUtils.GetInt(config, "send_log", 0) == 1;
            return true;
        } catch (Exception e) {
            Logger.e("ad config not read: " + e);
            return false;
        }
    }

    public static List<PushChannelItem> getChannels() {
        return mChannels;
    }

    public static PushChannelItem getPushChannelConfig(ChannelType channel) {
        for (PushChannelItem channelItem : mChannels) {
            // If two config entries share a channel, the first is returned, so the later entry's
            // units are never found by findPushItemByUnit.
            if (channelItem.mChannel == channel)
                return channelItem;
        }
        return null;
    }

    public static PushItem findPushItemByUnit(ChannelType channel, PushType type, String unitId) {
        PushChannelItem channelItem = getPushChannelConfig(channel);
        if (channelItem != null) {
            for (PushItem item : channelItem.mItems) {
                if (item.mUnitType == type && item.mUnitId.equals(unitId))
                    return item;
            }
        }
        return null;
    }

    /**
     * A unit may load while it is in the current config and its channel accepts its type.
     */
    public static boolean checkCanLoadUnit(PushItem item) {
        // Example: a unit dropped by a reload fails the first test even though its old PushItem
        // still exists elsewhere.
        return findPushItemByUnit(item.mChannel, item.mUnitType, item.mUnitId) != null
                && ChannelManager.getChannel(item.mChannel).validateParam(item.mUnitType);
    }

    private static ChannelType findChannelType(String name) {
        // getName is the enum constant's name, so the config must use exactly "admob", "facebook"
        // or "gmg".
        for (ChannelType type : ChannelType.values()) {
            if (type.getName().equals(name))
                return type;
        }
        return null;
    }
}
