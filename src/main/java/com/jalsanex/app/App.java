/*
 * Keeps the running Application in a static for code without a Context, and closes the caller
 * overlay on termination.
 */
package com.jalsanex.app;

import android.app.Application;

public class App extends Application
{
	private static App sCurrent;

	public static App Current()
	{
		return sCurrent;
	}

	@Override public void onCreate()
	{
		super.onCreate();
		sCurrent = this;
	}

	@Override public void onTerminate()
	{
		super.onTerminate();
		FlyWindow.getInstance().close();
	}
}
