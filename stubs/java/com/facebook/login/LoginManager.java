/*
 * Stand-in for Facebook's login SDK (not rebuilt here): no dialog, no network. A login answers the
 * callback registered last, posted on the main looper, with a made-up local user id that is stable
 * on this device (from ANDROID_ID) and a made-up token.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static LoginManager instance;
    private AccessToken currentAccessToken;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void logOut() {
        currentAccessToken = null;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID uuid = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
        final String userId = "fb" + (uuid.getMostSignificantBits() & Long.MAX_VALUE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                currentAccessToken = new AccessToken(UUID.randomUUID().toString(), userId);
                callback.onSuccess(new LoginResult(currentAccessToken));
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
