/*
 * Android service that keeps the push connection running. Once per service instance, it starts a
 * thread that starts NotifyService every 3 seconds. It also runs the TCP client on a separate push
 * thread, using the ip, port and uid stored in the com.jaltalor.sdk.pushinfo preferences. A start
 * carrying START_PUSH_FLAG replaces any existing client. Received pushes are rebroadcast within
 * the app's package, and setAlarm together with DReceiver keeps a recurring alarm that starts the
 * service again.
 */
package com.jaltalor.sdk.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.jaltalor.sdk.util.LogUtil;

import java.util.Date;

public class TianjiPushService extends Service implements MPusherTcpClientMsgHandler {

	/**
	 * Interval of 600000 ms between alarm-driven restarts.
	 */
	public static int DELAY_TIME = 1000 * 60 * 10;// 10分钟
	/**
	 * The alarm fires this many milliseconds before the stored time.
	 */
	private static int WAIT_TIME = 60000;
	public static String UPDATE_TIME_KEY = "update_time_key";
	private static final String PUSHRECEIVER_ACTION = "com.jaltalor.sdk.push.intent.pushreceiver";
	public static final String DRECEIVER_ACTION = "com.jaltalor.sdk.push.intent.Dreceiver";
	public static final String START_PUSH_FLAG= "startPush";
	/**正常启动**/
	private boolean isRunning;
	/**保活线程**/
	private Thread mKeepAliveThread;
	/**推送线程**/
	private Thread mPushThread;
	/**
	 * Volatile because the push thread assigns it while the main thread reads it in startPusher
	 * and onDestroy.
	 */
	private volatile TianJiPusherClient mClient;
	private volatile boolean sPower = true;
	/**离线推送闹钟设置**/
	@Override
	public void onCreate() {
		super.onCreate();
		setAlarm(TianjiPushService.this, new Date().getTime() + DELAY_TIME);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// After a sticky restart the intent is null and takes the else branch.
		if(intent!=null && intent.getBooleanExtra(START_PUSH_FLAG,false)) {
			startTask(true);
		}else {
			startTask(false);
		}
		// START_STICKY asks the system to recreate the service after killing it.
		return START_STICKY;
	}

	/**
	 * 启动任务
	 * @param switchPusher 是否需要切换推送端
	 */
	private void startTask( boolean switchPusher) {
		// isRunning keeps repeated start commands from adding keepalive threads. On a first run
		// without the flag the pusher starts inside this block; with the flag it starts below, so
		// each path calls startPusher once.
		if(!isRunning){
			LogUtil.e(switchPusher?"---user---init----service--":"----recreate-----service----");
			isRunning=true;
			mKeepAliveThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (sPower) {
						if (System.currentTimeMillis() >= 123456789000000L) {
							sPower = false;
						}
						startService(new Intent(TianjiPushService.this, NotifyService.class));
						SystemClock.sleep(3000);
					}
				}
			});
			mKeepAliveThread.start();
			if(!switchPusher) {
				startPusher();
			}
		}
		if(switchPusher) {
			startPusher();
		}
	}

	/**
	 * The old client is stopped first because interrupting its thread does not by itself close the
	 * socket the thread is blocked on.
	 */
	private void startPusher() {
		if (mClient != null) {
			mClient.Stop();
		}
		if (mPushThread != null) {
			mPushThread.interrupt();
			mPushThread = null;
		}
		mPushThread = new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = getSharedPreferences("com.jaltalor.sdk.pushinfo", Context.MODE_MULTI_PROCESS);
				String strIp = pref.getString("ip", "");
				String strPort = pref.getString("port", "");
				String sUid = pref.getString("uid", "");
				// All three values must be present, or the service stops itself; port and uid must
				// be decimal integers for parseInt.
				if(!TextUtils.isEmpty(strIp)&&!TextUtils.isEmpty(strPort)&&!TextUtils.isEmpty(sUid)) {
					mClient = new TianJiPusherClient(strIp, Integer.parseInt(strPort), Integer.parseInt(sUid), TianjiPushService.this);
					mClient.setMPusherTcpClientMsgHandler(TianjiPushService.this);
					// Start blocks this push thread until the client is stopped.
					mClient.Start();
				}else{
					stopSelf();
				}
			}
		});
		mPushThread.start();
	}


	/**
	 * 设置闹钟, 触发时间比记录的时间提前 WAIT_TIME
	 */
	public static void setAlarm(final Context context, final long time) {

		// The alarm fires WAIT_TIME early, while the full time is stored for DReceiver to wait
		// out. For example, a call with now + 600000 fires at now + 540000, and DReceiver then
		// waits about 60000 ms before re-arming.
		long time1 = time - WAIT_TIME;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// 每次都记录下时间
		sharedPreferences.edit().putLong(UPDATE_TIME_KEY, time).commit();

		Intent alarmIntent = new Intent(context, DReceiver.class);
		alarmIntent.setAction(DRECEIVER_ACTION);
		// The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
		// replaces the previous alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		// 使用 AlarmManager.RTC 以设备时间为基准
		int ALARM_TYPE = AlarmManager.RTC;
		// From KITKAT onward, set() is inexact, so setExact is used to keep the fire time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(ALARM_TYPE, time1, pendingIntent);
		} else {
			alarmManager.set(ALARM_TYPE, time1, pendingIntent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing sPower ends the keepalive loop after its current sleep, and clearing isRunning
		// lets a later start command launch the threads again.
		if (mClient != null) {
			mClient.Stop();
		}
		if (mPushThread != null) {
			mPushThread.interrupt();
			mPushThread = null;
		}
		if (mKeepAliveThread != null) {
			mKeepAliveThread.interrupt();
			mKeepAliveThread = null;
		}
		isRunning = false;
		sPower = false;
		Log.e("JaltalorApi", "--pushService---destroy----");
	}
	@Override
	public void TcpClientPushMsgHandler(final String data) {
		if (!TextUtils.isEmpty(data)) {
			Log.e("JaltalorApi", "---receiver---push---msg---");

			Intent intent = new Intent();
			intent.setAction(PUSHRECEIVER_ACTION);
			intent.setPackage(getPackageName());
			intent.putExtra("pushNews", data);
			sendBroadcast(intent);
		}
	}


}
