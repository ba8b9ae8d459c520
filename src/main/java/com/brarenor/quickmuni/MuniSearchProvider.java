/*
 * Answers search suggestion queries by combining the recent searches saved by
 * SearchRecentSuggestionsProvider with rows from SearchHelper into one MergeCursor. When the two
 * cursors have different column counts, each recent-search row is first copied into the
 * SEARCH_COLS layout with the history icon, so that both halves line up.
 */
package com.brarenor.quickmuni;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Search suggestion provider that merges recent queries with search results.
 */
public class MuniSearchProvider extends SearchRecentSuggestionsProvider {
	/**
	 * Registers the authority and mode with the base class before the helper is created, so that
	 * super.query can read the saved recent queries.
	 */
	public MuniSearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
        mSearchHelper = new SearchHelper();
    }

    public final static String AUTHORITY = "com.brarenor.quickmuni.MuniSearchProvider";
    /**
     * Saves each query with a second line of text, which the conversion below copies into
     * SUGGEST_COLUMN_TEXT_2.
     */
    public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

	SearchHelper mSearchHelper; 

    @Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {	    

	    Cursor superCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
	    Cursor srcCursor = mSearchHelper.query(super.getContext(), selectionArgs);
	    MergeCursor theMergeCursor;

	    // MergeCursor needs matching columns, so recent queries are converted to SEARCH_COLS.
	    if (superCursor != null && superCursor.getColumnCount() != srcCursor.getColumnCount()) {
	        
	        // The second argument is only an initial row capacity, not a limit.
	        MatrixCursor mySuperCursor = new MatrixCursor(SEARCH_COLS, superCursor.getCount() + srcCursor.getCount());
	        
	        int col2 = superCursor.getColumnIndex(SEARCH_COLS[2]);
	        int col3 = superCursor.getColumnIndex(SEARCH_COLS[3]);
	        int col4 = superCursor.getColumnIndex(SEARCH_COLS[4]);
	        int col5 = superCursor.getColumnIndex(SEARCH_COLS[5]);
	        
	        // Force to beginning of cursor, convert each row.
	        superCursor.moveToFirst();
	        // On an empty cursor, moveToFirst leaves it after the last row, so the loop adds
	        // nothing.
	        while (!superCursor.isAfterLast()) {
	            Object[] newRow = {
	                    0,
                        android.R.drawable.ic_menu_recent_history,
    	                superCursor.getString(col2),
    	                superCursor.getString(col3),
    	                superCursor.getString(col4),
    	                superCursor.getLong(col5)
    	                };
                mySuperCursor.addRow(newRow);
                superCursor.moveToNext(); 
	        }
	        // The copy replaces the original, so the original is closed here; in the other branch
	        // it goes into the merge still open.
	        superCursor.close();
	        
	        Cursor cursorArray[] = new Cursor[] { mySuperCursor, srcCursor };
	        theMergeCursor = new MergeCursor(cursorArray);
	    } else {
	        Cursor cursorArray[] = new Cursor[] { superCursor, srcCursor };
	        theMergeCursor = new MergeCursor(cursorArray);
	    }

	    return theMergeCursor;
	}

	/**
	 * Order matters: the conversion reads indices 2 to 5 by position and fills format and icon at
	 * 0 and 1.
	 */
	static final String[] SEARCH_COLS = { SearchManager.SUGGEST_COLUMN_FORMAT,
		SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_QUERY,
		BaseColumns._ID};	
}
