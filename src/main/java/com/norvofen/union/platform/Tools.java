/*
 * Static logging helpers: showText writes to logcat under one tag when isShowLog is set. If
 * OutLogFile is on and mAppContext has been set, it also appends the line to a file in the app's
 * external files directory.
 */
package com.norvofen.union.platform;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

public class Tools {
	private static final String TAG = "Norvofen";
	/** 是否输出日志 */
	public static boolean isShowLog = true;
	/** 是否把日志写入文件 */
	public static boolean OutLogFile = false;
	/** 日志文件所在的应用上下文，由 SDK 初始化时设置 */
	public static Context mAppContext;

	public static void showText(String text) {
		if (!isShowLog) {
			return;
		}
		Log.i(TAG, text);
		if (OutLogFile && mAppContext != null) {
			try {
				FileWriter writer = new FileWriter(new File(mAppContext.getExternalFilesDir(null), "norvofen_log.txt"), true);
				writer.write(text + "\n");
				writer.close();
			} catch (Exception e) {
				// A failed append is logged here and does not reach the caller.
				Log.e(TAG, "写日志文件失败", e);
			}
		}
	}

	public static String getAppName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
