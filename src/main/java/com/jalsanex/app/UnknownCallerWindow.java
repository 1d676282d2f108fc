/*
 * Shows a draggable overlay window for a caller's number, with buttons to block the number, add it
 * as a contact, or hide the overlay. One shared instance owns the inflated view. show builds and
 * attaches the view on first use and re-attaches it afterwards, starts a background contacts
 * lookup for the number and posts a ten second timer that calls close. The block, add and hide
 * buttons all end with close, and the block and add buttons act on the static callingNumber
 * written by show. close detaches the view but keeps it, so later shows reuse the same view and
 * layout parameters.
 */
package com.jalsanex.app;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalsanex.app.phonecall.BlockedCalls;

public class UnknownCallerWindow {
    private int blocks;
	private int calls;
	/**
	 * Created eagerly, so getInstance normally returns this object; the null branch there rebuilds
	 * it and resets callingNumber.
	 */
	static private UnknownCallerWindow sInstance = new UnknownCallerWindow();
    private WindowManager mWindowManager;
    private View mOverlayView;
    private TextView mTvPhoneNumber;
    private String mCallingNumber;
    private Button mBtnBlockPhone;
    private Button mBtnAddContacts;
    private Button mBtnHideOverlay;
    /**
     * Lookup task for the number currently shown; show compares its number to decide whether a
     * call is a repeat, and close sets it to null.
     */
    private InfoAsyncTask _mLoadTask;
    /**
     * Holds the pending auto-close timer so a later show can drop it.
     */
    private Handler mCloseHandler;
    /**
     * Set in createView from App.Current() and used to start the add-contact activity.
     */
    private Context context;
    /**
     * Static so the button listeners read the number passed to the most recent show call.
     */
    private static String callingNumber;

    public static UnknownCallerWindow getInstance() {
        if(sInstance == null) {
            sInstance = new UnknownCallerWindow();
            callingNumber = "";
        }

        return sInstance;
    }

    /**
     * Inflates the overlay without a parent, caches its text view and buttons, and wires the
     * button listeners; it does not attach the view to any window.
     */
    private void createView(Context context) {
        mOverlayView = LayoutInflater.from(context).inflate(R.layout.unknown_caller_window, null, false);

        mTvPhoneNumber = (TextView) mOverlayView.findViewById(R.id.tvPhoneNumber);
        mBtnBlockPhone = (Button) mOverlayView.findViewById(R.id.btnBlockPhone);
        mBtnAddContacts = (Button) mOverlayView.findViewById(R.id.btnAddContacts);
        mBtnHideOverlay = (Button) mOverlayView.findViewById(R.id.btnHideOverlay);

        mBtnBlockPhone.setOnClickListener(new OnButtonBlockClickListener());
        mBtnAddContacts.setOnClickListener(new OnButtonAddClickListener());
        mBtnHideOverlay.setOnClickListener(new OnButtonHideClickListener());
        
        this.context = context;
    }

    /**
     * Handles three cases: the view is already attached and is left as is, the view exists but was
     * detached by close and is re-added with its stored layout parameters, or the view was never
     * created and is built, sized and then added. updateLayout must run before the first addView
     * because it is the only place mWindowManager is assigned and the layout parameters are set.
     */
    public void show(String callingNumber) {
    	UnknownCallerWindow.callingNumber = callingNumber;
    	Log.v("ShowUnknown", callingNumber);
        if(mOverlayView != null) {
            if(mOverlayView.getParent() != null) {

            } else {
                mWindowManager.addView(mOverlayView, mOverlayView.getLayoutParams());
            }
        } else {
            createView(App.Current());
            updateLayout();
            mWindowManager.addView(mOverlayView, mOverlayView.getLayoutParams());
            // The drag listener is attached once, when the view is created, and takes the layout
            // parameters that updateLayout has just set.
            mOverlayView.setOnTouchListener(new OverlayTouchListener());
        }

        // A repeat show for the number already shown skips the lookup and does not post another
        // auto-close timer. close clears the task, so a re-attached overlay gets a new timer.
        if(_mLoadTask != null && callingNumber.equals(_mLoadTask.getCallingNumber())) {

        } else {
            mCallingNumber = callingNumber;
            // The number text is set only here, so a repeat show for the same number leaves the
            // text unchanged.
            mTvPhoneNumber.setText(mCallingNumber);

            _mLoadTask = new InfoAsyncTask();
            _mLoadTask.setCallingNumber(mCallingNumber);
            // Runs on the thread pool rather than the serial default executor, so the lookup does
            // not wait behind other AsyncTasks.
            _mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            
            // Hide the window automatically after ten seconds
            Runnable r = new Runnable() {
            	   public void run() {
            	       close();
            	   }
            };

            // new Handler() binds to the calling thread's Looper, so show must run on a thread
            // that has one. An earlier caller's timer is dropped so it cannot close this overlay.
            if(mCloseHandler != null) mCloseHandler.removeCallbacksAndMessages(null);
            mCloseHandler = new Handler();
            // Ten seconds in milliseconds; the runnable calls close on the thread that called
            // show.
            mCloseHandler.postDelayed(r, 10000);
        }
    }

    
    
