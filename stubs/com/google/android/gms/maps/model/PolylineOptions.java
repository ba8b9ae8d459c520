// Stand-in for Google Play services' polyline options: the points; width and colour are not kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
    private final List<LatLng> mPoints = new ArrayList<LatLng>();

    public PolylineOptions width(float width)
    {
        return this;
    }

    public PolylineOptions color(int color)
    {
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points)
    {
        for (LatLng p : points)
        {
            mPoints.add(p);
        }
        return this;
    }

    public List<LatLng> getPoints()
    {
        return mPoints;
    }
}
