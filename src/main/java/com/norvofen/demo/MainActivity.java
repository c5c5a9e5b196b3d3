/*
 * Demo screen that starts an SDK, passes every Activity lifecycle, result and intent callback to
 * it, and drives its login, account, toolbar, pay, share, invite, binding and settings features
 * from buttons. onCreate stores the activity and its application context, then calls init with a
 * listener. The SDK answers through that listener with a JSON string whose code picks the
 * reaction: 100 marks init done and may auto-login, 110 captures the user ID, and 133 shows the
 * quit dialog. The button handlers later read the captured ID and the init flag when they build
 * the common and payment maps or switch accounts.
 */
package com.norvofen.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.R;
import com.norvofen.union.Norvofen;
import com.norvofen.union.NorvofenListener;
import com.norvofen.union.platform.Tools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Demo activity for the Norvofen SDK. It forwards every lifecycle callback to the SDK and reacts to
 * the result codes the SDK reports through the listener.
 */
public class MainActivity extends Activity {

    private static final String TAG = "Norvofen_MainActivity";
    /**
     * Static handle set in onCreate; the listener and printLog go through it to reach the UI
     * thread.
     */
    public static Activity mActivity = null;
    private Context mAppContext;

    // 初始化标志
    private boolean isInitSuccess = false;

    // 用户ID
    private String mLtUserId = "1";

