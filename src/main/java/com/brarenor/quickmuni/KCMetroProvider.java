/*
 * Exposes the agency's data to content resolvers. Each query, type lookup, bulk insert and delete
 * is handed to an OBAHelper bound to the KCMetroAgency singleton, while single inserts and updates
 * are refused.
 */
package com.brarenor.quickmuni;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class KCMetroProvider extends ContentProvider
{
    OBAHelper mOBAHelper = null;

    @Override
    public boolean onCreate()
    {
        // The helper is built once here. The delegating methods below depend on it, which works
        // because the platform calls onCreate before routing other calls.
        mOBAHelper = new OBAHelper (getContext(), KCMetroAgency.INSTANCE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return mOBAHelper.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Rows arrive only through bulkInsert; a single insert throws
        // UnsupportedOperationException, and so does update.
        throw new UnsupportedOperationException("Cannot insert into NextMUNI");
    }

    @Override
    public String getType(Uri uri)
    {
        return mOBAHelper.getType(uri);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        return mOBAHelper.bulkInsert(uri, values);
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Cannot update NextMUNI");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return mOBAHelper.delete(uri, selection, selectionArgs);
    }
}
