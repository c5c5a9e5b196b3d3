/*
 * Keeps the application singleton and a list of live activities, but only inside the app's main
 * process, which it identifies by matching the running process name against the package name.
 * onCreate sets isMainProcess before super.onCreate and then, only in that process, creates the
 * list and publishes instance. In any other process the list stays null, so addActivity and
 * delActivity do nothing and getInstance returns null. finishApp, main process only, finishes
 * every registered activity, calls onTerminate and exits the process.
 */
package com.galrolor.domination;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.norvofen.union.NorvofenApplication;

import java.util.ArrayList;
import java.util.List;

public class NetGameApp extends NorvofenApplication {

	private static NetGameApp instance = null;
	private static final String TAG = "NetGame App";
	private ArrayList<Activity> activityList;
	private boolean isMainProcess = false;

	public static NetGameApp getInstance() {
		if(instance == null)
		{
			Log.e(TAG, "Application instacnce is null, this can't be happend!");
		}
		return instance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	/**
	 * Silently does nothing when the list is null, as in non-main processes or after finishApp.
	 */
	public void addActivity(Activity activity) {
		if (activityList!=null) {
			activityList.add(activity);
		}
	}

	public void delActivity(Activity activity) {
		if (activityList!=null) {
			activityList.remove(activity);
		}
	}

	public void finishApp() {		
		if (!isMainProcess) {
			return;
		}
		if (activityList!=null) {
			for (Activity a:activityList) {
				a.finish();
			}
			// Dropping the list makes later addActivity and delActivity calls do nothing while the
			// process shuts down.
			activityList = null;
		}
		onTerminate();
		System.exit(0);
	}
	
	@Override
	public void onCreate() {

		// Computed before super.onCreate so the logging and setup around it can branch on it.
		isMainProcess = isMainProcess();
		if(isMainProcess)
		{
			Log.i(TAG, "onCreate Start");
			if(instance != null)
			{
				Log.e(TAG, "NetGameApp instance is not null!!!");
			}
		}
		else
		{
			Log.i(TAG, "onCreate sub Start");
		}
		super.onCreate();

		if(isMainProcess)
		{
			if (activityList==null) {
				activityList = new ArrayList<>();
			}
			// Published only after super.onCreate and only in the main process, so getInstance
			// returns null before then or in other processes.
			instance = this;
			Log.i(TAG, "onCreate End");
		}
		else
		{
			Log.i(TAG, "onCreate sub End");
		}
	}

	@Override
	public void onTerminate() {
		if(isMainProcess)
		{
			Log.i(TAG, "onTerminate Start");
		}
		else
		{
			Log.i(TAG, "onTerminate sub Start");
		}

		super.onTerminate();
		
		if(isMainProcess)
		{
			Log.i(TAG, "onTerminate End");
		}
		else
		{
			Log.i(TAG, "onTerminate sub End");
		}
	}

	@Override
	public void onLowMemory() {
		if(isMainProcess)
		{
			Log.w(TAG, "onLowMemory!!!");
		}
		else
		{
			Log.w(TAG, "sub onLowMemory!!!");
		}
		super.onLowMemory();
	}

	/**
	 * check main process
	 * @return true if is main process, otherwise false
	 */
	private boolean isMainProcess()
	{
		int pid = android.os.Process.myPid();
		String process = getCurrentProcessName(this, pid);

		// A process whose name differs from the package, or that was not found, counts as a
		// secondary process.
		if((process != null) && (process.equals(getPackageName())))
		{
			return true;
		}
		return false;
	}

	/**
	 * get current process
	 * @param cxt application context
	 * @param pid current process ID
	 * @return current process name
	 */
	private String getCurrentProcessName(Context cxt, int pid)
	{
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		// Scans the running processes for the caller's pid and returns null when none matches.
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps)
		{
			if (procInfo.pid == pid)
			{
				return procInfo.processName;
			}
		}
		return null;
	}
}
