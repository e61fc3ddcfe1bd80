package com.jaltalor.sdk.push;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jaltalor.sdk.TestHost;
import com.jaltalor.sdk.TestHttpServer;
import com.jaltalor.sdk.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final int KEY = 12345;
	private static final int UID = 42;

	@Test
	public void registerSavesPushInfoAndStartsService() throws Exception {
		TestHttpServer server = new TestHttpServer();
		try {
			server.answer("/mpa/app_login", 200, "{\"status\":0,\"IP\":\"127.0.0.1\",\"Port\":\"8092\",\"Uid\":\"42\"}");
			PushManager.init(server.url() + "/nokey", "client-1", TestHost.setMetaData(null, "app-1", null));
			Application app = TestHost.setMetaData(null, "app-1", KEY);
			PushManager.init(server.url(), "client-2", app);

			Map<String, String> login = server.awaitRequest("/mpa/app_login");
			assertEquals("12345", login.get("Key"));
			assertEquals("client-2", login.get("SUid"));
			assertEquals("android", login.get("OS"));
			assertEquals("client-2", login.get("DeviceToken"));
			assertTrue(TestHost.idleMainUntil(() -> shadowOf(app).peekNextStartedService() != null, 10000));
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(TianjiPushService.class.getName(), started.getComponent().getClassName());
			assertTrue(started.getBooleanExtra(TianjiPushService.START_PUSH_FLAG, false));
			SharedPreferences pref = app.getSharedPreferences("com.jaltalor.sdk.pushinfo", Context.MODE_MULTI_PROCESS);
			assertEquals("42", pref.getString("uid", null));
			assertEquals("127.0.0.1", pref.getString("ip", null));
			assertEquals("8092", pref.getString("port", null));
			assertNull(server.request("/nokey/mpa/app_login"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void serviceBroadcastsEachPushSessionOnce() throws Exception {
		Application app = TestHost.setMetaData(null, "app-1", KEY);
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		Utils.savePushInfo(app, String.valueOf(UID), "127.0.0.1", String.valueOf(server.getLocalPort()));
		final List<String> pushes = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pushes.add(intent.getStringExtra("pushNews"));
			}
		}, new IntentFilter("com.jaltalor.sdk.push.intent.pushreceiver"));
		Intent intent = new Intent(app, TianjiPushService.class).putExtra(TianjiPushService.START_PUSH_FLAG, true);
		ServiceController<TianjiPushService> service = Robolectric.buildService(TianjiPushService.class, intent)
				.create().startCommand(0, 1);
		try {
			Socket socket = server.accept();
			socket.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			ByteBuffer keepalive = readHeader(in);
			assertEquals(2, keepalive.get(0));
			assertEquals(1, keepalive.get(1));
			assertEquals(KEY, keepalive.getInt(3));
			assertEquals(UID, keepalive.getInt(7));

			out.write(push(777, "hello"));
			ByteBuffer reply = readHeader(in);
			assertEquals(8, reply.get(1));
			assertEquals(777, reply.getInt(15));
			assertTrue(TestHost.idleMainUntil(() -> pushes.size() == 1, 10000));
			out.write(push(777, "hello"));
			assertEquals(777, readHeader(in).getInt(15));
			out.write(push(778, "world"));
			assertEquals(778, readHeader(in).getInt(15));
			assertTrue(TestHost.idleMainUntil(() -> pushes.size() == 2, 10000));
			assertEquals(Arrays.asList("hello", "world"), pushes);
			assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().get(0).getPackage());
		} finally {
			service.destroy();
			server.close();
		}
	}

	@Test
	public void headerWithOtherVersionOrOversizedBodyIsRefused() {
		TianJiPusherClient client = new TianJiPusherClient("127.0.0.1", 1, UID, TestHost.setMetaData(null, "app-1", KEY));
		assertEquals(0, client.ParseMsgHeader(header(2, 7, 1, 2048 - 27)));
		assertEquals(-1, client.ParseMsgHeader(header(3, 7, 1, 5)));
		assertEquals(-1, client.ParseMsgHeader(header(2, 7, 1, 2048 - 26)));
	}

	@Test
	public void bodyCutOffByServerIsNotDelivered() {
		TianJiPusherClient client = new TianJiPusherClient("127.0.0.1", 1, UID, TestHost.setMetaData(null, "app-1", KEY));
		List<String> pushes = new ArrayList<String>();
		client.setMPusherTcpClientMsgHandler(pushes::add);
		byte[] frame = push(777, "hello");
		client.In = new ByteArrayInputStream(Arrays.copyOf(frame, frame.length - 2));
		client.Out = new ByteArrayOutputStream();
		assertEquals(-1, client.HandleMsgSendRecv());
		assertEquals(new ArrayList<String>(), pushes);
	}

	@Test
	public void alarmRestartsServiceAndRearms() {
		Application app = TestHost.setMetaData(null, "app-1", KEY);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Robolectric.buildService(TianjiPushService.class).create();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		long time = PreferenceManager.getDefaultSharedPreferences(app).getLong(TianjiPushService.UPDATE_TIME_KEY, 0);
		assertEquals(time - 60000, alarm.triggerAtTime);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(DReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals(TianjiPushService.DRECEIVER_ACTION, fired.getAction());
		assertNull(alarms.peekNextScheduledAlarm());

		new DReceiver().onReceive(app, fired);
		assertEquals(TianjiPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TianjiPushService.DELAY_TIME));
		assertNotNull(alarms.peekNextScheduledAlarm());
	}

	/** A frame header as the push server sends it: big-endian, 27 bytes. */
	private static byte[] header(int version, int mode, int session, int bodyLength) {
		return ByteBuffer.allocate(27).put((byte) version).put((byte) mode).put((byte) 0).putInt(KEY)
				.putInt(0).putInt(UID).putInt(session).putInt(60).putInt(bodyLength).array();
	}

	private static byte[] push(int session, String body) {
		byte[] b = body.getBytes();
		return ByteBuffer.allocate(27 + b.length).put(header(2, 7, session, b.length)).put(b).array();
	}

	private static ByteBuffer readHeader(DataInputStream in) throws Exception {
		byte[] b = new byte[27];
		in.readFully(b);
		return ByteBuffer.wrap(b);
	}
}
