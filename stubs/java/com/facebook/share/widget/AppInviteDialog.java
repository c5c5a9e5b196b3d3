/*
 * Stand-in for Facebook's share SDK (not rebuilt here): no dialog, no network. An invite is logged
 * and answers onSuccess to the callback registered last, posted on the main looper.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    private FacebookCallback<Result> callback;

    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(AppInviteContent content) {
        Log.i("AppInviteDialog", "show(" + content + ")");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new Result());
            }
        });
    }

    public static final class Result {
    }
}
