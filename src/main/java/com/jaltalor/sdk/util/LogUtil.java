package com.jaltalor.sdk.util;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "JaltalorApi";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
