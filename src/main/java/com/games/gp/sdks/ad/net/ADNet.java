/*
 * Builds JSON POST requests to three endpoints on one server and returns the raw response text
 * through a single eagerly created instance. Every request carries the fixed adversion field. On
 * any exception the stack trace is printed and the method returns an empty string.
 */
package com.games.gp.sdks.ad.net;

import com.games.gp.sdks.account.HttpClientUtil;
import com.games.gp.sdks.ad.AdSDKApi;
import com.games.gp.sdks.ad.models.PushType;

import org.json.JSONObject;

public class ADNet {

	private static ADNet _instance = new ADNet();

	public static ADNet getInstance() {
		if (null == _instance) {
			_instance = new ADNet();
		}
		return _instance;
	}

	public static final String SERVER_ROOT = "https://api.adservice.example/";

	public static final String URL_PUSH_DATA = SERVER_ROOT + "Adapi/getGpAdConfig";
	public static final String URL_LOGGER = SERVER_ROOT + "apporder/addIosLog";
	public static final String URL_GMA_AD = SERVER_ROOT + "apporder/gmgadissue";

	private String adVersion = "11";

	private ADNet() {
	}

	public String LoadServerAdConfig() {
		String ret = "";
		try {
			JSONObject params = new JSONObject();
			params.put("adversion", adVersion);
			ret = HttpClientUtil.postString(URL_PUSH_DATA, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 加载gmgAd
	 * 
	 * @param isHorizontal
	 *            true 发送 screen 1（横屏），否则 2（竖屏）
	 * */
	public String LoadGMGAd(boolean isHorizontal) {
		String ret = "";
		try {
			JSONObject params = new JSONObject();
			params.put("adversion", adVersion);
			params.put("screen", isHorizontal ? "1" : "2");
			ret = HttpClientUtil.postString(URL_GMA_AD, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public String SendAdResult(String name, PushType type, int buttonId, String result) {
		String ret = "";
		// When logging is switched off, no request is made and the empty string comes back at
		// once.
		if (!AdSDKApi.isSendLog)
			return ret;

		try {
			JSONObject params = new JSONObject();
			params.put("adversion", adVersion);
			params.put("token", "");
			params.put("type", name);
			// The enum's numeric code is sent as text, so Video becomes "1"; a null type throws
			// inside the try, so the call returns an empty string.
			params.put("ad_type", "" + type.value);
			params.put("result", result);
			params.put("site", "" + buttonId);
			ret = HttpClientUtil.postString(URL_LOGGER, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
