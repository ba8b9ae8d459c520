/*
 * Lists the supported service regions. Each region pairs a map center, a header drawable, a
 * street-image drawable and an ordered set of transit agencies. The constructor copies the agency
 * array into that set, and prettyName gives a display name.
 */
package com.brarenor.quickmuni;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedHashSet;
import java.util.Set;

public enum Region {

    /**
     * SF lists two agencies; because the set keeps array order, Muni comes first and AC Transit
     * second.
     */
    SF(37.77, -122.44, R.drawable.header_sf, R.drawable.sfstreets, new Agency[] { MuniAgency.INSTANCE, ACTransit.INSTANCE }),
    SEATTLE(47.60, -122.34, R.drawable.header_sea, R.drawable.seattle_streets, new Agency[] { KCMetroAgency.INSTANCE } ),
    LA(34.05, -118.25, R.drawable.header_la, R.drawable.la_streets, new Agency[] { LAMetro.INSTANCE,LAMetroRail.INSTANCE } ), 
    PITTSBURGH(40.40, -80.00, R.drawable.header_pgh, R.drawable.pgh_streets, new Agency[] { PPAAgency.INSTANCE } );

    final LatLng center;

    final Set<Agency> agencies;
    
    final int heroImage;
    
    final int streetImage;
    
    
    /**
     * A LinkedHashSet keeps the array's order for iteration and drops any agency listed twice.
     */
    Region(double lat, double lng, int heroImage, int streetImage, Agency[] agencies) {
        center = new LatLng(lat, lng);
        this.agencies = new LinkedHashSet<Agency>();
        this.heroImage = heroImage;
        this.streetImage = streetImage;
        for ( int x = 0; x < agencies.length; x++ ) {
            this.agencies.add(agencies[x]);
        }
    }
    
    public String prettyName() {
        switch (this) {
        case SF: return "San Francisco";
        case LA: return "Los Angeles";
        case PITTSBURGH: return "Pittsburgh";
        case SEATTLE: return "Seattle";
        // All four constants have a case, so this branch is reached only by a constant added
        // without one.
        default: 
            throw new IllegalArgumentException();
        }
    }
    
    
}
