/*
 * Content provider for this agency's transit data: onCreate builds a PGHHelper bound to
 * PPAAgency.INSTANCE, and query, getType, bulkInsert and delete are passed to it. insert and
 * update always throw, so bulk loading is the only write path.
 */
package com.brarenor.quickmuni;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class PPAProvider extends ContentProvider {
    PGHHelper mPGHHelper = null;

    @Override
    public boolean onCreate() {
        // Android calls onCreate before any other provider method, so mPGHHelper is set before the
        // delegating calls use it.
        mPGHHelper = new PGHHelper(getContext(), PPAAgency.INSTANCE);
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mPGHHelper.query(url, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        throw new UnsupportedOperationException("Cannot insert into NextMUNI");
    }

    @Override
    public String getType(Uri url) {
        return mPGHHelper.getType(url);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        return mPGHHelper.bulkInsert(uri, valuesArray);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        throw new UnsupportedOperationException("Cannot update NextMUNI");
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        return mPGHHelper.delete(url, where, whereArgs);
    }
}
