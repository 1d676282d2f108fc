/*
 * Reacts to call state changes. When a new number rings, numbers found in contacts are skipped;
 * for any other number the fly window is shown and the call is ended if BlockedCalls.check reports
 * the number as blocked. When the phone returns to idle, the fly window closes and the unknown
 * caller overlay is shown for the last ringing number if it is longer than five characters and not
 * a contact. The static lastCalled carries the ringing number until the next idle, and block ends
 * the current call and posts a notification.
 */
package com.jalsanex.app.phonecall;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalsanex.app.FlyWindow;
import com.jalsanex.app.MainActivity;
import com.jalsanex.app.R;
import com.jalsanex.app.UnknownCallerWindow;

import java.lang.reflect.Method;

public class MyPhoneStateListener extends PhoneStateListener
{
    /**
     * Public and static, so it is shared across instances; the constructor resets it to empty.
     */
    public static String lastCalled;

	Context context; //Context for contact lookups and system services
    public MyPhoneStateListener(Context context) {
            super();
            this.context =context;
            lastCalled = "";
    }
    
    /**
     * check can return false while its server lookup continues in the background, and that lookup
     * may still end the call later through block.
     */
    private void endCallIfBlocked(String callingNumber, boolean showFlyWindowIfNotBlock) {
    	Log.v("EndCallIfBlocked", "Number:" + callingNumber);
    	if(!isLocal(callingNumber)) {
	    	if(showFlyWindowIfNotBlock)
	    		FlyWindow.getInstance().show(callingNumber);    		
    		if(BlockedCalls.check(callingNumber, context)) {
    			Log.v("BLOCK", "BlockedCalls returned True");
    			// When the call is ended here, the fly window is closed right after.
    			block(callingNumber, context);
    			FlyWindow.getInstance().close();
    		}
    	} else {
    		Log.v("Contact", "Contact found, do not block.");
    	}
    }
    
    /**
     * Returns true when the contacts provider has at least one row for the encoded number; a null
     * cursor counts as no match, and the cursor is closed on both paths.
     */
    private boolean isLocal(String callingNumber) {
    	Log.v("isLocal?", callingNumber);
    	Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(callingNumber));
    	Cursor cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
    	
    	boolean haveRecord;
    	if (cursor != null && cursor.moveToFirst()) {
            haveRecord = true;
            cursor.close();
        }
        else {
        	haveRecord = false;
            if (cursor != null) {
                cursor.close();
            }
        }
    	return  haveRecord;
	}

	@Override
    public void onCallStateChanged(int state, String callingNumber) {
            super.onCallStateChanged(state, callingNumber);

            if(state == TelephonyManager.CALL_STATE_IDLE) {

                   /******* code when phone is free ********/
                    Log.v("PROCESSCALL", "CALL_STATE_IDLE");
               
                    // Closes the fly window whenever the phone goes idle, whatever the call's
                    // outcome.
                    FlyWindow.getInstance().close();
                    Log.v("LastCAll", lastCalled);
                    // Only numbers longer than five characters and not in contacts get the window.
                    // Clearing lastCalled after every call keeps the next IDLE from showing it again
                    // and has the number's next ring checked.
                    if(lastCalled != null && lastCalled.length() > 5 && !isLocal(lastCalled)) {
	                     UnknownCallerWindow.getInstance().show(lastCalled);
                    }
                    lastCalled = "";
            } else if(state == TelephonyManager.CALL_STATE_RINGING) {

                    /******* code when someone is ringing ****/
            		Log.v("PROCESSCALL", "CALL_STATE_RINGING");
            		// Repeated RINGING callbacks for the same number are ignored until an IDLE
            		// clears lastCalled, so each ringing call is checked once.
            		if(!lastCalled.equals(callingNumber)) {
            			lastCalled = callingNumber;
            			Log.v("CALL", "NEW CALL " + callingNumber);
            			endCallIfBlocked(callingNumber, true);
            		}
            } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {

                    /****** code when in a call *******/
                    Log.v("PROCESSCALL", "CALL_STATE_OFFHOOK");
            } else {
            	
            }

    }
    
    
    /**
     * Ends the current call through the hidden telephony interface, then posts a notification
     * naming the number that opens MainActivity when tapped. Any failure, such as a missing
     * method, is printed and swallowed. The notification is built after endCall in the same try,
     * so when ending the call fails no notification is posted.
     */
    public static void block(String phoneNumber, Context c)
    {
    	
    	try
    	{
   		    Log.v("BLOCK", "GOING TO BLOCK TEH CALL");
            TelephonyManager tm = (TelephonyManager)c.getSystemService(
                                    Context.TELEPHONY_SERVICE);

            // Reach the hidden ITelephony interface through reflection to end the call
            Class telephonyManagerClass = Class.forName(tm.getClass().getName());
            Method getITelephony = telephonyManagerClass.getDeclaredMethod("getITelephony");

            getITelephony.setAccessible(true);
            Object iTelephony = getITelephony.invoke(tm);

            Class iTelephonyClass = Class.forName(iTelephony.getClass().getName());
            Method endCall = iTelephonyClass.getDeclaredMethod( "endCall" );
            endCall.setAccessible(true);
            endCall.invoke(iTelephony);
            
            // Build the notification             
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(c)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Blocked Call")
                    .setContentText("Blocked a call from " + phoneNumber);
            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(c, MainActivity.class);
            mBuilder.setContentIntent(PendingIntent.getActivity(c, 0, resultIntent, 0));

            // The fixed id 99 makes each new block notification replace the previous one.
            NotificationManager mNotificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // mId allows you to update the notification later on.
            mNotificationManager.notify(99, mBuilder.build());
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();    		
    	}
    }
}
