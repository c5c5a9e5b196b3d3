package com.games.gp.sdks.ad.models;

import com.games.gp.sdks.ad.channel.ChannelType;

import java.util.ArrayList;

/**
 * One channel of the ad config: its ids and its units in config order.
 */
public class PushChannelItem {
    public ChannelType mChannel;
    public String mAppId = "";
    public String mAppKey = "";
    public ArrayList<PushItem> mItems = new ArrayList<PushItem>();
}
