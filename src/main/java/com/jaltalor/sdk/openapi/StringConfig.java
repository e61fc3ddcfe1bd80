package com.jaltalor.sdk.openapi;

import android.content.Context;

import com.jaltalor.sdk.util.Utils;

import java.util.Map;

/**
 * 接口地址；服务器地址取自manifest里面的JALTALOR_SERVER_URL，参数放在POST请求体里
 */
public class StringConfig {

	public static String getInitUrl(Map<String, String> params, Context context, String appId) {
		return getServerUrl(context) + "/init";
	}

	public static String getUploadUserInfoUrl(Map<String, String> params, Context context, String appUid, String appId) {
		return getServerUrl(context) + "/uploadUserInfo";
	}

	private static String getServerUrl(Context context) {
		return Utils.getApplicationMetaData(context, "JALTALOR_SERVER_URL");
	}
}
