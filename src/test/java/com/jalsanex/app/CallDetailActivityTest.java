/*
 * Robolectric tests of CallDetailActivity for a number that is neither stored nor any contact's.
 * setUp resets the app's singletons, then builds the activity from the extras NAME, NUMBER, URI
 * and _ID, with an empty name and the URI string "NULL". The tests check the two labels and the
 * block button, the intent started by a sibling of that button, and the options menu.
 */
package com.jalsanex.app;

import static com.jalsanex.app.BlockedActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.jalsanex.app.phonecall.BlockedCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallDetailActivityTest
{
	private CallDetailActivity detail;

	/** The detail of a number that is not stored and that no contact has. */
	@Before public void setUp() throws Exception
	{
		Start.reset();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallDetailActivity.class)
			.putExtra("NAME", "").putExtra("NUMBER", "5559876").putExtra("URI", "NULL").putExtra("_ID", "0");
		detail = Robolectric.buildActivity(CallDetailActivity.class, intent).setup().get();
	}

	@Test public void withoutANameTheNumberAndIdShowAndBlockingStoresTheNumber()
	{
		assertEquals("5559876", text(detail, R.id.contact_label));
		// With NAME empty, the number fills the contact label and the _ID extra fills the number
		// label.
		assertEquals("0", text(detail, R.id.number_label));
		assertEquals("Block", text(detail, R.id.dont_call_button));
		detail.findViewById(R.id.dont_call_button).performClick();
		// The store is checked straight after the click, without Start.settle, so the local write
		// must already be done by then.
		assertTrue(BlockedCalls.localCheck("5559876", detail));
		assertEquals("5559876 has been blocked", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Clicks the view at index 3 under the block button's parent and expects an insert intent that
	 * carries the number as a work phone.
	 */
	@Test public void addToContactsAsksTheEditorForTheNumberAsAWorkPhone()
	{
		((ViewGroup) detail.findViewById(R.id.dont_call_button).getParent()).getChildAt(3).performClick();
		Intent editor = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, editor.getAction());
		assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, editor.getType());
		assertEquals("5559876", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, editor.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, -1));
	}

	@Test public void optionsMenuInflatesTheCallDetailMenu()
	{
		// The PopupMenu only supplies an empty Menu to pass to onCreateOptionsMenu; it is never
		// shown.
		PopupMenu popup = new PopupMenu(detail, detail.findViewById(R.id.contact_label));
		assertTrue(detail.onCreateOptionsMenu(popup.getMenu()));
		assertNotNull(popup.getMenu().findItem(R.id.action_settings));
	}
}
