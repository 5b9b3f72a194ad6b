/*
 * Picks one LangInterface once, on first use of Lang.v. It takes the stored "language" setting, or
 * the system language if that is empty; "ru" and "de" select their classes, and any other value
 * gives English.
 */
package ru.dalmevia.android.client;

import java.util.Locale;

public final class Lang {
	public static final LangInterface v = initV();
	
	// Прочесть из настроек указание языка
	// Если ничего не указано, использовать язык системы
	private static LangInterface initV() {
		
		// OneGbmobileActivity.getContext() must return a usable context by the time Lang.v is
		// first read.
		Preferences pref = new Preferences(OneGbmobileActivity.getContext());
		
		String iso = pref.read().getString("language", "");
		
		if (iso.equalsIgnoreCase(""))
			iso = Locale.getDefault().getLanguage();
		
		if (iso.equalsIgnoreCase("ru"))
			return new LangRu();
		if (iso.equalsIgnoreCase("de"))
			return new LangDe();
		
		return new LangEn();
	}
	
}
