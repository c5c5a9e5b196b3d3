/*
 * Maps each ChannelType to its manager singleton, typed as BaseChannel. The three current types
 * each have a case, so the final null is reached only if a type is added without one.
 */
package com.games.gp.sdks.ad.channel;

import com.games.gp.sdks.ad.channel.admob.AdMobManager;
import com.games.gp.sdks.ad.channel.fb.FacebookManager;
import com.games.gp.sdks.ad.channel.mobigame.MobiGameManager;

public class ChannelManager {

    public static BaseChannel getChannel(ChannelType type) {
        switch (type) {
            case admob:
                return AdMobManager.getInstance();
            case facebook:
                return FacebookManager.getInstance();
            case gmg:
                return MobiGameManager.getInstance();
        }
        return null;
    }
}
