/*
 * Robolectric tests for the app's background work: the polling service, GCM push registration and
 * messages, the connectivity ping, notifications and the base service. Each test seeds the app's
 * preferences, runs against the ApiServer that the Server rule starts, and checks the stored last
 * event id, the notifications posted and the keys the server received. Most of that work runs on
 * other threads or posts to the main looper, so the tests use TestSupport.waitFor or idle the
 * looper before asserting.
 */
package ru.dalmevia.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * A fresh ApiServer for each test, with the demo and second accounts, and json_uri pointed at
	 * it.
	 */
	@Rule
	public final TestSupport.Server server = new TestSupport.Server();

	/**
	 * The shadow of the system NotificationManager, so a test can count the posted notifications
	 * and read them by id; the app's notification has id 2.
	 */
	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * The last event id the app stored for the account; "0" is what an account never updated
	 * reads.
	 */
	private static String lastUpdate(String login) {
		return TestSupport.prefs().getString("account." + login + ".last_update_poll", "0");
	}

	/**
	 * A push message as GCM delivers it: param1 is the login, param2 the event id and param3 the
	 * text. The stub's message action is this same action, so the service hands the intent to
	 * onMessage.
	 */
	private static Intent message(String message, String login, String id, String text) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message)
				.putExtra("param1", login).putExtra("param2", id).putExtra("param3", text);
	}

	/**
	 * Counts live threads that have a frame of a nested or anonymous class of the polling service
	 * (class name starting with its name and "$"), so the test can see how many poll threads run.
	 */
	private static long pollThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().startsWith(OneGbServicePollUpdates.class.getName() + "$"))).count();
	}

	@Test
	public void pollingInOneThreadNotifiesOnceAndPastAFailingAccountUntilDestroyed() throws Exception {
		// The "broken" account's token was never issued by the server, so every poll for it gets
		// auth.invalid_token; addAccount then appends demo, making the list "broken,demo".
		TestSupport.prefs().edit().putString("refresh_interval", "1").putString("accounts_list", "broken")
				.putString("account.broken.token", "expired").commit();
		TestSupport.addAccount("demo", "secret");
		server.api.addEvent("demo");
		TestSupport.start();
		// Two start commands for one service: the check below expects them to share one poll
		// thread, not start a second.
		ServiceController<OneGbServicePollUpdates> service = Robolectric.buildService(OneGbServicePollUpdates.class,
				TestSupport.startedService(OneGbServicePollUpdates.class)).create().startCommand(0, 1).startCommand(0, 2);
		assertEquals(1, pollThreads());

		// Demo's id becomes "1" only if the poller went on past the failing account listed before
		// it.
		TestSupport.waitFor(() -> lastUpdate("demo").equals("1"));
		TestSupport.waitFor(() -> notifications().size() == 1);
		assertEquals("Есть новые события", shadowOf(notifications().getNotification(2)).getContentText());

		new MyNotification(TestSupport.app()).CancelNotifications();
		// With the server's last id still 1 and 1 stored, a poll of demo finds nothing new; the
		// check right after expects One to finish on the calling thread without posting.
		new PollForUpdates(TestSupport.app()).One(new Accounts(TestSupport.app()).GetByLogin("demo"));
		assertEquals(0, notifications().size());
		// Destroying the service must end the poll thread; waitFor fails after ten seconds if it
		// lingers.
		service.destroy();
		TestSupport.waitFor(() -> pollThreads() == 0);
	}

	@Test
	public void pushRegistrationSendsTheKeyAndAMessageNotifies() throws Exception {
		TestSupport.addAccount("demo", "secret");
		TestSupport.addAccount("second", "pass2");
		TestSupport.start();
		// Fails unless starting the activity also started GCMIntentService; the intent it was
		// started with is replayed here.
		Intent registration = TestSupport.startedService(GCMIntentService.class);
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		TestSupport.waitFor(() -> server.api.gcmKey("second") != null && server.api.gcmKey("demo") != null);
		String key = TestSupport.prefs().getString("C2DM_key", "");
		assertNotEquals("", key);
		assertEquals(key, server.api.gcmKey("demo"));
		assertEquals(key, server.api.gcmKey("second"));

		// The text arrives percent-encoded; the notification must show it decoded as UTF-8, and
		// the event id 5 becomes the stored last id.
		Robolectric.buildService(GCMIntentService.class, message("update", "demo", "5", "New%20ticket%3A%20%D0%B4%D0%B0"))
				.create().startCommand(0, 1);
		TestSupport.waitFor(() -> lastUpdate("demo").equals("5") && notifications().size() == 1);
		assertEquals("New ticket: да", shadowOf(notifications().getNotification(2)).getContentText());
	}

	@Test
	public void pushIgnoresOlderIdsOtherMessagesAndUnknownLogins() throws Exception {
		// With 5 stored, an update with id 3 is older, a "chat" message is not an update, and
		// "nobody" is no listed login; none may change the id or notify.
		TestSupport.prefs().edit().putString("accounts_list", "demo").putString("account.demo.login", "demo")
				.putString("account.demo.last_update_poll", "5").commit();
		// onMessage is called directly rather than through onHandleIntent, so it runs on the test
		// thread and needs no waiting.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		service.onMessage(TestSupport.app(), message("update", "demo", "3", "old"));
		service.onMessage(TestSupport.app(), message("chat", "demo", "9", "hi"));
		service.onMessage(TestSupport.app(), message("update", "nobody", "9", "hi"));
		assertEquals("5", lastUpdate("demo"));
		assertEquals(0, notifications().size());
	}

	@Test
	public void pingSendsTheKeyTwoSecondsAfterABroadcastAtMostOnceAWeek() throws Exception {
		TestSupport.addAccount("demo", "secret");
		TestSupport.prefs().edit().putString("C2DM_key", "key-1").commit();
		TestSupport.app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// 1900 ms of main-looper time pass with no ping yet (the stored time is still 0); the next
		// 100 ms reach 2000 ms, after which the key is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(0, TestSupport.prefs().getLong(PingServer.last_update_key, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestSupport.waitFor(() -> "key-1".equals(server.api.gcmKey("demo")));
		long pinged = TestSupport.prefs().getLong(PingServer.last_update_key, 0);
		assertNotEquals(0, pinged);

		// A second broadcast within the week leaves the stored ping time unchanged, so the key is
		// not sent again.
		TestSupport.app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(pinged, TestSupport.prefs().getLong(PingServer.last_update_key, 0));
	}

	@Test
	public void notificationShowsTextSignalsAndOpensTheActivityThenCancels() {
		TestSupport.prefs().edit().putString("notification_signal_sound", "1")
				.putString("notification_signal_vibrate", "1").putString("notification_signal_lights", "0").commit();
		MyNotification n = (MyNotification) TestSupport.webView(TestSupport.start()).getJavascriptInterface("ExtNotification");
		n.CreateNotifications("Domain renewed");

		Notification shown = notifications().getNotification(2);
		assertEquals("Domain renewed", shadowOf(shown).getContentText());
		// Sound and vibrate are on and lights off, so the defaults hold exactly those two flags.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shown.defaults);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(OneGbmobileActivity.class.getName(), tap.getComponent().getClassName());
		// The same extra MainScreenTest uses to make the activity open the notifications page.
		assertEquals("notifications", tap.getStringExtra("function"));

		n.CancelNotifications();
		assertEquals(0, notifications().size());
	}

	@Test
	public void baseServiceStartedByTheActivityRuns() {
		TestSupport.start();
		Robolectric.buildService(OneGbService.class, TestSupport.startedService(OneGbService.class))
				.create().startCommand(0, 1).destroy();
		List<String> logged = new ArrayList<>();
		// The base service logs its lifecycle under this tag; the order checked is create, start,
		// destroy.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Client.OneGbService"))
			logged.add(item.msg);
		assertEquals(List.of("onCreate", "onStart", "onDestroy"), logged);
	}
}
