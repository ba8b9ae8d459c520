package com.brarenor.quickmuni;

/**
 * forceUpdate always starts false; callers set it after construction.
 */
class RegionChangedEvent {
    Region r;
    boolean forceUpdate;

    public RegionChangedEvent(Region r) {
        this.r = r;
        forceUpdate = false;
    }
    
}
