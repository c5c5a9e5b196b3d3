/*
 * One ad unit's identity (channel, type, id) plus its mutable load and play state; toString lists
 * channel, type, id and load status for logs.
 */
package com.games.gp.sdks.ad.models;

import com.games.gp.sdks.OnResultListener;
import com.games.gp.sdks.ad.channel.ChannelType;

/**
 * One configured ad unit of a channel.
 */
public class PushItem {
    public ChannelType mChannel;
    public PushType mUnitType;
    public String mUnitId;
    public OnResultListener mInitCallback;
    public UnitLoadStatus mLoadStatus;
    public boolean playCompleteFlags = false;

    @Override
    public String toString() {
        return mChannel + ", " + mUnitType + ", " + mUnitId + ", " + mLoadStatus;
    }
}
