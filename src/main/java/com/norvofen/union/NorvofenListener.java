package com.norvofen.union;

/**
 * Receives every SDK answer as a JSON string: {"code": int, "info": String, "data": JSONObject}.
 */
public interface NorvofenListener {
	void onCallBack(String data);
}
