/*
 * Keeps accounts in shared preferences: a comma-separated list of logins under "accounts_list"
 * and, for each login, fields stored under keys of the form "account.<login>.<name>". List builds
 * Account objects from that list, GetByLogin searches them by their stored login field, and
 * UpdateC2DM sends the saved push key to every listed account on a background thread.
 */
package ru.dalmevia.android.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class Accounts {
	private Preferences prefs;
	
	public Accounts(Context context) { prefs = new Preferences(context); } 

	private MyLog log = new MyLog(this);

	/**
	 * Splitting on commas means "a,b" yields accounts keyed "a" and "b"; spaces are not trimmed
	 * and stay part of a key.
	 */
	public Account[] List() {
		Account[] lst;
		String llst = prefs.read().getString("accounts_list", "");
		if (llst == "")
			lst = new Account[0];
		else {
			log.d("accounts_list=" + llst);
			String[] accounts = llst.split(",");
			int i;
			lst = new Account[accounts.length];
			for (i = 0; i < accounts.length; i++) {
				lst[i] = new Account(accounts[i]);
			}
		}
		return lst;
	}

	public Account GetByLogin(String login) {
		log.d("GetByLogin looking for login = " + login);
		Account[] lst = List();
		int i;
		for (i = 0; i < lst.length; i++) {
			// Matches each account's stored login field, which defaults to an empty string, not
			// its list key; if nothing matches, Error is thrown.
			if (lst[i].Login.Get().equals(login)) {
				return lst[i];
			}
		}
		throw new Error("account not found");
	}

	public String UpdateC2DM() {
		log.d("UpdateC2DM 1");
		final Accounts.Account[] alist;
		log.d("UpdateC2DM 2");
		final String C2DMKey = prefs.read().getString("C2DM_key", "");
		log.d("UpdateC2DM 3");
		if (C2DMKey != "") {
			log.d("UpdateC2DM 3.5");
			alist = List();
			log.d("UpdateC2DM 4");
			if (alist.length > 0) {
				
				// The request loop runs on its own thread, so "OK" is returned before any request
				// finishes; an exception for one account is dropped and the loop goes on to the
				// next.
				Thread t = new Thread() {
					public void run() {
						OneGbRequest req = new OneGbRequest();
						log.d("UpdateC2DM 5");
						for (int i = 0; i < alist.length; i++) {
							try {
								log.d("UpdateC2DM 6");
								req.AccountRequest(alist[i], "gcmkey.set", "_key_="
										+ Uri.encode(C2DMKey)
								);
								log.d("UpdateC2DM 7");
							} catch (Exception e) {
							}
						}
					}
				};
				t.start();
				
			}
		}
		return "OK";
	}

	public class Account {
		private String key;

		public String Key() {
			return key;
		}
		
		public Field LastUpdatePoll = new Field("last_update_poll", "0");
		public Field Token = new Field("token", "");
		public Field Login = new Field("login", "");

		public Account(String login) {
			key = login;
		}

		class Field {

			String name;
			String def;

			public Field(String name, String def) {
				this.name = name;
				this.def = def;
			}

			/**
			 * Example: account "bob" and field "token" give the key "account.bob.token".
			 */
			public String Key() {
				return "account." + key + "." + this.name;
			}

			public String Get() {
				return prefs.read().getString(this.Key(), this.def);
			}

			public void Set(String v) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(this.Key(), v);
				editor.commit();
			}

		}

	}
}
