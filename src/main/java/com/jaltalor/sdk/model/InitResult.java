package com.jaltalor.sdk.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sdk初始化接口的返回结果
 */
public class InitResult extends BaseResult {
	private ResultEntity result;

	/**
	 * Like BaseResult.parse, plus the object "result"; without it getResult() is null.
	 */
	public static InitResult parse(String jsonString) {
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}
		InitResult initResult = new InitResult();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			initResult.setMessage(jsonObject.optString("message", "操作失败"));
			initResult.setStatus(jsonObject.optString("status", "false"));
			JSONObject resultObject = jsonObject.optJSONObject("result");
			if (resultObject != null) {
				ResultEntity resultEntity = new ResultEntity();
				resultEntity.url = resultObject.optString("url");
				resultEntity.id = resultObject.optString("id");
				resultEntity.token = resultObject.optString("token");
				resultEntity.pushUrl = resultObject.optString("pushUrl");
				initResult.result = resultEntity;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return initResult;
	}

	public ResultEntity getResult() {
		return result;
	}

	public static class ResultEntity {
		private String url;
		private String id;
		private String token;
		private String pushUrl;

		public String getUrl() {
			return url;
		}

		public String getId() {
			return id;
		}

		public String getToken() {
			return token;
		}

		public String getPushUrl() {
			return pushUrl;
		}
	}

}
