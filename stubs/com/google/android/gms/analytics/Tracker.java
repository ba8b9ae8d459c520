// Stand-in for Google Analytics' tracker: hits are dropped instead of being sent.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker
{
    Tracker()
    {
    }

    public void send(Map<String, String> hit)
    {
    }
}
