/*
 * Hosts the app's HTML interface in a single WebView loaded from bundled assets, and exposes this
 * activity and several helper objects to its JavaScript as named bridges. Calls from the page
 * arrive on other threads, so methods that touch the view post a message to a Handler created with
 * the activity, which does the work on the UI thread. callJS is the reverse channel and runs
 * script in the page. onCreate also starts the two services and registers for push messages, and
 * the page drives startup by calling onLoadDone once it has loaded.
 */
package ru.dalmevia.android.client;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Method;

@SuppressWarnings("unused")
public class OneGbmobileActivity extends Activity {

	private WebView main_webView;
	private MyLog l = new MyLog(this);
	private String current_page = "";
	/**
	 * Set by every onCreate and read through getContext(); it stays null until an instance has
	 * been created.
	 */
	private static Context context;

	/**
	 * Returns a hex colour without the '#', which onCreate adds before parsing.
	 */
	private String get_background(){
		String c="000000";
		if (Project.project == Prj.GBRU)
			c = "000000";
		else if (Project.project == Prj.GBUA)
			c = "000000";
		else if (Project.project == Prj.NEUPRIME)
			c = "ffffff";
		return c;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();

		setContentView(R.layout.main);

		main_webView = findViewById(R.id.main_webView);
        main_webView.setFocusable(true);
        main_webView.requestFocus();

        main_webView.clearCache(true);
        main_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        main_webView.setWebChromeClient(new WebChromeClient() {
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                l.d("JS: " + message);
            }
        });

		Preferences pref = new Preferences(this);

		new ExtRegister(main_webView, this);

		// The one-argument form names each bridge after the object's simple class name, so the
		// page reaches this activity as OneGbmobileActivity; the other objects get the explicit
		// names shown.
		registerObj(this);
		registerObj(main_webView);
		registerObj(pref.read(), "ExtPrefRead");
		registerObj(pref.edit(), "ExtPrefWrite");
		registerObj(pref, "ExtPrefGetKeys");
		registerObj(new Accounts(this), "ExtAccounts");
		registerObj(new OneGbRequest(), "ExtAPI");
		registerObj(new OneGbAuth(), "ExtAuth");
		registerObj(new MyNotification(this), "ExtNotification");

		// The stored value is an int orientation constant written as text. The default -1 is
		// SCREEN_ORIENTATION_UNSPECIFIED, and a non-numeric value would make parseInt throw here.
		String orientation = pref.read().getString("screen_orientation", "-1");
		setRequestedOrientationString(orientation);

		Bundle extras = getIntent().getExtras();
		// The "function" extra names the page to open once the HTML reports it has loaded; when
		// the extra is absent, current_page becomes null.
		if(extras!=null) current_page=extras.getString("function"); //page to open after load

		String GCM_SENDER_ID = "";
		if (Project.project == Prj.GBRU)
			GCM_SENDER_ID = "YOUR_GCM_SENDER_ID_GBRU";
		else if (Project.project == Prj.GBUA)
			GCM_SENDER_ID = "YOUR_GCM_SENDER_ID_GBUA";
		else if (Project.project == Prj.NEUPRIME)
			GCM_SENDER_ID = "YOUR_GCM_SENDER_ID_NEUPRIME";

		// Registration is requested only while no registration id is stored.
		if(GCMRegistrar.getRegistrationId(this).equals("")){
		   GCMRegistrar.register(this, GCM_SENDER_ID);
		}

		// Both services are started on every create; the polling service ignores the extra start
		// while its thread is running.
		startService(new Intent(this, OneGbService.class));
		startService(new Intent(this, OneGbServicePollUpdates.class));

		main_webView.setBackgroundColor(Color.parseColor("#"+get_background()));//no white flash

		Integer density = getResources().getDisplayMetrics().densityDpi;
		
		main_webView.setInitialScale(100);//100% scale

		l.d("DPI = "+density.toString());
		l.d("SDK version = "+Build.VERSION.SDK_INT);
		String html;

		// The asset page depends on SDK level and screen density. For example, a 480 dpi device on
		// Android 4.4 or newer gets android-zoomed50.html, and a 320 dpi device on 3.0 to 4.3 gets
		// android-scaled05.html.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
			// Android 2.3 and older
			html="android-unscaled.html";
			main_webView.getSettings().setBuiltInZoomControls(false);
			main_webView.getSettings().setSupportZoom(false);
			main_webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			// Android 4.4 and newer

			main_webView.getSettings().setUseWideViewPort(true);

