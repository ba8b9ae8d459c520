/*
 * Builds search suggestions for street corners from the user's typed text. query turns the text
 * into lowercased LIKE patterns with sanitizeSearchTerms and picks the WHERE clause with that many
 * placeholders. It then queries each agency's street-corner provider. makeResultCursor copies the
 * merged rows into the suggestion columns, putting titles that begin with the first kept term
 * ahead of the rest.
 */
package com.brarenor.quickmuni;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchHelper {
  public static final int MODE = Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE;

  /**
   * The order here must match the Object arrays given to addRow in makeResultCursor: format, icon,
   * text, second text, query, then id.
   */
  static final String[] SEARCH_COLS = new String[] {
      SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_ICON_1,
      SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
      SearchManager.SUGGEST_COLUMN_QUERY, BaseColumns._ID,
  };

  /**
   * makeResultCursor looks these columns up by name, so renaming one here breaks it.
   */
  static final String[] DB_STREETCORNER_COLS = new String[] {
      BaseColumns._ID, "title",
  };

  /**
   * Where clauses indexed by the number of search terms.
   */
  static final String[] WHERE = {
      null, "lower(title) LIKE ?", "lower(title) LIKE ? AND lower(title) LIKE ?",
      "lower(title) LIKE ? AND lower(title) LIKE ? AND lower(title) LIKE ?",
      "lower(title) LIKE ? AND lower(title) LIKE ? "
          + "AND lower(title) LIKE ? AND lower(title) LIKE ?",
      "lower(title) LIKE ? AND lower(title) LIKE ? "
          + "AND lower(title) LIKE ? AND lower(title) LIKE ? AND lower(title) LIKE ?",
      "lower(title) LIKE ? AND lower(title) LIKE ? "
          + "AND lower(title) LIKE ? AND lower(title) LIKE ? "
          + "AND lower(title) LIKE ? AND lower(title) LIKE ?",
      "lower(title) LIKE ? AND lower(title) LIKE ? "
          + "AND lower(title) LIKE ? AND lower(title) LIKE ? "
          + "AND lower(title) LIKE ? AND lower(title) LIKE ? "
          + "AND lower(title) LIKE ?",
  };

  /**
   * Tweaks to query terms.
   */
  static final Map<String, String> wordTweaks;
  static {
    Map<String, String> map = new HashMap<String, String>();
    map.put("street", "st");
    map.put("avenue", "ave");
    map.put("and", null);
    map.put("in", null);
    map.put("&", null);
    // The empty key drops the blank pieces that split makes from extra spaces; for example "a  b"
    // splits into "a", "", "b".
    map.put("", null);
    wordTweaks = Collections.unmodifiableMap(map);
  }

  public Cursor query(Context context, String[] arguments) {
    List<Cursor> results = new ArrayList<Cursor>();

    String[] queryArgs = sanitizeSearchTerms(arguments[0]);
    // This happens when every word was dropped by wordTweaks, as for the input "and".
    if (0 == queryArgs.length) {
      return new MatrixCursor(SEARCH_COLS, 0);
    }
    // WHERE[n] has exactly n placeholders, so it binds every pattern; sanitizeSearchTerms keeps n
    // between 1 and WHERE.length - 1.
    String whereClause = WHERE[queryArgs.length];
    // Strips the surrounding % signs, so "%market%" becomes "market". This is the first kept term,
    // which is not always the first typed word.
    String mostTermMatch = queryArgs[0].substring(1, queryArgs[0].length() - 1);

    for (Agency agency : MainActivity.sAgency) {
      Uri queryUri = agency.getUri(Constants.STREETCORNERS_URI);
      Cursor cursor = context.getContentResolver().query(
          queryUri,
          DB_STREETCORNER_COLS,
          whereClause, queryArgs, "title");
      // Providers that return null add nothing to the results.
      if (null != cursor) {
        results.add(cursor);
      }
    }

    MergeCursor mergeCursor =
        new MergeCursor(results.toArray(new Cursor[results.size()]));
    return makeResultCursor(mergeCursor, mostTermMatch);
  }

  String[] sanitizeSearchTerms(String term) {
    List<String> result = new ArrayList<String>();

    String[] terms = term.toLowerCase().split(" ");

    // No clause exists for eight or more words, so the whole lowercased text becomes a single
    // term, spaces included.
    if (terms.length >= WHERE.length) {
      terms = new String[] {
        term.toLowerCase()
      };
    }

    for (String word : terms) {
      // Tweaked words may map to null, which drops them from the search
      if (wordTweaks.containsKey(word)) {
        word = wordTweaks.get(word);
      }

      if (null != word) {
        result.add("%" + word + "%");
      }
    }

    return result.toArray(new String[result.size()]);
  }

  /**
   * Look through results for ones that start with the mostTermMatch.
   */
  Cursor makeResultCursor(Cursor cursor, String mostTermMatch) {
    MatrixCursor positionsStartingMatch = new MatrixCursor(SEARCH_COLS, cursor.getCount());
    MatrixCursor positionsCursor = new MatrixCursor(SEARCH_COLS, cursor.getCount());

    Cursor[] resultCursors = new Cursor[] {
        positionsStartingMatch, positionsCursor
    };

    // An empty input is closed and replaced by an empty cursor that still has the suggestion
    // columns.
    if (0 == cursor.getCount()) {
      cursor.close();
      return positionsStartingMatch;
    } else {
      int cornerIndex = cursor.getColumnIndex(BaseColumns._ID);
      int titleIndex = cursor.getColumnIndex("title");

      // Ids follow the order in which rows are read, across both groups, not the final display
      // order.
      long id = 0;
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        String title = cursor.getString(titleIndex);
        // For example, corner 42 gives "corner:42".
        String intentQuery =
            String.format("corner:%d", cursor.getInt(cornerIndex));

        if (title.toLowerCase().startsWith(mostTermMatch)) {
          positionsStartingMatch.addRow(new Object[] {
              0,
              android.R.drawable.ic_search_category_default,
              title, null, intentQuery, id++
          });
        } else {
          positionsCursor.addRow(new Object[] {
              0,
              android.R.drawable.ic_search_category_default,
              title, null, intentQuery, id++
          });
        }

        cursor.moveToNext();
      }

      cursor.close();
      // The starting-match group comes first, so those rows lead the suggestions. Within each
      // group, rows keep the title order of each agency in turn.
      return new MergeCursor(resultCursors);
    }
  }
}