    /**
     * Sizes and positions the overlay from the default display's metrics. Width is the screen
     * width minus an 8 dp margin on each side; for example, a 1080 px wide screen and a 24 px
     * margin give a 1032 px wide window placed at x = 24.
     */
    private void updateLayout() {
        mWindowManager = (WindowManager) App.Current().getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        int margin = CommonUtils.dpToPx(8);
        
        WindowManager.LayoutParams params = 
    	    (WindowManager.LayoutParams) mOverlayView.getLayoutParams();
        
        // The inflated view starts without layout parameters, so they are created here on first
        // use; the drag listener later moves this same object.
        if(params == null) {
            params = new WindowManager.LayoutParams(
                    // Overlay window width
                    metrics.widthPixels - (margin * 2),
                    // Overlay window height
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    // Phone window type, shown above applications and independent of the activity.
                    WindowManager.LayoutParams.TYPE_PHONE,
                    // The window never takes key input focus.
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    // Translucent
                    PixelFormat.TRANSLUCENT
            );

            mOverlayView.setLayoutParams(params);
        }

        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = margin;
        // Provisional value; it is replaced below once the view's height is known.
        params.y = CommonUtils.dpToPx(100);

        // Measures at the exact window width with unbounded height, so the measured height is the
        // height the content needs at that width.
        mOverlayView.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
                             View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Places the bottom of the overlay 30 dp above the bottom of the screen; for example, a
        // 2000 px tall screen, a 300 px measured height and 90 px for 30 dp give y = 1610.
        params.y = metrics.heightPixels - mOverlayView.getMeasuredHeight() - CommonUtils.dpToPx(30);
    }

    /**
     * Detaches only when the view has a parent, so a repeated call, such as the timer firing after
     * a button already closed the window, only clears the task. Any error from removeView is
     * printed and swallowed.
     */
    public void close() {
    	Log.v("UnknownCallerWindow", "Closing");
        _mLoadTask = null;
        if(mOverlayView != null) {
            if(mOverlayView.getParent() != null) {
                try {
                    mWindowManager.removeView(mOverlayView);
                } catch(Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up the number in the contacts provider off the main thread and keeps the matching
     * contact's display name and contact URI on the task; both stay null when no contact matches
     * or the query fails.
     */
    class InfoAsyncTask extends AsyncTask<Void, Void, Void> {
        private String mDisplayName;
        private Uri mAvatarUri;
        private String mCallingNumber;

        @Override
        protected Void doInBackground(Void... params) {
            Context context = App.Current();
            String[] projection = new String[] {
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };

            String number = getCallingNumber();
            long _id = -1;
            Cursor cursor = null;

            try {
                // The number is URI-decoded before it is appended as the filter path segment.
                cursor = context.getContentResolver().query(
                        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.decode(number)),
                        projection,
                        null,
                        null,
                        null);

                // Only the first matching row is used; its id column builds the contact URI and
                // its second column gives the display name.
                if (cursor.moveToFirst()) {
                    _id = cursor.getLong(0);
                    mAvatarUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, _id);
                    mDisplayName = cursor.getString(1);
                }
            } catch(Throwable ex) {
                ex.printStackTrace();
            } finally {
                // Runs on every path, including when the query threw before the cursor was
                // assigned.
                CommonUtils.closeQuietly(cursor);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        public String getCallingNumber() {
            return mCallingNumber;
        }

        public void setCallingNumber(String callingNumber) {
            mCallingNumber = callingNumber;
        }

        public Uri getAvatarUri() {
            return mAvatarUri;
        }

        public void setAvatarUri(Uri mAvatarUri) {
            this.mAvatarUri = mAvatarUri;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public void setDisplayName(String mDisplayName) {
            this.mDisplayName = mDisplayName;
        }
    }

    /**
     * Lets the user drag the overlay by moving its window position with the finger.
     */
    class OverlayTouchListener implements View.OnTouchListener {
        private WindowManager.LayoutParams _mParams;
        private int _mInitialX;
        private int _mInitialY;
        private float _mInitialTouchX;
        private float _mInitialTouchY;

        public OverlayTouchListener() {
            // Keeps the same layout parameters object the window was added with, so changes to x
            // and y here move that window.
            _mParams = (WindowManager.LayoutParams) mOverlayView.getLayoutParams();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // A drag is measured from where the finger went down, and the window position at
                // that moment is the base for every move that follows.
                case MotionEvent.ACTION_DOWN:
                    _mInitialX = _mParams.x;
                    _mInitialY = _mParams.y;
                    _mInitialTouchX = event.getRawX();
                    _mInitialTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The new position is the base position plus the finger's raw screen offset;
                    // for example, a down at (200, 500) with the window at (24, 1610), followed by
                    // a move to (260, 450), gives (84, 1560).
                    _mParams.x = _mInitialX
                            + (int) (event.getRawX() - _mInitialTouchX);
                    _mParams.y = _mInitialY
                            + (int) (event.getRawY() - _mInitialTouchY);
                    mWindowManager.updateViewLayout(mOverlayView, _mParams);
                    break;
            }

            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }

		public void setBlocks(int blocks) {
			
		}
    }
    
    class OnButtonBlockClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the static number from the last show; blockNumber stores it in the local
			// blocked table and reports the block to the server before the overlay closes.
			BlockedCalls.blockNumber(callingNumber);
			UnknownCallerWindow.getInstance().close();
		}
    }
    
    class OnButtonAddClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The overlay is removed before the contacts insert screen opens.
			UnknownCallerWindow.getInstance().close();
			Intent intent = new Intent(Intent.ACTION_INSERT);
	        // The stored context is the application context, and starting an activity from outside
	        // an activity requires a new task.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
	        // Prefills the new contact with the caller's number as a work phone.
	        intent.putExtra(ContactsContract.Intents.Insert.PHONE, callingNumber)
	                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
	                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
	        context.startActivity(intent);
		}
    }
    
    class OnButtonHideClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			UnknownCallerWindow.getInstance().close();
		}
    }

	public void setStatistics(int blocks, int calls) {
		this.blocks = blocks;
		this.calls = calls;
	}

	@Override
	protected void finalize() throws Throwable {
		// Removes the view if it is still attached when the instance is finalized.
		close();
		super.finalize();
	}

	
}
