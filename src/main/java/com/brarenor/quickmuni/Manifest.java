/*
 * Holds the app's custom map-receive permission name as a constant.
 */
package com.brarenor.quickmuni;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.brarenor.quickmuni.permission.MAPS_RECEIVE";
    }
}
