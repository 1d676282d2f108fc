/*
 * Registers one shared MyPhoneStateListener for call state changes on the first broadcast
 * received; later broadcasts only log, because the static listener is already set.
 */
package com.jalsanex.app.phonecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ProcessCall extends BroadcastReceiver {
	static MyPhoneStateListener listener;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("PROCESSCALL", "NEW CALL TO PROCESS");
		if(listener == null) {
		    // The listener keeps the context from that first broadcast.
		    listener = new MyPhoneStateListener(context);
		    TelephonyManager telephony = (TelephonyManager)
		        context.getSystemService(Context.TELEPHONY_SERVICE);
	
		    telephony.listen(listener,PhoneStateListener.LISTEN_CALL_STATE);
	    }
	}

}
