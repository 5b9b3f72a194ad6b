/*
 * Shows and removes status-bar notifications for chat and for general notifications, each under
 * its own fixed id, so a new notification replaces the previous one with the same id. Create reads
 * the sound, vibrate and lights settings from preferences. It also attaches an intent that opens
 * OneGbmobileActivity with a "function" extra naming the kind of notification.
 */
package ru.dalmevia.android.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/*
 * Уведомления. Обёртка
 * Здесь осуществляется подача сигнала
 */
public class MyNotification {

	private Context context;

	public MyNotification(Context context) {
		this.context = context;
	}

	private void Create(String message, String function, int id) {
		// Notification manager
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);

		// Notification
		int icon = ICON;
		CharSequence tickerText = TICKER_TEXT;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		
		// Set signal type
		try {
			Preferences pref = new Preferences(context);
			if (Integer.parseInt(pref.read().getString("notification_signal_sound","0")) == 1)
				notification.defaults |= Notification.DEFAULT_SOUND;
			if (Integer.parseInt(pref.read().getString("notification_signal_vibrate","0")) == 1)
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			if (Integer.parseInt(pref.read().getString("notification_signal_lights","0")) == 1)
				notification.defaults |= Notification.DEFAULT_LIGHTS;
		} catch (Throwable err) {
		}
		

		// Notification data
		Context context = this.context.getApplicationContext();
		CharSequence contentTitle = CONTENT_TITLE;
		CharSequence contentText = message;

		Intent notificationIntent = new Intent(this.context,
				OneGbmobileActivity.class);
		notificationIntent.putExtra("function", function);
		// The id also serves as the PendingIntent request code, so chat and notification taps get
		// separate pending intents, each carrying its own "function" extra.
		PendingIntent contentIntent = PendingIntent.getActivity(this.context, id,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		// Signal
		mNotificationManager.notify(id, notification);
	}

	public final int CHAT_ID = 1;
	public final int NOTIFICATIONS_ID = 2;
	public final int ICON = R.drawable.logo32;
	public final CharSequence TICKER_TEXT = "New notification";
	public final CharSequence CONTENT_TITLE = "New web hosting notification";

	public void CreateChat() {
		Create("New message in chat", "chat", CHAT_ID);
	}

	public void CreateNotifications(String text) {
		Create(text, "notifications", NOTIFICATIONS_ID);
	}

	private void Cancel(int id) {
		// Notification manager
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);
		// Cancel
		mNotificationManager.cancel(id);
	}

	public void CancelChat() {
		Cancel(CHAT_ID);
	}

	public void CancelNotifications() {
		Cancel(NOTIFICATIONS_ID);
	}

}
