/*
 * Posts user-profile parameters in the background and reports the reply to an
 * UploadUserInfoListener as message/status strings rather than numeric codes. It logs under the
 * same tag as the init task.
 */
package com.jaltalor.sdk.net;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.jaltalor.sdk.UploadUserInfoListener;
import com.jaltalor.sdk.model.BaseResult;
import com.jaltalor.sdk.model.HttpEntity;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * 上传用户画像数据
 */

public class UploadUserInfoTask extends AsyncTask<Object, Void, HttpEntity> {
	private static final String TAG = "JaltalorSdkInitTask";
	private UploadUserInfoListener mListener;
	private Map<String, String> mParams;

	public UploadUserInfoTask(UploadUserInfoListener uploadUserInfoListener, Map<String, String> params) {
		mListener = uploadUserInfoListener;
		mParams = params;
	}

	@Override
	protected HttpEntity doInBackground(Object[] params) {
		return HttpClientUtils.getInstance().getInfoPost(mParams, String.valueOf(params[0]), false);
	}

	@Override
	protected void onPostExecute(HttpEntity httpEntity) {
		if (null == mListener) {
			return;
		}
		if (httpEntity.getStatusCode() == HttpURLConnection.HTTP_OK) {
			// 解析数据
			String responseString = httpEntity.getContent();
			// Parse gives null only for empty content; malformed JSON yields message "操作失败" and
			// status "false", which lands in onError.
			BaseResult result = BaseResult.parse(responseString);
			if (result == null) {
				mListener.onError("Server response null", "false");
				Log.e(TAG, "Server response null");
				return;
			}
			// An empty status is treated as "false"; only the exact text "true" takes the success
			// branch.
			String status = TextUtils.isEmpty(result.getStatus()) ? "false" : result.getStatus();
			if ("true".equals(status)) {
				// On success the listener gets the server message and the status string "true".
				mListener.onSuccess(result.getMessage(), result.getStatus());
			} else {
				mListener.onError(result.getMessage(), result.getStatus());
			}
		} else {
			String msg = "Server Error + statusCode:" + httpEntity.getStatusCode();
			Log.e(TAG, msg);
			// Non-200 replies report the HTTP code in the message with status "false", the same
			// status as a server-side failure.
			mListener.onError(msg, "false");
		}

	}

}
