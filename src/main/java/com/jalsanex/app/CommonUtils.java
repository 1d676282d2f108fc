/*
 * Static helpers used across the app: one turns dp into pixels using the system display's density,
 * and two close a cursor or a database, doing nothing for null and printing any failure instead of
 * throwing it, so cleanup code can call them without its own try block.
 */
package com.jalsanex.app;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CommonUtils
{
	/**
	 * Converts density-independent pixels to pixels by the screen's density.
	 */
	public static int dpToPx(int dp)
	{
		// Uses the system resources' density, not an activity's. For example, 48 dp at density
		// 2.75 rounds to 132 px.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Closes the cursor if there is one, logging rather than throwing a failure.
	 */
	public static void closeQuietly(Cursor cursor)
	{
		try
		{
			if (cursor != null) cursor.close();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the database if there is one, logging rather than throwing a failure.
	 */
	public static void closeQuietly(SQLiteDatabase db)
	{
		try
		{
			if (db != null) db.close();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}
}
