/*
 * Enumerates the three project values the client can select between.
 */
package ru.dalmevia.android.client;

enum Prj {
	GBRU,
	GBUA,
	NEUPRIME
}
