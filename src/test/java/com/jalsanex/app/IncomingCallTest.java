/*
 * Robolectric tests of how the app handles incoming calls, driven through PhoneService. setUp
 * resets the singletons and starts the count server via Start, adds one contact, installs
 * PhoneService as the telephony service, sends one PHONE_STATE broadcast and idles the main
 * looper, so the app is listening before any test rings. ring and hangUp set the shadow call state
 * and then settle the background work. overlay finds an attached overlay window by a view id
 * inside it, and notifications reads what the app posted. The app's reports and the post helper
 * both reach the same CountServer, so counts from both add up.
 */
package com.jalsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalsanex.app.phonecall.BlockedCalls;
import com.jalsanex.stubs.PhoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest
{
	private Application app;
	/**
	 * Its endedCalls field counts the calls the app has ended.
	 */
	private PhoneService phone;

	@Before public void setUp() throws Exception
	{
		Start.reset();
		app = RuntimeEnvironment.getApplication();
		Start.addContact("Ann Example", "5550101");
		// install has to come before the broadcast, so that the app listens on this service.
		phone = PhoneService.install(app);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Closes the overlays that a test left open: a window still open when its singleton is
	 * dropped is closed by its finalizer later, inside another test.
	 */
	@After public void tearDown()
	{
		FlyWindow.getInstance().close();
		UnknownCallerWindow.getInstance().close();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void aStoredNumberRingingIsEndedOnceAndNotified() throws Exception
	{
		BlockedCalls.blockNumber("5559876");
		// endedCalls reads 1 after two rings in the same ringing state, so repeating that state
		// for the same number must not end the call again.
		ring("5559876");
		ring("5559876");
		assertEquals(1, phone.endedCalls);
		assertNull(overlay(R.id.tvCallerName));
		Notification notification = notifications().get(0);
		assertEquals("Blocked Call", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Blocked a call from 5559876", notification.extras.getString(Notification.EXTRA_TEXT));
		notification.contentIntent.send();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void aContactRingingGetsNoOverlayAndIsNotEnded() throws Exception
	{
		ring("5550101");
		hangUp();
		assertEquals(0, phone.endedCalls);
		assertNull(overlay(R.id.tvCallerName));
		assertNull(overlay(R.id.tvPhoneNumber));
	}

	@Test public void theOverlaysBlockButtonEndsAndStoresTheCall() throws Exception
	{
		ring("5559876");
		View flyWindow = overlay(R.id.tvCallerName);
		assertEquals("5559876", ((TextView) flyWindow.findViewById(R.id.tvCallerName)).getText().toString());
		flyWindow.findViewById(R.id.btnBlockPhone).performClick();
		// The block button's work runs in the background, so settle before checking the window,
		// the count and the store.
		Start.settle();
		assertNull(overlay(R.id.tvCallerName));
		assertEquals(1, phone.endedCalls);
		assertEquals(1, notifications().size());
		assertTrue(BlockedCalls.localCheck("5559876", app));
	}

	@Test public void bothOverlaysCanBeDragged() throws Exception
	{
		ring("5559876");
		// The caller overlay exists only while ringing and the after-call overlay only after
		// hangUp, so each is dragged in its own state.
		drag(overlay(R.id.tvCallerName));
		hangUp();
		drag(overlay(R.id.tvPhoneNumber));
	}

	@Test public void hangingUpOnAStrangerOffersTheAfterCallWindow() throws Exception
	{
		ring("5559876");
		hangUp();
		assertNull(overlay(R.id.tvCallerName));
		View window = overlay(R.id.tvPhoneNumber);
		assertEquals("5559876", ((TextView) window.findViewById(R.id.tvPhoneNumber)).getText().toString());
		// Ten seconds of main-looper time closes the after-call window by itself. The second ring
		// shows that the window opens again on a later call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(overlay(R.id.tvPhoneNumber));
		ring("5559876");
		hangUp();
		assertNotNull(overlay(R.id.tvPhoneNumber));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(overlay(R.id.tvPhoneNumber));

		// Each button closes the window. clickAfterCall rings and hangs up first, because the last
		// window has already timed out by this point.
		clickAfterCall("5559876", R.id.btnAddContacts);
		assertNull(overlay(R.id.tvPhoneNumber));
		Intent editor = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, editor.getAction());
		assertEquals("5559876", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		clickAfterCall("5559876", R.id.btnHideOverlay);
		assertNull(overlay(R.id.tvPhoneNumber));

		clickAfterCall("5559876", R.id.btnBlockPhone);
		Start.settle();
		assertNull(overlay(R.id.tvPhoneNumber));
		assertTrue(BlockedCalls.localCheck("5559876", app));
	}

	@Test public void aNumberOfFiveCharactersGetsNoAfterCallWindow() throws Exception
	{
		ring("12345");
		assertNotNull(overlay(R.id.tvCallerName));
		hangUp();
		assertNull(overlay(R.id.tvPhoneNumber));
	}

	@Test public void anAppScreenComingToTheFrontOrTheAppEndingClosesTheCallerOverlay() throws Exception
	{
		ring("5559876");
		assertNotNull(overlay(R.id.tvCallerName));
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(overlay(R.id.tvCallerName));
		hangUp();
		ring("5559876");
		assertNotNull(overlay(R.id.tvCallerName));
		app.onTerminate();
		assertNull(overlay(R.id.tvCallerName));
	}

	@Test public void aStrangersCallsAreCountedByTheServerAndItsCountsShow() throws Exception
	{
		ring("5552001");
		hangUp();
		ring("5552001");
		// One ring, a hang-up and a second ring report two calls to CountServer; tvBlock shows its
		// answer as blocks / calls.
		assertEquals("0 blocks / 2 calls", ((TextView) overlay(R.id.tvBlock).findViewById(R.id.tvBlock)).getText().toString());
		assertEquals(0, phone.endedCalls);
	}

	@Test public void overEitherThresholdAStrangersCallIsEndedAndNotified() throws Exception
	{
		// With pref_autoblock_min 0 and pref_autoblock_calls 1, the first ring (calls 1, blocks 0)
		// passes and the second (calls 2) is ended. 5552003 already has one block from post, so it
		// is ended on its first ring.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_autoblock_min", 0).putInt("pref_autoblock_calls", 1).commit();
		ring("5552002");
		assertEquals(0, phone.endedCalls);
		hangUp();
		ring("5552002");
		assertEquals(1, phone.endedCalls);
		Notification notification = notifications().get(0);
		assertEquals("Blocked a call from 5552002", notification.extras.getString(Notification.EXTRA_TEXT));

		post("block/5552003");
		ring("5552003");
		assertEquals(2, phone.endedCalls);
	}

	@Test public void blockingAndUnblockingReachTheServer() throws Exception
	{
		BlockedCalls.blockNumber("5552004");
		Start.settle();
		// blockNumber also reports a block in the background; this post adds the first call,
		// giving blocks 1 and calls 1. unBlock then lowers blocks to 0, and the second post makes
		// calls 2.
		assertEquals("{\"blocks\":1,\"calls\":1}", post("call/5552004"));
		BlockedCalls.unBlock("5552004", app);
		Start.settle();
		assertEquals("{\"blocks\":0,\"calls\":2}", post("call/5552004"));
	}

	@Test public void getRemoteDataEndsACallOverTheThresholds() throws Exception
	{
		ring("5552005");
		assertNull(BlockedCalls.getRemoteData("5552005"));
		assertEquals(0, phone.endedCalls);
		// With the default thresholds nothing is ended. Once pref_autoblock_calls is 2, a call to
		// getRemoteData alone, with no new ring, ends the call.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_autoblock_calls", 2).commit();
		BlockedCalls.getRemoteData("5552005");
		assertEquals(1, phone.endedCalls);
	}

	/** Posts to the count server as another phone would, and returns its answer. */
	private static String post(String path) throws Exception
	{
		// Start.server() returns an address ending in /api/, so path is appended as call/N,
		// block/N or unblock/N.
		HttpURLConnection connection = (HttpURLConnection) new URL(Start.server() + path).openConnection();
		connection.setRequestMethod("POST");
		try (InputStream in = connection.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void ring(String number) throws InterruptedException
	{
		// Setting the call state on the shadow notifies the app's listener; settle then waits for
		// the background work that starts and whatever it posts back.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		Start.settle();
	}

	private void hangUp() throws InterruptedException
	{
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		Start.settle();
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Rings from the number, hangs up and clicks the after-call window's button. */
	private void clickAfterCall(String number, int button) throws InterruptedException
	{
		ring(number);
		hangUp();
		overlay(R.id.tvPhoneNumber).findViewById(button).performClick();
	}

	/** The overlay window that holds the view with this id, or null when none is shown. */
	private View overlay(int id)
	{
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// A closed window can still be listed; its view then has no parent, so it counts as not
		// shown.
		for (View view : windows.getViews())
			if (view.findViewById(id) != null && view.getParent() != null) return view;
		return null;
	}

	/** Drags the window 60 px right and 40 px down and checks that it moved so. */
	private void drag(View window)
	{
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
		int x = params.x, y = params.y;
		long now = SystemClock.uptimeMillis();
		// Down at (200, 300), then a move to (260, 340), is an offset of 60 by 40, which the
		// overlay must add to its layout x and y.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 260, 340, 0));
		params = (WindowManager.LayoutParams) window.getLayoutParams();
		assertEquals(x + 60, params.x);
		assertEquals(y + 40, params.y);
	}
}
