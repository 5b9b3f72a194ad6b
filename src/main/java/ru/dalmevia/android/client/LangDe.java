/*
 * German choice of the interface strings; each method returns a fixed label, and the texts are the
 * same English ones that LangEn returns.
 */
package ru.dalmevia.android.client;

public class LangDe implements LangInterface {
	public String bt_OK() { return "OK"; }
	public String bt_Cancel() { return "Cancel"; }
	public String tb_exit() { return "Exit"; }
	public String tb_up() { return "Go to top"; }
	public String tb_down() { return "Go to bottom"; }
	public String tb_search() { return "Search"; }
	public String search_title() { return "Search"; }
	public String search_message() { return "Search string"; }
	public String exit_title() { return "Exit"; }
	public String exit_message() { return "Really exit?"; }
}
