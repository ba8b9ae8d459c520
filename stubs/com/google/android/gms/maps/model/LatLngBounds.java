// Stand-in for Google Play services' LatLngBounds: the south-west and north-east corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast)
    {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder
    {
        private double mMinLat = Double.POSITIVE_INFINITY;
        private double mMaxLat = Double.NEGATIVE_INFINITY;
        private double mMinLon = Double.POSITIVE_INFINITY;
        private double mMaxLon = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point)
        {
            mMinLat = Math.min(mMinLat, point.latitude);
            mMaxLat = Math.max(mMaxLat, point.latitude);
            mMinLon = Math.min(mMinLon, point.longitude);
            mMaxLon = Math.max(mMaxLon, point.longitude);
            return this;
        }

        /**
         * With no point included this stub builds infinite corners, where Play services throws
         * IllegalStateException.
         */
        public LatLngBounds build()
        {
            return new LatLngBounds(new LatLng(mMinLat, mMinLon), new LatLng(mMaxLat, mMaxLon));
        }
    }
}
