/*
 * Logs an account in with a two-step exchange: it asks the server for a salt with auth.start, then
 * sends the MD5 hex digest of the password, the salt and a newline to auth.login and reads back a
 * token. Results are strings: "=" plus the token on success, "!" plus the server error text on a
 * server error, and "!protocol.error" for any other failure.
 */
package ru.dalmevia.android.client;

import android.net.Uri;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;

/*
 * Авторизация учётных записей
 * 
 */
public class OneGbAuth {
	
	private OneGbRequest client = new OneGbRequest();
	private MyLog log = new MyLog(this);
	
    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, so byte -1 becomes
     * "ff" and the 16-byte digest gives 32 characters; the text is encoded with the platform
     * default charset.
     */
    public String MD5(String text) throws NoSuchAlgorithmException {
         MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
         digest.update(text.getBytes());
         byte[] messageDigest = digest.digest();
         StringBuffer hexString = new StringBuffer();
         for (int i = 0; i < messageDigest.length; i++) {
             hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
         }
         return hexString.toString();
    }	
	
	public String Do(String username, String password) {

		String result;
		
		
		try {
			log.d("start auth");
			JSONArray salt_obj = client.Request(client.json_uri(), "auth.start", 
					"login=" + Uri.encode(username)
			);
			
			// Index 1 of the reply array holds the salt, just as index 1 of the second reply holds
			// the token.
			String salt = salt_obj.getString(1);
			
			// get md5 digest
			String md5digest = MD5(password + salt + "\n");

			JSONArray obj = client.Request(client.json_uri(), "auth.login", 
					"login=" + Uri.encode(username) +
					"&salt=" + Uri.encode(salt) +
					"&response=" + Uri.encode(md5digest)
			);

			String token = obj.getString(1);

			// Теперь можно использовать токен...
			
			result = "=" + token;
			
		}
		catch (OneGbServerError err)
		{
			log.d("server error: " + err.Get());
			
			// В простейшем случае возвращаю не разбирая только строку ошибки
			// прочитать её как строку можно при помощи функции Get
			
			result = "!" + err.Get();
		}
		catch (Throwable e)
		{
			log.d("protocol error");
			result = "!protocol.error";
		}
		
		return result;
	}
	
}
