// Stand-in for Google Analytics: trackers only keep their hits in memory; nothing leaves the device.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics
{
    private static GoogleAnalytics sInstance;
    private final Logger mLogger = new Logger();

    private GoogleAnalytics()
    {
    }

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public Logger getLogger()
    {
        return mLogger;
    }

    /**
     * The configuration resource is not read.
     */
    public Tracker newTracker(int configResId)
    {
        return new Tracker();
    }
}
