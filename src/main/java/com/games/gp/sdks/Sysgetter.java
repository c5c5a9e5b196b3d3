/*
 * Reports whether the device has a connected active network, using the activity that AdSDKApi
 * stored at init. Before that activity is set it answers false rather than using a null context.
 */
package com.games.gp.sdks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.games.gp.sdks.ad.AdSDKApi;

public class Sysgetter {

    public static boolean isNetWorking() {
        Activity context = AdSDKApi.GetContext();
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
