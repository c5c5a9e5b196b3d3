/*
 * Stand-in for Facebook's app events SDK (not rebuilt here): each call becomes one log line
 * (tag AppEventsLogger) naming the call, the event and its parameters, which the tests read.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Application id and token are ignored, unlike the real SDK.
     */
    public static AppEventsLogger newLogger(Context context, String applicationId, AccessToken accessToken) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context, String applicationId) {
        Log.i(TAG, "activateApp(" + applicationId + ")");
    }

    public static void deactivateApp(Context context, String applicationId) {
        Log.i(TAG, "deactivateApp(" + applicationId + ")");
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent(" + eventName + ", " + text(parameters) + ")");
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        logPurchase(purchaseAmount, currency, null);
    }

    /**
     * Writes one log line and sends nothing; the real SDK records a purchase event with this
     * amount and currency.
     */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "logPurchase(" + purchaseAmount.toPlainString() + ", " + currency + ", " + text(parameters) + ")");
    }

    private static String text(Bundle parameters) {
        StringBuilder sb = new StringBuilder("{");
        if (parameters != null) {
            for (String key : new TreeSet<String>(parameters.keySet())) {
                if (sb.length() > 1)
                    sb.append(", ");
                sb.append(key).append('=').append(parameters.get(key));
            }
        }
        return sb.append('}').toString();
    }
}
