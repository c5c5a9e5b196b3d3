package com.norvofen.union;

import android.app.Application;

/**
 * The Application a game using the SDK extends.
 */
public class NorvofenApplication extends Application {
}
