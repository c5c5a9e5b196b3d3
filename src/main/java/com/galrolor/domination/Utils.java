/*
 * Static helpers for app and device information: resource lookup by name, an installed-package
 * check, a store link, memory and CPU figures, and the persistent data directory. The memory and
 * CPU helpers return their numbers as strings, with a fallback value when reading fails.
 */
package com.galrolor.domination;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    public static int GetStringById(Context _context,String name)
    {
        // Returns 0 when no string resource of that name exists in the app's package.
        return _context.getApplicationContext().getResources().getIdentifier(name, "string", _context.getPackageName());
    }
    public static String AppPath = "";
    public static boolean IsHaveApp(Context _context, String pkg)
    {
        PackageManager manager = _context.getPackageManager();
        // Flag 0 asks only for basic package info; a null list leaves the name list empty and
        // yields false.
        List<PackageInfo> pkgList = manager.getInstalledPackages(0);
        List<String> pkgNames = new ArrayList<String>();
        if (pkgList!=null)
        {
            for(int i=0;i<pkgList.size();i++)
            {
                pkgNames.add(pkgList.get(i).packageName);
            }
        }
        return pkgNames.contains(pkg);
    }
    public static void OpenMarket(Activity activity, String pkg)
    {
        // The market: scheme opens the store app's page for pkg.
        Uri uri = Uri.parse("market://details?id=" + pkg);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }
    
    public static String GetTotalMemory(Context _activity) {
        long mTotal = 0;
        String path = "/proc/meminfo";
        String firstLine = null;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            firstLine = bufferedReader.readLine();
            // the first line is "MemTotal: <n> kB"
            mTotal = Integer.valueOf(firstLine.split("\\s+")[1]) * 1024L;
            bufferedReader.close();
        } catch (IOException e) {
            Log.e("Utils", e.toString());
        }
        // On a read error mTotal stays 0, so "0" is returned.
        return "" + mTotal;
    }

    public static String GetAvailMemory(Context _activity) {
        ActivityManager manager = (ActivityManager) _activity
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memInfo);
        // Bytes currently available to the system, as a decimal string.
        return "" + memInfo.availMem;
    }

    public static String GetMaxCpuFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            String[] args = { "/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            // Each read appends the whole 24-byte buffer. For short output the unused bytes are
            // zero, and the trim at the end removes them along with the newline.
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Any failure to start or read the process yields "N/A".
            result = "N/A";
        }
        return result.trim();

    }

    public static String persistentDataPath(Context context) {
        String pathSDCardPrefix = "/data/";
        // With "/data" as the data directory, this package gives
        // "/data/data/com.galrolor.domination/files".
        return Environment.getDataDirectory() + pathSDCardPrefix
                + context.getApplicationContext().getPackageName() + "/files";
    }

    /**
     * AppPath must hold a non-empty path before this call, or null is returned. The directory is
     * created when missing, and AppPath is returned whether or not mkdirs succeeds.
     */
    public static String persistentDataPath() {
    	Log.e("com.yu.warofempire", "Hash Code is " + AppPath.hashCode());
        if (AppPath.length() == 0) {
        	Log.e("com.yu.warofempire", "AppPath is not inited!");
            return null;
        }
        File f = new File(AppPath);
        if (!f.exists() || f.isFile())
        	f.mkdirs();
        return AppPath;
    }

}
