package com.games.gp.sdks.ad.channel;

/**
 * The ad channels; the name is the one the ad config uses.
 */
public enum ChannelType {
    admob, facebook, gmg;

    public String getName() {
        return name();
    }
}
