/* Stand-in for the fxlib utility library (no registry serves it): a handler on the main looper. */
package com.fxlib.util;

import android.os.Handler;
import android.os.Looper;

public class FAApk {

    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
