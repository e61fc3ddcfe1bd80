/*
 * Runs the SDK init request on a background thread, then maps the HTTP reply to one listener
 * callback on the UI thread. Success passes the news URL, id and token to the caller and then
 * hands the push URL and id to PushManager. Each kind of failure is given a ResponseCode so
 * callers can tell network, server and key errors apart. The parsed result object goes no further
 * than this task.
 */
package com.jaltalor.sdk.net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.jaltalor.sdk.JaltalorServiceListener;
import com.jaltalor.sdk.model.HttpEntity;
import com.jaltalor.sdk.model.InitResult;
import com.jaltalor.sdk.push.PushManager;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Sdk初始化任务
 */
public class JaltalorSdkInitTask extends AsyncTask<Object, Void, HttpEntity> {
	private static final String TAG = "JaltalorSdkInitTask";
	private JaltalorServiceListener mListener;
	private Map<String, String> mParams;
	private Context mContext;

	public JaltalorSdkInitTask(JaltalorServiceListener jaltalorServiceListener, Map<String, String> params, Context context) {
		mListener = jaltalorServiceListener;
		mParams = params;
		mContext = context;
	}

	@Override
	protected HttpEntity doInBackground(Object[] params) {
		// The request URL is the single argument given to execute(); the stored params map is the
		// body.
		return HttpClientUtils.getInstance().getInfoPost(mParams, String.valueOf(params[0]), false);
	}

	@Override
	protected void onPostExecute(HttpEntity httpEntity) {
		// With no listener the reply is dropped, and PushManager.init is never reached either.
		if (null == mListener) {
			return;
		}
		if (httpEntity.getStatusCode() == HttpURLConnection.HTTP_OK) {
			// 解析数据
			String responseString = httpEntity.getContent();
			InitResult result = InitResult.parse(responseString);
			if (result == null) {
				mListener.onError("服务器异常，返回的结果为null", ResponseCode.TypeNone);
				Log.e(TAG, "服务器异常，返回的结果为null");
				return;
			}
			// An empty status counts as "false"; only the exact text "true" succeeds, so "TRUE"
			// goes to the key-error branch.
			String status = TextUtils.isEmpty(result.getStatus()) ? "false" : result.getStatus();
			if ("true".equals(status)) {
				InitResult.ResultEntity resultEntity = result.getResult();
				// A "true" reply without a result block or URL is treated as a server data error,
				// not a success.
				if (resultEntity == null || TextUtils.isEmpty(resultEntity.getUrl())) {
					Log.e(TAG, "操作成功，服务器返回的数据异常！");
					mListener.onError("操作成功，服务器返回的数据异常！", ResponseCode.TypeServerError);
				} else {
					// The listener is told first and push setup runs afterwards, so onSuccess code
					// runs before PushManager is set up.
					mListener.onSuccess(resultEntity.getUrl(), resultEntity.getId(), resultEntity.getToken());
					// 然后设置Push发送及接受通知的相关信息
					PushManager.init(resultEntity.getPushUrl(), resultEntity.getId(), mContext);
				}
			} else {
				String msg = TextUtils.isEmpty(result.getMessage()) ? "操作失败----token校验失败" : result.getMessage();
				Log.e(TAG, msg);
				mListener.onError(msg, ResponseCode.TypeServerCheckKeyError);
			}
		} else {
			String msg = "Server Error + statusCode:" + httpEntity.getStatusCode();
			Log.e(TAG, msg);
			mListener.onError(msg, ResponseCode.TypeNetWorkException);
		}

	}
}
