/*
 * Exposes a confirmation dialog to page script: Show builds an alert with OK and Cancel buttons,
 * and the pressed button sends 1 or 0 back to the page through confirm_dialog_completed.
 */
package ru.dalmevia.android.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

public class ExtConfirm extends ExtLink {
	public ExtConfirm(WebView v, OneGbmobileActivity c) {
		super(v, c);
	}
	// Прислать результат в Java Script
	private void Result(int result) {
		context.callJS("confirm_dialog_completed("+result+")");
	}
	@SuppressWarnings("deprecation")
	public void Show(final String title, final String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Result(1);
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Result(0);
					}
				});
		builder.show();
	}	
}
