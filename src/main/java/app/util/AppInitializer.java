/*
 * Registers the app's two notification channels and builds notifications posted on them.
 * createChannels is called from AppHelper.init, and the channel ids it registers are the ones
 * passed into the two builders, which use one drawable both as small icon and decoded large icon.
 * The call variant also opens PjsipCallMainActivity when the notification is tapped.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.caltavex.pjsip.page.PjsipCallMainActivity;

/**
 * 用于app初始化
 */
public class AppInitializer {
	public static final  String SYSTEM_CHANNEL_ID = "system";

	public static final String CALL_CHANNEL_ID = "call";

	/**
	 * Integer.MAX_VALUE and one less, available as fixed notification ids.
	 */
	public static final  int NOTIFY_ID_MAX = Integer.MAX_VALUE;

	public static final  int NOTIFY_ID_MAX_MINUS_ONE = NOTIFY_ID_MAX - 1;//取最大值-1

	/**
	 * 创建渠道
	 */
	public static void createChannels(Context context) {
		// NotificationChannel needs API 26 or later; re-creating a channel with an existing id
		// does not change the importance, vibration or light settings already registered.
		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel sysChannel = new NotificationChannel(SYSTEM_CHANNEL_ID, "系统消息", NotificationManager.IMPORTANCE_HIGH);
		sysChannel.enableLights(false);
		sysChannel.enableVibration(false);
		sysChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		sysChannel.setVibrationPattern(new long[]{0});
		if(notifyManager!=null)notifyManager.createNotificationChannel(sysChannel);
		NotificationChannel callChannel = new NotificationChannel(CALL_CHANNEL_ID, "Sip电话", NotificationManager.IMPORTANCE_HIGH);
		callChannel.enableLights(true);
		// Overridden two lines below, so the call channel ends up with public lockscreen
		// visibility.
		callChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		callChannel.enableVibration(true);
		callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		// Pattern alternates off and on durations in milliseconds: wait 100, vibrate 200, wait
		// 300, vibrate 400, wait 500, vibrate 600.
		callChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 600});
		if(notifyManager!=null)notifyManager.createNotificationChannel(callChannel);
	}

	//    设计notification
	public static Notification buildNotification(Context context,String channelid, String title, String msg, int iconid){
		// channelid must match a channel created by createChannels or the notification is not
		// shown on API 26 and later.
		Notification.Builder builder = new Notification.Builder(context);
		builder.setChannelId(channelid);

		return builder
				.setContentTitle(title)
				.setContentText(msg)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(iconid)
				.setLargeIcon(AppHelper.loadBitmapResource(context,iconid))
				.build();
	}

	public static Notification buildCallNotification(Context context,String channelid, String title, String msg, int iconid){
		Notification.Builder builder = new Notification.Builder(context);
		builder.setChannelId(channelid);

		// The request code is epoch seconds cast to int, so notifications built in different
		// seconds get separate PendingIntents; FLAG_IMMUTABLE is required from API 31.
		return builder
				.setContentTitle(title)
				.setContentIntent(PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), new Intent(context, PjsipCallMainActivity.class), PendingIntent.FLAG_IMMUTABLE))
				.setContentText(msg)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(iconid)
				.setLargeIcon(AppHelper.loadBitmapResource(context,iconid))
				.build();
	}
}
