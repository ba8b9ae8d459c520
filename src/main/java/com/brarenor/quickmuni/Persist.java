/*
 * Process-wide singleton holding map screen state (list row, center, zoom) and the chosen street
 * corner, read and written directly as fields.
 */
package com.brarenor.quickmuni;

import com.google.android.gms.maps.model.LatLng;

public final class Persist {

    private static final Persist PERSIST = new Persist();

    public static Persist get() {
        return PERSIST;
    }

    private Persist() {}

    int pMapListRow = 0;
    /**
     * Set once when the singleton is built, from the active region if any, otherwise the SF
     * region.
     */
    LatLng pMapLatLng = MainActivity.sActiveRegion != null ? MainActivity.sActiveRegion.center : Region.SF.center;

    float pMapZoom = 0;

    StreetCorner pStreetCorner = null;
}
