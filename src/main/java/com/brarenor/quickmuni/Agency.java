/*
 * Defines what each transit agency must supply so that shared code can run without knowing which
 * agency it serves: content provider authorities and the prebuilt database name, display names,
 * whether stop numbers are used, route icon styling, the mapping of direction to column, vehicle
 * type, alarm classes and system maps.
 */
package com.brarenor.quickmuni;

import android.net.Uri;
import android.util.SparseArray;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Per-agency names, authorities and display rules. Comparable is raw, so compareTo takes an
 * Object; agencies compare by getName().
 */
public interface Agency extends Comparable
{
	String getDBAuthority();		
	String getSearchRecentAuthority();
	String getPrebuiltDbResource();
	
	String getName();
	String getNiceName();
	
	public boolean useStopNumber();

	String getPackage();
	int buildRouteIcon(TextView tv, String routeId, int viewType, boolean showTrolley);
	Uri getUri(int id);
	/**
	 * Replaces the table that getUri reads from, which is keyed by int id.
	 */
	void setUriLookup(SparseArray<Uri> table);
	boolean isDirectionOutbound(String id);
	String cleanRouteDescription(String routeId, String routeDesc);
	String cleanStopTitle(String stopTitle);
	Map<String, String> getDirectionGroupLookup();
	int getStringResourceForColumn(Column which);
	Column getDirectionColumn(String id, String routeId);
	VehType getVehType(String routeId);
	String trimDirection(String direction);
	String trimRoute(String route);
	Class<?> getAlarmService();
	String getAlarmServiceClassString();
	Class<?> getAlarmActivatedClass();
	List<SystemMap> getSystemMaps();
}
