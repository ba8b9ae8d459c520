package com.brarenor.quickmuni;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 11 and 12 on the running app (SF): search results for a stop number, a corner title and a
 * picked suggestion ("corner:N"), the warning when nothing matches, and the suggestions the
 * search box gets for typed words.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

  static final Uri SUGGEST =
      Uri.parse("content://" + MuniSearchProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

  @Test
  public void searchShowsStopCardsOrTheWarning() throws Exception {
    final Activity main = StartApp.launch();
    search(main, "Nowhere St");
    StandIn.waitFor("the warning", 30000,
        () -> main.findViewById(R.id.emptySearchWarning).isShown());

    // A stop number gives a card per agency; one without the stop hides its card, so Muni's stays
    // alone, with the stop's title under the number. A number that no agency has shows the warning.
    search(main, "14003");
    final ViewGroup list = main.findViewById(R.id.listSearchResults);
    StandIn.waitFor("Muni's card alone", 30000, () -> StartApp.minutesShown(list)
        && list.getChildAt(0).isShown() != list.getChildAt(1).isShown());
    assertTrue(texts(list).toString(), texts(list).contains("STOP #14003\nCarl St & Cole St"));
    assertFalse(texts(list).contains(main.getString(R.string.m_prediction_request_failed)));
    assertFalse(main.findViewById(R.id.emptySearchWarning).isShown());
    search(main, "99999");
    StandIn.waitFor("the warning for an unknown stop number", 30000,
        () -> main.findViewById(R.id.emptySearchWarning).isShown());

    search(main, "carl st & cole st");
    StandIn.waitFor("the corner card", 30000, () -> StartApp.minutesShown(list));
    assertEquals(1, list.getChildCount());
    assertEquals("Carl St & Cole St", texts(list).get(0));

    // Up leaves the results; the closed results screen no longer answers Refresh.
    ((MainActivity) main).homeClicked();
    StandIn.waitFor("the results closed", 5000,
        () -> ((MainActivity) main).getSupportFragmentManager().findFragmentByTag(FragmentSearch.TAG) == null);
    for (RefreshHandler h : ((MainActivity) main).mRefreshListeners) {
      assertFalse(h instanceof FragmentSearch);
    }
  }

  @Test
  public void suggestionsMatchTheWordsAndLeadToTheCorner() throws Exception {
    final Activity main = StartApp.launch();
    List<String[]> rows = suggestions("duboce avenue");
    assertEquals(2, rows.size());
    assertEquals("Duboce Ave & Noe St", rows.get(0)[0]);
    assertEquals("Church St & Duboce Ave", rows.get(1)[0]);
    assertTrue(rows.get(1)[1], rows.get(1)[1].matches("corner:\\d+"));
    assertEquals(0, suggestions("and &").size());

    search(main, rows.get(1)[1]);
    final View list = main.findViewById(R.id.listSearchResults);
    StandIn.waitFor("the picked corner", 30000, () -> StartApp.minutesShown(list));
    assertEquals(1, ((ViewGroup) list).getChildCount());
    assertEquals("Church St & Duboce Ave", texts(list).get(0));

    // The card's title is now a recent search: first among the suggestions, alone for an empty box.
    StandIn.waitFor("the recent search", 10000, () -> suggestions("duboce").size() == 3);
    assertEquals("Church St & Duboce Ave", suggestions("duboce").get(0)[1]);
    assertEquals(1, suggestions("").size());
  }

  /** Searches as the search box does: an ACTION_SEARCH intent to the running single-top MainActivity. */
  static void search(Activity main, String query) throws Exception {
    Instrumentation host = new Instrumentation();
    host.callActivityOnPause(main);
    host.callActivityOnNewIntent(main, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    host.callActivityOnResume(main);
    StandIn.waitFor("the search screen", 5000, () -> true);
  }

  static List<String> texts(View v) {
    return StartApp.texts(v, new ArrayList<String>());
  }

  /** The suggestion rows (text, query) for what the user typed. */
  static List<String[]> suggestions(String typed) {
    List<String[]> out = new ArrayList<String[]>();
    Cursor c = StandIn.context().getContentResolver().query(SUGGEST, null, " ?", new String[] { typed }, null);
    while (c.moveToNext()) {
      out.add(new String[] { c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)),
          c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)) });
    }
    c.close();
    return out;
  }
}
