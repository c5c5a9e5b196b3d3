/*
 * Lazily builds one shared instance that holds the application context, so no activity is kept
 * alive, and decodes asset images into drawables. A failure is logged and gives null.
 */
package com.games.gp.sdks.account;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.games.gp.sdks.Logger;

import java.io.InputStream;

/**
 * Drawables read from the app's assets; paths are given as "assets/<name>".
 */
public class SDKDrawableUtil {
    private static SDKDrawableUtil mInstance = null;
    private Context mContext;

    private SDKDrawableUtil(Context context) {
        mContext = context;
    }

    public static SDKDrawableUtil getInstance(Context context) {
        // Only the first caller's context is used; any context passed to later calls is ignored.
        if (mInstance == null)
            mInstance = new SDKDrawableUtil(context.getApplicationContext());
        return mInstance;
    }

    public Drawable getDrawable(String path) {
        try {
            // Example: "assets/ad/bg.png" opens "ad/bg.png", and a path without the prefix is used
            // as it is.
            InputStream in = mContext.getAssets().open(path.replaceFirst("^assets/", ""));
            try {
                // Passing the app's resources lets the drawable scale for the screen density.
                return new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }
}
