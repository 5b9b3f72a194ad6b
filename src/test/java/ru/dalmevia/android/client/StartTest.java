/*
 * Starts the main activity once and checks what startup sets up: the zoomed100 page from the app's
 * assets at Robolectric's default density, a JavaScript interface under each name the page uses,
 * and the screen orientation taken from the screen_orientation preference.
 */
package ru.dalmevia.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTheWebViewLoadsThePageAndRegistersTheBridge() throws Exception {
		// Must be stored before the start, since the activity reads it then; "0" gives landscape,
		// as the last check expects.
		TestSupport.prefs().edit().putString("screen_orientation", "0").commit();
		OneGbmobileActivity a = TestSupport.start();

		ShadowWebView web = TestSupport.webView(a);
		assertEquals("file:///android_asset/android-zoomed100.html", web.getLastLoadedUrl());
		a.getAssets().open("android-zoomed100.html").close();
		for (String name : new String[] { "ExtToast", "ExtLog", "ExtWaitPopup", "ExtConfirm", "ExtFinish",
				"OneGbmobileActivity", "WebView", "ExtPrefRead", "ExtPrefWrite", "ExtPrefGetKeys",
				"ExtAccounts", "ExtAPI", "ExtAuth", "ExtNotification" })
			assertNotNull(name, web.getJavascriptInterface(name));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
	}
}
