/*
 * Base for a platform adapter. setUp stores the activity and debug flag, and subclasses supply the
 * steps that login and pay chain together. login runs platformLogin, and on code 10 it runs
 * ltuserLogin on a new thread. pay runs createLtOrder on a new thread, and on code 10 it runs
 * platformPay on the UI thread. Other codes go straight to the caller's callback, and the
 * lifecycle hooks are empty defaults for subclasses to override.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.norvofen.union.Norvofen;
import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.PropertyUtil;

import java.util.HashMap;

/**
 * A platform's base. Its answers use 10 for success, 11 for failure and 12 for a cancel (20 and 21
 * for a payment); Norvofen turns them into the SDK's codes.
 */
public abstract class NorvofenAdapter {
	/**
	 * Only setUp sets this, and getAppContext, pay and printToast dereference it, so setUp must
	 * run before them.
	 */
	private Activity mActivity;
	private boolean mDebug;
	/** 游戏传入的角色与支付信息 */
	private final HashMap<String, Object> mNorvofenInfo = new HashMap<String, Object>();

	protected abstract void init(DefaultCallback callback);

	protected abstract void platformLogin(DefaultCallback callback);

	protected abstract void ltuserLogin(DefaultCallback callback);

	protected abstract void createLtOrder(DefaultCallback callback);

	protected abstract void platformPay(DefaultCallback callback);

	protected abstract void extension(String action, String json, DefaultCallback callback);

	public void setUp(Activity activity, boolean debug) {
		mActivity = activity;
		mDebug = debug;
	}

	public void initPlatform(DefaultCallback callback) {
		init(callback);
	}

	/**
	 * 平台登录成功后，在子线程中登录计费服务器
	 */
	public void login(final DefaultCallback callback) {
		platformLogin(new DefaultCallback() {
			@Override
			public void onCallback(int code, String info, Object data) {
				// Only 10 moves on to the next step; any other code, including a cancel, reaches
				// the caller unchanged.
				if (code != 10) {
					callback.onCallback(code, info, data);
					return;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						ltuserLogin(callback);
					}
				}).start();
			}
		});
	}

	/**
	 * 在子线程中创建订单，成功后在主线程发起平台支付
	 */
	public void pay(final DefaultCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				createLtOrder(new DefaultCallback() {
					@Override
					public void onCallback(int code, String info, Object data) {
						if (code != 10) {
							callback.onCallback(code, info, data);
							return;
						}
						// Whatever thread createLtOrder answers on, platformPay is posted to the
						// UI thread through the stored activity.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								platformPay(callback);
							}
						});
					}
				});
			}
		}).start();
	}

	public void runExtension(String action, String json, DefaultCallback callback) {
		extension(action, json, callback);
	}

	public void switchAccount() {
	}

	public void logout() {
		// Logout is reported through the Norvofen singleton, not a callback argument.
		Norvofen.getInstance().sendCallback(Norvofen.LOGOUT_SUCCESS, "注销成功", null);
	}

	/**
	 * 本平台没有退出界面，由游戏显示自己的退出框
	 */
	public void quit() {
		Norvofen.getInstance().sendCallback(Norvofen.QUIT, "退出游戏", null);
	}

	public void showToolbar() {
	}

	public void hideToolbar() {
	}

	public void onBackPressed() {
	}

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onResume(Activity act) {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}

	public Activity getActivity() {
		return mActivity;
	}

	public Context getAppContext() {
		return mActivity.getApplicationContext();
	}

	public boolean isDebug() {
		return mDebug;
	}

	public String getLtAppId() {
		// Reads lt_appid from the asset settings through PropertyUtil; a missing key gives the
		// empty string.
		return PropertyUtil.getConfig(getAppContext(), "lt_appid", "");
	}

	public String getLtChannelId() {
		return PropertyUtil.getConfig(getAppContext(), "lt_channelid", "");
	}

	/**
	 * Returns the live map, not a copy, so every caller shares and changes the same entries.
	 */
	public HashMap<String, Object> getNorvofenInfo() {
		return mNorvofenInfo;
	}

	public void printToast(final String msg) {
		// Logs first on the calling thread, then posts the toast to the UI thread, so this can be
		// called from a worker thread.
		Tools.showText(msg);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getAppContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
