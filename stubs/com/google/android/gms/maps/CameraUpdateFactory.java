// Stand-in for Google Play services' camera update factory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    public static CameraUpdate newCameraPosition(CameraPosition camera)
    {
        return new CameraUpdate(camera);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom)
    {
        return new CameraUpdate(new CameraPosition.Builder().target(target).zoom(zoom).build());
    }

    /**
     * Centres on the bounds; the zoom is the one at which the wider span covers 360/2^zoom degrees
     * (at most 21). The padding is ignored, as there is no view size here.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
    {
        final LatLng sw = bounds.southwest;
        final LatLng ne = bounds.northeast;
        final LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        final double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        final float zoom = span > 0 ? (float) Math.min(21, Math.log(360 / span) / Math.log(2)) : 21;
        return newLatLngZoom(center, zoom);
    }
}
