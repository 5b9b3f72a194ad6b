/*
 * Checked exception holding the server's error text, which is read through Get(); getMessage()
 * stays null.
 */
package ru.dalmevia.android.client;

public class OneGbServerError extends Exception {
	private static final long serialVersionUID = 5306051977037826759L;
	private String errmsg;
	public OneGbServerError(String e){
		errmsg=e;
	}
	public String Get(){
		return errmsg;
	}
}
