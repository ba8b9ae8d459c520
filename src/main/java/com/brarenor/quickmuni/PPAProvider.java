package com.brarenor.quickmuni;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class PPAProvider extends ContentProvider {
    PGHHelper mProvider = null;

    @Override
    public boolean onCreate() {
        // The helper is bound to this agency, and every query, type lookup, bulk insert and delete
        // is passed to it.
        mProvider = new PGHHelper(getContext(), PPAAgency.INSTANCE);
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mProvider.query(url, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        // Inserts and updates always throw. Rows are only added through bulkInsert.
        throw new UnsupportedOperationException("Cannot insert into NextMUNI");
    }

    @Override
    public String getType(Uri url) {
        return mProvider.getType(url);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        return mProvider.bulkInsert(uri, valuesArray);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        throw new UnsupportedOperationException("Cannot update NextMUNI");
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        return mProvider.delete(url, where, whereArgs);
    }
}
