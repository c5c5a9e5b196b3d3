/*
 * Adapts MobiGame to the BaseChannel framework as the gmg channel, through one eagerly created
 * singleton. Only AD units are handled. Loading calls MobiGame.InitAd with a listener that
 * forwards ready, fail, no-fill, start and close to BaseChannel for the given PushItem, while
 * clicks and ImageNotLoaded do nothing. MobiGame keeps a single static listener, so events are
 * reported for the item loaded most recently. reloadAd simply loads the unit again.
 */
package com.games.gp.sdks.ad.channel.mobigame;

import com.games.gp.sdks.ad.channel.BaseChannel;
import com.games.gp.sdks.ad.channel.ChannelType;
import com.games.gp.sdks.ad.models.PushItem;
import com.games.gp.sdks.ad.models.PushType;

public class MobiGameManager extends BaseChannel {

    private static MobiGameManager Instance = new MobiGameManager();

    public static MobiGameManager getInstance(){
        return Instance;
    }

    private MobiGameManager(){

    }

    @Override
    protected void doInitSDK() {

    }

    @Override
    protected boolean doLoadUnit(final PushItem item) {
        switch (item.mUnitType) {
            case AD:
                createScreen(item);
                return true;
        }
        return false;
    }

    private void createScreen(final PushItem item){

        MobiGame.InitAd(getActivity(), new MobiGame.MobiAdListener() {
            @Override
            public void OnAdReady() {
                onAdLoaded(item);
            }

            @Override
            public void OnAdFail(String reason) {
                onAdLoadFail(item,reason);
            }

            @Override
            public void OnNoFill() {
                onAdNoFill(item);
            }

            @Override
            public void OnAdStart() {
                onAdDisplay(item);
            }

            @Override
            public void OnAdClose() {
                // Calls BaseChannel's onAdClose, then onAdCompletion, for the same item.
                MobiGameManager.super.onAdClose(item);
                onAdCompletion(item);
            }

            @Override
            public void OnAdClick() {

            }

            @Override
            public void ImageNotLoaded() {

            }
        });
    }

    @Override
    public void showAd(int pos, PushItem item) {
        super.showAd(pos, item);
        // pos and item do not reach MobiGame; it shows whichever ready ad it picks at random.
        MobiGame.ShowAd();
    }

    @Override
    public ChannelType getChannel() {
        return ChannelType.gmg;
    }

    @Override
    public boolean hasAdType(PushType _type) {
        switch (_type){
            case AD:
                return true;
        }
        return false;
    }

    @Override
    public void reloadAd(PushItem item) {
        doLoadUnit(item);
    }

    @Override
    public boolean isReady(PushItem item) {
        switch (item.mUnitType) {
            case AD:
                // Readiness is shared: any AD item is ready when MobiGame holds at least one
                // loaded image.
                return MobiGame.IsAdReady();
        }
        return false;
    }

    @Override
    public boolean validateParam(PushType _type) {
        return true;
    }
}
