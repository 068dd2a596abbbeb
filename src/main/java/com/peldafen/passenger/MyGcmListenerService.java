/*
 * Turns each incoming Firebase data message into either a sticky PushNotificationEvent on the
 * EventBus or a system notification. onMessageReceived reads "title" and "message" from the data
 * map, derives a notification id from the time of day, copies the whole map into a Bundle and
 * hands everything to sendNotification. When some subscriber for PushNotificationEvent is
 * registered, sendNotification posts the event. Otherwise it builds a notification whose tap opens
 * MainActivity carrying the same event as an extra.
 */
package com.peldafen.passenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peldafen.passenger.events.PushNotificationEvent;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class MyGcmListenerService extends FirebaseMessagingService
{
	private static final String TAG = "MyGcmListenerService";

	@Override public void onMessageReceived(RemoteMessage remoteMessage) {
		String from = remoteMessage.getFrom();
		Map<String, String> dataMap = remoteMessage.getData();


		// String.valueOf turns a missing key into the text "null" rather than a null reference, so
		// a payload without "message" or "title" shows the word null.
		String message = String.valueOf(dataMap.get("message"));
		String title = String.valueOf(dataMap.get("title"));
		// The id is the milliseconds since midnight, from 0 to 86,399,999; for example
		// 13:00:00.250 gives 46,800,250. Two messages in the same millisecond share an id, so the
		// later notification replaces the earlier one.
		int id = DateTime.now().getMillisOfDay();

		Log.d(TAG, "From: " + from);
		Log.d(TAG, "Message: " + message);

		// Both branches are empty, so topic and direct messages are handled alike.
		if (from.startsWith("/topics/")) {
			// message received from some topic.
		} else {
			// normal downstream message.
        }
		// Copy the data payload into a bundle for the notification event
		Bundle data = new Bundle();
		for(Map.Entry<String, String> entry : dataMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			data.putString(key, value);
		}
		sendNotification(id, title, message,data);

	}

	private void sendNotification(int id, String title, String message, Bundle data)
	{
		Log.e(TAG, "sendNotification: push binnen");
		if(EventBus.getDefault().hasSubscriberForEvent(PushNotificationEvent.class))
		{
			// This clears every sticky event of any type, including a FinishSetupEvent posted by
			// PaymentWebviewActivity, so a subscriber registering later sees only this push.
			EventBus.getDefault().removeAllStickyEvents();
			PushNotificationEvent push = new PushNotificationEvent(data);
			EventBus.getDefault().postSticky(push);
			Log.e(TAG, "sendNotification: eventbus");
		}
		else
		{
			NotificationManager mNotifyMgr;

			Notification.Builder mBuilder = new Notification.Builder(this);

			mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			PushNotificationEvent event = new PushNotificationEvent(data);
			Log.e(TAG, "sendNotification: bundle " + data.getString("message"));
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP brings an existing MainActivity to the front and closes the activities
			// above it instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The event travels inside the Intent, so PushNotificationEvent must be a type
			// putExtra accepts.
			intent.putExtra("notification", event);

			// The notification id as request code gives each notification its own PendingIntent with
			// its own payload. FLAG_ONE_SHOT lets it fire only once.
			PendingIntent pendingIntent =
					PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


			// From N on, a new builder replaces the one above; from O on, the channel's sound is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mBuilder = new Notification.Builder(getApplicationContext())
						.setAutoCancel(true)
						.setLights(Color.argb(255, 255, 0, 255), 500, 1500)
						.setGroup("ride_status")
						.setGroupSummary(true)
						.setPriority(Notification.PRIORITY_MAX)
						.setSmallIcon(R.drawable.ic_stat_ic_notification)
						.setContentTitle(title)
						.setContentText(message)
						.setSound(soundUri)
						.setContentIntent(pendingIntent);
				// From O on, a notification without a channel is not shown. Creating an existing
				// channel again with the same id keeps the settings the user has changed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					String channelId = "push";

					NotificationChannelGroup channelGroup = new NotificationChannelGroup("pushes", "pushes");
					NotificationChannel mChannel = new NotificationChannel(channelId, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT);
					mChannel.setGroup("pushes");
					mNotifyMgr.createNotificationChannelGroup(channelGroup);
					mNotifyMgr.createNotificationChannel(mChannel);

					mBuilder.setChannelId(mChannel.getId());
					mBuilder.setGroupSummary(true);
				}
			} else {
				// Below N the builder from the service context is used, without lights, group or
				// priority.
				mBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification)
						.setContentTitle(title)
						.setContentText(message)
						.setAutoCancel(true)
						.setSound(soundUri)
						.setContentIntent(pendingIntent);
			}

			// The same id is the PendingIntent request code, which keeps the notification and its
			// payload paired.
			mNotifyMgr.notify(id, mBuilder.build());
			Log.e(TAG, "sendNotification: in balk gemaakt");
		}
	}
}
