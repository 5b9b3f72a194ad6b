/*
 * Turns on JavaScript in the WebView and creates each bridge object; none of them is stored here,
 * because each one registers itself with the WebView in its constructor.
 */
package ru.dalmevia.android.client;

import android.webkit.WebSettings;
import android.webkit.WebView;

/*
 * Регистрация расширений (интерфейса между Java и Java Script)
 * 
 */
public final class ExtRegister {

	@SuppressWarnings("unused")
	WebView webview;

	public void JsEnable(Boolean enable) {
		WebSettings wsets = webview.getSettings();
		wsets.setJavaScriptEnabled(enable);
	}

	ExtRegister(WebView view, OneGbmobileActivity c) {
		webview = view;
		context = c;

		JsEnable(true);
		new ExtToast(view, c);
		new ExtLog(view, c);
		new ExtWaitPopup(view, c);
		new ExtConfirm(view, c);
		new ExtFinish(view, c);

	}

	@SuppressWarnings("unused")
	OneGbmobileActivity context;

}
