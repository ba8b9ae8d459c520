// Stand-in for Google Play services' fused location: hands on the GPS provider of Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi
{
    private final Map<LocationListener, android.location.LocationListener> mRelays =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi()
    {
    }

    static LocationManager locationManager(GoogleApiClient client)
    {
        return (LocationManager) client.getContext().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each call hands out its own copy of the last fix, as Play services does.
     */
    public Location getLastLocation(GoogleApiClient client)
    {
        Location last = locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return last == null ? null : new Location(last);
    }

    /**
     * Every GPS fix reaches the listener on the main thread; asking again with the same listener
     * replaces the earlier request.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener)
    {
        android.location.LocationListener relay = mRelays.get(listener);
        if (relay == null)
        {
            relay = new android.location.LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    listener.onLocationChanged(location);
                }
            };
            mRelays.put(listener, relay);
        }
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, relay,
                Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
    {
        android.location.LocationListener relay = mRelays.remove(listener);
        if (relay != null) locationManager(client).removeUpdates(relay);
    }
}
