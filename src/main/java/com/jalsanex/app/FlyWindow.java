/*
 * Manages one draggable overlay, drawn above other apps, that shows an incoming caller's number,
 * contact name and photo with a block button. show() creates the view on first use, sizes and
 * places it, adds it to the WindowManager, and starts a background contact lookup. The lookup's
 * result is applied only if it still matches the number on screen. close() detaches the view but
 * keeps it, so a later show() adds the same view back. All state lives in the one instance
 * returned by getInstance().
 */
package com.jalsanex.app;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.jalsanex.app.phonecall.BlockedCalls;
import com.jalsanex.app.phonecall.MyPhoneStateListener;

public class FlyWindow
{
	private Button mBtnBlockPhone;
	private TextView mTvCallerName;
	private TextView mTvBlock;
	private View mOverlayView;
	private WindowManager mWindowManager;
	/**
	 * The number now shown; onInfoLoaded compares lookup results against it.
	 */
	private String mCallingNumber;
	private ImageView mImgAvatar;
	private String mAvatarUri;
	/**
	 * The latest lookup task; show() compares its number so it does not repeat a lookup.
	 */
	private InfoAsyncTask _mLoadTask;

	/**
	 * Counts stored by setStatistics and shown only when updateBlocks is called.
	 */
	private int blocks;
	private int calls;

	class OnButtonBlockClickListener implements View.OnClickListener
	{
		@Override public void onClick(View v)
		{
			// Hides the overlay first; if no number was ever shown, nothing is blocked.
			FlyWindow.getInstance().close();
			if (mCallingNumber != null)
			{
				MyPhoneStateListener.block(mCallingNumber, App.Current());
				BlockedCalls.blockNumber(mCallingNumber);
			}
		}
	}

	class OverlayTouchListener implements View.OnTouchListener
	{
		private int _mInitialX;
		private int _mInitialY;
		/**
		 * Reads the layout params when the listener is built, so it must be created after
		 * updateLayout has set them; this same object is changed and passed back to
		 * updateViewLayout.
		 */
		private WindowManager.LayoutParams _mParams = (WindowManager.LayoutParams) mOverlayView.getLayoutParams();
		private float _mInitialTouchX;
		private float _mInitialTouchY;

		public void setBlocks(int blocks) {}

		public OverlayTouchListener() {}

		/**
		 * Drag handling: on down it records the window origin and the finger position, on move it
		 * sets the origin plus the finger's offset. Example: window x 16, finger down at raw x 200
		 * and moved to 260, gives x 76.
		 */
		@Override public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					_mInitialX = _mParams.x;
					_mInitialY = _mParams.y;
					_mInitialTouchX = event.getRawX();
					_mInitialTouchY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:

