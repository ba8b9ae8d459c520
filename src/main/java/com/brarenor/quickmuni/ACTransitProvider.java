/*
 * Exposes AC Transit data as an Android content provider by forwarding query, getType, bulkInsert
 * and delete to a NextBusHelper built for ACTransit.INSTANCE, while single inserts and updates
 * throw UnsupportedOperationException. The helper is created only in onCreate, so every forwarding
 * method depends on the system having called onCreate first.
 */
package com.brarenor.quickmuni;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ACTransitProvider extends ContentProvider {
    NextBusHelper mNBHelper = null;

    @Override
    public boolean onCreate() {
    	mNBHelper = new NextBusHelper(getContext(), ACTransit.INSTANCE);
    	return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {    	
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
    
    public int bulkInsert(Uri uri, ContentValues[] values) {
    	return mNBHelper.bulkInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot update NextMUNI");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	return mNBHelper.delete(uri, selection, selectionArgs);
    }
}
