/*
 * Once started, runs a single thread that repeatedly sleeps for the refresh interval and then
 * calls PollForUpdates.All(), until the service is destroyed.
 */
package ru.dalmevia.android.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OneGbServicePollUpdates extends Service {
	
	private MyLog l = new MyLog(this);
	private Thread t;
	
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
       if (t != null) t.interrupt();
    }

    @Override
    public void onStart(Intent intent, int startid) {

    	// Further start requests are ignored while the polling thread is alive, so only one loop
    	// runs.
    	if (t != null && t.isAlive()) return;
    	t = new Thread(new Runnable(){

     		public void run() {
     			Preferences pref = new Preferences(OneGbServicePollUpdates.this);
     			PollForUpdates poll = new PollForUpdates(OneGbServicePollUpdates.this);
     			while(true){
     				l.d("Prepare for poll.All()");
     				int stime = 300;//5 min
     				try {
     					// refresh_interval is read again each round as a string of seconds; a
     					// missing or non-numeric value keeps the 300 s default.
     					String s = pref.read().getString("refresh_interval","300");
     					stime = Integer.parseInt(s);
     				} catch (Exception e){}
					try {
						Thread.sleep(stime*1000);
	     				try {
	     					l.d("Do poll.All()");
	     					poll.All();
	     				} catch (Exception e){
	     					l.d("Do poll.All() catch exception");
	     				}
					} catch (InterruptedException e) {
						// The interrupt sent by onDestroy arrives during the sleep and ends the
						// thread; a failing poll is only logged, and the loop waits for the next
						// round.
						return;
					}
     			}
     		}
     	});

    	t.start();
    	
    }

}