    /**
     * Every SDK result arrives as a JSON string with an integer code, a string info and an object
     * data. All three keys are read before anything is shown, so a payload missing any of them
     * goes to the catch with no toast and no reaction; otherwise info is toasted for each result.
     */
    private NorvofenListener listener = new NorvofenListener() {

        @Override
        public void onCallBack(String data) {
            try {
                JSONObject dataJson = new JSONObject(data);
                int code = dataJson.getInt("code");
                String info = dataJson.getString("info");
                JSONObject dt = dataJson.getJSONObject("data");
                printLog(data, info);
                switch (code) {
                    case 100:
                        // 初始化成功，按配置自动登录
                        isInitSuccess = true;

                        // Auto-login happens only when the config value is exactly the lowercase
                        // string "true"; any other value, including the default "false", leaves
                        // login to the button.
                        String platformAutoLogin = Norvofen.getInstance().getConfig(mAppContext, "lt_platformautologin", "false");
                        if ("true".equals(platformAutoLogin)) {
                            Norvofen.getInstance().login();
                        }
                        break;
                    case 110:
                        // Login result: loginHandler takes the user ID out of data, so the common
                        // and pay maps built afterwards carry it.
                        loginHandler(dt);
                        break;
                    case 133:
                        // The dialog must be built on the main thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QuitCustom();
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // mActivity and mAppContext are assigned before init, so the listener and printLog, which
        // dereference them, find them set when a callback comes back.
        mActivity = this;
        mAppContext = mActivity.getApplicationContext();
        Norvofen.getInstance().init(mActivity, listener, true, true);

        String sdkName = Tools.getAppName(mActivity);
        TextView text = this.findViewById(R.id.sdk_title);
        text.setText(sdkName);
    }

    /**
     * Dispatches each button by its view ID to the matching SDK call; an ID not listed falls to
     * default and does nothing.
     */
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                Norvofen.getInstance().login();
                break;

            case R.id.btn_setcommon:
                Map<String, String> common = getCommonInfo();
                Norvofen.getInstance().setCommon(common);
                break;

            case R.id.btn_switch_account:
                // Switching accounts is ignored until the listener has seen code 100, because
                // isInitSuccess is set only there; the other buttons call the SDK regardless.
                if (isInitSuccess)
                    Norvofen.getInstance().switchAccount();
                break;

            case R.id.btn_quit:
                Norvofen.getInstance().quit();
                break;

            case R.id.btn_logout:
                Norvofen.getInstance().logout();
                break;

            case R.id.btn_show_toolbar:
                Norvofen.getInstance().showToolbar();
                break;

            case R.id.btn_hide_toolbar:
                Norvofen.getInstance().hideToolbar();
                break;

            case R.id.btn_pay:
                Map<String, String> payInfo = getPayInfo();
                Norvofen.getInstance().pay(payInfo);
                break;

            case R.id.btn_share: {
                try {
                    JSONObject data = new JSONObject();
                    data.put("ContentTitle", "你好World");
                    data.put("ContentDescription", "内容描述");
                    data.put("ContentUrl", "http://share.example/facebook/index.html");
                    data.put("ContentTitle", "你好World");
                    data.put("ImageUrl", "http://images.example/game/image/Facebook_share_1.png");
                    // Each extension call takes an action name plus its payload serialized to a
                    // JSON string.
                    Norvofen.getInstance().extension("SHARE", data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case R.id.btn_invites: {
                try {
                    JSONObject data = new JSONObject();
                    data.put("ApplinkUrl", "https://fb.me/YOUR_APP_LINK_ID");
                    data.put("PreviewImageUrl", "http://share.example/facebook/test.jpg");
                    Norvofen.getInstance().extension("INVITES", data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case R.id.btn_binding: {
                try {
                    JSONObject data = new JSONObject();
                    data.put("lt_userid", "1057847");
                    data.put("lt_token", "abcde123456");
                    Norvofen.getInstance().extension("BINDING", data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case R.id.btn_setting: {
                // This action is sent with a null payload rather than an empty JSON object.
                Norvofen.getInstance().extension("OPEN_SETTING", null);
            }
            break;

            case R.id.btn_config:
                // Config values are only written to the debug log; the toast just points the user
                // there.
                configHandler();
                printLog(null, "获取配置成功，请查看Log");
                break;

            default:
                break;
        }
    }

    /**
     * Creating the dialog needs the UI thread, which is why the listener posts this through
     * runOnUiThread, while onBackPressed, already on that thread, calls it directly.
     */
    private void QuitCustom() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("确认退出？");
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming ends the whole process at once instead of finishing the activity, so
                // on this path onStop and onDestroy are never forwarded to the SDK.
                System.exit(0);
            }
        });
        // The handler is empty; AlertDialog buttons dismiss the dialog on click, so cancelling
        // just closes it.
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle override calls super first and then the SDK method for the same stage,
        // keeping the SDK in step with the activity.
        Norvofen.getInstance().start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Norvofen.getInstance().restart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlike the other stages, resume hands the SDK the static activity reference.
        Norvofen.getInstance().resume(mActivity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Norvofen.getInstance().pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Norvofen.getInstance().stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Norvofen.getInstance().destroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the activity by itself; it only opens the
        // quit dialog.
        QuitCustom();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results and new intents are passed on unchanged, so the SDK sees every one the activity
        // receives.
        Norvofen.getInstance().activityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Norvofen.getInstance().newIntent(intent);
    }


    /**
     * 登录成功处理
     *
     * @param dt 数据
     */
    private void loginHandler(JSONObject dt) {
        // 用户登录
        try {
            // content is a JSON object carried as a string inside data, so it is parsed again. For
            // example, content "{\"uid\":\"42\",\"user_type\":2}" sets mLtUserId to "42" and
            // toasts the minor-user message. Because uid is stored before user_type is read, a
            // missing user_type still updates the ID, and a type other than 1 to 3 shows nothing.
            JSONObject content = new JSONObject(dt.getString("content"));
            mLtUserId = content.getString("uid");
            printLog(null, "用户ID：" + mLtUserId);
            int userType = content.getInt("user_type");
            if (1 == userType) {
                printLog(null, "成年用户");
            } else if (2 == userType) {
                printLog(null, "未成年用户");
            } else if (3 == userType) {
                printLog(null, "未知用户");
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取常用数据信息
     *
     * @return 数据
     */
    private Map<String, String> getCommonInfo() {
        // Fixed sample role data, except LtJoyId and RoleId, which both take the current user ID:
        // "1" until a login result replaces it.
        Map<String, String> map = new HashMap<>();
        map.put("LtJoyId", mLtUserId);
        map.put("LtInstantId", "222");
        map.put("LtInstantAlias", "天下归心1");
        map.put("LtAppId", "5");
        map.put("AppName", "应用名称");
        map.put("RoleId", mLtUserId);
        map.put("RoleName", "游戏角色名");
        map.put("RolePartyName", "无帮派");
        map.put("RoleLevel", "1");
        map.put("RoleVipLevel", "1");
        return map;
    }

    /**
     * 获取充值数据信息
     *
     * @return 数据
     */
    private Map<String, String> getPayInfo() {
        // Sample payment request: the user fields follow the login ID, and ProductId comes from
        // config, falling back to "2".
        Map<String, String> map = new HashMap<>();
        map.put("LtAppId", "5");
        map.put("LtInstantId", "222");
        map.put("LtInstantAlias", "天下归心");
        map.put("LtReserve", "元宝100");
        map.put("LtJoyId", mLtUserId);
        map.put("AppName", "应用名称");
        map.put("RoleId", mLtUserId);
        map.put("RoleName", "游戏角色名");
        map.put("RoleLevel", "1");
        map.put("RoleVipLevel", "1");
        map.put("RoleBalance", "100元宝");
        map.put("RolePartyName", "无帮派");
        String ProductId = Norvofen.getInstance().getConfig(mAppContext, "ProductId", "2");
        map.put("ProductId", ProductId);
        map.put("ProductName", "商品名称");
        map.put("ProductIcon", "norvofen_product_img_48x48");
        map.put("ProductDescript", "商品描述");
        map.put("MoneyAmount", "1000");
        map.put("AppExt1", "备注1");
        map.put("AppExt2", "备注2");
        return map;
    }

    /**
     * 配置处理
     */
    private void configHandler() {

        // 获取登录配置
        String useJoymengLogin = Norvofen.getInstance().getConfig(mAppContext, "lt_usejoymenglogin", "false");
        // Both flags are derived with the same strict "true" match as in the listener, but only
        // the raw strings are logged.
        boolean isUseJoymengLogin = "true".equals(useJoymengLogin) ? true : false;
        Log.d(TAG, "useVendorLogin=" + useJoymengLogin);
        // 获取平台自动登录配置
        String platformAutoLogin = Norvofen.getInstance().getConfig(mAppContext, "lt_platformautologin", "false");
        boolean isPlatformAutoLogin = "true".equals(platformAutoLogin) ? true : false;
        Log.d(TAG, "platformAutoLogin=" + platformAutoLogin);

        // 获取Logo配置
        String name = Norvofen.getInstance().getConfig(mAppContext, "platform_logo_img", "")
                .replaceFirst("(\\.png|\\.jpg|\\.bmp|\\.gif)$", "");
        // One trailing image extension is stripped first, e.g. "logo.png" becomes "logo", because
        // resource lookups use bare names; getIdentifier returns 0 when no drawable has that name.
        int logoImgid = mActivity.getResources().getIdentifier(name, "drawable", mActivity.getPackageName());
        Log.d(TAG, "logoImgid=" + logoImgid);

        // 颜色值形如 #RRGGBB，去掉首字符后按十六进制解析
        int logoBgcolor = (int) Long.parseLong(Norvofen.getInstance().getConfig(mAppContext, "platform_logo_bgcolor", "#FF000000").substring(1), 16);
        // The hex is parsed as a long because eight digits can exceed int range: the default
        // "#FF000000" becomes FF000000 = 4278190080, and the int cast keeps the low 32 bits,
        // giving -16777216.
        Log.d(TAG, "logoBgcolor=" + logoBgcolor);

        String showtime = Norvofen.getInstance().getConfig(mAppContext, "platform_logo_showtime", "0");
        // Showtime must be a decimal integer string; the default "0" parses to 0.
        int logoShowtime = Integer.parseInt(showtime);
        Log.d(TAG, "logoShowtime=" + logoShowtime);

        // 获取AppID
        String appId = Norvofen.getInstance().getConfig(mAppContext, "lt_appid", "");
        Log.d(TAG, "appId=" + appId);

        // 获取渠道ID
        String channelId = Norvofen.getInstance().getConfig(mAppContext, "lt_channelid", "");
        Log.d(TAG, "channelId=" + channelId);

    }

    private void printLog(final String log, final String toast) {
        // Output is produced only on the main looper's thread, because Toast needs it; any other
        // thread reposts the same call through runOnUiThread, which then takes the else branch.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    printLog(log, toast);
                }
            });
        } else {
            // Either argument may be null to skip that output, as the callers do when they only
            // want a toast.
            if (log != null) {
                Log.d(TAG, log);
            }

            if (toast != null) {
                Toast.makeText(mActivity, toast, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
