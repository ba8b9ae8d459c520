package com.brarenor.quickmuni;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Holds app-wide analytics trackers, one per TrackerName.
 */
public class QuickyTransitApp extends Application {

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    /**
     * A process started for AlarmService, the geofence service or the alarm screen never runs
     * MainActivity.onCreate, so the saved region's agencies are loaded here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MainActivity.restoreAgencies(android.preference.PreferenceManager.getDefaultSharedPreferences(this));
    }

    /**
     * Synchronized so concurrent callers never create two trackers for the same name. Each tracker
     * is built once from R.xml.tracker and then reused.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(
                        com.google.android.gms.analytics.Logger.LogLevel.VERBOSE);
            Tracker t = analytics.newTracker(R.xml.tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

}
