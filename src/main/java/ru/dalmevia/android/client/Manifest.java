package ru.dalmevia.android.client;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "ru.dalmevia.android.client.permission.C2D_MESSAGE";
	}
}
