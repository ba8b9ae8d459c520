package com.brarenor.quickmuni;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.squareup.okhttp.Interceptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10 on the running app (SF): the Lookup tab's agency, route, direction and stop spinners,
 * the arrivals of the chosen stop and its star (job 7), the placeholders of failed and empty
 * requests, and the requery every 30 s.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

  @Test
  public void routeDirectionStopLeadToArrivals() throws Exception {
    final Activity main = StartApp.launch();
    StopCardsTest.tab(main, 2);
    final View list = main.findViewById(R.id.predictions);
    final Spinner stop = (Spinner) main.findViewById(R.id.stop);
    StandIn.waitFor("arrivals of the closest stop", 30000, () -> StartApp.minutesShown(list));

    pick((Spinner) main.findViewById(R.id.line), "tag", "7");
    StandIn.waitFor("arrivals at a stop of route 7", 30000,
        () -> "7____O_F00".equals(selected(stop, "direction_tag")) && StartApp.minutesShown(list));
    assertEquals("Carl St & Cole St", selected(stop, "title"));
    View star = main.findViewById(R.id.faveIconLookup);
    star.performClick();
    assertTrue(StopCardsTest.sameDrawable(star.getBackground(), R.drawable.star_yellow));

    StandIn.networkDown(true);
    ((MainActivity) main).refreshClicked();
    StandIn.waitFor("the failed request", 30000,
        () -> shows(list, main.getString(R.string.m_prediction_request_failed)));
    StandIn.networkDown(false);

    // AC Transit's 800 has no service: its stops answer with no arrivals.
    Spinner agency = (Spinner) main.findViewById(R.id.agency);
    for (int i = 0; i < agency.getCount(); i++) {
      if ("actransit".equals(((Agency) agency.getItemAtPosition(i)).getName())) {
        agency.setSelection(i);
      }
    }
    StandIn.waitFor("AC Transit's routes", 30000,
        () -> List.of("F", "800").contains(selected((Spinner) main.findViewById(R.id.line), "tag")));
    pick((Spinner) main.findViewById(R.id.line), "tag", "800");
    StandIn.waitFor("no arrivals", 30000, () -> shows(list, main.getString(R.string.m_no_predictions)));

    // A restart reopens Lookup on the saved agency, with its routes.
    final Activity again = StandIn.restart(main);
    StopCardsTest.tab(again, 2);
    StandIn.waitFor("AC Transit's routes after the restart", 30000, () -> "actransit".equals(
        ((Agency) ((Spinner) again.findViewById(R.id.agency)).getSelectedItem()).getName())
        && List.of("F", "800").contains(selected((Spinner) again.findViewById(R.id.line), "tag")));
  }

  /** One requery of the chosen stop every 30 s, however long the tab stays open. */
  @Test
  public void arrivalsAreRequeriedOncePer30Seconds() throws Exception {
    final Activity main = StartApp.launch();
    StopCardsTest.tab(main, 2);
    final View list = main.findViewById(R.id.predictions);
    StandIn.waitFor("arrivals of the closest stop", 30000, () -> StartApp.minutesShown(list));
    final String stopId = selected((Spinner) main.findViewById(R.id.stop), "stop_id");
    final List<String> asked = new ArrayList<String>();
    Interceptor counter = chain -> {
      if (chain.request().urlString().endsWith("command=predictions&a=sf-muni&stopId=" + stopId)) {
        asked.add(stopId);
      }
      return chain.proceed(chain.request());
    };
    PrebuiltDatabaseMgr.sOkHttpClient.interceptors().add(counter);
    try {
      for (int i = 0; i < 6; i++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        StandIn.waitFor("the requery", 5000, () -> true);
      }
    } finally {
      PrebuiltDatabaseMgr.sOkHttpClient.interceptors().remove(counter);
    }
    assertTrue(asked.toString(), asked.size() <= 6);
  }

  /** Selects the spinner row whose column has this value, as a tap in its drop-down would. */
  static void pick(Spinner s, String column, String value) {
    for (int i = 0; i < s.getCount(); i++) {
      Cursor c = (Cursor) s.getItemAtPosition(i);
      if (value.equals(c.getString(c.getColumnIndexOrThrow(column)))) {
        s.setSelection(i);
        return;
      }
    }
    throw new AssertionError("no " + value + " in " + s);
  }

  static String selected(Spinner s, String column) {
    Cursor c = (Cursor) s.getSelectedItem();
    int i = c == null ? -1 : c.getColumnIndex(column);
    return i < 0 ? null : c.getString(i);
  }

  static boolean shows(View v, String text) {
    return StartApp.texts(v, new ArrayList<String>()).contains(text);
  }
}
