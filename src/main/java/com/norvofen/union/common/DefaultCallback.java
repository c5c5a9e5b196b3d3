package com.norvofen.union.common;

/**
 * A platform's answer: the code, a message and its data (null, a JSONObject or a String).
 */
public interface DefaultCallback {
	void onCallback(int code, String info, Object data);
}
