/*
 * Stores favorites in one SQLite table, Favorites, holding an id, title, hide text and user_closed
 * integer. The helper callbacks create the table or bring an older file up to VERSION, and any
 * upgrade sets a flag so the next getFavorites call vacuums first. Writers replace or clear the
 * whole table in one transaction, so a failed write keeps the previous rows.
 */
package com.brarenor.quickmuni;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

final class DbFaves extends SQLiteOpenHelper {

	/**
	 * Raising this makes the helper run onUpgrade on existing files, whose steps are keyed to the
	 * version that needed them.
	 */
	static final int VERSION = 20;

	public DbFaves(Context context, String databaseFile) {
		super(context, databaseFile, null, VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL("CREATE TABLE Favorites (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, hide TEXT, user_closed INTEGER)");

			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}


	/**
	 * Lets VACUUM run later from getFavorites, outside the helper's upgrade transaction, where
	 * SQLite refuses it; vacuumTheMess clears it.
	 */
	boolean needToVacuumAroundHere = false;


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step runs in its own transaction; a failing statement ends its step, which still ends
		// as successful so as not to fail the helper's transaction around onUpgrade, and the
		// upgrade goes on to the next.
		if (oldVersion < 18) {
			db.beginTransaction();
			try {
				// Erase all old route tables.
				db.execSQL("DROP TABLE RoutesUpdated");
				db.execSQL("DROP TABLE Routes");
				db.execSQL("DROP TABLE Directions");
				db.execSQL("DROP TABLE Stops");
				db.execSQL("DROP TABLE DirectionStops");
				db.execSQL("DROP TABLE StreetCorners");
				db.execSQL("DROP TABLE Paths");
				db.execSQL("DROP TABLE PathPoints");
				db.execSQL("DROP TABLE RoutesVsCorners");

				db.setTransactionSuccessful();
			}
			catch (SQLiteException e) {
				e.printStackTrace();
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 19) {
			db.beginTransaction();
			try {
				// Fails on a column that already exists, as when getFavorites reruns every step on
				// a current file; the catch lets that pass.
				db.execSQL("ALTER TABLE Favorites ADD COLUMN hide TEXT");

				db.setTransactionSuccessful();
			}
			catch (SQLiteException e) {
				e.printStackTrace();
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 20) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER TABLE Favorites ADD COLUMN user_closed INTEGER");

				db.setTransactionSuccessful();
			}
			catch (SQLiteException e) {
				e.printStackTrace();
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}

		needToVacuumAroundHere = true;
	}


	void vacuumTheMess() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("VACUUM");
		needToVacuumAroundHere = false;
		Log.w("QuickMuni", " // FAVORITES tables flushed. //");
	}


	public Cursor getFavorites() {
		if (needToVacuumAroundHere) {
			vacuumTheMess();
		}

		SQLiteDatabase db = getReadableDatabase();
		final String[] FAVORITES_COLUMNS = {
			BaseColumns._ID, "title", "hide", "user_closed",
		};

		Cursor cursor;
		try {
			cursor = db.query("Favorites", FAVORITES_COLUMNS, null, null, null, null, null);
		}
		catch (SQLiteException e) {
			// Missing columns: run all upgrade steps and try again.
			onUpgrade(getWritableDatabase(), 1, VERSION);
			cursor = getFavorites();
		}
		return cursor;
	}

	/**
	 * An empty array leaves the table empty; a failing insert throws and rolls the delete back
	 * too.
	 */
	public void addFavorites(ContentValues[] favorites) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("Favorites", null, null);

			for (ContentValues favorite : favorites) {
				db.insertOrThrow("Favorites", null, favorite);
			}

			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Ids keep counting up afterwards, because AUTOINCREMENT keeps its counter when rows are
	 * deleted.
	 */
	public void eraseFavorites() {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("Favorites", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

}
