package com.jaltalor.sdk.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResult {
	public String message;
	public String status;
	
	/**
	 * Returns null only for null or empty input; malformed JSON yields an object with the failure
	 * message and status "false".
	 */
	public static BaseResult parse(String jsonString){
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}
		BaseResult result = new BaseResult();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// Missing fields default to a failure message and status "false", so callers see
			// failure rather than null.
			result.setMessage(jsonObject.optString("message","操作失败"));
			result.setStatus(jsonObject.optString("status","false"));
		} catch (JSONException e) {
			e.printStackTrace();
			result.setMessage("操作失败");
			result.setStatus("false");
		}
		return result;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
}
