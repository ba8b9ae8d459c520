/*
 * Serves this agency's stop and prediction data to content resolvers under the lametrorailprovider
 * authority. Every supported call is forwarded to a NextBusHelper, which onCreate builds around
 * the shared LAMetroRail instance. Insert and update are refused with
 * UnsupportedOperationException. Query, getType, bulkInsert and delete pass straight through, so
 * their results and errors are the helper's.
 */
package com.brarenor.quickmuni;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class LAMetroRailProvider extends ContentProvider {


    /**
     * Null until onCreate runs; the platform calls onCreate before any other provider method, so
     * the forwarders can rely on it.
     */
    NextBusHelper mNBHelper = null;

    @Override
    public boolean onCreate() {
        mNBHelper = new NextBusHelper(getContext(), LAMetroRail.INSTANCE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot update NextMUNI");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mNBHelper.delete(uri, selection, selectionArgs);
    }

}
