/*
 * Holds one saved alarm: the stop corner, the column of departures and the set of routes to watch,
 * a minute count, a spinner position, a ringtone and the alarm service class name, plus a set of
 * ignored trip ids. It is Serializable so it can be stored or passed whole, and alarms sort by
 * their corner alone.
 */
package com.brarenor.quickmuni;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Alarm implements Serializable, Comparable<Alarm>
{
	/**
	 * A fixed serialVersionUID keeps previously serialized alarms readable after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 5294679264030313489L;
	
	public static final int INBOUND = 0;
	public static final int OUTBOUND = 1;
	
	public String ringtone;
	public String alarmService;
	public StreetCorner corner;
	public Column direction = Column.LEFT;
	public Set<String> routes;
	
	public Alarm(Column column, int minutes, int adapterPosition, StreetCorner stop, Set<String> chosenRoutes, String customRingtone, String alarmService)
	{
		direction = column;
		when = minutes;
		spinnerItem = adapterPosition;
		corner = stop;
		routes = chosenRoutes;
		ringtone = customRingtone;
		this.alarmService = alarmService;
	}

	/**
	 * Initializers run before the constructor body, so these defaults of when and spinnerItem are
	 * always overwritten by the constructor.
	 */
	public Integer when = 5;
	public Integer spinnerItem = -1;
	public Set<String> ignoredTrips = new HashSet<String>();
	
	public String toString() { return corner != null ? corner.toString() : ""; }

	@Override
	public int compareTo(Alarm another) {
		return corner.compareTo(another.corner);
	}
}
