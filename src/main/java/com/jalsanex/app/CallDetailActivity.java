/*
 * Shows one caller's name and number from the launching intent's extras and toggles whether that
 * number is blocked. onCreate calls BlockedCalls.check once to decide if the button blocks or
 * unblocks. blockNumber then does that action, returns RESULT_OK with the number, and finishes so
 * the list that opened the screen can reload.
 */
package com.jalsanex.app;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsanex.app.phonecall.BlockedCalls;

public class CallDetailActivity extends BaseActionBarActivity
{
	String number;
	String uri;
	String name;
	String _id;
	boolean blocked;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_detail);
		setTitle("Call Details");

		Intent intent = getIntent();

		name = intent.getStringExtra("NAME");
		number = intent.getStringExtra("NUMBER");
		uri = intent.getStringExtra("URI");
		_id = intent.getStringExtra("_ID");
		// With a name, the number goes in the second label; without one the number moves to the
		// top label and the second shows the _ID extra.
		if (name != null && name.length() > 0)
		{
			((TextView) findViewById(R.id.contact_label)).setText(name);
			((TextView) findViewById(R.id.number_label)).setText(number);
		}
		else if (number != null && number.length() > 0)
		{
			((TextView) findViewById(R.id.contact_label)).setText(number);
			((TextView) findViewById(R.id.number_label)).setText(_id);
		}

		// This is the only place blocked is set, so the button's action stays fixed while the
		// screen is open.
		blocked = BlockedCalls.check(number, getApplicationContext());

		if (blocked)
			((Button) findViewById(R.id.dont_call_button)).setText("Unblock");
	}

	public void blockNumber(View view)
	{
		if (!blocked)
		{
			Log.v("block", "block Number: " + number);
			BlockedCalls.blockNumber(number);
			Log.v("Blocked", "Blocked Number in Database: " + number);
			Toast.makeText(getApplicationContext(), number + " has been blocked", Toast.LENGTH_LONG).show();
		}
		else
		{
			Log.v("UnBlock", "Un-Blocking Number: " + number);
			BlockedCalls.unBlock(number, getApplicationContext());
			Toast.makeText(getApplicationContext(), number + " has been un-blocked", Toast.LENGTH_LONG).show();
		}
		// The result carries the number under "NUMBER"; BlockedActivity reloads on the result code
		// alone.
		Intent intent = new Intent();
		intent.putExtra("NUMBER", number);
		setResult(RESULT_OK, intent);

		finish();
	}

	public void addToContacts(View view)
	{
		// Opens the system contact editor with the number filled in as a work phone.
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

		intent
			.putExtra(ContactsContract.Intents.Insert.PHONE, number)
			.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
			ContactsContract.CommonDataKinds.Phone.TYPE_WORK);

		startActivity(intent);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_call_detail, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
