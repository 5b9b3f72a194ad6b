/*
 * Checks each stored account for new server events and notifies the user when one appears. All
 * walks every account and calls One, logging and skipping any account whose check throws, so one
 * failure does not stop the rest. One asks the server for updates.last, compares the returned id
 * with the id kept in the account's LastUpdatePoll, and on a larger id saves it and posts a
 * notification.
 */
package ru.dalmevia.android.client;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

public class PollForUpdates {
	private Accounts accounts;
	private MyLog l = new MyLog(this);
	private Context context;
	
	public PollForUpdates(Context c) {
		context = c;
		accounts = new Accounts(c);
	}
	
	public void One(Accounts.Account a) 
			throws ClientProtocolException, OneGbServerError, IOException, JSONException, KeyManagementException, 
							ParseException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		
		// The stored value must parse as an int, otherwise a NumberFormatException escapes before
		// any request is sent.
		int last_id = Integer.parseInt(a.LastUpdatePoll.Get());
		JSONArray res = new OneGbRequest().AccountRequest(a, "updates.last", "");
		// The expected reply is [0, [0, [0, "last_id", id]]] with each leading 0 as a status; any
		// other status or key makes the method return without changing anything.
		if (res.getInt(0) == 0) {
			JSONArray data = res.getJSONArray(1);
			if (data.getInt(0) == 0) {
				JSONArray keyval = data.getJSONArray(1);
				if (keyval.getInt(0) == 0) {
					if (keyval.getString(1).equals("last_id")) {
						String id = keyval.getString(2);
						if (!"".equals(id)) {
							
							l.d("PollForUpdates, got id="+id+", last_id="+last_id);
							
							int int_id = Integer.parseInt(id);
							// Strictly greater only: with 5 stored, receiving "7" saves "7" and
							// notifies, while receiving "5" or "3" does nothing.
							if (int_id > last_id) { 
								a.LastUpdatePoll.Set(id);
								new MyNotification(context).CreateNotifications("Есть новые события");
							}
						}						
					}
				}
			}
		}
	}

	public void All() throws ClientProtocolException, OneGbServerError, IOException, JSONException, KeyManagementException, 
					ParseException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		Accounts.Account[] a = accounts.List();
		for(int i = 0; i < a.length; i++) {
			try {
				One(a[i]);
			} catch (Exception e) {
				l.d("PollForUpdates, account " + a[i].Key() + " failed: " + e);
			}
		}
	}
}
