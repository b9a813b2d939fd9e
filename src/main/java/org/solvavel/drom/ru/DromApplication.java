/*
 * Keeps the application context in a static field, set once in onCreate.
 */
package org.solvavel.drom.ru;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the code that has no other at hand.
 */
public class DromApplication extends Application {
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		// Returns null if called before onCreate has run, because the static field starts out
		// null.
		return appContext;
	}
}
