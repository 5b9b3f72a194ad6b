package ru.dalmevia.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

	static final String NO_SERVER = "http://127.0.0.1:1/serv_api_json.php";

	@Rule
	public final TestSupport.Server server = new TestSupport.Server();

	@Test
	public void loginGivesATokenOrTheServersErrorOrAProtocolError() throws Exception {
		OneGbAuth auth = (OneGbAuth) TestSupport.webView(TestSupport.start()).getJavascriptInterface("ExtAuth");
		assertEquals("0cc175b9c0f1b6a831c399e269772661", auth.MD5("a"));

		String token = auth.Do("demo", "secret");
		assertTrue(token, token.matches("=[0-9a-f]+"));
		assertEquals("!auth.failed", auth.Do("demo", "wrong"));
		System.setProperty("json_uri", NO_SERVER);
		assertEquals("!protocol.error", auth.Do("demo", "secret"));
	}

	@Test
	public void apiRequestAnswersThePageOrThePreferences() throws Exception {
		OneGbmobileActivity a = TestSupport.start();
		ShadowWebView web = TestSupport.webView(a);

		a.API(false, server.api.uri(), "_action_=domains.list", "7");
		TestSupport.waitFor(() -> web.getLastLoadedUrl().startsWith("javascript:request_completed"));
		assertEquals("javascript:request_completed('7', '00[1, \\u0022unknown_action\\u0022]')", web.getLastLoadedUrl());

		a.API(true, server.api.uri(), "_action_=domains.list", "8");
		TestSupport.waitFor(() -> "ok".equals(TestSupport.prefs().getString("API.request_poll.8.complete", "")));
		assertEquals("00[1, \"unknown_action\"]", TestSupport.prefs().getString("API.request_poll.8", ""));

		a.API(false, NO_SERVER, "_action_=domains.list", "9");
		TestSupport.waitFor(() -> web.getLastLoadedUrl().startsWith("javascript:request_completed('9'"));
		assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:request_completed('9', '02"));
	}

	@Test
	public void accountsListFindAndSendThePushKey() throws Exception {
		TestSupport.addAccount("demo", "secret");
		TestSupport.addAccount("second", "pass2");
		Accounts accounts = (Accounts) TestSupport.webView(TestSupport.start()).getJavascriptInterface("ExtAccounts");

		Accounts.Account[] list = accounts.List();
		assertEquals(2, list.length);
		assertEquals("demo", list[0].Key());
		assertEquals("second", accounts.GetByLogin("second").Key());
		assertThrows(Error.class, () -> accounts.GetByLogin("nobody"));

		accounts.UpdateC2DM();
		Thread.sleep(300);
		assertNull(server.api.gcmKey("demo"));

		TestSupport.prefs().edit().putString("C2DM_key", "key-1").commit();
		accounts.UpdateC2DM();
		TestSupport.waitFor(() -> "key-1".equals(server.api.gcmKey("demo")) && "key-1".equals(server.api.gcmKey("second")));
	}
}
