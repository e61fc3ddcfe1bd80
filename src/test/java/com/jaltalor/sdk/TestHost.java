package com.jaltalor.sdk;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part in the tests: its manifest meta-data, and its main thread.
 */
public class TestHost {

	/** Sets the meta-data the host's manifest gives; a null value is left out. */
	public static Application setMetaData(String serverUrl, String appId, Integer pushKey) {
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		if (serverUrl != null) {
			metaData.putString("JALTALOR_SERVER_URL", serverUrl);
		}
		if (appId != null) {
			metaData.putString("JALTALOR_APP_ID", appId);
		}
		if (pushKey != null) {
			metaData.putInt("JALTALOR_PUSH_KEY", pushKey);
		}
		app.getApplicationInfo().metaData = metaData;
		return app;
	}

	/** Runs the main looper until done is true, for at most timeoutMs; returns done. */
	public static boolean idleMainUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return done.call();
	}
}
