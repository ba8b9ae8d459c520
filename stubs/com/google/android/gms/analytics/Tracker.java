// Stand-in for Google Analytics' tracker: hits are kept in a list instead of being sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker
{
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker()
    {
    }

    public synchronized void send(Map<String, String> hit)
    {
        mHits.add(new HashMap<String, String>(hit));
    }

    /**
     * Hits sent so far, oldest first (for tests).
     */
    public synchronized List<Map<String, String>> getHits()
    {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
