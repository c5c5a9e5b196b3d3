package com.games.gp.sdks.ad.channel.mobigame;

/**
 * One house ad: its image and the link or package id it opens.
 */
public class MobiGameAdItem {
    public String imageUrl;
    public String value;
    public boolean isGameToShow;
    public boolean isImageLoaded;
    public boolean needTryLoadImage = true;
}
