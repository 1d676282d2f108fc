/*
 * Lists the blocked numbers, each matched against the device contacts, and opens a detail screen
 * when one is tapped. The fragment's background task reads every blocked number from BlockedCalls,
 * looks each up through the phone-lookup provider, and publishes the entries one at a time to the
 * UI thread. There they are appended to the list that backs the adapter. A tap starts
 * CallDetailActivity for a result, and any result that is not cancelled reloads the whole list.
 * Starting a load cancels the one before it.
 */
package com.jalsanex.app;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.jalsanex.app.entity.BlockedNumber;
import com.jalsanex.app.phonecall.BlockedCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlockedActivity extends BaseActionBarActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked);
		// Adds the fragment only on first creation; after recreation the fragment manager restores
		// it, and adding it again would stack a second copy.
		if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
	}

	/**
	 * Returns true without inflating a menu, so no items are added to the action bar.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) { return true; }

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_settings) return true;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements AdapterView.OnItemClickListener
	{
		/**
		 * Request code that ties the detail screen's result to a reload in onActivityResult.
		 */
		public final static int REQUEST_BLOCK_NUMBER = 1;

		/**
		 * The list backing the adapter: the load task changes this list and then calls
		 * notifyDataSetChanged, always on the UI thread.
		 */
		private List<BlockedNumber> mBlockedNumbers = new ArrayList<>();
		private BlockedNumberAdapter mAdapter;
		private ListView mListView;
		private ProgressBar mPrgLoading;
		private TextView mTvNodata;

		/**
		 * The running load, kept so that a new load can cancel it.
		 */
		private BlockedNumbersLoaderAsyncTask _lastLoadAsyncTask;

		@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_blocked, container, false);
			mListView = (ListView) rootView.findViewById(R.id.activity_blocked_lvBlockedList);
			mPrgLoading = (ProgressBar) rootView.findViewById(R.id.activity_blocked_prgLoading);
			mTvNodata = (TextView) rootView.findViewById(R.id.activity_blocked_txtNodata);
			mAdapter = new BlockedNumberAdapter(getActivity(), mBlockedNumbers);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			return rootView;
		}

		@Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			// Loading starts here rather than in onCreateView because doInBackground needs
			// getActivity() for the Context and the content resolver.
			startLoadBlockedNumbers();
		}

		@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			if (adapterView.getId() == R.id.activity_blocked_lvBlockedList)
			{
				// position indexes mBlockedNumbers directly, which holds because the adapter shows
				// this same list in the same order.
				BlockedNumber blockedNumber = mBlockedNumbers.get(position);
				Intent intent = new Intent(getActivity(), CallDetailActivity.class);
				intent.putExtra("NAME", blockedNumber.getDisplayName());
				intent.putExtra("NUMBER", blockedNumber.getNumber());
				intent.putExtra("URI", blockedNumber.getUri());
				// The id is sent as a string; for a number with no contact it is "0", and the
				// detail screen shows it as its second label.
				intent.putExtra("_ID", Long.toString(blockedNumber.getId()));
				startActivityForResult(intent, REQUEST_BLOCK_NUMBER);
			}
		}

		@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Reloads only when the detail screen did not cancel; it returns RESULT_OK after
			// blocking or unblocking, while leaving with Back gives RESULT_CANCELED.
			if (resultCode != Activity.RESULT_CANCELED)
			{
				switch (requestCode)
				{
					case REQUEST_BLOCK_NUMBER:
						startLoadBlockedNumbers();
						break;
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		private void startLoadBlockedNumbers()
		{
			// The cancelled task checks isCancelled before touching the list, so it cannot add old
			// rows to the list the new task has just cleared.
			if (_lastLoadAsyncTask != null)
			{
				_lastLoadAsyncTask.cancel(true);
				_lastLoadAsyncTask = null;
			}
			_lastLoadAsyncTask = new BlockedNumbersLoaderAsyncTask();
			_lastLoadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		private class BlockedNumbersLoaderAsyncTask extends AsyncTask<Void, BlockedNumber, Void>
		{
			@Override protected void onPreExecute()
			{
				// Runs on the UI thread before the lookup: the list is emptied and hidden, and the
				// spinner is shown.
				mListView.setVisibility(View.INVISIBLE);
				mPrgLoading.setVisibility(View.VISIBLE);
				mTvNodata.setVisibility(View.GONE);
				mBlockedNumbers.clear();
				mAdapter.notifyDataSetChanged();
			}

			@Override protected Void doInBackground(Void... params)
			{
				try
				{
					Context context = getActivity();
					List<ContentValues> allBlockedNumbers = BlockedCalls.getAllBlockedNumber(context);
					String[] projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
					for (ContentValues cv : allBlockedNumbers)
					{
						// Checked before each number so that a cancelled load stops between
						// lookups.
						if (isCancelled()) return null;
						String number = cv.getAsString("number");
						Cursor contactLookup = null;
						try
						{
							contactLookup = getActivity().getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.decode(number)), projection, null, null, null);
							long contactId = 0;
							String displayName = null;
							Uri uri = null;
							// With no matching contact, contactId stays 0 and uri stays null.
							if (contactLookup.moveToFirst())
							{
								contactId = contactLookup.getLong(0);
								uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
								displayName = contactLookup.getString(1);
							}
							// Example: an unknown number "12345" gives id 0, display name "12345"
							// and the uri string "NULL"; a matched contact with an empty name also
							// falls back to the number.
							BlockedNumber blockedNumber = new BlockedNumber(contactId, (displayName == null || displayName.length() == 0) ? number : displayName, number, uri != null ? uri.toString() : "NULL");
							// Each entry is handed to onProgressUpdate on the UI thread, so the
							// shared list is changed only there.
							publishProgress(blockedNumber);
						}
						catch (Throwable ex)
						{
							// If a lookup throws, that number is left out and the loop moves on to
							// the next one, unless the task was cancelled.
							if (isCancelled()) return null;
						}
						finally
						{
							CommonUtils.closeQuietly(contactLookup);
						}
					}
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
				return null;
			}

			@Override protected void onProgressUpdate(BlockedNumber... values)
			{
				super.onProgressUpdate(values);
				// Drops entries that arrive after cancellation so they do not mix into a newer
				// load.
				if (isCancelled()) return;
				mBlockedNumbers.addAll(Arrays.asList(values));
				mAdapter.notifyDataSetChanged();
			}

			@Override protected void onPostExecute(Void aVoid)
			{
				if (isCancelled()) return;
				// An empty result keeps the list hidden and shows the no-data text instead.
				mListView.setVisibility((mBlockedNumbers.size() > 0) ? View.VISIBLE : View.INVISIBLE);
				mPrgLoading.setVisibility(View.GONE);
				mTvNodata.setVisibility((mBlockedNumbers.size() > 0) ? View.GONE : View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			}
		}

		private static class BlockedNumberAdapter extends ArrayAdapter<BlockedNumber>
		{
			public BlockedNumberAdapter(Context context, List<BlockedNumber> blockedList)
			{
				super(context, R.layout.item_blocked_number, blockedList);
			}

			/**
			 * Reuses recycled rows, keeping their child views in a ViewHolder stored as the row's
			 * tag so they are not looked up again.
			 */
			@Override public View getView(int position, View convertView, ViewGroup parent)
			{
				ViewHolder viewHolder;
				if (convertView == null)
				{
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_blocked_number, parent, false);
					viewHolder = new ViewHolder(convertView);
					convertView.setTag(viewHolder);
				}
				else
				{
					viewHolder = (ViewHolder) convertView.getTag();
				}
				BlockedNumber blockedNumber = getItem(position);
				viewHolder.populate(blockedNumber);
				return convertView;
			}

			private static class ViewHolder
			{
				private ImageView mImgAvatar;
				private TextView mTvName;
				private TextView mTvNumber;

				public ViewHolder(View view)
				{
					mImgAvatar = (ImageView) view.findViewById(R.id.item_blockedNumber_imgAvatar);
					mTvName = (TextView) view.findViewById(R.id.item_blockedNumber_txtName);
					mTvNumber = (TextView) view.findViewById(R.id.item_blockedNumber_txtNumber);
				}

				public void populate(BlockedNumber blockedNumber)
				{
					mTvName.setText(blockedNumber.getDisplayName());
					mTvNumber.setText(blockedNumber.getNumber());
					// Loads the contact photo from the stored URI string, with the default contact
					// picture as the placeholder.
					UrlImageViewHelper.setUrlDrawable(mImgAvatar, blockedNumber.getUri(), R.mipmap.ic_contact_picture);
				}
			}
		}
	}
}
