/*
 * Russian labels for the same buttons, toolbar items and dialogs; Lang chooses this class when the
 * stored or system language is "ru".
 */
package ru.dalmevia.android.client;

public class LangRu implements LangInterface {

	public String bt_OK() { return "OK"; }
	public String bt_Cancel() { return "Отмена"; }
	public String tb_up() { return "В начало"; }
	public String tb_down() { return "Вниз"; }
	public String tb_search() { return "Поиск"; }
	public String tb_exit() { return "Выход"; }
	public String search_title() { return "Поиск"; }
	public String search_message() { return "Искать строку"; }
	public String exit_message() { return "Действительно выйти?"; }
	public String exit_title() { return "Выход"; }
	
}