					break;
				case MotionEvent.ACTION_MOVE:
					_mParams.x = _mInitialX + (int) (event.getRawX() - _mInitialTouchX);
					_mParams.y = _mInitialY + (int) (event.getRawY() - _mInitialTouchY);
					mWindowManager.updateViewLayout(mOverlayView, _mParams);
					break;
			}
			// Returns false so the touch is not consumed here.
			return false;
		}
	}

	private void createView(Context context)
	{
		// Inflated without a parent, so the view has no layout params until updateLayout gives it
		// some.
		mOverlayView = LayoutInflater.from(context).inflate(R.layout.layout_fly_window, null, false);
		mTvCallerName = (TextView) mOverlayView.findViewById(R.id.tvCallerName);
		mTvBlock = (TextView) mOverlayView.findViewById(R.id.tvBlock);
		mBtnBlockPhone = (Button) mOverlayView.findViewById(R.id.btnBlockPhone);
		mImgAvatar = (ImageView) mOverlayView.findViewById(R.id.imgAvatar);
		mBtnBlockPhone.setOnClickListener(new OnButtonBlockClickListener());
	}

	public void show(String callingNumber)
	{
		// Reuse path: the view already exists and is added back only if close() detached it.
		if (mOverlayView != null)
		{
			if (mOverlayView.getParent() == null)
			{
				mWindowManager.addView(mOverlayView, mOverlayView.getLayoutParams());
			}
		}
		else
		{
			// First show: updateLayout also fetches mWindowManager, which addView needs on the
			// next line, and the touch listener needs the params that updateLayout sets.
			createView(App.Current());
			updateLayout();
			mWindowManager.addView(mOverlayView, mOverlayView.getLayoutParams());
			mOverlayView.setOnTouchListener(new OverlayTouchListener());
		}
		// A lookup starts only for a number different from the last task's, so a second show() for
		// the same number keeps the name and photo already loaded.
		if (_mLoadTask == null || !callingNumber.equals(_mLoadTask.getCallingNumber()))
		{
			mCallingNumber = callingNumber;
			mTvCallerName.setText(mCallingNumber);
			mImgAvatar.setImageResource(R.mipmap.ic_contact_picture);
			_mLoadTask = new InfoAsyncTask();
			_mLoadTask.setCallingNumber(mCallingNumber);
			_mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Created eagerly when the class loads.
	 */
	private static FlyWindow sInstance = new FlyWindow();

	public static FlyWindow getInstance()
	{
		if (sInstance == null)
			sInstance = new FlyWindow();
		return sInstance;
	}

	private void updateLayout()
	{
		mWindowManager = (WindowManager) App.Current().getSystemService(Context.WINDOW_SERVICE);
		Display display = mWindowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		final int horizontalOffset = CommonUtils.dpToPx(8);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) mOverlayView.getLayoutParams();
		if (params == null)
		{
			// Width is the screen width minus the margin on both sides; e.g. if dpToPx(8) gives 16
			// on a 1080-px screen, the width is 1048 and x is 16. TYPE_PHONE with
			// FLAG_NOT_FOCUSABLE floats the view over other apps without taking key input.
			params = new WindowManager.LayoutParams(
				metrics.widthPixels - horizontalOffset * 2,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
			mOverlayView.setLayoutParams(params);
		}

		params.gravity = Gravity.LEFT | Gravity.TOP;

		params.x = horizontalOffset;
		// Temporary y, replaced below once the height has been measured.
		params.y = CommonUtils.dpToPx(100);

		// compute optimal overlay height
		mOverlayView.measure(
			View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Measured at the fixed width with no height limit to get the natural height. Example: a
		// 1920-px-tall screen, a 400-px overlay and dpToPx(30) of 60 give y = 760 − 60 = 700, a
		// little above centre.
		final int overlayHeight = mOverlayView.getMeasuredHeight();
		// allow for small space below overlay
		params.y = ((metrics.heightPixels - overlayHeight) / 2) - CommonUtils.dpToPx(30);
	}

	public void close()
	{
		Log.v("FlyWindow", "Closing");
		// Removes the view only while it is attached, so calling close twice, or before any show,
		// does nothing; the view is kept for reuse.
		if (mOverlayView != null && mOverlayView.getParent() != null)
		{
			try
			{
				mWindowManager.removeView(mOverlayView);
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only stores the counts; the text changes when updateBlocks runs.
	 */
	public void setStatistics(int blocks, int calls)
	{
		this.blocks = blocks;
		this.calls = calls;
	}

	@Override protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}

	public void updateBlocks()
	{
		// Example: setStatistics(3, 10) then updateBlocks shows "3 blocks / 10 calls"; before the
		// view exists the call does nothing.
		if (mTvBlock != null)
			mTvBlock.setText(blocks + " blocks / " + calls + " calls");
	}

	class InfoAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private Uri mAvatarUri;
		private String mCallingNumber;
		private String mDisplayName;

		/**
		 * Runs off the UI thread; with no matching contact the avatar URI and name stay null, and
		 * an exception is printed while the task still posts its result.
		 */
		@Override protected Void doInBackground(Void... params)
		{
			Context context = App.Current();
			String[] projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
			String number = getCallingNumber();
			Cursor cursor = null;
			try
			{
				cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.decode(number)), projection, null, null, null);

				if (cursor.moveToFirst())
				{
					long contactId = cursor.getLong(0);
					setAvatarUri(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
					setDisplayName(cursor.getString(1));
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				CommonUtils.closeQuietly(cursor);
			}
			return null;
		}

		@Override protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			// Hands the result to the window on the UI thread.
			onInfoLoaded(this);
		}

		public String getCallingNumber()
		{
			return mCallingNumber;
		}

		public void setCallingNumber(String callingNumber)
		{
			this.mCallingNumber = callingNumber;
		}

		public Uri getAvatarUri()
		{
			return mAvatarUri;
		}

		public void setAvatarUri(Uri mAvatarUri)
		{
			this.mAvatarUri = mAvatarUri;
		}

		public String getDisplayName()
		{
			return mDisplayName;
		}

		public void setDisplayName(String mDisplayName)
		{
			this.mDisplayName = mDisplayName;
		}
	}

	private void onInfoLoaded(InfoAsyncTask task)
	{
		// Skips a task whose number no longer matches the one shown, such as a slow lookup for an
		// earlier call.
		if (task.getCallingNumber().equals(mCallingNumber))
		{
			Uri avatarUri = task.getAvatarUri();

			if (task.getDisplayName() != null)
				mTvCallerName.setText(task.getDisplayName() + " (" + mCallingNumber + ")");
			if (avatarUri != null)
			{
				mAvatarUri = avatarUri.toString();
				UrlImageViewHelper.setUrlDrawable(mImgAvatar, avatarUri.toString(), R.mipmap.ic_contact_picture);
			}
		}
	}
}
