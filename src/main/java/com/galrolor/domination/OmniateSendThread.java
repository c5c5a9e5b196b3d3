/*
 * Background thread that uploads queued analytics packages once per second and keeps them across
 * pauses through a file. AddOnepackage and onResume add packages to a concurrent queue. run sends
 * only the head, and only while the Omniata UID is not -1. onPause empties the queue into a JSON
 * array of offline-serialized packages in analysis2.txt, and onResume reads that file back and
 * deletes it, making the two a round trip.
 */
package com.galrolor.domination;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OmniateSendThread extends Thread {
	private Omniata mOmniata;
    // Shared by the main thread and the send thread.
    private ConcurrentLinkedQueue<OmniateSendPackage> sendPackages;

	public OmniateSendThread(Omniata _omnia) {
		mOmniata = _omnia;
		sendPackages = new ConcurrentLinkedQueue<OmniateSendPackage>();
	}

	/**
	 * SetData drains _message, so the caller's list is empty after this call.
	 */
	public void AddOnepackage(LinkedList<String> _message, long _time) {
		OmniateSendPackage sendPackage = new OmniateSendPackage();
		sendPackage.SetData(_message);
		sendPackage.SetTime(_time);
		sendPackages.offer(sendPackage);
	}

	/**
	 * remove matches by equals, which OmniateSendPackage does not override, so only this exact
	 * object is dropped; nothing happens if it is already gone.
	 */
	public void RemoveCurrentpackage(OmniateSendPackage sendPackage) {
		// The package that was sent: onPause may have taken it from the head meanwhile.
		sendPackages.remove(sendPackage);
	}

	public void run() {
		while(true)
		{
			// Peek rather than poll: the head stays queued until a 200 reply, so a failed send is
			// retried on the next pass.
			OmniateSendPackage peekPackage = sendPackages.peek();
			if(peekPackage!=null&&mOmniata.GetUID()!=-1)
			{
				SendAnalysisProtocol(peekPackage);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only a response with status_code 200 removes the sent package; an empty or other reply
	 * leaves it to be resent next second.
	 */
	private void SendAnalysisProtocol(OmniateSendPackage sendPackage) {

		
		// Online form: the current UID plus the time-derived key, not the raw time.
		String message =	sendPackage.Serialize(false,mOmniata.GetUID());
		
		// The body is a single form field "message" holding the URI-encoded JSON.
		String result = HttpRequest.sendPost(mOmniata.GetPrefixURLString() + "snc/v1/clientTool/analyticsLogPost", "message="+Uri.encode(message));
		//parser the result to see if the this post has done
		if(!result.equals("")){
			JSONTokener parser = new JSONTokener(result);
			try {
				JSONObject obj = (JSONObject) parser.nextValue();
				int status_code = obj.optInt("status_code");
				if(status_code==200){
					RemoveCurrentpackage(sendPackage);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void onResume(Context _context) {

		File sdFile = _context.getExternalFilesDir("Analysis");  
		// Same path that onPause writes to.
		File file = new File( sdFile, "/analysis2.txt");  
		try {  
			// A missing file throws FileNotFoundException, caught below, so nothing is queued.
			FileInputStream inputStream = new FileInputStream(file);  
			byte[] buffer = new byte[inputStream.available()];  
			inputStream.read(buffer,0,buffer.length);  
			inputStream.close();  
			// The file is deleted before parsing, so its contents are read only once, even if the
			// JSON turns out to be bad.
			if (file.exists()) {
				file.delete();
			}

			JSONTokener parser = new JSONTokener(EncodingUtils.getString(buffer, "UTF-8"));
			try {
				JSONArray arr = (JSONArray) parser.nextValue();
				for(int i=0;i<arr.length();i++)
				{
					OmniateSendPackage sendPackage = new OmniateSendPackage();
					// Each element is a string produced by Serialize(true, 0) in onPause;
					// Deserialize restores its time and messages.
					sendPackage.Deserialize(arr.optString(i));
					sendPackages.offer(sendPackage);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (IOException e) {  
			e.printStackTrace();  
		}  


	}

	public void onPause(Context _context) {
	
		JSONArray arr = new JSONArray();
		// Draining the queue leaves run nothing to send until onResume refills it; an empty queue
		// writes "[]".
		while(sendPackages.peek()!=null){
			OmniateSendPackage sendPackage = sendPackages.poll();
			arr.put(sendPackage.Serialize(true,0));
		}

		File sdFile = _context.getExternalFilesDir("Analysis");  
		File file = new File( sdFile, "/analysis2.txt");  
		if (file.exists()) {
			file.delete();
		}
		try {  
			FileOutputStream outputStream = new FileOutputStream(file);  
			outputStream.write(arr.toString().getBytes());  
			outputStream.close();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}   
	}

}
