/*
 * Gives page script a progress popup to show and hide; both calls post the dialog work to the UI
 * thread and return "OK" at once, and cancelling the popup calls the page's on_back_button
 * function.
 */
package ru.dalmevia.android.client;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

public class ExtWaitPopup extends ExtLink {

	/**
	 * This initializer runs after the ExtLink constructor has set context, so the dialog is built
	 * on the activity.
	 */
	ProgressDialog dialog = new ProgressDialog(this.context);
	
	private DialogInterface.OnCancelListener on_cancel = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface cancelledDialog) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					context.callJS("on_back_button()");
				}
			} );
		}
	};
	
	public ExtWaitPopup(WebView v, OneGbmobileActivity c) {
		super(v, c);
		dialog.setOnCancelListener(on_cancel);
	}

	public String Show(final String message) {
		context.runOnUiThread(new Runnable() {
			public void run() {
				dialog.setMessage(message);
				dialog.show();
			}
		});
		return "OK";
	}

	public String Hide() {
		context.runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		});
		return "OK";
	}

}
