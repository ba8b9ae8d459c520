// Stand-in for Google Play services' geofencing event, read from the Intent that GeofencingApi sends.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent
{
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";

    private final int mTransition;
    private final ArrayList<String> mRequestIds;

    private GeofencingEvent(int transition, ArrayList<String> requestIds)
    {
        mTransition = transition;
        mRequestIds = requestIds;
    }

    public static GeofencingEvent fromIntent(Intent intent)
    {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.getStringArrayListExtra(EXTRA_REQUEST_IDS));
    }

    /**
     * An Intent that carries no transition is not a geofencing event.
     */
    public boolean hasError()
    {
        return mTransition == -1;
    }

    public int getGeofenceTransition()
    {
        return mTransition;
    }

    /**
     * The fences carry only their request ids.
     */
    public List<Geofence> getTriggeringGeofences()
    {
        if (mRequestIds == null) return null;
        List<Geofence> fences = new ArrayList<Geofence>();
        for (String id : mRequestIds)
        {
            fences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return fences;
    }
}
