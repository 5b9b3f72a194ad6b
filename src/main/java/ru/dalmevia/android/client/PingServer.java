/*
 * When any broadcast arrives, schedules a task two seconds later that calls the C2DM update once
 * per stored account, but only if the timestamp saved in shared preferences under last_update_key
 * is more than a week old.
 */
package ru.dalmevia.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

public class PingServer extends BroadcastReceiver {
	MyLog l = new MyLog(this);
	Context c;
	
	static String last_update_key = "ping_server_last_update";
	
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null;
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		c = context;
		final Preferences pref = new Preferences(context);
		// The no-argument Handler binds to the looper of the thread running onReceive, so the
		// delayed task runs on that thread after onReceive has returned.
		Handler h = new Handler();
		// re-register C2DM for every account at most once a week
		h.postDelayed(new Runnable() {
	         public void run() {
			long last_update = pref.read().getLong(last_update_key, 0);
			long now = System.currentTimeMillis();
			l.d("last_update = "+last_update+", now = "+now);
			// A week is 604,800,000 ms, which still fits in int arithmetic; a missing timestamp
			// reads as 0, so the first check always pings.
			if (last_update+1000*60*60*24*7 < now) {
				l.d("need ping");
				Accounts accounts = new Accounts(context); 
				Accounts.Account[] alist = accounts.List();
				for (int i = 0; i < alist.length; i++) {
					try {
						accounts.UpdateC2DM();
					} catch (Throwable e) {
						return;
					}
				}
				l.d("update last_update");
				// Written only when no update threw; after a failure the next broadcast tries again.
				SharedPreferences.Editor e = pref.edit();
				e.putLong(last_update_key, now);
				e.commit();
			}
		 }
		}, 2000);		
	}
}
