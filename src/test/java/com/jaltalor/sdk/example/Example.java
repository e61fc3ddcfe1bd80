package com.jaltalor.sdk.example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltalor.sdk.JaltalorServiceListener;
import com.jaltalor.sdk.TestHost;
import com.jaltalor.sdk.UploadUserInfoListener;
import com.jaltalor.sdk.openapi.JaltalorApi;
import com.jaltalor.sdk.openapi.JaltalorServiceConfig;
import com.jaltalor.sdk.push.TianjiPushService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host app under Robolectric: init, upload a profile, then print each push that arrives.
 * Arguments: [serverUrl (default http://127.0.0.1:8090)] [seconds to wait for pushes (default 60)].
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private volatile boolean mAnswered;

	public static void main(String[] args) {
		// Robolectric loads this class again in its sandbox, so the arguments go there as properties.
		System.setProperty("example.serverUrl", args.length > 0 ? args[0] : "http://127.0.0.1:8090");
		System.setProperty("example.seconds", args.length > 1 ? args[1] : "60");
		Result result = new JUnitCore().run(Example.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("example failed: " + failure.getMessage());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = TestHost.setMetaData(System.getProperty("example.serverUrl"), "example-app", 12345);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("push received: " + intent.getStringExtra("pushNews"));
			}
		}, new IntentFilter("com.jaltalor.sdk.push.intent.pushreceiver"));

		JaltalorApi.init(app, JaltalorServiceConfig.newBuilder().setAppUid("example-user").setLocation("31.2333,121.4816")
				.setJaltalorServiceListener(new JaltalorServiceListener() {
					@Override
					public void onSuccess(String url, String id, String token) {
						System.out.println("init onSuccess: url=" + url + " id=" + id + " token=" + token);
						mAnswered = true;
					}

					@Override
					public void onError(String msg, int code) {
						System.out.println("init onError: " + msg + " (ResponseCode " + code + ")");
						mAnswered = true;
					}
				}).build());
		assertTrue("no answer to init", TestHost.idleMainUntil(() -> mAnswered, 20000));

		mAnswered = false;
		JaltalorApi.uploadUserInfo(app, "example-user", "{\"age\":30,\"interests\":[\"sports\",\"travel\"]}",
				new UploadUserInfoListener() {
					@Override
					public void onSuccess(String message, String status) {
						System.out.println("upload onSuccess: " + message + " (status " + status + ")");
						mAnswered = true;
					}

					@Override
					public void onError(String message, String status) {
						System.out.println("upload onError: " + message + " (status " + status + ")");
						mAnswered = true;
					}
				});
		assertTrue("no answer to upload", TestHost.idleMainUntil(() -> mAnswered, 20000));

		// Android would start the service the SDK asked for after its push login.
		TestHost.idleMainUntil(() -> shadowOf(app).peekNextStartedService() != null, 20000);
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("the SDK started no push service", intent);
		ServiceController<TianjiPushService> service = Robolectric.buildService(TianjiPushService.class, intent)
				.create().startCommand(0, 1);
		long seconds = Long.parseLong(System.getProperty("example.seconds"));
		System.out.println("push service started; waiting " + seconds + " s for pushes");
		TestHost.idleMainUntil(() -> false, seconds * 1000);
		service.destroy();
		System.out.println("example done");
	}
}
