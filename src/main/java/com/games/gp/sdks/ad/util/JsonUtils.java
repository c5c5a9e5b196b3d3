/*
 * Reads a key as text or int, returning the caller's default when the object is null, the key is
 * absent or conversion fails.
 */
package com.games.gp.sdks.ad.util;

import com.games.gp.sdks.Logger;

import org.json.JSONObject;

public class JsonUtils {
	public static String GetString(JSONObject json, String key, String def){
		if(json != null && json.has(key)){
			try{
				Object obj = json.get(key);
				if(obj != null){
					return obj.toString();
				}
			}
			catch(Exception e){
				Logger.e("JsonUtils GetString Exception >> " + key);
				e.printStackTrace();
			}
		}
		return def;
	}
	
	public static int GetInt(JSONObject json, String key, int def){
		if(json != null && json.has(key)){
			try{
				Object obj = json.get(key);
				if(obj != null){
					// Parses the value's text, so 42 or "42" give 42, while 42.5 or "abc" throw,
					// are logged and yield def.
					return Integer.parseInt(obj.toString());
				}
			}
			catch(Exception e){
				Logger.e("JsonUtils GetInt Exception >> " + key);
				e.printStackTrace();
			}
		}
		return def;
	}
}
