/*
 * Robolectric tests for the main activity's screen: how it drives the page through javascript:
 * URLs (open_page, on_back_button, confirm_dialog_completed), its options menu, the JavaScript
 * interfaces for dialogs, toast, finish and preferences, and which page each screen density loads.
 * The class-level Config swaps in RecordingWebView as the shadow of every WebView these tests
 * create, which is why its scrolling and searching can be checked. Most steps idle the main looper
 * first, because the activity's loadUrl calls are posted there.
 */
package ru.dalmevia.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow applies to every test in this class, so webView() here always returns a
 * RecordingWebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class MainScreenTest {

	/** Records the scrolling and searching that Robolectric's WebView leaves out. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Calls in the order they happened, one list per WebView.
		 */
		final List<String> calls = new ArrayList<>();

		/**
		 * By the WebView API, true scrolls all the way to the top; here it is only recorded and
		 * reported as done.
		 */
		@Implementation
		protected boolean pageUp(boolean top) { calls.add("pageUp " + top); return true; }

		/**
		 * True scrolls all the way to the bottom; only recorded here.
		 */
		@Implementation
		protected boolean pageDown(boolean bottom) { calls.add("pageDown " + bottom); return true; }

		/**
		 * Always reports one match.
		 */
		@Implementation
		protected int findAll(String find) { calls.add("findAll " + find); return 1; }
	}

	@Test
	public void loadDoneOpensTheKeptPageAndPageChangeKeepsAnother() {
		Intent intent = new Intent(TestSupport.app(), OneGbmobileActivity.class).putExtra("function", "notifications");
		OneGbmobileActivity a = TestSupport.start(intent);
		ShadowWebView web = TestSupport.webView(a);

		// onLoadDone opens the page kept from the starting intent's "function" extra.
		a.onLoadDone();
		TestSupport.idle();
		assertEquals("javascript:open_page('notifications')", web.getLastLoadedUrl());

		// onPageChange replaces the kept page, so the next onLoadDone opens "domains" instead.
		a.onPageChange("domains");
		a.onLoadDone();
		TestSupport.idle();
		assertEquals("javascript:open_page('domains')", web.getLastLoadedUrl());
	}

	@Test
	public void optionsMenuScrollsSearchesAndAsksBeforeExit() {
		OneGbmobileActivity a = TestSupport.start();
		RecordingWebView web = (RecordingWebView) TestSupport.webView(a);
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// Titles by position are search, up, down, exit; the ids used below follow as 2 search, 3
		// up, 4 down, 5 exit.
		assertEquals(4, menu.size());
		String[] titles = { Lang.v.tb_search(), Lang.v.tb_up(), Lang.v.tb_down(), Lang.v.tb_exit() };
		for (int i = 0; i < 4; i++)
			assertEquals(titles[i], menu.getItem(i).getTitle());

		// Up and down scroll to the ends at once; search only opens a dialog, and findAll runs
		// when its positive button is clicked.
		a.onOptionsItemSelected(menu.findItem(3));
		a.onOptionsItemSelected(menu.findItem(4));
		a.onOptionsItemSelected(menu.findItem(2));
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Lang.v.search_title(), shadowOf(search).getTitle());
		((EditText) shadowOf(search).getView()).setText("mail");
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(List.of("pageUp true", "pageDown true", "findAll mail"), web.calls);

		// Exit does not finish at once: it shows a dialog asking first.
		a.onOptionsItemSelected(menu.findItem(5));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(Lang.v.exit_message(), shadowOf(exit).getMessage());
	}

	@Test
	public void backButtonRepeatsUntilThePageAnswers() {
		OneGbmobileActivity a = TestSupport.start();
		WebView view = a.findViewById(R.id.main_webView);
		ShadowWebView web = shadowOf(view);

		// Back is passed to the page as on_back_button() rather than closing the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestSupport.idle();
		assertEquals("javascript:on_back_button()", web.getLastLoadedUrl());
		// Overwriting the URL shows a resend: within 100 ms the activity has loaded
		// on_back_button() again, because the page has not answered yet.
		view.loadUrl("about:blank");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("javascript:on_back_button()", web.getLastLoadedUrl());

		// Once the page answers, 300 ms pass with no resend, so about:blank stays the last URL.
		assertEquals("OK", a.receivedOnBack());
		view.loadUrl("about:blank");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("about:blank", web.getLastLoadedUrl());
	}

	@Test
	public void pageDialogsToastAndFinish() {
		OneGbmobileActivity a = TestSupport.start();
		ShadowWebView web = TestSupport.webView(a);

		ExtConfirm confirm = (ExtConfirm) web.getJavascriptInterface("ExtConfirm");
		confirm.Show("Delete", "Delete the domain?");
		// Positive answers 1 and negative 0 through confirm_dialog_completed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("javascript:confirm_dialog_completed(1)", web.getLastLoadedUrl());
		confirm.Show("Delete", "Delete the domain?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertEquals("javascript:confirm_dialog_completed(0)", web.getLastLoadedUrl());

		ExtWaitPopup popup = (ExtWaitPopup) web.getJavascriptInterface("ExtWaitPopup");
		popup.Show("Loading");
		assertTrue(popup.dialog.isShowing());
		assertEquals("Loading", shadowOf(popup.dialog).getMessage());
		popup.Hide();
		assertFalse(popup.dialog.isShowing());
		popup.Show("Loading");
		// Cancelling the wait popup, as the back key would, is reported to the page as a back
		// press.
		popup.dialog.cancel();
		TestSupport.idle();
		assertEquals("javascript:on_back_button()", web.getLastLoadedUrl());

		((ExtToast) web.getJavascriptInterface("ExtToast")).Show("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		((ExtFinish) web.getJavascriptInterface("ExtFinish")).Do();
		assertTrue(a.isFinishing());
	}

	@Test
	public void pagePreferencesWriteReadAndList() {
		ShadowWebView web = TestSupport.webView(TestSupport.start());
		((SharedPreferences.Editor) web.getJavascriptInterface("ExtPrefWrite")).putString("language", "de").commit();
		assertEquals("de", ((SharedPreferences) web.getJavascriptInterface("ExtPrefRead")).getString("language", ""));
		String keys = ((Preferences) web.getJavascriptInterface("ExtPrefGetKeys")).GetKeys();
		// Keys come one per line; prefixing a newline lets "language" match even as the first key,
		// and the trailing newline in the pattern expects every key, the last one too, to end with
		// a newline.
		assertTrue(keys, ("\n" + keys).contains("\nlanguage\n"));
	}

	@Test
	public void deviceAnswersAndEachDensityPicksAPageThatExists() throws Exception {
		OneGbmobileActivity a = TestSupport.start();
		assertEquals("android35.phone", a.PlatformID());
		a.OpenExternal("https://panel.example/help");
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://panel.example/help", browser.getDataString());

		// Density name, the expected DPI() answer and the page chosen: 160 gives zoomed100, 320
		// zoomed75, 480 zoomed50, 640 zoomed25.
		String[][] densities = { { "mdpi", "160", "android-zoomed100.html" }, { "xhdpi", "320", "android-zoomed75.html" },
				{ "xxhdpi", "480", "android-zoomed50.html" }, { "xxxhdpi", "640", "android-zoomed25.html" } };
		for (String[] d : densities) {
			// Qualifiers apply to activities started after this call, hence a new start in each
			// round.
			RuntimeEnvironment.setQualifiers(d[0]);
			a = TestSupport.start();
			assertEquals(d[1], a.DPI());
			assertEquals("file:///android_asset/" + d[2], TestSupport.webView(a).getLastLoadedUrl());
			// Opening the asset throws if the chosen page is not packaged, failing the test.
			a.getAssets().open(d[2]).close();
		}
	}
}
