/*
 * Static Android helpers, each standing alone with no shared state. They show a long Toast on the
 * UI thread of the activity from AdSDKApi.GetContext, and can do so only when a file named lt.txt
 * exists in external storage. They also check whether a package is installed after cutting any "&"
 * suffix, read this app's version and manifest meta-data, look up resources by name, and launch
 * VIEW intents. Several of them catch exceptions and return a fallback such as an empty string,
 * -1, false or the given default.
 */
package com.games.gp.sdks.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.ad.AdSDKApi;

import java.io.File;

public class Utils {
    /**
     * 检测系统中是否存在指定的文件 如果这个文件存在，则在界面上弹出文字Toast
     *
     * @param msg 需要弹出的文字
     */
    public static void tryShowTestToast(String msg) {
        try {
            // Storage is checked on every call; any exception here is printed and no toast is
            // shown.
            File f = new File(Environment.getExternalStorageDirectory(),
                    "lt.txt");
            if (f.exists()) {
                showToast(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示一个Toast
     */
    public static void showToast(final String msg) {
        try {
            // With no activity the message is dropped; runOnUiThread lets callers on any thread
            // show the toast.
            final Activity activity = AdSDKApi.GetContext();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 判断程序是否安装
    public static boolean isInstall(Context context, String packageName) {
        try {
            // Example: "com.x.y&ref=1" is looked up as "com.x.y".
            packageName = getRealPackageName(packageName);
            // getPackageInfo throws NameNotFoundException for an absent package, which the empty
            // catch turns into false.
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(
                    packageName, 0);
            return packInfo != null;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 实际的包名可能是包含&分割的
     */
    public static String getRealPackageName(String packageName) {
        // Only the first "&" counts: "a&b&c" gives "a" and "&x" gives an empty string. A null name
        // throws NullPointerException, which isInstall turns into false.
        if (packageName.contains("&")) {
            return packageName.substring(0, packageName.indexOf("&"));
        }
        return packageName;
    }

    // 获取程序的版本号
    public static final String getVersion(Context ctx) {
        PackageManager manager = ctx.getPackageManager();
        String version = "";
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return version;
    }

    /**
     * 获取程序的版本代码
     */
    public static final int getVersionCode(Context ctx) {
        PackageManager manager = ctx.getPackageManager();
        // -1 is returned when the lookup fails.
        int versionCode = -1;
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return versionCode;
    }


    /**
     * 获取清单里面声明的meta
     */
    public static String getMetaData(Context ctx, String key) {
        String id = "";
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
                    ctx.getPackageName(), PackageManager.GET_META_DATA);
            // An empty string is returned when the app info, the meta-data bundle or the key is
            // missing.
            if (ai == null) {
                return id;
            }

            if (ai.metaData == null) {
                return id;
            }

            if (!ai.metaData.containsKey(key)) {
                return id;
            }
            // Bundle.getString gives null when the value under the key is not a String, for
            // example an integer meta-data value.
            id = ai.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    public static int getId(Context context, String name, String deftype) {
        // getIdentifier returns 0 when no resource of that name and type exists in this app's
        // package; getString and getDrawable then return defval.
        return context.getResources().getIdentifier(name, deftype,
                context.getPackageName());
    }

    public static String getString(Context context, String name, String defval) {
        int id = getId(context, name, "string");
        if (id != 0) {
            return context.getResources().getString(id);
        }
        return defval;
    }

    @SuppressWarnings("deprecation")
	public static Drawable getDrawable(Context context, String name, Drawable defval) {
        int id = getId(context, name, "drawable");
        if (id != 0) {
            return context.getResources().getDrawable(id);
        }
        return defval;
    }


    public static void callWebBrowser(Context cx, String url) {
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri content_url = Uri.parse(url);
        viewIntent.setData(content_url);

        // When the Play Store package is installed, the intent is bound to it, so the URL opens
        // there instead of in a browser; startActivity failures are not caught here.
        if (isInstall(cx, "com.android.vending")) {
            viewIntent.setPackage("com.android.vending");
        }
        cx.startActivity(viewIntent);
    }

    public static void startIntent(Context cx, Uri url, String pkg) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW",
                    url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // An empty pkg leaves the intent open to any handler; a null pkg throws here and is
            // caught, so nothing is launched.
            if (!pkg.equals("")) {
                intent.setPackage(pkg);
            }

            cx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
