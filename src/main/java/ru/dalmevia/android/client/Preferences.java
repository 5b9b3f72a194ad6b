/*
 * Wraps the app's default SharedPreferences, handing out the raw store and editors plus a listing
 * of every stored key.
 */
package ru.dalmevia.android.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class Preferences {
	private SharedPreferences pref;
	
	public Preferences(Context c) {
		pref = PreferenceManager.getDefaultSharedPreferences(c);		
	}
	
	public SharedPreferences read() {
		return pref;
	}
	
	public String GetKeys() {
		Map<String, ?> lst = pref.getAll();
		String r = "";
		for(Map.Entry<String, ?> e : lst.entrySet()) {
			// Each key ends with a newline, and an empty store yields an empty string.
			r = r + e.getKey() + "\n";
		}
		return r;
	}
	
	public SharedPreferences.Editor edit() {
		return pref.edit();
	}
}
