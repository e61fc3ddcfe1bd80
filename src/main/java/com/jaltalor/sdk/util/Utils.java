package com.jaltalor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class Utils {
	private static final String PUSH_INFO = "com.jaltalor.sdk.pushinfo";
	private static final String SESSION_KEY = "session";

	/**
	 * 获取manifest里面application的meta-data，数值也以字符串返回；不存在时返回null
	 */
	public static String getApplicationMetaData(Context context, String key) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object value = appInfo.metaData == null ? null : appInfo.metaData.get(key);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 获取手机唯一Id：可读取时为设备IMEI，否则为ANDROID_ID
	 */
	public static String getImei(Context context) {
		String imei = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			LogUtil.e("no permission to read the device id");
		}
		if (TextUtils.isEmpty(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei;
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	/**
	 * 保存推送服务器信息，TianjiPushService从这里读取
	 */
	public static void savePushInfo(Context context, String uid, String ip, String port) {
		getPushInfo(context).edit().putString("uid", uid).putString("ip", ip).putString("port", port).commit();
	}

	/**
	 * @return 该推送session是否已经处理过
	 */
	public static boolean hasSessionId(Context context, int session) {
		SharedPreferences pref = getPushInfo(context);
		return pref.contains(SESSION_KEY) && pref.getInt(SESSION_KEY, 0) == session;
	}

	/**
	 * 记录已经处理过的推送session
	 */
	public static void writeSessionId(Context context, int session) {
		getPushInfo(context).edit().putInt(SESSION_KEY, session).commit();
	}

	private static SharedPreferences getPushInfo(Context context) {
		return context.getSharedPreferences(PUSH_INFO, Context.MODE_MULTI_PROCESS);
	}
}
