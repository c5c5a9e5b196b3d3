/*
 * Closes out an ad show through one eagerly created instance. Completion and error take the same
 * path: both first clear the playing flag, then build the JSON payload and message Unity. The flag
 * is therefore reset even when no callback object is set.
 */
package com.games.gp.sdks.ad.inf;

import android.text.TextUtils;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.ad.AdSDKApi;
import com.games.gp.sdks.ad.channel.ChannelType;
import com.games.gp.sdks.ad.models.PushType;
import com.games.gp.sdks.ad.util.DataCenter;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ends a show: clears the playing flag of its type and tells the Unity object named by the last
 * AdSDKApi.ShowWithCallbackName ("" for none) with {"channel","type","position"[,"error"]}.
 */
public class ADCallBack {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static ADCallBack mInstance = new ADCallBack();

    public static ADCallBack getInstance() {
        return mInstance;
    }

    private ADCallBack() {
    }

    public void onPlayCompletion(ChannelType channel, PushType type, int position) {
        finish(type, "OnPlayCompletion", toJson(channel, type, position, null));
    }

    /**
     * channel is null when no unit was ready to show.
     */
    public void onPlayError(ChannelType channel, PushType type, String reason, int position) {
        finish(type, "OnPlayError", toJson(channel, type, position, reason));
    }

    private void finish(PushType type, String method, String data) {
        // Any type other than Video counts as an interstitial, which matches how AdSDKApi chooses
        // which flag to set before showing.
        if (type == PushType.Video)
            DataCenter.setIsVideoPlaying(false);
        else
            DataCenter.setIsADPlaying(false);
        // The name is read when the ad ends, so a later ShowWithCallbackName made before then
        // sends this answer to the newer object.
        String callbackName = AdSDKApi.GetCallbackName();
        Logger.i("ADCallBack " + callbackName + "." + method + " " + data);
        if (!TextUtils.isEmpty(callbackName))
            UnityPlayer.UnitySendMessage(callbackName, method, data);
    }

    private String toJson(ChannelType channel, PushType type, int position, String error) {
        JSONObject json = new JSONObject();
        try {
            // A null channel is written as "", e.g.
            // {"channel":"","type":...,"position":3,"error":"no_ready_..."} when no unit was
            // ready.
            json.put("channel", channel == null ? "" : channel.getName());
            json.put("type", type.name);
            json.put("position", position);
            if (error != null)
                json.put("error", error);
        } catch (JSONException e) {
            // After a JSONException the fields already put are still sent.
            Logger.printStackTrace(e);
        }
        return json.toString();
    }
}
