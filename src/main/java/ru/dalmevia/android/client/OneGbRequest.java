/*
 * Sends form-encoded POST requests to the project's JSON API and returns the replies as raw text,
 * as checked JSON arrays, or asynchronously to the web page. Plain does the HTTP work. Request and
 * AccountRequest add the _action_ and _token_ fields and check the reply's error flag. JS and
 * AsyncJS wrap Plain for the page, turning any failure into a two-digit status prefix.
 */
package ru.dalmevia.android.client;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class OneGbRequest {

	private MyLog l = new MyLog(this);
	final String charset = "utf-8";

	/**
	 * GBRU and any project not listed use the first address; a "json_uri" system property, when
	 * set, overrides whichever address was chosen.
	 */
	public String json_uri(){
		String r="https://www.hosting-ru.example/serv_api_json.php";
		if (Project.project == Prj.GBUA)
			r = "https://www.hosting-ua.example/serv_api_json.php";
		else if (Project.project == Prj.NEUPRIME)
			r = "https://www.cloud-prime.example/serv_api_json.php";
		return System.getProperty("json_uri", r);
	}
	
	private final static char[] hexChar = {
	      '0', '1', '2', '3', '4', '5', '6', '7',
	      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Converts the text to UTF-8 bytes and writes each positive byte as the character itself and
	 * every other byte as \x plus two uppercase hex digits; for example "é" (bytes C3 A9) becomes
	 * \xC3\xA9, and a zero byte becomes \x00.
	 */
	public String UTFEscape(String s) {
		StringBuilder sb = new StringBuilder ();
		try{
			byte[] b = s.getBytes (charset);
	
			for (int i=0;i<b.length;i++) {
				if (b[i] > 0) {
					sb.append ((char)b[i]);
				} else {
					sb.append ("\\x");
			        sb.append (hexChar [(b[i] >> 4) & 0x0F]);
			        sb.append (hexChar [b[i] & 0x0F]);
			      }
			}
		} catch (UnsupportedEncodingException e){}
		return sb.toString ();
	}

	public String Plain(String uri, String args) throws ClientProtocolException, UnsupportedEncodingException, ParseException, IOException, KeyStoreException, KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		l.d("request: '" + uri + "'");
		
		HttpPost request = new HttpPost(uri);
		
		// The args string is parsed as the query of a synthetic URI, which decodes it into
		// name/value pairs that are then re-encoded as the form body, so args must already be
		// URL-encoded well enough for URI.create to accept it.
		List<NameValuePair> argslst = URLEncodedUtils.parse(URI.create(uri+"?"+args), charset);
		request.setEntity(new UrlEncodedFormEntity(argslst, charset));

		String data;

		// On Android 2.3 and older the client gets a 5 s connect timeout and a 15 s read timeout,
		// and its only scheme is https on port 443, served by MySSLSocketFactory.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 15000);
			HttpConnectionParams.setTcpNoDelay(httpParameters, false);

			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream yields an empty keystore, which satisfies the superclass
			// constructor; the overridden createSocket methods take their sockets from sslContext
			// instead.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, registry);

			HttpClient client = new DefaultHttpClient(ccm, httpParameters);

			HttpResponse response = client.execute(request);

			StatusLine status = response.getStatusLine();
			// Any status other than 200 becomes an IOException whose message is the bare code,
			// e.g. "404", which JS then reports as "02java.io.IOException: 404".
			if (status.getStatusCode()!=200) {
				throw new IOException(""+status.getStatusCode());
			}

			data = EntityUtils.toString(response.getEntity(), charset);
			
		} else {
			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(request);

			StatusLine status = response.getStatusLine();
			if (status.getStatusCode()!=200) {
				throw new IOException(""+status.getStatusCode());
			}

			data = EntityUtils.toString(response.getEntity(), charset);

		}
		return(data);
	}

	/**
	 * Runs JS on a new thread and returns id before the request ends. In poll mode the result,
	 * with CR and LF removed, is saved under API.request_poll.<id> together with a .complete flag
	 * of "ok" in one commit. Otherwise the result is escaped and passed to the page's
	 * request_completed through callJS.
	 */
	public String AsyncJS(final OneGbmobileActivity a, final boolean poll, final String uri, final String args, final String id){
		final Thread t = new Thread() {
			@Override
			public void run() {
				String result = JS(uri, args).replaceAll("\n", "").replaceAll("\r","");
				if (poll){
					SharedPreferences.Editor p = new Preferences(a).edit();
					p.putString("API.request_poll."+id, result);
					p.putString("API.request_poll."+id+".complete", "ok");
					p.commit();
				} else {
					result = jsString(result);
					l.d("javascript:request_completed('" + id + "', new MlString ('" + result + "'))");
					a.callJS("request_completed('" + jsString(id) + "', '" + result + "')");
				}
			}
		};
		t.start();
		return id;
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
	 * The first two characters are always the status: "00" followed by the reply body, "01" for a
	 * protocol error, "02" plus the exception text for I/O failures and non-200 replies, and "03"
	 * for a parse error. The key and certificate exceptions leave the initial "01" in place.
	 */
	public String JS(String uri, String args){
		String s = "01";
		try {
			String data = Plain(uri, args);
			l.d("JS() no error");
			s = "00"+data; //no error, current format is "error<data>" 
		} catch (ClientProtocolException e) {
			l.d("JS() ClientProtocolException");
			s = "01";
		} catch (IOException e) {
			l.d("JS() IOException");
			s = "02"+e.toString();
		} catch (ParseException e) {
			l.d("JS() ParseException");
			s = "03";
		} catch (UnrecoverableKeyException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (KeyManagementException e) {
		} catch (KeyStoreException e) {
		} catch (CertificateException e) {
		}
		return s; 
	}
	
	
	/**
	 * Sends action as the URI-encoded _action_ field ahead of args and expects a JSON array whose
	 * element 0 is a status. A 1 there raises OneGbServerError with element 1 as its text; any
	 * other value returns the whole array.
	 */
	public JSONArray Request(String uri, String action, String args) throws OneGbServerError, ClientProtocolException, IOException, JSONException, KeyManagementException, ParseException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException{

		String data = Plain(uri, "_action_="+Uri.encode(action)+"&"+args);
		
		JSONArray json = new JSONArray(data);
		if (json.getInt(0)==1) {//error
			String serverError = json.getString(1);
			throw new OneGbServerError(serverError);
		}
		
		return (json);
	}

	public JSONArray AccountRequest(Accounts.Account account, String action, String args) throws ClientProtocolException, OneGbServerError, IOException, JSONException, KeyManagementException, ParseException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException{

		// The token is added without encoding and is parsed in Plain like the other fields.
		String token = account.Token.Get();

		return (Request(json_uri(), action, "_token_="+token+"&"+args));
	}
	
	public class MySSLSocketFactory extends SSLSocketFactory {
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        super(truststore);

	        // platform default trust managers
	        sslContext.init(null, null, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}
}
