/*
 * Lazily loads the asset properties once, as UTF-8, and answers every lookup from that cache, with
 * a default for keys it lacks.
 */
package com.norvofen.union.util;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The SDK's settings, read once from the app's assets.
 */
public class PropertyUtil {
	public static final String CONFIG_FILE = "norvofen_config.properties";
	private static Properties mConfig;

	public static synchronized String getConfig(Context context, String key, String def) {
		if (mConfig == null) {
			Properties config = new Properties();
			try {
				InputStream in = context.getAssets().open(CONFIG_FILE);
				config.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			} catch (Exception e) {
				Log.e("PropertyUtil", "读取配置失败: " + CONFIG_FILE, e);
			}
			// The cache is set even when loading failed, so a missing file yields defaults on
			// every later call and is not read again.
			mConfig = config;
		}
		return mConfig.getProperty(key, def);
	}
}
