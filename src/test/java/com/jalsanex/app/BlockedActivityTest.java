/*
 * Robolectric tests of the blocked-numbers list, opened through the launcher activity. Each test
 * clears the app's static singletons and adds one contact through Start. It stores numbers with
 * BlockedCalls, builds the activity, and waits with Start.settle until the list's background load
 * has finished before reading rows. The last test taps a row into CallDetailActivity, unblocks the
 * number there, and hands that activity's result back to the list, which then reloads empty.
 */
package com.jalsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsanex.app.phonecall.BlockedCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockedActivityTest
{
	@Before public void setUp() throws Exception
	{
		// reset must run before anything touches BlockedCalls or the windows, so that no instance
		// from an earlier test is reused. The single contact gives 5550101 a name.
		Start.reset();
		Start.addContact("Ann Example", "5550101");
	}

	@Test public void launcherShowsNoDataWhenNothingIsStored() throws Exception
	{
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list fills in the background; asserting before settle would see it still empty.
		Start.settle();
		TextView noData = (TextView) activity.findViewById(R.id.activity_blocked_txtNodata);
		assertEquals(View.VISIBLE, noData.getVisibility());
		assertEquals("No blocked numbers", noData.getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_blocked_lvBlockedList).getVisibility());
	}

	@Test public void listShowsEachStoredNumberWithItsContactsName() throws Exception
	{
		BlockedCalls.blockNumber("5550101");
		BlockedCalls.blockNumber("5559876");
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.settle();
		assertEquals(View.GONE, activity.findViewById(R.id.activity_blocked_txtNodata).getVisibility());
		// Each row gives its name text, then its number text. 5550101 matches the contact and
		// shows Ann Example; 5559876 matches no contact and shows the number in both places.
		assertEquals(List.of("Ann Example", "5550101", "5559876", "5559876"), rows(activity));
	}

	@Test public void tappingARowOpensItsDetailAndUnblockingReloadsTheList() throws Exception
	{
		BlockedCalls.blockNumber("5550101");
		Activity list = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.settle();
		ListView listView = (ListView) list.findViewById(R.id.activity_blocked_lvBlockedList);
		listView.performItemClick(listView.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(CallDetailActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("5550101", started.intent.getStringExtra("NUMBER"));
		// Ann Example is the first contact added, and ContactsProvider numbers contacts from 1, so
		// its URI ends in 1.
		assertEquals("content://com.android.contacts/contacts/1", started.intent.getStringExtra("URI"));

		CallDetailActivity detail = Robolectric.buildActivity(CallDetailActivity.class, started.intent).setup().get();
		assertEquals("Ann Example", text(detail, R.id.contact_label));
		assertEquals("5550101", text(detail, R.id.number_label));
		assertEquals("Unblock", text(detail, R.id.dont_call_button));

		detail.findViewById(R.id.dont_call_button).performClick();
		assertFalse(BlockedCalls.localCheck("5550101", RuntimeEnvironment.getApplication()));
		assertEquals("5550101 has been un-blocked", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals(true, detail.isFinishing());

		// receiveResult plays the list receiving the detail screen's result. settle then lets the
		// reload finish, so the unblocked row is gone and the no-data text is back.
		shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		Start.settle();
		assertEquals(new ArrayList<String>(), rows(list));
		assertEquals(View.VISIBLE, list.findViewById(R.id.activity_blocked_txtNodata).getVisibility());
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The name and number texts of the list's rows, as shown. */
	private static List<String> rows(Activity activity)
	{
		ListView listView = (ListView) activity.findViewById(R.id.activity_blocked_lvBlockedList);
		List<String> texts = new ArrayList<>();
		// isShown is checked on every pass, so a hidden list reads as no rows even while it still
		// holds child views.
		for (int i = 0; i < listView.getChildCount() && listView.isShown(); i++)
		{
			texts.add(((TextView) listView.getChildAt(i).findViewById(R.id.item_blockedNumber_txtName)).getText().toString());
			texts.add(((TextView) listView.getChildAt(i).findViewById(R.id.item_blockedNumber_txtNumber)).getText().toString());
		}
		return texts;
	}
}
