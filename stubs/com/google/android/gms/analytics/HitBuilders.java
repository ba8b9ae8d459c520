// Stand-in for Google Analytics' hit builders: an event hit is a plain map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders
{
    private HitBuilders()
    {
    }

    public static class EventBuilder
    {
        private final Map<String, String> mHit = new HashMap<String, String>();

        public EventBuilder setCategory(String category)
        {
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action)
        {
            mHit.put("action", action);
            return this;
        }

        public Map<String, String> build()
        {
            return new HashMap<String, String>(mHit);
        }
    }
}
