/*
 * Label strings that every language class supplies: button captions, toolbar items, and the search
 * and exit dialog texts.
 */
package ru.dalmevia.android.client;

public interface LangInterface {

	public String bt_OK();
	public String bt_Cancel();
	public String tb_up();
	public String tb_down();
	public String tb_search();
	public String tb_exit();
	public String search_title();
	public String search_message();
	public String exit_title();
	public String exit_message();

}
