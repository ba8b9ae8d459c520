/*
 * Serializable pair of an alarm and its upcoming vehicles. The vehicles are kept in a TreeMap
 * keyed by long, so they iterate in ascending key order.
 */
package com.brarenor.quickmuni;

import java.io.Serializable;
import java.util.TreeMap;

class RingingAlarm implements Serializable {
    private static final long serialVersionUID = 4406563007232708431L;
    public Alarm alarm;
    public TreeMap<Long, ArrivingVehicle> nextTrains;

    public RingingAlarm(Alarm alarm, TreeMap<Long, ArrivingVehicle> times) {
        this.alarm = alarm;
        this.nextTrains = times;
    }

}
