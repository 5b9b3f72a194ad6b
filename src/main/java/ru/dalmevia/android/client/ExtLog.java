/*
 * Gives page script a V function that writes its argument to the debug log under the tag
 * "Client.ExtLog".
 */
package ru.dalmevia.android.client;

import android.webkit.WebView;

/*
 * Расширение, добавляющее в Java Script функцию,
 * позволяющую производить запись в журнал.
 * 
 */

public class ExtLog extends ExtLink {

	private MyLog log = new MyLog(this);

	public ExtLog(WebView v, OneGbmobileActivity c) {
		super(v, c);
	}

	public void V(String s) {
		log.d(s);
	}
}
