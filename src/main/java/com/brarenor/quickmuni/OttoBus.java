package com.brarenor.quickmuni;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * A final class providing two shared buses: one with Otto's default thread enforcement (main thread only)
 * and one that accepts events from any thread.
 *
 * @see com.squareup.otto.Bus
 */
public final class OttoBus {

    /**
     * Separate instances: a subscriber registered on one never receives events posted to the
     * other.
     */
    private static final Bus BUS = new Bus();
    private static final Bus ANYBUS = new Bus(ThreadEnforcer.ANY);

    /**
     * @return BUS which will throw an error if used on a thread other than the main thread.
     */
    public static Bus get() {
        return BUS;
    }

    /**
     * @return ANYBUS which may be used from any thread.
     */
    public static Bus getAnyThread() {
        return ANYBUS;
    }

    /**
     * Not instantiable; use the static getters.
     */
    private OttoBus() {
    }

}
