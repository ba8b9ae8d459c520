/*
 * Launches the app with StartApp.launch, finds stop cards by title in the nearby or Favorites
 * list, taps their star, overflow and route rows, and checks toasts, drawables and visible texts.
 * Persistence is checked two ways: savedFavorites reads the favourites provider directly, and
 * StandIn.restart brings up a new activity whose cards must come back from what was saved.
 * Conditions that settle later are polled with StandIn.waitFor and a timeout in milliseconds,
 * while fixed delays are run off by advancing the main looper with idleFor. card and rows count
 * only shown views.
 */
package com.brarenor.quickmuni;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7, 8, 9 and 23 on the running app (SF): the star on a stop card, the Favorites tab, hiding
 * routes on a favourite, and the refresh when the network comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StopCardsTest {

  /**
   * StartApp's own test expects this stop among the nearby cards at its fixed location, so every
   * test here can start from it.
   */
  static final String CARL = "Carl St & Cole St";

  /** Jobs 7 and 8: star a nearby stop, see it on Favorites after a restart, unstar it there. */
  @Test
  public void favouriteIsKeptAcrossRestartAndRemovedFromFavoritesTab() throws Exception {
    // launch returns only once some nearby card shows minutes, so the nearby list is already
    // filled when the card is looked up.
    Activity main = StartApp.launch();
    // card returns null when no shown card has this title, so a missing stop fails here with a
    // NullPointerException.
    View star = card(main, R.id.list_nearby, CARL).findViewById(R.id.faveIcon);
    star.performClick();
    assertEquals("Added to favorites: " + CARL, ShadowToast.getTextOfLatestToast());
    // sameDrawable compares constant states, so this holds only when the background was loaded
    // from star_yellow.
    assertTrue(sameDrawable(star.getBackground(), R.drawable.star_yellow));
    // The save happens after the click, so the provider is polled; the trailing "|" means no
    // hidden routes, since savedFavorites turns a null hide into an empty string.
    StandIn.waitFor("the favourite saved", 10000, () -> savedFavorites().contains(CARL + "|"));

    // The restarted activity has none of the old in-memory state, so the Favorites card below must
    // come from the saved row.
    main = StandIn.restart(main);
    // Index 1 is the second tab, the Favorites list.
    tab(main, 1);
    // The lambda needs a final variable, and main is reassigned.
    final Activity m = main;
    StandIn.waitFor("the favourite card with minutes", 30000,
        () -> StartApp.minutesShown(card(m, R.id.listFavorites, CARL)));
    assertFalse(main.findViewById(R.id.faveMessageFrame).isShown());

    // Two quick taps: the card fades for 400 ms before the model drops it; the second removal
    // is a no-op.
    ShadowToast.reset();
    // The restart made new views, so the star is looked up again.
    star = card(main, R.id.listFavorites, CARL).findViewById(R.id.faveIcon);
    star.performClick();
    star.performClick();
    // 500 ms runs past the 400 ms fade, so the removal has happened before the checks below.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // A single toast shows the second tap neither removed nor announced anything again.
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals("Removed from favorites: " + CARL, ShadowToast.getTextOfLatestToast());
    // Zero children means no card is left at all, not just a hidden one.
    assertEquals(0, ((ViewGroup) main.findViewById(R.id.listFavorites)).getChildCount());
    assertTrue(StartApp.texts(main.findViewById(R.id.faveMessageFrame), new ArrayList<String>())
        .contains(main.getString(R.string.no_favorites)));
    StandIn.waitFor("the empty list saved", 10000, () -> savedFavorites().isEmpty());
  }

  /** Job 9: on a favourite, the overflow menu hides a route; it stays hidden after a restart. */
  @Test
  public void hiddenRouteLeavesTheFavouriteCard() throws Exception {
    Activity main = StartApp.launch();
    // Starring from the nearby list is enough to put the stop on Favorites without a restart.
    card(main, R.id.list_nearby, CARL).findViewById(R.id.faveIcon).performClick();
    tab(main, 1);
    final Activity m = main;
    // Both rows must be there before hiding, since route 7 is tapped by its row.
    StandIn.waitFor("routes N and 7 on the favourite", 30000,
        () -> routes(card(m, R.id.listFavorites, CARL)).size() == 2);
    StopCard card = card(main, R.id.listFavorites, CARL);
    View overflow = card.findViewById(R.id.stopMenuIcon);
    // The plain overflow icon means no route is hidden yet; after hiding it must be the yellow
    // one.
    assertTrue(sameDrawable(overflow.getBackground(), R.drawable.ic_overflow));

    overflow.performClick();
    ListView menu = popupMenu(main);
    menu.performItemClick(menu.getChildAt(0), 0, 0);
    // 200 ms lets the menu item's click be handled before the rows are tapped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    for (PredictedRowView row : rows(card)) {
      // Rows are matched by their mRoute field; only shown rows are looked at.
      if ("7".equals(row.mRoute)) {
        row.performClick();
      }
    }
    card.findViewById(R.id.btnHideDone).performClick();
    // The whole list is checked, so route 7 may be on no favourite card at all.
    StandIn.waitFor("route 7 gone", 30000,
        () -> routes(m.findViewById(R.id.listFavorites)).equals(List.of("N")));
    assertTrue(sameDrawable(overflow.getBackground(), R.drawable.ic_overflow_yellow));
    // "title|7" is the saved row whose hide list is route 7.
    StandIn.waitFor("the hide list saved", 10000, () -> savedFavorites().contains(CARL + "|7"));

    // Saved with it: a stop-number favourite hiding route 7, and one whose stop is gone.
    ContentValues stop = new ContentValues(), gone = new ContentValues(), carl = new ContentValues();
    carl.put("title", CARL);
    carl.put("hide", "7");
    stop.put("title", "STOP #14003");
    stop.put("hide", "7");
    gone.put("title", "STOP #99999");
    // The rows go straight into the provider, so the restart must load them as saved favourites.
    main.getContentResolver().bulkInsert(MuniAgency.INSTANCE.getUri(Constants.FAVORITES_URI), new ContentValues[] {carl, stop, gone});

    main = StandIn.restart(main);
    final Activity m2 = main;
    // Only the two stops that still exist are waited on; the card list must load despite the row
    // for the gone stop.
    StandIn.waitFor("the favourite cards after restart", 30000,
        () -> StartApp.minutesShown(card(m2, R.id.listFavorites, CARL))
            && StartApp.minutesShown(card(m2, R.id.listFavorites, "STOP #14003")));
    assertEquals(List.of("N"), routes(card(main, R.id.listFavorites, CARL)));
    assertEquals(List.of("N"), routes(card(main, R.id.listFavorites, "STOP #14003")));
  }

  /**
   * Job 23: a refresh refetches the cards; the network coming back after a loss refreshes them,
   * a connectivity broadcast without a loss does not.
   */
  @Test
  public void refreshAndNetworkRegainedRefetchNearbyCards() throws Exception {
    // Final because the lambdas below read it.
    final Activity main = StartApp.launch();
    final View list = main.findViewById(R.id.list_nearby);
    final String failed = main.getString(R.string.m_prediction_request_failed);
    ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The online network info is kept so it can be put back after the loss.
    NetworkInfo online = cm.getActiveNetworkInfo();
    Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

    // With the network down, the refresh makes every card's request fail and show the failure
    // text.
    StandIn.networkDown(true);
    ((MainActivity) main).refreshClicked();
    StandIn.waitFor("failed requests", 30000,
        () -> StartApp.texts(list, new ArrayList<String>()).contains(failed));
    StandIn.networkDown(false);
    // The connectivity manager still reports the same active network, so this broadcast comes
    // without a loss.
    main.sendBroadcast(change);
    StandIn.waitFor("the broadcast", 5000, () -> true);
    // The failure text stays, so a broadcast without a loss did not refetch.
    assertTrue(StartApp.texts(list, new ArrayList<String>()).contains(failed));

    // A null active network is the loss; the next broadcast with the old info restored is the
    // regain.
    shadowOf(cm).setActiveNetworkInfo(null);
    main.sendBroadcast(change);
    StandIn.waitFor("the broadcast", 5000, () -> true);
    shadowOf(cm).setActiveNetworkInfo(online);
    main.sendBroadcast(change);
    // Both must hold: minutes are back and no card still shows the failure text.
    StandIn.waitFor("minutes again", 30000, () -> StartApp.minutesShown(list)
        && !StartApp.texts(list, new ArrayList<String>()).contains(failed));
  }

  /** Taps a tab of the Arrivals screen's tab strip. */
  static void tab(Activity main, int i) throws Exception {
    ((ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(i).performClick();
    StandIn.waitFor("tab " + i, 5000, () -> true);
  }

  /** The shown stop card with this title in the list, or null. */
  static StopCard card(Activity main, int list, String title) {
    // g is null when this layout has no such list, and the loop then returns null.
    ViewGroup g = (ViewGroup) main.findViewById(list);
    // Only direct children of the list are searched.
    for (int i = 0; g != null && i < g.getChildCount(); i++) {
      View v = g.getChildAt(i);
      if (v instanceof StopCard && v.isShown() && title.equals(((StopCard) v).mCorner.title)) {
        return (StopCard) v;
      }
    }
    return null;
  }

  /**
   * Collects shown rows depth-first in view-tree order and does not look inside a row it has
   * taken.
   */
  static List<PredictedRowView> rows(View v) {
    List<PredictedRowView> out = new ArrayList<PredictedRowView>();
    if (v instanceof PredictedRowView && v.isShown()) {
      out.add((PredictedRowView) v);
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        out.addAll(rows(((ViewGroup) v).getChildAt(i)));
      }
    }
    return out;
  }

  /**
   * Route names in row order, for example ["N", "7"] for the first card; empty for null, since
   * card may return null while a wait polls.
   */
  static List<String> routes(View v) {
    List<String> out = new ArrayList<String>();
    if (v != null) {
      for (PredictedRowView r : rows(v)) {
        out.add(r.mRoute);
      }
    }
    return out;
  }

  static boolean sameDrawable(Drawable d, int res) {
    // Drawables loaded from the same resource share one constant state, so equal references mean
    // the same resource.
    return d.getConstantState() == StandIn.context().getDrawable(res).getConstantState();
  }

  /** The list of the popup menu on screen. */
  static ListView popupMenu(Activity main) {
    // A popup menu has its own window outside the activity's view tree, so every window the window
    // manager holds is searched.
    Object wm = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
    for (View v : ((ShadowWindowManagerImpl) wm).getViews()) {
      ListView l = find(v, ListView.class);
      // The first list whose first item is a MenuItem is taken as the menu.
      if (l != null && l.getCount() > 0 && l.getItemAtPosition(0) instanceof MenuItem) {
        return l;
      }
    }
    throw new AssertionError("no popup menu");
  }

  /**
   * Depth-first, the view itself first; shown or not does not matter here.
   */
  static <T> T find(View v, Class<T> cls) {
    if (cls.isInstance(v)) {
      return cls.cast(v);
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T t = find(((ViewGroup) v).getChildAt(i), cls);
      if (t != null) {
        return t;
      }
    }
    return null;
  }

  /** Muni's saved favourites as "title|hide" rows, read through the provider. */
  static List<String> savedFavorites() {
    List<String> out = new ArrayList<String>();
    // null columns return every column, including title and hide.
    Cursor c = StandIn.context().getContentResolver().query(
        MuniAgency.INSTANCE.getUri(Constants.FAVORITES_URI), null, null, null, null);
    // A null cursor means the provider did not answer for this URI.
    assertNotNull(c);
    while (c.moveToNext()) {
      String hide = c.getString(c.getColumnIndexOrThrow("hide"));
      // For example the stop with hide null gives "Carl St & Cole St|", and with hide "7" gives
      // "Carl St & Cole St|7".
      out.add(c.getString(c.getColumnIndexOrThrow("title")) + "|" + (hide == null ? "" : hide));
    }
    c.close();
    return out;
  }
}
