/*
 * Buffers analytics event strings and hands them to an OmniateSendThread in batches of
 * MAX_MESSAGE_NUMBER, stamping each batch with the time its first event was queued. The class
 * keeps one shared instance through Init, and every Init call resets the UID and buffer and starts
 * a new send thread. onPause writes the pending events and their time to analysis1.txt through
 * OmniateSendPackage. onResume reads that file back and deletes it. onPause needs the Vibrator
 * that onResume obtains, so onResume must run first.
 */
package com.galrolor.domination;

import android.content.Context;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.util.EncodingUtils;

public class Omniata {
	private static Omniata mInstance = null;
	private Context mContext = null;

	private Vibrator mVibrator;
	private int mUid;
	private LinkedList<String> mStorageList;
	private long nowTime;
	private String mPrefixUrl;
	private final static int MAX_MESSAGE_NUMBER = 30;
	
	private OmniateSendThread mSendExecute;

	/**
	 * Reuses the shared instance but always runs InitData, so each call replaces the buffer and
	 * starts another send thread.
	 */
	public static Omniata Init(Context context) {
		if ( null == mInstance ) {
			mInstance = new Omniata();	
		}
		mInstance.InitData(context);
		
		return mInstance;
	}
	
	public void InitData(Context context) {
		mContext = context;
		mUid = -1;
		mStorageList = new LinkedList<String>();
		mSendExecute = new OmniateSendThread(this);
		mSendExecute.start();
	}
	
	public void SetPrefixURLString(String sUrl) {
		mPrefixUrl = sUrl;
	}
	
	public String GetPrefixURLString() {
		return mPrefixUrl;
	}
	
	public void SetUID(int uid) {
		mUid = uid;
	}
	
	public int GetUID() {
		return mUid;
	}
	
	public void GetOneAnalysisEvent(String message) {
		// nowTime is set only when the buffer is empty, so it records the first event of the
		// current batch.
		if (mStorageList.size() == 0) {
			nowTime = System.currentTimeMillis();
		}
		mStorageList.offer(message);
		// Reaching 30 queued events hands the buffer and its start time to the send thread.
		if (mStorageList.size() >= MAX_MESSAGE_NUMBER) {
			mSendExecute.AddOnepackage(mStorageList, nowTime);
		}
	}
	
	public void onPause() {
		mVibrator.cancel();
		File basePath = mContext.getExternalFilesDir("Analysis");
		File file = new File(basePath, "/analysis1.txt");
		if (file.exists()) {
			file.delete();
		}
		
		try {
			FileOutputStream savefile = new FileOutputStream(file);
			OmniateSendPackage one = new OmniateSendPackage();
			one.SetData(mStorageList);
			one.SetTime(nowTime);
			// The pending buffer is serialised with its start time, so onResume can restore both.
			savefile.write(one.Serialize(true, 0).getBytes());
			savefile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		mSendExecute.onPause(mContext);
	}
	
	public void onResume() {
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		
		File basePath = mContext.getExternalFilesDir("Analysis");
		File file = new File(basePath, "/analysis1.txt");
		// File.length returns 0 for a missing file, giving an empty array when nothing was saved.
		byte[] data = new byte[(int) file.length()];
	
		if (file.exists()) {
			try {
				FileInputStream readfile = new FileInputStream(file);
				readfile.read(data, 0, data.length);
				readfile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Deleted after reading, so the same saved events are restored only once.
			file.delete();
			OmniateSendPackage one = new OmniateSendPackage();
			one.Deserialize(EncodingUtils.getString(data, "UTF-8"));
			nowTime = one.GetTime();
			one.GetData(mStorageList);
		}
		
		// The send thread is resumed only after restoring, so any events read from the file are
		// already in mStorageList when it resumes.
		mSendExecute.onResume(mContext);
	}
}
