// Stand-in for Google Play services' marker image: the drawable resource id or the bitmap it came from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
    /** 0 when made from a bitmap. */
    public final int resourceId;
    /** null when made from a resource. */
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap)
    {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
