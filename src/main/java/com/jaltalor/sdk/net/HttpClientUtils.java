package com.jaltalor.sdk.net;

import android.util.Log;

import com.jaltalor.sdk.model.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求工具：表单方式的POST请求
 */
public class HttpClientUtils {
	private static final String TAG = "HttpClientUtils";
	private static final int TIMEOUT = 15000;
	private static HttpClientUtils sInstance;

	public interface RequestListener {
		void onSuccess(String result, String tag);

		void onError(String errorMsg, String tag);
	}

	private HttpClientUtils() {
	}

	public static synchronized HttpClientUtils getInstance() {
		if (sInstance == null) {
			sInstance = new HttpClientUtils();
		}
		return sInstance;
	}

	/**
	 * 同步POST请求，参数以表单提交；null值按空串发送
	 *
	 * @param flag 调用方都传false，这里不区分
	 * @return 不为null；连接失败时状态码为-1
	 */
	public HttpEntity getInfoPost(Map<String, String> params, String url, boolean flag) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int statusCode = connection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return new HttpEntity(statusCode, null);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1) {
				content.write(buffer, 0, length);
			}
			in.close();
			return new HttpEntity(statusCode, content.toString("UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, "post " + url + " failed: " + e);
			return new HttpEntity(-1, null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 异步POST请求，在新线程中执行并回调listener，tag为请求的url
	 */
	public void post(final String url, final Map<String, String> params, final boolean flag, final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpEntity httpEntity = getInfoPost(params, url, flag);
				if (httpEntity.getStatusCode() == HttpURLConnection.HTTP_OK) {
					listener.onSuccess(httpEntity.getContent(), url);
				} else {
					listener.onError("Server Error + statusCode:" + httpEntity.getStatusCode(), url);
				}
			}
		}).start();
	}
}
