/*
 * Connects a game to Facebook login, sharing and analytics and to Google Play in-app billing, with
 * an HTTPS billing server in between. init reads config, starts the Facebook SDK, fetches a
 * product map from the server on a worker thread, then sets up IabHelper on the UI thread and
 * sweeps any purchases still owned. The init success callback (code 10) fires only once both the
 * Facebook flag and the billing flag are true, from whichever setup finishes last. For a payment,
 * createLtOrder fills mLtOrderId, then platformPay starts the purchase; the purchase listener
 * posts the receipt to the notify URL and consumes the item, and the consume listener reports 20
 * or 21 to mPayCallback.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.fxlib.util.FAApk;
import com.fxlib.util.FADevice;
import com.fxlib.util.FJHttp;
import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.PropertyUtil;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 谷歌平台
 * 
 */
public class NorvofenGoogle extends NorvofenAdapter implements IabBroadcastReceiver.IabBroadcastListener {
	/**
	 * Null until init has fetched a non-empty product list and set up billing, and null again
	 * after onDestroy; the listeners check it and return early.
	 */
	private IabHelper mHelper;
	/**
	 * The same code is handed to launchPurchaseFlow, and the result comes back through
	 * onActivityResult.
	 */
	private static final int RC_REQUEST = 10001; // 支付请求码，自己定义
	/**
	 * Public and static so callers can change the host, but only UpdateServerName rebuilds the
	 * URLs below from it.
	 */
	public static String NORVOFEN_SERVER_NAME = "netuser.example"; // 计费服务器IP或域名
	/**
	 * These URLs are built from the host once, at class load; assigning NORVOFEN_SERVER_NAME
	 * directly leaves them pointing at the old host.
	 */
	private static String NORVOFEN_LOGIN_URL = "https://" + NORVOFEN_SERVER_NAME + "/user/platlogin";
	private static String NORVOFEN_BINDING_URL = "https://" + NORVOFEN_SERVER_NAME + "/user/binding";
	private static String NORVOFEN_PRODUCTLIST_URL = "https://" + NORVOFEN_SERVER_NAME + "/charge_google/productlist";
	private static String NORVOFEN_ORDER_URL = "https://" + NORVOFEN_SERVER_NAME + "/order/allplat";
	private static String NORVOFEN_CALLBACK_URL = "https://" + NORVOFEN_SERVER_NAME + "/charge_google/notify";
	/**
	 * Static map from server keys of the form "id_<number>" to store SKU ids, shared by every
	 * instance; entries are added but never removed, so a retried init merges into it.
	 */
	private static HashMap<String, String> mProductList = new HashMap<String, String>();
	
	private CallbackManager    mCallbackManager;
	private AccessToken mAccessToken;
	private String mUserId;
    private String mToken;
    private String mFbAppId;
    private String mLtUserId;
    private String mLtOrderId;
    private String mGameMoney;
    private DefaultCallback mPayCallback;
    private DefaultCallback initCallback;
    /**
     * This flag and isGgInitSuccess must both be true before the init callback reports success.
     */
    private boolean isFbInitSuccess = false;
    private boolean isGgInitSuccess = false;
    /**
     * Kept as a string; only the exact value "true" makes ltuserLogin skip the server login.
     */
    private String ColseLTLogin = "false";
	public static void UpdateServerName(String serverName) {
		if(serverName != null && !serverName.equals("")) {
			NORVOFEN_SERVER_NAME = serverName;
			NORVOFEN_LOGIN_URL = "https://" + NORVOFEN_SERVER_NAME + "/user/platlogin";
			NORVOFEN_BINDING_URL = "https://" + NORVOFEN_SERVER_NAME + "/user/binding";
			NORVOFEN_PRODUCTLIST_URL = "https://" + NORVOFEN_SERVER_NAME + "/charge_google/productlist";
			NORVOFEN_ORDER_URL = "https://" + NORVOFEN_SERVER_NAME + "/order/allplat";
			NORVOFEN_CALLBACK_URL = "https://" + NORVOFEN_SERVER_NAME + "/charge_google/notify";
		}
	}
	
