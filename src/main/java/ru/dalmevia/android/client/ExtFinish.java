/*
 * Lets page script close the activity by calling Do, which finishes it.
 */
package ru.dalmevia.android.client;

import android.webkit.WebView;

public class ExtFinish extends ExtLink {
	public ExtFinish(WebView v, OneGbmobileActivity c) {
		super(v, c);
	}

	public void Do() {
		context.finish();
	}

}
