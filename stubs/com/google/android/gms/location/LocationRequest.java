// Stand-in for Google Play services' location request. The stand-in hands on every GPS fix, so the
// intervals and priority set here are not kept.
package com.google.android.gms.location;

public final class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest setInterval(long millis)
    {
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis)
    {
        return this;
    }

    public LocationRequest setPriority(int priority)
    {
        return this;
    }
}
