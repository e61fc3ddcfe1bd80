/*
 * Public entry point that checks caller input, builds request parameter maps and hands them to
 * RequestManager for init and profile upload. The app id comes from the argument when given,
 * otherwise from the JALTALOR_APP_ID manifest metadata. Each request URL is built by StringConfig
 * from the same params map that becomes the request body. Results arrive only through the
 * listeners, on the UI thread, after the background request ends.
 */
package com.jaltalor.sdk.openapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jaltalor.sdk.UploadUserInfoListener;
import com.jaltalor.sdk.net.RequestManager;
import com.jaltalor.sdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 1、对外提供初始化Giiso推荐服务接口 2、对外开发上传推荐用户画像信息
 */
public class JaltalorApi {
	public static final String TAG = "JaltalorApi";

	private JaltalorApi() {
	}

	/**
	 * 初始化giiso推荐服务
	 * 
	 * @param context
	 *            上下文
	 * @param config
	 *            Giiso推荐服务配置信息，必传字段有回调{@link com.jaltalor.sdk.JaltalorServiceListener}
	 */
	public static void init(Context context, JaltalorServiceConfig config) {
		// Passing a null appId makes init read JALTALOR_APP_ID from the manifest metadata.
		init(context, config, null);
	}

	/**
	 * 初始化giiso推荐服务
	 * 
	 * @param context
	 *            上下文
	 * @param config
	 *            Giiso推荐服务配置信息，必传字段有回调{@link com.jaltalor.sdk.JaltalorServiceListener}
	 * @param appId
	 *            应用id，appid优先获取自定义的appid，否则获取manifest里面预设的appid
	 */
	@Deprecated
	public static void init(Context context, JaltalorServiceConfig config, String appId) {
		//先判断一些必要参数握着方法是否合法
		if(context == null || config == null) {
			// A null context or config ends init here with only a log line; no listener callback
			// is made.
			Log.e(TAG, "Upload failed -- Necessary parameters  is not allowed to be empty!");
			return;
		}
		//然后判断一些参数是否存在
		checkConfig(config);
		//当然，appid还要从manifest里面获取
		if (TextUtils.isEmpty(appId)) {
			// Both the two-argument init, which passes null, and an empty explicit appId fall
			// through to the manifest value.
			appId = Utils.getApplicationMetaData(context, "JALTALOR_APP_ID");
		}
		// The application context is used so the task does not keep an Activity alive while the
		// request runs.
		Map<String, String> params = getSdkInitParams(config.getAppUid(), config.getLocation(), context.getApplicationContext(), appId);
		RequestManager.initJaltalorSdk(config.getJaltalorServiceListener(), params, StringConfig.getInitUrl(params, context.getApplicationContext(), appId), context.getApplicationContext());
	}

	/**
	 * 上传用户画像信息
	 * 
	 * @param context
	 *            上下文
	 * @param appUid
	 *            客户身份Id
	 * @param userInfo
	 *            客户画像信息，json字符串
	 * @param uploadUserInfoListener
	 *            上传用户画像的回调函数
	 */
	public static void uploadUserInfo(Context context, String appUid, String userInfo, UploadUserInfoListener uploadUserInfoListener) {
		// Any empty appUid or userInfo, or a null context, stops the upload with a log line and no
		// callback.
		if (TextUtils.isEmpty(appUid) || TextUtils.isEmpty(userInfo) || context == null) {
			Log.e(TAG, "Upload failed -- Necessary parameters  is not allowed to be empty!");
			return;
		}
		//appid还要从manifest里面获取
		String appId = Utils.getApplicationMetaData(context, "JALTALOR_APP_ID");
		Map<String, String> params = getUploadUserInfoParams(appUid, userInfo, appId);
		// The caller's context is passed to StringConfig as is, not its application context.
		RequestManager.uploadUserInfo(uploadUserInfoListener, params, StringConfig.getUploadUserInfoUrl(params, context, appUid, appId));
	}

	/**
	 * 对配置信息进行校验
	 * 
	 * @param config
	 *            配置属性
	 */
	private static void checkConfig(JaltalorServiceConfig config) {
		// Returning here only ends this check; init still goes on, and a null listener makes the
		// task drop the reply silently.
		if (null == config.getJaltalorServiceListener()) {
			Log.e(TAG, "SDK initialization failed -- Necessary parameters  is not allowed to be empty!");
			return;
		}
		if (TextUtils.isEmpty(config.getLocation())) {
			// A missing location is only logged; getSdkInitParams then sends it as an empty
			// string.
			Log.e(TAG, "位置信息参数为空值---传递位置信息参数有利于为您提供更精准的推荐服务------");
		}
	}

	/**
	 * 获取上传用户画像接口参数
	 * 
	 * @param appUid
	 *            客户身份Id
	 * @param userInfo
	 *            客户画像信息，json字符串
	 * @return
	 */
	private static Map<String, String> getUploadUserInfoParams(String appUid, String userInfo, String appId) {
		// The user id goes under key "uid" here, while init sends it under "appUid".
		Map<String, String> params = new HashMap<String, String>();
		params.put("appId", appId);
		params.put("version", "1.1");
		params.put("uid", appUid);
		params.put("userInfo", userInfo);
		// 返回的集合
		return params;
	}

	/**
	 * 获取初始化sdk接口链接的参数信息
	 * 
	 * @param location
	 *            用户位置信息
	 * @return
	 */
	private static Map<String, String> getSdkInitParams(String appUid, String location, Context context, String appId) {
		Map<String, String> params = new HashMap<String, String>();
		// 每个用户的身份标志
		params.put("appUid", TextUtils.isEmpty(appUid) ? "" : appUid);
		// 获取位置信息
		params.put("location", TextUtils.isEmpty(location) ? "" : location);
		params.put("version", "1.1");
		// 获取手机唯一Id
		params.put("imei", Utils.getImei(context));
		// appType and version are fixed values sent on every init request.
		params.put("appType", "1");
		params.put("pmodel", Utils.getPhoneModel());
		params.put("appId", appId);
		// 返回的集合
		return params;
	}

}
