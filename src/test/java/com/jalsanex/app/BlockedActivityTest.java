package com.jalsanex.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockedActivityTest
{
	@Test public void launcherShowsNoDataWhenNothingIsStored() throws Exception
	{
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.settle();
		TextView noData = (TextView) activity.findViewById(R.id.activity_blocked_txtNodata);
		assertEquals(View.VISIBLE, noData.getVisibility());
		assertEquals("No blocked numbers", noData.getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_blocked_lvBlockedList).getVisibility());
	}
}
