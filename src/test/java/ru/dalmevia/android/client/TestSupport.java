/*
 * Helpers the Robolectric tests share: a JUnit rule that runs an ApiServer for each test and
 * points the app at it through the json_uri system property, access to the application and its
 * preferences, starting the main activity, and waiting for work on other threads. waitFor polls a
 * condition while running the main looper, so work that background threads post there gets done.
 * addAccount logs in for real through the app's OneGbAuth, so it only works while the Server rule
 * is active.
 */
package ru.dalmevia.android.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** What the tests share: the app's start, its preferences, and waiting for background work. */
final class TestSupport {
	private TestSupport() { }

	/** The API server stand-in with two accounts, and the app pointed at it, for one test. */
	static final class Server extends ExternalResource {
		ApiServer api;

		@Override
		protected void before() throws IOException {
			// Port 0 takes a free port; the two accounts match the logins the tests pass to
			// addAccount.
			api = new ApiServer(0, "demo:secret", "second:pass2");
			System.setProperty("json_uri", api.uri());
		}

		@Override
		protected void after() {
			// Cleared so that a test that repoints json_uri, as ApiTest does with NO_SERVER,
			// leaves nothing behind for the next test.
			System.clearProperty("json_uri");
			api.stop();
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return new Preferences(app()).read();
	}

	static OneGbmobileActivity start(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its WebView and
		// page load are in place on return.
		return Robolectric.buildActivity(OneGbmobileActivity.class, intent).setup().get();
	}

	static OneGbmobileActivity start() {
		return start(new Intent(app(), OneGbmobileActivity.class));
	}

	static ShadowWebView webView(OneGbmobileActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.main_webView));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 10_000_000_000 ns is ten seconds, measured on the monotonic nanoTime clock.
		long deadline = System.nanoTime() + 10_000_000_000L;
		// A condition that already holds returns at once without idling; otherwise each round
		// gives background threads 20 ms and then runs what they posted to the main looper.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < deadline);
			Thread.sleep(20);
			idle();
		}
	}

	/** The intent the app started for that service. */
	static Intent startedService(Class<?> service) {
		// Each call takes the intent off the queue of started services, and intents for other
		// services are dropped on the way, so the order of calls matters.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName()))
				return i;
		}
		throw new AssertionError(service.getName() + " not started");
	}

	/** Logs the account in through the app's login and keeps it in the preferences as the page does. */
	static void addAccount(String login, String password) {
		// A successful login answers "=" plus the token and a failed one "!" plus an error; the
		// "=" is stripped before the token is stored.
		String token = new OneGbAuth().Do(login, password);
		assertTrue(token, token.startsWith("="));
		String list = prefs().getString("accounts_list", "");
		prefs().edit().putString("accounts_list", list.isEmpty() ? login : list + "," + login)
				.putString("account." + login + ".login", login)
				.putString("account." + login + ".token", token.substring(1)).commit();
	}
}
