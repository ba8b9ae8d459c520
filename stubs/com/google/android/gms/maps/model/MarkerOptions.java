// Stand-in for Google Play services' marker options: icon and position; the anchor is not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        mIcon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position)
    {
        mPosition = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v)
    {
        return this;
    }

    public LatLng getPosition()
    {
        return mPosition;
    }

    public BitmapDescriptor getIcon()
    {
        return mIcon;
    }
}
