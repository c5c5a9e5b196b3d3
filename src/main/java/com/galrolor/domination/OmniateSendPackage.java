/*
 * Holds one batch of analytics message strings plus a millisecond timestamp, and turns the batch
 * into JSON in two shapes. SetData moves messages in. Serialize writes them either with the time
 * (offline, for storage) or with a uid and an MD5 key derived from the time (for sending).
 * Deserialize reads the stored shape back.
 */
package com.galrolor.domination;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OmniateSendPackage
{
	public long m_Time;
	public LinkedList<String> messageQueue = new LinkedList<String>();
	
	/**
	 * Drains the caller's queue into this one, so the caller's queue is empty afterwards; any
	 * messages held here before are dropped.
	 */
	public void SetData(LinkedList<String> queue)
	{
		messageQueue.clear();
		while(queue.peek()!=null){
			messageQueue.offer(queue.poll());
		}
	}
	
	public void SetTime(long time){
		m_Time = time;
	}
	
	/**
	 * Clears queue, then moves every held message into it, leaving this package empty.
	 */
	public void GetData(LinkedList<String> queue){
		queue.clear();
		while(messageQueue.peek()!=null){
			queue.offer(messageQueue.poll());
		}
	}
	public long GetTime(){
		return m_Time;
	}

	/**
	 * The key is the lowercase hex MD5 of m_Time formatted in the device's default time zone; the
	 * 16 digest bytes give 32 characters. If MD5 is unavailable, the empty string is returned.
	 */
	public String MDMessage(){
		Date now = new Date(m_Time); 
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.US); 
		String orginTime = simpleDate.format(now); 
		Log.i("CJK_Unity","orgin="+orginTime); 
		String md5Time = "";
		try {
			MessageDigest bmd5 = MessageDigest.getInstance("MD5");
			bmd5.update(orginTime.getBytes());
		    byte[] md = bmd5.digest();
		    StringBuilder buf = new StringBuilder(); 
		    for (int i = 0; i < md.length; i++) { 
		        buf.append(String.format("%02x", md[i])); 
		    } 
		    md5Time = buf.toString(); 
		    Log.i("CJK_Unity","md5="+md5Time); 

		} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
		} 
	
		return md5Time;
	}
	public String Serialize(boolean offLine, int uid)
	{
		JSONObject obj = new JSONObject();
		try {
			if(offLine){
				//if the message is  offline message ,then set time 
				obj.put("time", m_Time);
			}else{
				obj.put("uid", uid);
				obj.put("key", MDMessage());
			}
			JSONArray arr = new JSONArray();
			// Reads without removing, so the package keeps its messages after serializing and can
			// be sent again.
			for (int i = 0; i < messageQueue.size(); i++)
			{
				arr.put(messageQueue.get(i));
			}

			obj.put("message", arr);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	
	public void Deserialize(String string)
	{
		JSONTokener parser =  new JSONTokener(string);
		try {
			JSONObject obj = (JSONObject)parser.nextValue();
			// A missing "time" gives 0, and messages are appended to whatever the queue already
			// holds.
			m_Time = obj.optLong("time");
			JSONArray arr = (JSONArray)obj.opt("message");
			for (int i = 0; i < arr.length(); i++)
			{
				String msg = arr.optString(i);
				messageQueue.offer(msg);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
