/*
 * Builds a device identifier from the system ANDROID_ID, a "-" and a random UUID that is generated
 * once and then kept in preferences under "unique_id", so repeated calls return the same value.
 */
package ru.dalmevia.android.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/*
 * Device Unique ID
 */
public class DeviceUniqueID {
	public DeviceUniqueID() { }
	public String Get(Context c) {
		
	    String android_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
	    
	    String identifier;
	    
	    {
	    	Preferences prefs = new Preferences(c);
	    	identifier = prefs.read().getString("unique_id", "");
	    	if (identifier.equals("")) {
	    		identifier = UUID.randomUUID().toString();
	    		SharedPreferences.Editor editor = prefs.edit();
	    		editor.putString("unique_id", identifier);
	    		editor.commit();
	    	}
	    }
	    
	    return android_id + "-" + identifier;
	}
}
