// Stand-in for Google Play services' geofencing request: the fences to add and the initial trigger.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest
{
    public static final int INITIAL_TRIGGER_ENTER = 1;

    final int initialTrigger;
    final List<Geofence> geofences;

    private GeofencingRequest(int initialTrigger, List<Geofence> geofences)
    {
        this.initialTrigger = initialTrigger;
        this.geofences = geofences;
    }

    public static final class Builder
    {
        private int mInitialTrigger;
        private final List<Geofence> mGeofences = new ArrayList<Geofence>();

        public Builder setInitialTrigger(int initialTrigger)
        {
            mInitialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences)
        {
            mGeofences.addAll(geofences);
            return this;
        }

        /**
         * An empty request builds here, unlike Play services, which throws
         * IllegalArgumentException when no geofence was added.
         */
        public GeofencingRequest build()
        {
            return new GeofencingRequest(mInitialTrigger, new ArrayList<Geofence>(mGeofences));
        }
    }
}
