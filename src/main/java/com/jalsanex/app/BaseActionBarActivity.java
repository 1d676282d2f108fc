/*
 * Base for screens that hide the floating caller overlay whenever one of them comes to the
 * foreground.
 */
package com.jalsanex.app;

import android.support.v7.app.ActionBarActivity;

/**
 * For closing the fly-window
 *
 */
public class BaseActionBarActivity extends ActionBarActivity
{
	@Override protected void onResume()
	{
		super.onResume();
		FlyWindow.getInstance().close();
	}
}
