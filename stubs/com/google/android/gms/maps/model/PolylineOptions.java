// Stand-in for Google Play services' polyline options: points, width and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
    private final List<LatLng> mPoints = new ArrayList<LatLng>();
    private float mWidth = 10;
    private int mColor = 0xFF000000;

    public PolylineOptions width(float width)
    {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color)
    {
        mColor = color;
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

    public float getWidth()
    {
        return mWidth;
    }

    public int getColor()
    {
        return mColor;
    }
}
