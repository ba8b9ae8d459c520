// Stand-in for Google Play services' geofencing: watches the device's GPS fixes and, when one enters a
// fence, sends the fence's PendingIntent with an Intent that GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class GeofencingApi
{
    private final Map<Geofence, PendingIntent> mFences = new LinkedHashMap<Geofence, PendingIntent>();
    private final Set<Geofence> mInside = new HashSet<Geofence>();
    private Context mContext;
    private LocationManager mLocationManager;

    private final android.location.LocationListener mGpsListener = new android.location.LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            checkFences(location);
        }
    };

    GeofencingApi()
    {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                           PendingIntent pendingIntent)
    {
        mContext = client.getContext().getApplicationContext();
        mLocationManager = FusedLocationProviderApi.locationManager(client);
        for (Geofence fence : request.geofences)
        {
            mFences.put(fence, pendingIntent);
        }
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGpsListener,
                Looper.getMainLooper());
        // With INITIAL_TRIGGER_ENTER a device already inside a new fence enters it now.
        if ((request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0)
        {
            Location last = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) checkFences(last);
        }
        return new PendingResult<Status>(new Status());
    }

    /**
     * Drops every fence that was added with this PendingIntent.
     */
    public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent)
    {
        mFences.values().removeAll(Collections.singleton(pendingIntent));
        mInside.retainAll(mFences.keySet());
        if (mFences.isEmpty() && mLocationManager != null) mLocationManager.removeUpdates(mGpsListener);
    }

    /**
     * A fence is entered when a fix falls inside it and the one before did not; each PendingIntent
     * is sent once with the ids of all the fences of it that were entered.
     */
    synchronized void checkFences(Location location)
    {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<PendingIntent, ArrayList<String>>();
        float[] meters = new float[1];
        for (Map.Entry<Geofence, PendingIntent> e : mFences.entrySet())
        {
            Geofence fence = e.getKey();
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.latitude,
                    fence.longitude, meters);
            if (meters[0] > fence.radius)
            {
                mInside.remove(fence);
            }
            else if (mInside.add(fence) && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0)
            {
                if (!entered.containsKey(e.getValue())) entered.put(e.getValue(), new ArrayList<String>());
                entered.get(e.getValue()).add(fence.requestId);
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> e : entered.entrySet())
        {
            Intent intent = new Intent();
            intent.putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER);
            intent.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, e.getValue());
            try
            {
                e.getKey().send(mContext, 0, intent);
            }
            catch (PendingIntent.CanceledException ignored)
            {
            }
        }
    }
}
