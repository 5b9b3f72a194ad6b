/*
 * Service that cannot be bound, since onBind returns null, and does nothing beyond logging its
 * creation, each start request and its destruction.
 */
package ru.dalmevia.android.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OneGbService extends Service {
	private MyLog l = new MyLog(this);
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate(){
    	l.d("onCreate");
    }

    @Override
    public void onDestroy(){
    	l.d("onDestroy");
    }

    @Override
    public void onStart(Intent intent, int startid) {
    	l.d("onStart");
    }    
}
