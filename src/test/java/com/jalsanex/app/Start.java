package com.jalsanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.jalsanex.app.phonecall.BlockedCalls;
import com.jalsanex.stubs.ContactsProvider;

import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app in its host, Robolectric: opens the launcher activity that the manifest names,
 * lets its background load finish, prints the texts it shows and writes target/screen.png.
 * The phone's contacts are the stand-in in stubs/, holding two contacts. Numbers given as
 * -Dblock=N,N are blocked first. Run it with: mvn -q test -Dtest=Start -Dblock=5550101,5559876
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test public void start() throws Exception
	{
		addContact("Ann Example", "5550101");
		addContact("Bob Example", "5550102");
		for (String number : System.getProperty("block", "").split(","))
			if (!number.isEmpty()) BlockedCalls.blockNumber(number);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalsanex.app");
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		settle();
		View root = activity.getWindow().getDecorView();
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Gives the phone's contacts (registering the stand-in on first use) a contact with one number. */
	static void addContact(String name, String number)
	{
		if (RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY) == null)
			Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentValues values = new ContentValues();
		values.put(ContactsContract.PhoneLookup.DISPLAY_NAME, name);
		values.put(ContactsContract.PhoneLookup.NUMBER, number);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
	}

	/** Drops the app's singletons, which outlive a test in Robolectric's sandbox. */
	static void reset() throws ReflectiveOperationException
	{
		for (String[] field : new String[][] { { "com.jalsanex.app.phonecall.BlockedCalls", "mInstance" }, { "com.jalsanex.app.phonecall.ProcessCall", "listener" }, { "com.jalsanex.app.FlyWindow", "sInstance" }, { "com.jalsanex.app.UnknownCallerWindow", "sInstance" } })
		{
			java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Lets the app's AsyncTasks finish on their threads, then runs what they posted to the main looper. */
	static void settle() throws InterruptedException
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Prints the text of every shown TextView under the view. */
	static void print(View view)
	{
		if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
