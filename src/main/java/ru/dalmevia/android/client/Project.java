/*
 * Fixes the project constant the client uses, currently set to GBRU.
 */
package ru.dalmevia.android.client;

public class Project {
	public static final Prj project = Prj.GBRU;
}
