package com.jalsanex.app.phonecall;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import com.jalsanex.app.App;
import com.jalsanex.app.CommonUtils;
import com.jalsanex.app.FlyWindow;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite helper for the locally blocked numbers. Its static helpers also report block and unblock
 * changes to the server.
 */
public class BlockedCalls extends SQLiteOpenHelper {


	// If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "BlockedCalls.db";
	private static BlockedCalls mInstance = null;
	private static Context context;

	/*
	 * You should only keep a single instance open to save on needless calls
	 * and we will make that possible by first checking the object-static
	 * variable before we make a new instance.
	 */
    public static synchronized BlockedCalls getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BlockedCalls(context);
        }
        return mInstance;
    }
	
	private BlockedCalls(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(BlockedEntry.SQL_CREATE_ENTRIES);
	}

	/**
	 * Any version change drops the table and recreates it, so all stored numbers are lost.
	 * Downgrades do the same.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(BlockedEntry.SQL_DELETE_ENTRIES);
		onCreate(db);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Check the local database for the number and return true if the user blocked it,
	 * otherwise fall back to the web check.
	 * @param calling the number to check
	 * @param context the application context
	 * @return true if the number is blocked locally
	 */
	public static boolean check(String calling, Context context) {
		// Keeps the context in a static field that getRemoteData reads, so check must have run at
		// least once before getRemoteData.
		BlockedCalls.context = context;
		
		Log.v("Checking", "Checking " + calling);
		BlockedCalls mDbHelper = BlockedCalls.getInstance(BlockedCalls.context);
		// Gets the data repository in read mode
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		Cursor cursor = null;
		try {
			// Columns to return
			String[] projection = {
			    BlockedEntry._ID,
			    BlockedEntry.COLUMN_NAME_NUMBER,
			    BlockedEntry.COLUMN_NAME_URI
			    };
			
			// Arguments for the selection placeholder
			String[] selectionArgs = { calling };

			// The number is bound as an argument, but a % or _ inside it still acts as a LIKE
			// wildcard.
			cursor = db.query(BlockedEntry.TABLE_NAME,projection,"number LIKE ?",selectionArgs,null,null,null);
			
			Log.v("Check for Block:", "Check to see if should be blocked ("+cursor.getCount()+")");
			// A local hit returns true without contacting the server. Otherwise the result is
			// webCheck's, which is always false.
			if(cursor.getCount() > 0) {
				return true;
			} else {
				return webCheck(calling, BlockedCalls.context);
			}
			
		} finally {
			CommonUtils.closeQuietly(cursor);
			// The shared database is closed after every call. The next get*Database call reopens
			// it.
			CommonUtils.closeQuietly(db);
		}
		
		
	}

	
	/**
	 * Allows a remote check to be ran against the server. Data is processed in the background
	 * and the call is blocked there if the counts exceed the autoblock preferences.
	 * @param calling the number to check
	 * @param context the application context so we can show notifications and run lookups
	 * @return always false; any blocking happens asynchronously.
	 */
	private static boolean webCheck(String calling, Context context) {		
		// Try and grab some variables for our blocks.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Both thresholds default to 20 when unset. They are read on the calling thread and
		// captured for the background task.
		final int autoblockBlocks = preferences.getInt("pref_autoblock_min", 20);
		final int autoblockCalls = preferences.getInt("pref_autoblock_calls", 20);
		
		Log.v("WebCheckNumber", calling);
		Log.v("AutoBlockBlocks", autoblockBlocks+"");
		Log.v("AutoBlockCalls", autoblockCalls+"");

		AsyncTask<String, Void, Void> asyncLoad = new AsyncTask<String, Void, Void>() {
			private boolean blocked = false;

			@Override
			protected Void doInBackground(String... params) {
				try {
					// Create our connection to our API
					URL url = new URL(URL + "call/" + params[0]);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.connect();
					
					// Get our server response code
					int response = conn.getResponseCode();
					Log.v("DEBUG", "Code: " + response);
					
					// Convert our input stream
					String data = convertStreamToString(conn.getInputStream());
					
					// And from there convert it to a JSONObject
					JSONObject dataObj = null;
					try {
						dataObj = new JSONObject(data);
						
						// If we have a proper object move forward
						if(dataObj != null) {
							try {
								FlyWindow.getInstance().setStatistics(dataObj.getInt("blocks"), dataObj.getInt("calls"));
								// A call is allowed only when both counts are at or below their
								// thresholds. For example, with the defaults, blocks 25 and calls
								// 3 leads to blocking.
								if(dataObj.getInt("blocks") <= autoblockBlocks && dataObj.getInt("calls") <= autoblockCalls) {
									Log.v("DEBUG", "allow");
								} else {
									Log.v("DEBUG", "BLOCKING");
									MyPhoneStateListener.block(params[0], context);
									blocked = true;
									Log.v("DEBUG", "BLOCKED!!!");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Log.v("DEBUG", "Data: " + data);

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread after the background work finishes, whether or not the
				// lookup succeeded.
				FlyWindow.getInstance().updateBlocks();
			}
			
		};
		asyncLoad.execute(calling, autoblockBlocks+"", autoblockCalls+"");
		
		// The remote verdict never reaches the caller. Any block happens later inside the task.
		return false;
	}

	// The count service's address; the system property blockedcalls.url points it elsewhere.
	final public static String URL = System.getProperty("blockedcalls.url", "https://callblock-api.example/api/");
	
	/**
	 * Make the call to the remote server. Handles all the calls of the stream and preps the call responses
	 * @param number the blocked or allowed number to the system
	 * @return always null
	 * @throws IOException
	 * @throws JSONException
	 */
	public static JSONObject getRemoteData(String number) throws IOException, JSONException {	
		// Try and grab some variables for our blocks.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int autoblockBlocks = preferences.getInt("pref_autoblock_min", 20);
		int autoblockCalls = preferences.getInt("pref_autoblock_calls", 20);

		// Create our connection to our API
		URL url = new URL(URL + "call/"+number);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.connect();
		
		// Get our server response code
		int response = conn.getResponseCode();
		Log.v("DEBUG", "Code: " + response);
		
		// Convert our input stream
		String data = convertStreamToString(conn.getInputStream());
		
		// And from there convert it to a JSONObject
		JSONObject dataObj = null;
		dataObj = new JSONObject(data);
		
		// If we have a proper object move forward
		if(dataObj != null) {
			if(dataObj.getInt("blocks") <= autoblockBlocks && dataObj.getInt("calls") <= autoblockCalls) {
				Log.v("DEBUG", "allow");
			} else {
				MyPhoneStateListener.block(number, context);
				Log.v("DEBUG", "BLOCK!!!");
			}
		}
		
		return null;
	}
	
	static private String convertStreamToString(InputStream is) {
	    // The "\\A" delimiter reads the whole stream as one token. An empty stream gives "", which
	    // JSONObject rejects with JSONException.
	    Scanner s = new Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}
	
	/**
	 * Returns all numbers stored in the blocked table.
	 * @param context the application context
	 * @return a list of values holding the blocked numbers
	 */
	public static List<ContentValues> getAllBlockedNumber(Context context) {
		BlockedCalls mDbHelper = BlockedCalls.getInstance(context);
		// Gets the data repository in read mode
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		Cursor cursor = null;
		List<ContentValues> result = new ArrayList<ContentValues>();
		
		try {
	    	String sql = "SELECT * FROM " + BlockedEntry.TABLE_NAME;
			cursor = db.rawQuery(sql, null);
			
			if(cursor.moveToFirst()) {
				do {
					ContentValues values = new ContentValues();
					values.put(BlockedEntry.COLUMN_NAME_NUMBER, cursor.getString(cursor.getColumnIndex(BlockedEntry.COLUMN_NAME_NUMBER)));
					result.add(values);
				} while(cursor.moveToNext());
			}
		} finally {
			CommonUtils.closeQuietly(cursor);
			CommonUtils.closeQuietly(db);
		}
		
		return result;
	}
	
	/**
	 * Used to unblock a saved number in our database
	 * @param input the number to unblock
	 * @param context the application context
	 */
	public static void unBlock(String input, Context context) {
		BlockedCalls mDbHelper = BlockedCalls.getInstance(context);
		// Gets the data repository
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		try {
			// Define 'where' part of query.
	 	    String selection = BlockedEntry.COLUMN_NAME_NUMBER + " LIKE ?";
	 	    // Specify arguments in placeholder order.
	 	    String[] selectionArgs = { input };
	 	    // Issue SQL statement.
	 	    db.delete(BlockedEntry.TABLE_NAME, selection, selectionArgs);
	 	    
	 	   update(input, false);
		} finally {
			CommonUtils.closeQuietly(db);
		}
	}
	
	/**
	 * Adds a number to the blocked database and reports it to the server.
	 * @param input the number to block
	 */
	public static void blockNumber(String input) {
		Log.v("BLOCKING", "ADDING NUMBER TO BLOCK DATABASE");
		BlockedCalls mDbHelper = BlockedCalls.getInstance(App.Current());
		// Gets the data repository in write mode
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		try {
			// Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();
			values.put(BlockedEntry.COLUMN_NAME_NUMBER, input);

			// Insert the new row
			db.insert(BlockedEntry.TABLE_NAME, null, values);	
			
			update(input, true);
		} finally {
			CommonUtils.closeQuietly(db);
		}
	}
	
	/**
	 * Fire-and-forget report to base + "block/5551234" or "unblock/5551234". Failures are only
	 * logged.
	 */
	private static void update(String input, boolean add) {
		// Report the block or unblock to our webservers
		AsyncTask<String, Void, Void> asyncLoad = new AsyncTask<String, Void, Void>() {
		
			@Override
			protected Void doInBackground(String... params) {
				
				try {
					// Create our connection to our API
					URL url = new URL(URL + params[0] + "/" + params[1]);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.connect();
					
					// Get our server response code
					int response = conn.getResponseCode();
					Log.v("DEBUG", "Code: " + response);
					
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
			
		};
		String addOrNot = add ? "block" : "unblock";
		asyncLoad.execute(addOrNot, input);
	}

	/**
	 * Quick check to see if the number can be found in the local database.
	 * @param input the number to check
	 * @param context the application context
	 * @return true if the number is in the blocked table
	 */
	public static boolean localCheck(String input, Context context) {
		BlockedCalls mDbHelper = BlockedCalls.getInstance(context);
		// Gets the data repository in read mode
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		Cursor cursor = null;
		try {
			// Columns to return
			String[] projection = {
			    BlockedEntry._ID,
			    BlockedEntry.COLUMN_NAME_NUMBER,
			    BlockedEntry.COLUMN_NAME_URI
			    };
			
			// Arguments for the selection placeholder
			String[] selectionArgs = { input };

			cursor = db.query(BlockedEntry.TABLE_NAME,projection,"number LIKE ?",selectionArgs,null,null,null);
			
			if(cursor.getCount() > 0) {
				return true;
			} else {
				return false;
			}
			
		} finally {
			CommonUtils.closeQuietly(cursor);
			CommonUtils.closeQuietly(db);
		}
		
		
	}
	
	
	/* Inner class that defines the table metadata */
	public static abstract class BlockedEntry implements BaseColumns {
	    public static final String TABLE_NAME = "blocked";
	    public static final String COLUMN_NAME_NUMBER = "number";
	    public static final String COLUMN_NAME_URI = "uri";
	    
	    private static final String TEXT_TYPE = " TEXT";
	    private static final String COMMA_SEP = ",";
	    private static final String SQL_CREATE_ENTRIES =
	        "CREATE TABLE " + BlockedEntry.TABLE_NAME + " (" +
	        		BlockedEntry._ID + " INTEGER PRIMARY KEY," +
		            BlockedEntry.COLUMN_NAME_NUMBER + TEXT_TYPE + COMMA_SEP +
		            BlockedEntry.COLUMN_NAME_URI + TEXT_TYPE +
	        " )";

	    private static final String SQL_DELETE_ENTRIES =
	        "DROP TABLE IF EXISTS " + BlockedEntry.TABLE_NAME;
	}
}
