/* Stand-in for Facebook's SDK (not rebuilt here): initialising needs no network and always succeeds. */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class FacebookSdk {

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context, final InitializeCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitialized();
            }
        });
    }

    /**
     * Only logs the behaviour; unlike the real SDK, nothing is enabled.
     */
    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Log.i("FacebookSdk", "addLoggingBehavior(" + behavior + ")");
    }
}
