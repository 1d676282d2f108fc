/*
 * Stand-in for the phone's telephony service, which the host, Robolectric, gives without the hidden
 * call control that the app reaches by reflection (getITelephony().endCall()). It is a
 * TelephonyManager whose getITelephony() returns a call control that counts the calls ended.
 * Tests and the start register it as the device's TELEPHONY_SERVICE with install(), before the
 * first PHONE_STATE broadcast; Robolectric's ShadowTelephonyManager.setCallState on it plays a
 * ringing phone.
 */
package com.jalsanex.stubs;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

public class PhoneService extends TelephonyManager
{
	/** The calls ended so far. */
	public int endedCalls;

	public PhoneService(Context context)
	{
		super(context);
	}

	public static PhoneService install(Application application)
	{
		PhoneService phone = new PhoneService(application);
		((ShadowContextImpl) Shadow.extract(application.getBaseContext())).setSystemService(Context.TELEPHONY_SERVICE, phone);
		return phone;
	}

	private CallControl getITelephony()
	{
		return new CallControl();
	}

	class CallControl
	{
		void endCall()
		{
			// Only the count changes here; on a device endCall hangs up the call, while here the
			// call state stays as the test set it.
			endedCalls++;
		}
	}
}
