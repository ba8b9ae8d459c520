/*
 * Event carrying a newly chosen region; forceUpdate starts out false.
 */
package com.brarenor.quickmuni;

class RegionChangedEvent {
    Region region;
    boolean forceUpdate;

    public RegionChangedEvent(Region region) {
        this.region = region;
        forceUpdate = false;
    }
    
}
