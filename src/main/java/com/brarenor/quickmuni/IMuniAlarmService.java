/*
 * Declares alarm service calls: set an alarm, query it, and cancel by corner.
 */
package com.brarenor.quickmuni;

public interface IMuniAlarmService {
	public void setAlarm(Alarm alarm);
	public void getAlarm();
	public void isAlarmSet();
	public void cancelAlarm(StreetCorner corner);
}
