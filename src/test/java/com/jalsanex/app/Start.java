/*
 * Runs the app once as a test, and also holds the helpers the other suites call. The helpers keep
 * static state across tests. The count server starts only on the first call to server(), and its
 * address stays in a system property. reset clears the app's static singletons by reflection so
 * each test begins fresh. settle alternates idling the main looper with waiting on AsyncTask's
 * pool until both are quiet; any step that starts background work needs it before asserting.
 */
package com.jalsanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.jalsanex.app.phonecall.BlockedCalls;
import com.jalsanex.stubs.ContactsProvider;
import com.jalsanex.stubs.CountServer;
import com.jalsanex.stubs.PhoneService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app in its host, Robolectric: opens the launcher activity that the manifest names,
 * lets its background load finish, prints the texts it shows and writes target/screen.png.
 * The phone's contacts are the stand-in in stubs/, holding two contacts, and the count server's
 * stand-in runs on a free loopback port. Numbers given as -Dblock=N,N are blocked first. With
 * -Dring=N, the phone (the stand-in in stubs/) then rings from N and hangs up, and the overlays and
 * notifications are printed at each step.
 * Run it with: mvn -q test -Dtest=Start -Dblock=5550101,5559876 -Dring=5551234
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	private static CountServer server;

	@Test public void start() throws Exception
	{
		System.out.println("count server: " + server());
		Application app = RuntimeEnvironment.getApplication();
		addContact("Ann Example", "5550101");
		addContact("Bob Example", "5550102");
		// An unset or empty property splits into one empty string, which the isEmpty check skips.
		for (String number : System.getProperty("block", "").split(","))
			if (!number.isEmpty()) BlockedCalls.blockNumber(number);
		// The launcher is looked up from the manifest and built by its class name, so whichever
		// activity the manifest names is the one started.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.jalsanex.app");
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		settle();
		View root = activity.getWindow().getDecorView();
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String ring = System.getProperty("ring", "");
		if (ring.isEmpty()) return;
		PhoneService phone = PhoneService.install(app);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// Settle before each state change as well, so the previous step's work is done. The idle
		// state is set with an empty number.
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE })
		{
			settle();
			shadowOf(phone).setCallState(state, state == TelephonyManager.CALL_STATE_IDLE ? "" : ring);
			settle();
			System.out.println(state == TelephonyManager.CALL_STATE_IDLE ? "-- hung up" : "-- " + ring + " rings");
			// Skips the activity's own window and any removed window, which has no parent.
			for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
				if (window != root && window.getParent() != null) print(window);
			for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
				System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
			System.out.println("calls ended: " + phone.endedCalls);
		}
	}

	/** Gives the phone's contacts (registering the stand-in on first use) a contact with one number. */
	static void addContact(String name, String number)
	{
		// The provider is registered only when nothing answers for the authority, so repeated
		// calls add to the same ContactsProvider; the probe client is closed when one is returned.
		ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
		if (client == null) Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		else client.close();
		ContentValues values = new ContentValues();
		values.put(ContactsContract.PhoneLookup.DISPLAY_NAME, name);
		values.put(ContactsContract.PhoneLookup.NUMBER, number);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
	}

	/** Runs the count server's stand-in, once, and points BlockedCalls.URL at it. */
	static String server() throws IOException
	{
		if (server == null)
		{
			// Port 0 takes a free port. This property is how the app finds the server, so server()
			// must run before the app's first report.
			server = new CountServer(0);
			System.setProperty("blockedcalls.url", server.url());
		}
		return server.url();
	}

	/** Drops the app's singletons, which outlive a test in Robolectric's sandbox, and runs the count server. */
	static void reset() throws ReflectiveOperationException, IOException
	{
		server();
		// Each named static field is set to null. If a class or field is renamed, forName or
		// getDeclaredField throws ReflectiveOperationException and the test fails here.
		for (String[] field : new String[][] { { "com.jalsanex.app.phonecall.BlockedCalls", "mInstance" }, { "com.jalsanex.app.phonecall.ProcessCall", "listener" }, { "com.jalsanex.app.FlyWindow", "sInstance" }, { "com.jalsanex.app.UnknownCallerWindow", "sInstance" } })
		{
			Field singleton = Class.forName(field[0]).getDeclaredField(field[1]);
			singleton.setAccessible(true);
			singleton.set(null, null);
		}
	}

	/** Lets the app's AsyncTasks finish on their threads, then runs what they posted to the main looper. */
	static void settle() throws InterruptedException
	{
		// The cast depends on AsyncTask.THREAD_POOL_EXECUTOR being a ThreadPoolExecutor, which it
		// is on Android.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do
		{
			// Looper work can start new tasks, and tasks post back to the looper, so the loop
			// repeats until no task is running or queued and the looper is idle. The 20 ms sleep
			// gives worker threads time to pick up queued work. A task that never finishes keeps
			// this loop running.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Prints the text of every shown TextView under the view. */
	static void print(View view)
	{
		// isShown skips hidden or gone views and views under a hidden parent; the recursion walks
		// every child.
		if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
