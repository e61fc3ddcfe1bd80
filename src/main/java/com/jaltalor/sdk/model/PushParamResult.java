/*
 * Reads a push-parameter JSON reply into IP, port, uid and a status string, reusing the BaseResult
 * status field.
 */
package com.jaltalor.sdk.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushParamResult extends BaseResult{

	private String IP;
	private String Port;
	private String Uid;
	public static PushParamResult parse(String jsonString){
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}
		// Malformed JSON is caught below and still returns this object, with every field left
		// null.
		PushParamResult result = new PushParamResult();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// Status is read as an integer and turned to text, so a missing status becomes "0".
			result.setStatus(jsonObject.optInt("status")+"");
			// optString gives "" for an absent key, so these three fields are never null after a
			// clean parse.
			result.setIP(jsonObject.optString("IP"));
			result.setPort(jsonObject.optString("Port"));
			result.setUid(jsonObject.optString("Uid"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	public String getIP() {
		return IP;
	}
	public void setIP(String iP) {
		IP = iP;
	}
	public String getPort() {
		return Port;
	}
	public void setPort(String port) {
		Port = port;
	}
	public String getUid() {
		return Uid;
	}
	public void setUid(String uid) {
		Uid = uid;
	}
	

}
