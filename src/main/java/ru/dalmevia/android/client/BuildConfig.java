package ru.dalmevia.android.client;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
