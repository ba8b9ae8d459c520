// Stand-in for Google Play services' map marker: its position and icon, on the marker list of its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker
{
    private final List<Marker> mOnMap;
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;

    /**
     * Made by GoogleMap.addMarker; markers is the map's list, which the map adds this marker to.
     */
    public Marker(List<Marker> markers, MarkerOptions options)
    {
        mOnMap = markers;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public LatLng getPosition()
    {
        return mPosition;
    }

    /**
     * The icon it was added with (for tests).
     */
    public BitmapDescriptor getIcon()
    {
        return mIcon;
    }

    public void remove()
    {
        mOnMap.remove(this);
    }

    /**
     * Nothing is drawn here, so there is no window to open.
     */
    public void showInfoWindow()
    {
    }
}
