/*
 * Serves as the app's content provider by passing queries, type lookups, bulk inserts and deletes
 * to one NextBusHelper built for MuniAgency.INSTANCE. Inserts and updates are refused with
 * UnsupportedOperationException.
 */
package com.brarenor.quickmuni;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class MuniProvider extends ContentProvider {

	/**
	 * Null until onCreate runs. Every delegating method below dereferences it, so they rely on
	 * onCreate having been called first.
	 */
	NextBusHelper mNBHelper = null;

	@Override
	public boolean onCreate() {
		mNBHelper = new NextBusHelper(getContext(), MuniAgency.INSTANCE);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
		return mNBHelper.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Cannot insert into NextMUNI");
	}

	@Override
	public String getType(Uri uri) {
		return mNBHelper.getType(uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		return mNBHelper.bulkInsert(uri, values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException("Cannot update NextMUNI");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mNBHelper.delete(uri, selection, selectionArgs);
	}
}
