/*
 * Lazily created singleton that routes game calls to a platform adapter and turns every adapter
 * reply into one JSON envelope for the listener. init must run first: it stores the listener, sets
 * Tools' logging flag and app context, builds the adapter and starts platform init. Every other
 * call uses that adapter. Each request passes answer(base), which moves the adapter's code onto
 * the request's own code range before sendCallback wraps the data.
 */
package com.norvofen.union;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.platform.NorvofenAdapter;
import com.norvofen.union.platform.NorvofenGoogle;
import com.norvofen.union.platform.Tools;
import com.norvofen.union.util.PropertyUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's entry. Every answer reaches the listener as {"code": int, "info": String, "data":
 * JSONObject}.
 */
public class Norvofen {
	/**
	 * Codes come in groups of ten: success, fail and cancel are base, base+1 and base+2.
	 * LOGOUT_SUCCESS and QUIT stand alone and no shown code sends them.
	 */
	public static final int INIT_SUCCESS = 100;
	public static final int INIT_FAIL = 101;
	public static final int LOGIN_SUCCESS = 110;
	public static final int LOGIN_FAIL = 111;
	public static final int LOGIN_CANCEL = 112;
	public static final int PAY_SUCCESS = 120;
	public static final int PAY_FAIL = 121;
	public static final int LOGOUT_SUCCESS = 130;
	public static final int QUIT = 133;
	public static final int EXTENSION_SUCCESS = 140;
	public static final int EXTENSION_FAIL = 141;
	public static final int EXTENSION_CANCEL = 142;

	private static Norvofen mInstance;
	private NorvofenAdapter mAdapter;
	private NorvofenListener mListener;

	public static synchronized Norvofen getInstance() {
		if (mInstance == null) {
			mInstance = new Norvofen();
		}
		return mInstance;
	}

	/**
	 * @param debug  平台的调试模式
	 * @param showLog 是否输出 SDK 日志
	 */
	public void init(Activity activity, NorvofenListener listener, boolean debug, boolean showLog) {
		// The listener is stored before initPlatform, so even an immediate init reply reaches it.
		mListener = listener;
		Tools.isShowLog = showLog;
		Tools.mAppContext = activity.getApplicationContext();
		mAdapter = new NorvofenGoogle();
		mAdapter.setUp(activity, debug);
		mAdapter.initPlatform(answer(INIT_SUCCESS));
	}

	/**
	 * 平台的 10/11/12（支付为 20/21）换成 base、base+1、base+2
	 */
	private DefaultCallback answer(final int base) {
		return new DefaultCallback() {
			@Override
			public void onCallback(int code, String info, Object data) {
				// Only the last digit of the adapter's code is kept: 21 with base 120 gives 121
				// (PAY_FAIL), and 12 with base 110 gives 112 (LOGIN_CANCEL). A negative code gives
				// a value below base.
				sendCallback(base + code % 10, info, data);
			}
		};
	}

	public void sendCallback(int code, String info, Object data) {
		try {
			JSONObject dataJson;
			// A JSONObject is used as it is and null becomes {}. Anything else is parsed from its
			// toString, and text that is not a JSON object is wrapped, e.g. "ok" becomes
			// {"value":"ok"}.
			if (data instanceof JSONObject) {
				dataJson = (JSONObject) data;
			} else if (data == null) {
				dataJson = new JSONObject();
			} else {
				try {
					dataJson = new JSONObject(data.toString());
				} catch (Exception e) {
					dataJson = new JSONObject().put("value", data.toString());
				}
			}
			JSONObject result = new JSONObject();
			result.put("code", code);
			result.put("info", info);
			result.put("data", dataJson);
			// The envelope goes to Tools.showText whether or not a listener is set.
			Tools.showText("callback: " + result);
			if (mListener != null) {
				mListener.onCallBack(result.toString());
			}
		} catch (Exception e) {
			// Any failure is only printed, and the listener gets nothing for that reply.
			e.printStackTrace();
		}
	}

	public void login() {
		mAdapter.login(answer(LOGIN_SUCCESS));
	}

	public void setCommon(Map<String, String> common) {
		// Common fields stay in the adapter's info map, so later pay calls see them, and putAll
		// overwrites keys of the same name.
		mAdapter.getNorvofenInfo().putAll(common);
	}

	public void pay(Map<String, String> payInfo) {
		// Pay fields merge into the same map as the common fields, so a pay key replaces a common
		// key of the same name.
		mAdapter.getNorvofenInfo().putAll(payInfo);
		mAdapter.pay(answer(PAY_SUCCESS));
	}

	public void switchAccount() {
		mAdapter.switchAccount();
	}

	public void logout() {
		mAdapter.logout();
	}

	public void quit() {
		mAdapter.quit();
	}

	public void showToolbar() {
		mAdapter.showToolbar();
	}

	public void hideToolbar() {
		mAdapter.hideToolbar();
	}

	public void extension(String action, String json) {
		mAdapter.runExtension(action, json, answer(EXTENSION_SUCCESS));
	}

	public void backPressed() {
		mAdapter.onBackPressed();
	}

	public void start() {
		mAdapter.onStart();
	}

	public void restart() {
		mAdapter.onRestart();
	}

	public void resume(Activity activity) {
		mAdapter.onResume(activity);
	}

	public void pause() {
		mAdapter.onPause();
	}

	public void stop() {
		mAdapter.onStop();
	}

	public void destroy() {
		mAdapter.onDestroy();
	}

	public void activityResult(int requestCode, int resultCode, Intent data) {
		mAdapter.onActivityResult(requestCode, resultCode, data);
	}

	public void newIntent(Intent intent) {
		mAdapter.onNewIntent(intent);
	}

	public String getConfig(Context context, String key, String def) {
		return PropertyUtil.getConfig(context, key, def);
	}

	/**
	 * 按配置显示 Logo（platform_logo_img、platform_logo_bgcolor 形如 #AARRGGBB、platform_logo_showtime 毫秒），
	 * 显示时间到后结束；没有 Logo 时立即结束
	 */
	public void startLogo(Activity activity, final LogoCallBack callBack) {
		// Example: "splash.png" looks up the drawable "splash"; getIdentifier gives 0 for an
		// unknown name, which ends the logo at once.
		String name = getConfig(activity, "platform_logo_img", "").replaceFirst("(\\.png|\\.jpg|\\.bmp|\\.gif)$", "");
		int imgId = name.length() == 0 ? 0 : activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
		if (imgId == 0) {
			callBack.endLogo();
			return;
		}
		// substring(1) drops the '#'. Parsing as a long and then narrowing keeps all 32 bits, so
		// #FF000000 becomes opaque black, a value Integer.parseInt would reject as too large.
		int bgColor = (int) Long.parseLong(getConfig(activity, "platform_logo_bgcolor", "#FF000000").substring(1), 16);
		// A showtime of 0 still ends the logo through the main-thread queue, after showLogo and
		// not inside this call.
		int showTime = Integer.parseInt(getConfig(activity, "platform_logo_showtime", "0"));
		callBack.showLogo(imgId, bgColor);
		// The handler is bound to the main looper, so endLogo runs on the UI thread whatever
		// thread called startLogo.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				callBack.endLogo();
			}
		}, showTime);
	}
}
