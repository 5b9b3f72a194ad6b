/*
 * Lets page script show a short toast with the given text over the activity.
 */
package ru.dalmevia.android.client;

import android.webkit.WebView;
import android.widget.Toast;

public class ExtToast extends ExtLink {
	public ExtToast(WebView v, OneGbmobileActivity c) {
		super(v, c);
	}
	public void Show(String s) {
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}	
}
