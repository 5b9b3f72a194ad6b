/*
 * Handles push messages. Registration stores the new key and sends it to all accounts. An "update"
 * message carries a login, a numeric id and encoded text, and it raises a notification only when
 * the id is newer than the one last stored for that account.
 */
package ru.dalmevia.android.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/*
 * Уведомления. Обработчик сообщений
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {

	private MyLog log = new MyLog (this);
	
	@Override
	protected void onError(Context context, String errorId) {
		
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// An unknown login makes GetByLogin throw Error, which the outer catch absorbs, so such
		// messages are dropped.
		log.d("got message");
		try {
			String message = intent.getExtras().getString("message"); 
			String login = intent.getExtras().getString("param1"); 
			log.d("message = " + message);
			log.d("login (param1) = " + login);
			String param2 = intent.getExtras().getString("param2"); 
			log.d("param2 = " + param2);
			Accounts accounts = new Accounts(context);
			Accounts.Account account = accounts.GetByLogin(login);
			log.d("account found");
			if (message.equals("update")) {
				// Example: a stored 5 and a param2 of 7 give 7 > 5, so 7 is saved and the
				// notification is shown; a second message with 7 is then ignored.
				int last_id = Integer.parseInt(account.LastUpdatePoll.Get());
				int int_id = Integer.parseInt(param2);
				if (int_id > last_id) {
					account.LastUpdatePoll.Set(param2);
					MyNotification notifications = new MyNotification(context);
					String param3 = intent.getExtras().getString("param3");
					try {
						String unencoded = URLDecoder.decode(param3,"UTF-8");
						notifications.CreateNotifications(unencoded);
					} catch (UnsupportedEncodingException e) {
					}
				}
			} else if (message.equals("chat")) {
			} else if (message.equals("ping")) {
			}
		} catch (Error err) {
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The key is committed before UpdateC2DM runs, because that method reads it back from
		// preferences.
		Preferences prefs = new Preferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("C2DM_key", registrationId);
		editor.commit();
		log.d("key = " + registrationId);
		Accounts accounts = new Accounts(context);
		accounts.UpdateC2DM();
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}

}
