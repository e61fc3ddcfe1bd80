/*
 * Static entry points that build a fresh AsyncTask for each request and start it with the URL as
 * its only argument.
 */
package com.jaltalor.sdk.net;

import android.content.Context;

import com.jaltalor.sdk.JaltalorServiceListener;
import com.jaltalor.sdk.UploadUserInfoListener;

import java.util.Map;

public class RequestManager {

	/**
	 * 初始化Giiso推荐服务
	 * 
	 * @param jaltalorServiceListener
	 * @param params
	 */
	public static void initJaltalorSdk(JaltalorServiceListener jaltalorServiceListener, Map<String, String> params,
			String url,Context context) {
		// A new task is needed on every call because an AsyncTask instance can be executed only
		// once.
		JaltalorSdkInitTask jaltalorSdkInitTask = new JaltalorSdkInitTask(jaltalorServiceListener, params,context);
		jaltalorSdkInitTask.execute(url);
	}

	/**
	 * 上传用户画像
	 * 
	 * @param uploadUserInfoListener
	 * @param params
	 * @param url
	 */
	public static void uploadUserInfo(UploadUserInfoListener uploadUserInfoListener, Map<String, String> params,
			String url) {
		// Unlike init, this task gets no Context and triggers no push setup.
		UploadUserInfoTask uploadUserInfoTask = new UploadUserInfoTask(uploadUserInfoListener, params);
		uploadUserInfoTask.execute(url);
	}
}
