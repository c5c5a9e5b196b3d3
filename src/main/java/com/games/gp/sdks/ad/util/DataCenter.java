/*
 * Holds process-wide ad state: two playback flags, a key-value store in a private preferences
 * file, and a default ad config read from the app assets. The preferences object is created on
 * first use from the SDK context and then reused by every accessor, so that context must be
 * available before the first call.
 */
package com.games.gp.sdks.ad.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.games.gp.sdks.account.FileUtil;
import com.games.gp.sdks.ad.AdSDKApi;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DataCenter {
	private static boolean isVideoPlaying = false;
	private static boolean isAdPlaying = false;
	private static HashMap<String, String> cache = new HashMap<>();

	public static void setIsVideoPlaying(boolean isVideoPlaying) {
		DataCenter.isVideoPlaying = isVideoPlaying;
	}

	public static boolean getIsVideoPlaying() {
		return DataCenter.isVideoPlaying;
	}

	public static void setIsADPlaying(boolean isAdPlaying) {
		DataCenter.isAdPlaying = isAdPlaying;
	}

	public static boolean getIsADPlaying() {
		return DataCenter.isAdPlaying;
	}
	
	public static String loadDefaultAdConfig(){
		String ret = "";
		InputStream fis = null;
		try {
			fis = AdSDKApi.GetContext().getAssets().open("adDefaultConfig");
			String data = FileUtil.read(fis);
			// The first five characters of the asset text are dropped, and only the rest is passed
			// to readEncrypt with a fixed integer.
			data = data.substring(5);
			ret = FileUtil.readEncrypt(data, -65536 - 1);

		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// The stream is closed even when reading or decoding fails; in that case the method
			// still returns the empty string.
			if(fis != null)
				try {
					fis.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
		}
		return ret;
	}
	
	// ===================
	//        save
	// ===================
	private static SharedPreferences adSpf = null;
	private static SharedPreferences getAdSpf(){
		if(null == adSpf){
			adSpf = AdSDKApi.GetContext().getSharedPreferences("ad_info_file", Context.MODE_PRIVATE);
		}
		return adSpf;
	}
	public static void SetIntToSp(String key, int value){
		try {
			adSpf = getAdSpf();
			if(adSpf != null) {
				SharedPreferences.Editor ed = adSpf.edit();
				ed.putInt(key, value);
				// commit writes synchronously, so the value is stored when the setter returns; any
				// exception is swallowed.
				ed.commit();
			}
		} catch (Exception e) {
		}
	}
	public static int GetIntFromSp(String key, int def){
		try {
			adSpf = getAdSpf();
			if(adSpf != null) {
				return adSpf.getInt(key, def);
			}
		} catch (Exception e) {
		}
		return def;
	}

	public static void SetStringToSp(String key, String value){
		try {
			adSpf = getAdSpf();
			if(adSpf != null){
				SharedPreferences.Editor ed = adSpf.edit();
				ed.putString(key, value);
				ed.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String GetStringFromSp(String key, String def){
		// Unlike the other accessors this has no try, so a failure to get the preferences reaches
		// the caller.
		adSpf = getAdSpf();
        if(adSpf != null){
        	return adSpf.getString(key, def);
		}
		return def;
	}
	// ===================
	//  save first enter time
	// ===================
	public static Date getFirstEnterTime(){
		String keyDate = "__sdk_first_enter_game_time__";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String firstEnterTime = simpleDateFormat.format(new Date());// 当前时间
		// With nothing saved under this key the current time is used, and nothing here writes the
		// key; formatting drops milliseconds, so that time is cut to the whole second.
		String saveTime = GetStringFromSp(keyDate, firstEnterTime);
		Date ret = null;
		try{
			ret = simpleDateFormat.parse(saveTime);
		} catch (ParseException e) {
			e.printStackTrace();
			// An unparsable saved value falls back to the current time at full precision.
			ret = new Date();
		}
		return ret;
	}

}
