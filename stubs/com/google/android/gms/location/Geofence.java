// Stand-in for Google Play services' geofence: a circle with a request id.
package com.google.android.gms.location;

public final class Geofence
{
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final long NEVER_EXPIRE = -1L;

    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;

    private Geofence(String requestId, int transitionTypes, double latitude, double longitude, float radius)
    {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public static final class Builder
    {
        private String mRequestId;
        private int mTransitionTypes;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;

        public Builder setRequestId(String requestId)
        {
            mRequestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes)
        {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters)
        {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radiusMeters;
            return this;
        }

        /**
         * Fences here last until removed, whatever the duration.
         */
        public Builder setExpirationDuration(long millis)
        {
            return this;
        }

        /**
         * Unset fields are left null or zero here, while Play services throws
         * IllegalArgumentException if the request id, region, transition types or expiration was
         * never set.
         */
        public Geofence build()
        {
            return new Geofence(mRequestId, mTransitionTypes, mLatitude, mLongitude, mRadius);
        }
    }
}
