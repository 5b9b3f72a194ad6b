/*
 * Writes debug log lines tagged "Client." plus the simple class name of the object passed in, for
 * example "Client.Accounts".
 */
package ru.dalmevia.android.client;

import android.util.Log;

/*
 * Расширение логгирования
 */
public class MyLog {
	
	String tag;
	
	public MyLog(Object o) {
		tag = "Client." + o.getClass().getSimpleName();
	}
	
	public void d(String s) {
		Log.d(tag, s);
	}	
	
}
