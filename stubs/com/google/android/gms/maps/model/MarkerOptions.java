// Stand-in for Google Play services' marker options: icon, position and anchor.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1.0f;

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
        mAnchorU = u;
        mAnchorV = v;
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