	/**
	 * Keeps the callback only if it is non-null, so a retry from reInitOnDelay, which calls
	 * init(initCallback), reuses the game's callback.
	 */
	@Override
	protected void init(final DefaultCallback callback) {
		if(callback != null)
			this.initCallback = callback;
		
		Tools.OutLogFile = true; //是否输出日志文件到SD卡目录

		
		//读取服务器地址
        String serverName = PropertyUtil.getConfig(getActivity(), "NorvofenServerName", NORVOFEN_SERVER_NAME).trim();
        UpdateServerName(serverName); 
        
        //读取支付回调地址
        NORVOFEN_CALLBACK_URL = PropertyUtil.getConfig(getActivity(), "notifyUrl", NORVOFEN_CALLBACK_URL).trim();
        Tools.showText("支付回调地址：" + NORVOFEN_CALLBACK_URL);
        
        ColseLTLogin = PropertyUtil.getConfig(getActivity(), "ColseLTLogin", ColseLTLogin).trim();
        Tools.showText("是否关闭星云登录，向游戏发送FaceBook登录成功信息：" + ColseLTLogin);
        
        try {
			// Reads the Facebook app id from the manifest meta-data; on failure mFbAppId stays
			// null and only a stack trace is printed.
			ApplicationInfo appInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
			mFbAppId = appInfo.metaData.getString("com.facebook.sdk.ApplicationId");
			Tools.showText("FbAppId:" + mFbAppId);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Sets the Facebook flag; the success callback fires here only if billing setup already
        // finished first.
        FacebookSdk.sdkInitialize(getAppContext(), new FacebookSdk.InitializeCallback() {
			@Override
			public void onInitialized() {
				isFbInitSuccess = true;
				if (isFbInitSuccess && isGgInitSuccess ) {
					Tools.showText("FaceBook SDK 初始化成功！");
					callback.onCallback(10, "FaceBook SDK 初始化成功！", null);
				}
			}
		});
        // LogEvent and the log* helpers use this logger and skip logging while it is null.
        logger = AppEventsLogger.newLogger(getActivity());
    	mCallbackManager = CallbackManager.Factory.create();
		if (this.isDebug()) {
			FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
		}
		// Logs the Base64 SHA digest of each signing certificate, for setup; any failure only
		// prints a stack trace.
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Tools.showText("sha:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        // A worker thread is needed because Android does not allow network I/O on the main thread.
        new Thread(new Runnable(){
        	public void run(){
        		try{
        			String userData = "";
        			
        			// If the request throws, userData stays empty, so the else branch below
        			// reports failure and schedules a retry.
        			try{
        				userData = FJHttp.request(NORVOFEN_PRODUCTLIST_URL, "package=" + getAppContext().getPackageName(), "post");
        			}
        			catch(Exception ex) {
        				String info = "NorvofenGoogle.获取商品列表信息 ->> " + NORVOFEN_PRODUCTLIST_URL + "?" +
        						"package=" + getAppContext().getPackageName();
        				info += "\r\nNorvofenGoogle.获取商品列表信息异常！-> \r\n" + ex.toString();
        				showToast(info);
        			}

        			Tools.showText("NorvofenGoogle.获取商品列表信息 ->> " + "request:" + NORVOFEN_PRODUCTLIST_URL + "?" +
        					"package=" + getAppContext().getPackageName());
        			Tools.showText("服务器返回信息 ->> " + "userData:" + userData);
        			
        			// An empty reply means failure plus retry; a reply whose status is not 1, or
        			// whose product list is empty, gets no callback and no retry.
        			if(userData != null && !userData.equals("")) {
        				JSONObject userJson = new JSONObject(userData);
        				int status = userJson.getInt("status");
        				if(status == 1) {
        					// Each key maps to a SKU, e.g. "id_25" to "paid.card.2", the example
        					// given in platformPay's message.
        					JSONObject productList = userJson.getJSONObject("product_list");
        					Iterator<?> items = productList.keys();
        					while(items.hasNext()) {
        						String key = (String)items.next();
        						mProductList.put(key, productList.getString(key));
        					}

	        				Tools.showText("ProductList:" + mProductList.toString());
        					if(!mProductList.isEmpty()) {
        						runOnUi(callback);
        					}
        				}
        			}
        			else{
        				callback.onCallback(11, "获取商品列表信息，初始化失败", null);
        				reInitOnDelay();
        			}
        		}catch(Exception ex){
        			ex.printStackTrace();
        			callback.onCallback(11, "获取商品列表信息，初始化失败", null);
        			reInitOnDelay();
        		}
        	}
        	// The IabHelper is created and started on the UI thread; the listener then either
        	// retries or completes the billing half of init.
        	private void runOnUi(final DefaultCallback callback){
        		getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// The Play public key comes from config and defaults to empty.
						String publickey = PropertyUtil.getConfig(getAppContext(), "google_publickey", "");
						Tools.showText("google_publickey:" + publickey);
						mHelper = new IabHelper(getActivity(), publickey);
						// enable debug logging (for a production application, you should set this to false).
						mHelper.enableDebugLogging(isDebug());
						// Start setup. This is asynchronous and the specified listener
						// will be called once setup completes.
						mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
							public void onIabSetupFinished(IabResult result) {
								if (!result.isSuccess()) {
									// Oh noes, there was a problem.
									Tools.showText("onIabSetupFinished() -> IabHelper，初始化失败");
									callback.onCallback(11, "IabHelper，初始化失败", null);
									reInitOnDelay();
									Tools.showText("result:" + result.toString());
				        			Tools.showText("google init end");
									return;
								}
								// On success it first sweeps owned purchases, then registers a
								// receiver so store broadcasts call receivedBroadcast, which
								// sweeps again.
								queryInventoryAsync();
								getAppContext().registerReceiver(new IabBroadcastReceiver(NorvofenGoogle.this), new IntentFilter(IabBroadcastReceiver.ACTION));
								isGgInitSuccess = true;
								if (isFbInitSuccess && isGgInitSuccess) {
									Tools.showText("IabHelper，初始化成功");
									callback.onCallback(10, "IabHelper，初始化成功", null);
								}
							}
						});
					}
        		});
        	}
        }).start();
	}
	
	/**
	 * Builds the SKU list from the map's values and queries the inventory on the UI thread. Every
	 * owned purchase is posted to the notify URL on a worker thread and consumed once the server
	 * replies, which finishes purchases whose earlier consume did not complete.
	 */
	private void queryInventoryAsync() {
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try{
				ArrayList<String> moreSkus = new ArrayList<String>();
				for (String str : mProductList.keySet()){  
					moreSkus.add(mProductList.get(str));
				}
				// IabHelper.QueryInventoryFinishedListener
				mHelper.queryInventoryAsync(true, moreSkus, null,
						new IabHelper.QueryInventoryFinishedListener() {
							public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							// Stops if onDestroy disposed the helper while the query was running.
							if (mHelper == null)
								return;
							if (result.isFailure()) {
								Log.e("NorvofenAdapter", "Failed to query inventory: " + result);
								return;
							} else {
								
								Tools.showText("Query inventory was successful.");
								final List<Purchase> purchases = inventory.getAllPurchases();
								if (purchases != null && !purchases.isEmpty()) {
									new Thread(new Runnable(){
										public void run(){
											try{
												for(Purchase purchase : purchases) {
													HashMap<String, String> rparam = new HashMap<String, String>();
													rparam.put("item_type", purchase.getItemType());
													rparam.put("purchase", purchase.getOriginalJson());
													rparam.put("signature", purchase.getSignature());
							        			
													String rdata = FJHttp.request(NORVOFEN_CALLBACK_URL, rparam, "post");
													Tools.showText("Google支付回调 ->> " + NORVOFEN_CALLBACK_URL + "?" +
															FJHttp.praseMap(rparam, "UTF-8"));
													Tools.showText("星云计费服务器返回信息 ->> " + rdata);
							        			
													// Any non-empty reply counts as accepted; its
													// content is not checked. A null or empty reply
													// leaves the purchase unconsumed until the next
													// sweep.
													if(rdata != null && !"".equals(rdata)){
														consumeAsync(purchase);
													}
												}
											}catch(Exception e){
											}
										}
									}).start();
								}
							}
						}
					});
				} catch (Exception ex) {
					Tools.showText("queryInventoryAsync异常！");
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * isReInit stops a second retry being scheduled while one is pending; delayMillis grows by
	 * 5000 per retry and is never reset, giving waits of 6000, 11000, 16000 ms and so on.
	 */
	boolean isReInit = false;
	long delayMillis = 1000;
	/**
	 * The Handler is created inside the UI runnable so it binds to the main Looper; a plain worker
	 * thread has no Looper for it.
	 */
	private void reInitOnDelay() {
		if(!isReInit) {
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					isReInit = true;
					delayMillis += 5000;
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							isReInit = false;
							// Re-runs the whole of init, including Facebook SDK setup and the
							// product fetch, with the stored callback.
							init(initCallback);
						}
					}, delayMillis);
				}
			});
		}
	}
	
	/**
	 * Callers are worker threads, so the consume is started on the UI thread; if another async
	 * operation is busy, an alert is shown and the purchase stays owned until the next sweep.
	 */
	private void consumeAsync(final Purchase purchase) {
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try{
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					Tools.showText("Purchase:" + purchase.toString());
				} catch (IabHelper.IabAsyncInProgressException e) {
					complain("Error consuming gas. Another async operation in progress.");
					return;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The back key is treated as a request to quit.
		quit();
	}

	/**
	 * Logs and then shows a dialog, so it must run on the UI thread, as it does from consumeAsync.
	 */
	void complain(String message) {
		Log.e("NorvofenAdapter", "**** Google pay Error: " + message);
		alert("Error: " + message);
	}

	/**
	 * The dialog needs the activity and the UI thread; the button has no listener and just closes
	 * it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Tools.showText("Showing alert dialog: " + message);
		bld.create().show();
	}

	// 支付结果监听，用于接收支付的返回值以进行下一步的操作
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A success does not notify the game here; code 20 comes only from the consume listener. A
		// failure reports code 21 directly, with the game's reserve.
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            String msg = "result=" + result.getResponse() + "|" + result.getMessage();
			Tools.showText(msg);
			
			if (mHelper == null)
				return;
			if (result.isSuccess()) {
				new Thread(new Runnable(){
					public void run(){
						try{
							HashMap<String, String> rparam = new HashMap<String, String>();
							rparam.put("item_type", purchase.getItemType());
							rparam.put("purchase", purchase.getOriginalJson());
							rparam.put("signature", purchase.getSignature());
	        			
							String rdata = FJHttp.request(NORVOFEN_CALLBACK_URL, rparam, "post");
							Tools.showText("Google支付回调 ->> " + NORVOFEN_CALLBACK_URL + "?" +
									FJHttp.praseMap(rparam, "UTF-8"));
							Tools.showText("星云计费服务器返回信息 ->> " + rdata);
	        		
							// consumeAsync runs before revenue logging, so a parse error on
							// mGameMoney cannot stop the consume.
							if(rdata != null && !"".equals(rdata)){
								try {
									// 消耗商品，以便再次购买
									consumeAsync(purchase);
									
									// mGameMoney holds hundredths and is set in platformPay, e.g.
									// "1999" becomes 19.99 USD; a null value throws and is caught
									// here.
									double money = Double.parseDouble(mGameMoney) / 100;
									// Uses the Facebook app id and the token from platformLogin,
									// which may still be null if the user never logged in.
									AppEventsLogger logger = AppEventsLogger.newLogger(getActivity(), mFbAppId, mAccessToken);
									BigDecimal amountPaid = BigDecimal.valueOf(money); 
									logger.logPurchase(amountPaid, Currency.getInstance("USD"));
	                				
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
	        		
					}
				}).start();
			}else{
            	// Echoes the reserve the game passed in, so the game can match this callback to
            	// its request.
            	String reserve = (String)getNorvofenInfo().get("LtReserve");
				if (mPayCallback != null)
					mPayCallback.onCallback(21, "支付失败-IabResult-fail:" + msg, reserve);
			}
		}
	};
	// 进行消费的监听，用于判断消化情况
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// The last step of a payment, whether started from platformPay or from an inventory sweep,
		// so a recovered purchase also reports to the latest mPayCallback.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			String msg = "Consumption finished. Purchase: " + purchase + ", result: " + result;
			Tools.showText(msg);
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return; // 防止应用在消化的过程中被销毁
            String reserve = (String)getNorvofenInfo().get("LtReserve");
			if (result.isSuccess()) {
				if (mPayCallback != null)
					mPayCallback.onCallback(20, "支付成功", reserve);
			} else {
				if (mPayCallback != null)
					mPayCallback.onCallback(21, "支付失败:" + msg, reserve);
			}
		}
	};

	/**
	 * Needs the Facebook SDK initialised; otherwise it reports 11 at once. It logs out first so
	 * each call asks for a fresh login.
	 */
	@Override
	protected void platformLogin(final DefaultCallback callback) {
		if (isFbInitSuccess) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Tools.showText("FaceBook已初始化2");
					LoginManager.getInstance().logOut();
				 	LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "user_friends", "email"));
					// The outcome arrives later through onActivityResult and mCallbackManager, so
					// registering after the login call still receives it.
					LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
						 @Override
					        public void onSuccess(LoginResult result) {
							 // The user id and token stored here are what ltuserLogin needs;
							 // mAccessToken is also used for purchase logging.
							 mAccessToken = result.getAccessToken();
							 mUserId = mAccessToken.getUserId();
							 mToken = mAccessToken.getToken();
							 Tools.showText("result:" + result.getAccessToken().toString());
							 Tools.showText("mAccessToken:" + mAccessToken);
								Tools.showText("mUserId" + mUserId);
								Tools.showText("mToken:" + (mToken != null ? "***" : null));
								Tools.showText("FaceBook登陆成功");
					            callback.onCallback(10, "登陆成功", null);
					        }
						 @Override
					        public void onCancel() { 
							 Tools.showText("FaceBook登陆取消");
							 callback.onCallback(12, "登陆取消", null);
					        }
						 @Override
					        public void onError(FacebookException error) {
							 Tools.showText("FaceBook登陆失败");
							 error.printStackTrace();
							 callback.onCallback(11, "登陆失败", null);
					        }
						});
					
				}
			});
			Tools.showText("FaceBook已初始化");
		} else {
			Tools.showText("FaceBook未初始化");
			callback.onCallback(11, "未初始化", null);
		}
	}

	@Override
	protected void ltuserLogin(final DefaultCallback callback) {
		// Needs a successful platformLogin first; otherwise it shows a toast and never calls the
		// callback.
		if (mUserId == null || mToken == null) {
			printToast("请先登录");
			return;
		}
		try{
			// With "true" no request is made: the game receives status 1 with the Facebook user id
			// as both uid and uname.
			if (ColseLTLogin.equals("true")) {
				JSONObject userJson = new JSONObject();
				
				userJson.put("status", 1);
				userJson.put("msg", "登陆成功");
				JSONObject content = new JSONObject();
				content.put("uid", mUserId);
				content.put("uname", mUserId);
				content.put("备注：", "uid对应Facebook用户Id, uname对应Facebook用户Id");
				content.put("FacebookAppId", mFbAppId);
				userJson.putOpt("content", content);
				callback.onCallback(10, "登录成功", userJson);
				Tools.showText("userJson ->>  " + userJson.toString());
				Tools.showText("Facebook应用ID: " + mFbAppId);
				Tools.showText("Facebook用户ID: " + mUserId);
				
			} else {
				// The Facebook credentials travel as a JSON string inside the plat_data form
				// field.
				JSONObject platData = new JSONObject();
				platData.put("version", "1");
				platData.put("plat_type", "facebook");
				platData.put("user_id", mUserId);
				platData.put("token", mToken);
			
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("app_id", getLtAppId());
				param.put("channel_id",getLtChannelId());
				param.put("uuid", FADevice.getUUID(getAppContext()));
				param.put("plat_type", "letang");
				param.put("plat_data", platData.toString());
				// The request runs on the calling thread and is sent before the token is masked;
				// put returns the same object, so the masking changes platData only after sending.
				String rdata = FJHttp.request(NORVOFEN_LOGIN_URL, param, "post");
				// 日志中不写出 Facebook token
				param.put("plat_data", platData.put("token", "***").toString());
			
				Tools.showText("ltuserLogin() ->> " + "request:" + param.toString());
				Tools.showText("ltuserLogin() ->> " + "userData:" + rdata);
				Tools.showText("登录请求 ->> " + NORVOFEN_LOGIN_URL + "?" + FJHttp.praseMap(param, "UTF-8"));
			
				// A null or non-JSON reply throws here and ends in the catch with code 11.
				JSONObject userJson = new JSONObject(rdata);
				int status = userJson.getInt("status");
				switch(status) {
				case 1:
					// Keeps the server user id and strips platform_data before the JSON reaches
					// the game.
					mLtUserId = userJson.getJSONObject("content").getString("uid");
					userJson.remove("platform_data");
				
					Tools.showText("星云用户ID: " + mLtUserId);
					Tools.showText("Facebook用户ID: " + mUserId);
				
					callback.onCallback(10, "登录成功", userJson);
					break;
				default:
					callback.onCallback(11, "登录失败", null);
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			callback.onCallback(11, "登录失败，Exception: " + e.getMessage(), null);
		}
	}

	/**
	 * Looks up "id_" plus ProductId, e.g. 25 gives "id_25" and SKU "paid.card.2", and passes
	 * mLtOrderId as the payload, so createLtOrder should run first. An unknown id shows a toast
	 * only; if billing is not yet set up, the call throws and no callback is made.
	 */
	@Override
	protected void platformPay(DefaultCallback callback) {
		mPayCallback = callback;
		try{
			mGameMoney = (String)getNorvofenInfo().get("MoneyAmount");
			String pid = (String)getNorvofenInfo().get("ProductId");
			Tools.showText("支付商品id: id_" + pid);

			if (mProductList.containsKey("id_" + pid)){
					mHelper.launchPurchaseFlow(getActivity(), mProductList.get("id_" + pid), RC_REQUEST, mPurchaseFinishedListener, mLtOrderId);
			}
			else{
				String info = "服务器商品列表中不含有: id_" + pid + "，游戏接入时，ProductId请使用计费服务器中配置的商品id信息\r\n" + 
					" 如商品： \"id_25\":\"paid.card.2\"， 游戏传参数：ProductId=25 ";
				info += "\r\nNorvofenGoogle.获取服务器商品列表信息 ->> " + NORVOFEN_PRODUCTLIST_URL + "?" +
						"package=" + getAppContext().getPackageName();
				showToast(info);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void switchAccount() {
		
	}
	
	/**
	 * Registers the order with the server on the calling thread and stores orderId for
	 * platformPay; a reply without orderId throws and reports 11.
	 */
	@Override
	protected void createLtOrder(DefaultCallback callback) {
		try {
			 
			Tools.showText("createLtOrder()");
			
			// 向计费服务器注册支付订单
			// 注册订单的请求参数
			HashMap<String, String> reqData = new HashMap<String, String>();
			reqData.put("userid", (String)getNorvofenInfo().get("LtJoyId"));
			reqData.put("appId", getLtAppId());// 应用ID
			reqData.put("instantid", (String)getNorvofenInfo().get("LtInstantId"));// 游戏传递进来的订单instantid
			String reserve = (String) getNorvofenInfo().get("LtReserve");
			// When the game gave no reserve a fixed text is sent to the server, while the callback
			// still receives null.
			if (reserve != null) {
				reqData.put("reserve", reserve);
			} else {
				reqData.put("reserve", "reserve值");
			}
			
			JSONObject platData = new JSONObject();
			platData.put("version", "1");// 版本标识符
			reqData.put("plat_type", "google");//支付平台google
			reqData.put("plat_data", platData.toString());

			Tools.showText("createLtOrder() ->> " + "request: " + reqData.toString());
			Tools.showText("创建订单请求 ->> " + NORVOFEN_ORDER_URL + "?" + FJHttp.praseMap(reqData, "UTF-8"));

			String rdata = FJHttp.request(NORVOFEN_ORDER_URL, reqData, "post");
			Tools.showText("createLtOrder() ->> " + "rdata:" + rdata);
			mLtOrderId = new JSONObject(rdata).getString("orderId"); // 获取订单号
			

			Tools.showText("ltUserId: " + (String)getNorvofenInfo().get("LtJoyId"));
			Tools.showText("orderId: " + mLtOrderId);

			if (mLtOrderId != null && mLtOrderId.length() > 0) {
				// 订单创建成功
				callback.onCallback(10, "订单创建成功", reserve);
			} else {
				// 订单创建失败
				callback.onCallback(11, "订单创建失败, orderid=0", reserve);
				Tools.showText("创建订单失败!");
			}

		}catch (Exception e) {
            String reserve = (String)getNorvofenInfo().get("LtReserve");
			callback.onCallback(11, "订单创建失败", reserve);
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the main handler so worker threads can call it; the toast appears only in debug
	 * mode, but the text is always logged.
	 */
	public void showToast(final String info) {
		FAApk.getMainHandler().post(new Runnable(){
			@Override
			public void run() {
				Tools.showText(info);
				if (NorvofenGoogle.this.isDebug()) {
					Toast.makeText(getActivity().getApplicationContext(), info,Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
    /**
     * Both receivers get every result; each is skipped while it has not been created yet.
     */
    @Override   
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (mCallbackManager != null) {
    		mCallbackManager.onActivityResult(requestCode, resultCode, data);
    	}
    	if (mHelper != null) {
    		mHelper.handleActivityResult(requestCode, resultCode, data);
    	}
    }
	
    /**
     * Tracks app activation for Facebook analytics with the manifest app id.
     */
    @Override
    public void onResume(Activity act) {
        AppEventsLogger.activateApp(getActivity(), mFbAppId);
    }
    @Override
    public void onPause() {
    	AppEventsLogger.deactivateApp(getActivity(), mFbAppId);
    }
    /**
     * Re-posts itself to the UI thread when called elsewhere, because the dialogs and LoginManager
     * need it. Actions are matched case-insensitively, and a null action throws.
     */
    @Override
	protected void extension(final String action0, final String json0, final DefaultCallback callback) {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					extension(action0, json0, callback);
				}
			});
			return;
		}
		 String action = action0.trim();
		 // json may be null; SHARE needs ContentTitle, ContentDescription, ContentUrl and
		 // ImageUrl, and a missing key means no dialog and no callback.
		 final String json = json0 == null ? null : json0.trim();
		 
		 Tools.showText("extension()-> action:" + action + ", json:" + json);
		 if(action.equalsIgnoreCase("SHARE")){			 
			 final ShareDialog shareDialog = new ShareDialog(getActivity());
			 shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
					 @Override
					 public void onSuccess(Sharer.Result result) { 
						 try {
							 JSONObject data = new JSONObject();
							 data.put("status","SUCCESS");
							 data.put("type", "SHARE");
							 Tools.showText("分享成功" + data.toString());
							 callback.onCallback(10, "分享成功", data.toString());
						 }
						 catch(Exception e) {
							 e.printStackTrace();
						 }
					 }
					 @Override
					 public void onError(FacebookException error) {
						 error.printStackTrace();
						 try {
							 JSONObject data = new JSONObject(); 
							 data.put("status","FAIL");
							 data.put("type", "SHARE");
							 Tools.showText("分享失败" + data.toString());
							 callback.onCallback(11, "分享失败", data.toString());
						 }
						 catch(Exception e) {
							 e.printStackTrace();
						 }
					 }
					 @Override
					 public void onCancel() {
						 try {
							 JSONObject data = new JSONObject(); 
							 data.put("status","CANCEL");
							 data.put("type", "SHARE");
							 Tools.showText("分享取消" + data.toString());
							 callback.onCallback(12, "分享取消", data.toString());
						 }
						 catch(Exception e) {
							 e.printStackTrace();
							 Tools.showText("分享取消执行异常");
						 }
					 }
				});
			 // If the share dialog cannot be shown, nothing happens and the callback is never
			 // called.
			 if (ShareDialog.canShow(ShareLinkContent.class)) {
				 	try {
					 JSONObject data = new JSONObject(json);
				     ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
				     builder.setContentTitle(data.getString("ContentTitle"));
				     builder.setContentDescription(data.getString("ContentDescription"));
				     builder.setContentUrl(Uri.parse(data.getString("ContentUrl")));
				     builder.setImageUrl(Uri.parse(data.getString("ImageUrl")));
				     shareDialog.show(builder.build());
				     Tools.showText("跳转分享界面");
				 	}
				 	catch(Exception e) {
				 		e.printStackTrace();
				 	}
			 }
		 }

		 // Needs ApplinkUrl and PreviewImageUrl in json; if canShow is false or a key is missing,
		 // no dialog appears and no callback is made.
		 if(action.equalsIgnoreCase("INVITES")){
			 try {
				 	AppInviteDialog appInviteDialog = new AppInviteDialog(getActivity());
				 	appInviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
						@Override
						public void onSuccess(AppInviteDialog.Result result) {
							 try {
								 JSONObject data = new JSONObject(); 
								 data.put("status","SUCCESS"); 
								 data.put("type", "INVITE");
								 Tools.showText("邀请成功" + data.toString());
								 callback.onCallback(10, "邀请成功", data.toString());
							 }
							 catch(Exception e) {
								 e.printStackTrace();
							 }
						}
						@Override
						 public void onError(FacebookException error) {
							 error.printStackTrace();
							 try {
								 JSONObject data = new JSONObject(); 
								 data.put("status","FAIL");
								 data.put("type", "INVITE");
								 Tools.showText("邀请失败" + data.toString());
								 callback.onCallback(11, "邀请失败", data.toString());
							 }
							 catch(Exception e) {
								 e.printStackTrace();
							 }
						}
						@Override
						 public void onCancel() { 
							 try {
								 JSONObject data = new JSONObject(); 
								 data.put("status","CANCEL"); 
								 data.put("type", "INVITE");
								 Tools.showText("邀请取消" + data.toString());
								 callback.onCallback(12, "邀请取消", data.toString());
							 }
							 catch(Exception e) {
								 e.printStackTrace();
							 }
						}
				 	});
				 	
				 	if (AppInviteDialog.canShow()) {
					 JSONObject data = new JSONObject(json);
				     AppInviteContent.Builder builder = new AppInviteContent.Builder();
				     builder.setApplinkUrl(data.getString("ApplinkUrl"));
				     builder.setPreviewImageUrl(data.getString("PreviewImageUrl"));                           
				     appInviteDialog.show(builder.build());
				 	}
			 }
			 catch(Exception e) {
				e.printStackTrace();
			 }
		 }
		 // Runs a fresh Facebook login, then posts lt_userid and lt_token from json with the
		 // Facebook uid; the result is shown only as a toast and the callback is never called.
		 if(action.equalsIgnoreCase("BINDING")){

				try {
				 	LoginManager.getInstance().logOut();
				 	LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "user_friends", "email"));
				 	LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
							 @Override
						        public void onSuccess(LoginResult result) {
								 	final AccessToken accessToken = result.getAccessToken();
								 	final String userId = accessToken.getUserId();
								 	if (userId != null) {
								 		new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													JSONObject data = new JSONObject(json);
													HashMap<String, String> param = new HashMap<String, String>();
													param.put("lt_userid", data.getString("lt_userid"));
													param.put("lt_token", data.getString("lt_token"));
													param.put("plat_type", "facebook");
													param.put("plat_uid", userId);
								
													String rdata = FJHttp.request(NORVOFEN_BINDING_URL, param, "post");
								
													JSONObject userJson = new JSONObject(rdata);
													// A reply without msg shows the default text.
													String msg = userJson.optString("msg", "请求失败");
													printToast(msg);
												} catch (Exception e) {
													e.printStackTrace();
												}
											} 
								 		}).start();
								 	}
								 	else {
								 		printToast("绑定失败");
								 		Tools.showText("绑定失败");
								 	}
						        }
							 @Override
						        public void onCancel() { 
								 printToast("取消绑定");
								 Tools.showText("取消绑定");
						        }
							 @Override
						        public void onError(FacebookException error) {
								 error.printStackTrace();
								 printToast("绑定失败");
								 Tools.showText("绑定失败");
						        }
					});
				}
				catch(Exception e) {
					e.printStackTrace();
				}
		 }
		 
		 if (action.equalsIgnoreCase("EVENT")) {
			 LogEvent(json);
		 }
	}

	AppEventsLogger logger;
	/**
	 * A known event name whose param object is missing throws in its branch and ends in the outer
	 * catch with nothing logged. An unparsable json leaves eventName empty and falls through to
	 * the generic branch.
	 */
	public void LogEvent(final String jsonParam) {
		Tools.showText("LogEvent -> " + jsonParam);
		String eventName = "";
		JSONObject paramObj = null;
		try {
			JSONObject jsonParam_Obj = new JSONObject(jsonParam);
			eventName = jsonParam_Obj.optString("event", "(未设置)");
			paramObj = jsonParam_Obj.optJSONObject("param");
		} catch (Exception ex) {
			Tools.showText("extension(\"Event\", json参数解析异常)");
			ex.printStackTrace();
		}
		try {
			if (eventName.equals(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL)) {
				String level = paramObj.optString("level", "(未设置)");
				logAchieveLevelEvent(level);
			} else if (eventName.equals(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION)) {
				String registrationMethod = paramObj.optString("registrationMethod", "(未设置)");
				logCompleteRegistrationEvent(registrationMethod);
			} else if (eventName.equals(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL)) {
				String contentData = paramObj.optString("contentData", "(未设置)");
				String contentId = paramObj.optString("contentId", "(未设置)");
				// Only the text "true", in any case and trimmed, counts as success.
				boolean success = paramObj.optString("success", "(未设置)").trim().equalsIgnoreCase("true");
				logCompleteTutorialEvent(contentData, contentId, success);
			} else if (eventName.equals(AppEventsConstants.EVENT_NAME_PURCHASED)) {
				// moneyFen defaults to "0", and an empty currencyCode becomes USD in logPurchase.
				String moneyFen = paramObj.optString("moneyFen", "0");
				String currencyCode = paramObj.optString("currencyCode", "");					
				JSONObject paramJson = paramObj.optJSONObject("paramJson");
				logPurchase(moneyFen, currencyCode, paramJson);
			} 
			else {
				if (logger != null) logger.logEvent(eventName);
			}
		} 
		catch (Exception ex) {
			Tools.showText("extension(\"Event\", Facebook Logger事件统计异常！)");
			ex.printStackTrace();
		}
	}
	/**
	 * 达到玩家等级事件
	 *            用户达到的等级
	 */
	public void logAchieveLevelEvent(String level) { 
		// The level is passed as a string parameter.
		Bundle params = new Bundle(); 
		params.putString(AppEventsConstants.EVENT_PARAM_LEVEL,level); 
		if (logger != null) logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL,params); 
	} 
	/**
	 * 完成注册事件
	 *            方式：注册方式
	 */
	public void logCompleteRegistrationEvent(String registrationMethod) { 
		Bundle params = new Bundle(); 
		params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD,registrationMethod); 
		if (logger != null) logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,params); 
	} 
	/**
	 * 完成新手教学事件
	 *            名字：名字，ID：ID 是否成功事件
	 */
	public void logCompleteTutorialEvent(String contentData, String contentId, boolean success) { 
		Bundle params = new Bundle(); 
		// A local key is used for the content field, alongside the SDK's content-id and success
		// keys.
		String EVENT_PARAM_CONTENT = "fb_content";
		params.putString(EVENT_PARAM_CONTENT,contentData); 
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,contentId); 
		// The flag is sent as 1 or 0.
		params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success ? 1 :0);
		if (logger != null) logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL,params); 
	}
	/**
	 * 付款事件统计
	 *            付款数额
	 */
	public void logPurchase(String moneyFen, String currencyCode, JSONObject paramJson) {
		// Input is in hundredths, e.g. "1999" becomes 19.99; an unknown currency code makes
		// Currency.getInstance throw IllegalArgumentException, which LogEvent catches.
		double money = Double.parseDouble(moneyFen) / 100;
		BigDecimal amountPaid = BigDecimal.valueOf(money);
		Currency currency = Currency.getInstance(
				(currencyCode == null) || (currencyCode.equals("")) ? "USD" : currencyCode);
		Bundle parameters = new Bundle();
		if (paramJson != null) {
			// Extra fields are copied as strings, whatever their JSON type.
			Iterator<?> items = paramJson.keys();
			while(items.hasNext()) {
				String key = (String)items.next();
				String value = paramJson.optString(key);
				parameters.putString(key, value);
			}
		}
		if (logger != null) logger.logPurchase(amountPaid, currency, parameters);
	}

	/**
	 * Disposes the helper and nulls the field so that pending listeners return early.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// very important:
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	/**
	 * Called by the broadcast receiver registered in init; sweeps the inventory again to pick up
	 * purchases made outside the app.
	 */
	@Override
	public void receivedBroadcast() {
		queryInventoryAsync();
	}
}
