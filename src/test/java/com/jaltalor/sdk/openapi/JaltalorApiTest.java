package com.jaltalor.sdk.openapi;

import android.app.Application;

import com.jaltalor.sdk.JaltalorServiceListener;
import com.jaltalor.sdk.TestHost;
import com.jaltalor.sdk.TestHttpServer;
import com.jaltalor.sdk.UploadUserInfoListener;
import com.jaltalor.sdk.net.ResponseCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JaltalorApiTest {
	private TestHttpServer mServer;
	private Application mApp;
	private volatile String mResult;

	private final JaltalorServiceListener mInitListener = new JaltalorServiceListener() {
		@Override
		public void onSuccess(String url, String id, String token) {
			mResult = "success " + url + " " + id + " " + token;
		}

		@Override
		public void onError(String msg, int code) {
			mResult = "error " + msg + " " + code;
		}
	};

	private final UploadUserInfoListener mUploadListener = new UploadUserInfoListener() {
		@Override
		public void onSuccess(String message, String status) {
			mResult = "success " + message + " " + status;
		}

		@Override
		public void onError(String message, String status) {
			mResult = "error " + message + " " + status;
		}
	};

	@Before
	public void setUp() throws Exception {
		mServer = new TestHttpServer();
		mApp = TestHost.setMetaData(mServer.url(), "app-1", 12345);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private String init() throws Exception {
		mResult = null;
		JaltalorServiceConfig config = JaltalorServiceConfig.newBuilder().setAppUid("user-1").setLocation("31.23,121.48")
				.setJaltalorServiceListener(mInitListener).build();
		JaltalorApi.init(mApp, config);
		TestHost.idleMainUntil(() -> mResult != null, 10000);
		return mResult;
	}

	@Test
	public void initAnswersFromServerAndRegistersForPush() throws Exception {
		mServer.answer("/init", 200, "{\"status\":\"true\",\"message\":\"ok\",\"result\":{\"url\":\"http://news\","
				+ "\"id\":\"id-9\",\"token\":\"tok-3\",\"pushUrl\":\"" + mServer.url() + "\"}}");
		mServer.answer("/mpa/app_login", 200, "{\"status\":0,\"IP\":\"127.0.0.1\",\"Port\":\"1\",\"Uid\":\"5\"}");

		assertEquals("success http://news id-9 tok-3", init());
		Map<String, String> sent = mServer.request("/init");
		assertEquals("app-1", sent.get("appId"));
		assertEquals("user-1", sent.get("appUid"));
		assertEquals("31.23,121.48", sent.get("location"));
		Map<String, String> login = mServer.awaitRequest("/mpa/app_login");
		assertNotNull(login);
		assertEquals("id-9", login.get("SUid"));
		assertEquals("12345", login.get("Key"));
	}

	@Test
	public void initReportsEachFailure() throws Exception {
		mServer.answer("/init", 200, "{\"status\":\"false\",\"message\":\"bad key\"}");
		assertEquals("error bad key " + ResponseCode.TypeServerCheckKeyError, init());

		mServer.answer("/init", 500, "");
		assertEquals("error Server Error + statusCode:500 " + ResponseCode.TypeNetWorkException, init());

		mServer.answer("/init", 200, "");
		assertTrue(init().endsWith(" " + ResponseCode.TypeNone));

		mServer.answer("/init", 200, "{\"status\":\"true\",\"result\":{\"id\":\"id-9\"}}");
		assertTrue(init().endsWith(" " + ResponseCode.TypeServerError));
		assertNull(mServer.request("/mpa/app_login"));

		mServer.stop();
		assertEquals("error Server Error + statusCode:-1 " + ResponseCode.TypeNetWorkException, init());
	}

	@Test
	public void uploadUserInfoAnswersFromServer() throws Exception {
		mServer.answer("/uploadUserInfo", 200, "{\"status\":\"true\",\"message\":\"saved\"}");
		JaltalorApi.uploadUserInfo(mApp, "user-1", "{\"age\":30}", mUploadListener);
		TestHost.idleMainUntil(() -> mResult != null, 10000);

		assertEquals("success saved true", mResult);
		Map<String, String> sent = mServer.request("/uploadUserInfo");
		assertEquals("app-1", sent.get("appId"));
		assertEquals("user-1", sent.get("uid"));
		assertEquals("{\"age\":30}", sent.get("userInfo"));
	}

	@Test
	public void uploadUserInfoWithoutAppUidSendsNothing() throws Exception {
		JaltalorApi.uploadUserInfo(mApp, "", "{\"age\":30}", mUploadListener);
		TestHost.idleMainUntil(() -> mResult != null, 300);

		assertNull(mResult);
		assertNull(mServer.request("/uploadUserInfo"));
	}
}