			html="android-zoomed100.html"; //range 100%
			if (density >= 600)
				html="android-zoomed25.html"; // range 25%
			else if (density >= 400)
				html="android-zoomed50.html"; // range 50%
			else if (density >= 200)
				html="android-zoomed75.html"; // range 75%
		} else {
			// Android 3.0 - 4.3
			html="android-scaled.html";
			if (density >= 300)
				html="android-scaled05.html";

			main_webView.getSettings().setBuiltInZoomControls(false);
			main_webView.getSettings().setSupportZoom(false);
			main_webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		l.d("Use HTML " + html);
        main_webView.loadUrl("file:///android_asset/"+html);
	}

	/**
	 * Item ids shared by onCreateOptionsMenu and onOptionsItemSelected; they only need to be
	 * distinct.
	 */
	private static int menu_id_search = 2;
	private static int menu_id_up = 3;
	private static int menu_id_down = 4;
	private static int menu_id_exit = 5;

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        l.d("onCreateOptionsMenu");
        menu.add(0, menu_id_search, 0, Lang.v.tb_search());
        menu.add(0, menu_id_up, 0, Lang.v.tb_up());
        menu.add(0, menu_id_down, 0, Lang.v.tb_down());
        menu.add(0, menu_id_exit, 0, Lang.v.tb_exit());
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
     boolean result = true;
     if (item.getItemId() == menu_id_exit){
    	 Exit();
     } else if (item.getItemId() == menu_id_up){
    	 ScrollUp();
     } else if (item.getItemId() == menu_id_down){
    	 ScrollDown();
     } else if (item.getItemId() == menu_id_search){
    	 AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	 alert.setTitle(Lang.v.search_title());
    	 alert.setMessage(Lang.v.search_message());

    	 final EditText input = new EditText(this);
    	 alert.setView(input);
    	 // The dialog opens with the last search term, which Search stores before posting its
    	 // message.
    	 input.setText(current_search);

    	 alert.setPositiveButton(Lang.v.bt_OK(), new DialogInterface.OnClickListener() {
    		 public void onClick(DialogInterface dialog, int whichButton) {
    			 String value = input.getText().toString();
    			 Search(value);
    		 }
    	 });
    	 alert.setNegativeButton(Lang.v.bt_Cancel(), new DialogInterface.OnClickListener() {
    		 public void onClick(DialogInterface dialog, int whichButton) {
    			 // Canceled.
    		 }
    	 });
    	 alert.show();
     } else
      result = false;
     return result;
    }

	private void registerObj(Object o){
		main_webView.addJavascriptInterface(o, o.getClass().getSimpleName());
	}

	private void registerObj(Object o, String name){
		main_webView.addJavascriptInterface(o, name);
	}

	/**
	 * While this flag is set, on_back_button() is called in the page every 100 ms. The page stops
	 * the loop by calling receivedOnBack(), so a page that never acknowledges keeps receiving the
	 * call.
	 */
	private Boolean backEventPending=false;
	private void sendBackButtonEvent(){
		if (backEventPending){
			callJS("on_back_button()");
			Handler handler=new Handler();
			handler.postDelayed(new Runnable(){
				public void run(){
					sendBackButtonEvent();
				}
			}, 100);
		}
	}

	public String receivedOnBack(){
		backEventPending=false;
		return "OK";
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
     boolean result = true;

     if (event.getAction() == KeyEvent.ACTION_DOWN) {
      	// BACK is handled entirely here and returns true, without passing through super.onKeyDown.
      	if (keyCode == KeyEvent.KEYCODE_BACK) {
      		backEventPending=true;
      		sendBackButtonEvent();
      	}  else {
      		result = super.onKeyDown(keyCode, event);
      	}
     } else {
           result = super.onKeyDown(keyCode, event);
     }

     return result;
   }

	@Override
	public void onBackPressed(){
		// This resends only while a back event is already pending, because it does not set the
		// flag itself.
		sendBackButtonEvent();
	}

	public void setRequestedOrientationString(String o){
		setRequestedOrientation(Integer.parseInt(o));
	}

	/**
	 * Called by the page once its HTML has loaded. The saved page name is escaped with jsString to
	 * fit the quoted argument, and a null name is concatenated as the text null.
	 */
	public void onLoadDone() {
		l.d("onLoadDone, open page: "+current_page);
		String page = current_page == null ? null : jsString(current_page);
		callJS("open_page('"+page+"')");
	}

	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029')
				sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Remembers the page the script reports, so the next onLoadDone reopens it.
	 */
	public void onPageChange(String name) {
		l.d("onPageChange: "+name);
		current_page=name;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Each call uses a fresh OneGbRequest and returns at once; the result arrives later through
	 * request_completed or through the poll preferences.
	 */
	public void API(boolean poll, String uri, String args, String id){
		new OneGbRequest().AsyncJS(this, poll, uri, args, id);
	}

	public String DeviceID(){
		return new DeviceUniqueID().Get(this);
	}
	
	/**
	 * Builds android<SDK>.<size>, counting large and xlarge screens as tablets; for example, SDK
	 * 19 on a large screen gives android19.tablet.
	 */
	public String PlatformID(){
		boolean xlarge = ((getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_SIZE_MASK) ==
		        Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_SIZE_MASK) ==
		        Configuration.SCREENLAYOUT_SIZE_LARGE);
		
		int version = Build.VERSION.SDK_INT;
		
		String prefix="android"+version+".";
		
		if (xlarge || large)
			return prefix+"tablet";
		else
			return prefix+"phone";
	}
	
	public void onClick(){
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}
	
	/**
	 * These handlers are created with the activity on the main thread, so messages sent from
	 * bridge calls run their work on the UI thread, where the WebView must be used.
	 */
	final Handler h_setFocus = new Handler(){
		@Override
	    public void handleMessage(Message msg){
			main_webView.requestFocus(View.FOCUS_DOWN);
			InputMethodManager mgr = (InputMethodManager) OneGbmobileActivity.this.getSystemService(INPUT_METHOD_SERVICE);
			mgr.showSoftInput(main_webView, InputMethodManager.SHOW_IMPLICIT);
	    }
	};
	public void RequestFocus(){
		h_setFocus.sendMessage(new Message());//async request focus, alt. webView.requestFocus()
	}

	final Handler h_invalidate = new Handler(){
		@Override
	    public void handleMessage(Message msg){
			main_webView.invalidate();
	    }
	};
	public void doInvalidate(){
		h_invalidate.sendMessage(new Message());//async doInvalidate()
	}

	private final static String callJSFunctionKey = "k";
	final Handler h_callJS = new Handler(){
		@Override
	    public void handleMessage(Message msg){
			Bundle b = msg.getData();
			String f = b.getString(callJSFunctionKey);
			// The string runs as script through a javascript: URL, so any text embedded in it must
			// already be escaped, as jsString does.
			main_webView.loadUrl("javascript:"+f);
	    }
	};
	public void callJS(String s){
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString(callJSFunctionKey, s);
		msg.setData(b);
		h_callJS.sendMessage(msg);//async callJS(s)
	}

	/**
	 * Returns "OK" at once while the dialog stays open; confirming ends the whole process with
	 * System.exit(0) rather than finishing the activity.
	 */
	public String Exit(){
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(Lang.v.exit_title())
			.setMessage(Lang.v.exit_message())
			.setPositiveButton(Lang.v.bt_OK(), new DialogInterface.OnClickListener() {
		 		public void onClick(DialogInterface dialog, int which) {
		 			System.exit(0);
		 		}
			})
		 	.setNegativeButton(Lang.v.bt_Cancel(), null)
		 	.show();
		return "OK";
	}

	private final static String scrollToKey = "scrollto";
	final Handler h_scroll = new Handler(){

		@Override
	    public void handleMessage(Message msg){
			Bundle b = msg.getData();
			boolean t = b.getBoolean(scrollToKey);
			// pageDown(true) and pageUp(true) jump to the bottom or top of the page rather than
			// moving one screen.
			if (t)
				main_webView.pageDown(true);
			else
				main_webView.pageUp(true);
	    }
	};
	public void ScrollDown(){
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putBoolean(scrollToKey, true);
		msg.setData(b);
		h_scroll.sendMessage(msg);//async ScrollDown()
	}

	public void ScrollUp(){
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putBoolean(scrollToKey, false);
		msg.setData(b);
		h_scroll.sendMessage(msg);//async ScrollUp()
	}

	private final static String searchKey = "k";
	final Handler h_search = new Handler(){
		@Override
	    public void handleMessage(Message msg){
			Bundle b = msg.getData();
			String word = b.getString(searchKey);
			main_webView.findAll(word);
			main_webView.findNext(true);
		    // The find-bar call is looked up by reflection, and any failure, including the method
		    // being absent, is ignored, so the search itself still runs.
		    try {
		        Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
		        m.invoke(main_webView, true);
		    } catch (Throwable ignored) { }
	    }
	};
	private String current_search = "";
	protected void Search(String s){
		current_search=s;
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString(searchKey, s);
		msg.setData(b);
		h_search.sendMessage(msg);//async Search(s)
	}
	
	final Handler h_showKeyboard = new Handler(){
		@Override
	    public void handleMessage(Message msg){
			OneGbmobileActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    }
	};

	public int SDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	public void OpenExternal(String url){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	@SuppressWarnings("unused")
	private class MyWebView extends WebView {
		public MyWebView(Context context){
			super(context);
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return OneGbmobileActivity.this.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Schedules an RTC alarm to relaunch this activity 300 ms ahead, then ends the process.
	 * FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code. Because
	 * System.exit does not return, the caller never receives the "OK".
	 */
	public String Restart(){
		Intent mStartActivity = new Intent(OneGbmobileActivity.this, OneGbmobileActivity.class);
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(OneGbmobileActivity.this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) OneGbmobileActivity.this.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, mPendingIntent);
		System.exit(0);
		return "OK";
	}	

	public static Context getContext(){
		return context;
	}
	
	/**
	 * Returns the screen density in dpi as a decimal string, e.g. "320".
	 */
	public String DPI(){
		Integer density = getResources().getDisplayMetrics().densityDpi;
		return density.toString();
	}
	
}
