/*
 * Base for objects reachable from page script; each one registers itself with the WebView under
 * its own simple class name.
 */
package ru.dalmevia.android.client;

import android.webkit.WebView;

/*
 * Расширение, связывающее функцию в Java Script и Java
 * 
 */

public class ExtLink {
	protected OneGbmobileActivity context;
	protected WebView webView;
	
	public ExtLink(WebView v, OneGbmobileActivity c) {
		context = c;
		webView = v;
		v.addJavascriptInterface(this, getClass().getSimpleName());
	}
	
}
