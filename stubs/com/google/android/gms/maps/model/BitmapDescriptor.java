// Stand-in for Google Play services' marker image: the drawable resource id it came from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
    /** 0 when made from a bitmap. */
    public final int resourceId;

    BitmapDescriptor(int resourceId)
    {
        this.resourceId = resourceId;
    }
}
