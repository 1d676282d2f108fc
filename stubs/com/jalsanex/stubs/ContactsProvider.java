/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which the host,
 * Robolectric, does not have. It holds the contacts given to it by insert and answers PhoneLookup
 * filter queries from them. Tests and the start register it as the device would have one:
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package com.jalsanex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider
{
	private final List<ContentValues> contacts = new ArrayList<>();

	@Override public boolean onCreate()
	{
		return true;
	}

	/**
	 * Takes a contact with PhoneLookup.DISPLAY_NAME and PhoneLookup.NUMBER; its id is its place
	 * in the list, counted from 1.
	 */
	@Override public synchronized Uri insert(Uri uri, ContentValues values)
	{
		ContentValues contact = new ContentValues(values);
		contact.put(ContactsContract.PhoneLookup._ID, contacts.size() + 1L);
		contacts.add(contact);
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacts.size());
	}

	/**
	 * Answers phone_lookup/NUMBER with the requested columns of each contact whose number
	 * matches, as the phone compares numbers.
	 */
	@Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Every URI is read as a phone lookup keyed by its last segment, and selection, its
		// arguments and sort order are ignored, unlike the device's contacts provider, which
		// serves many URIs and applies them.
		MatrixCursor cursor = new MatrixCursor(projection);
		String number = uri.getLastPathSegment();
		for (ContentValues contact : contacts)
		{
			if (!PhoneNumberUtils.compare(number, contact.getAsString(ContactsContract.PhoneLookup.NUMBER))) continue;
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) row[i] = contact.get(projection[i]);
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override public String getType(Uri uri)
	{
		return null;
	}

	@Override public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
