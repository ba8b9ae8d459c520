/*
 * Supplies AC Transit's display and lookup rules to the rest of the app through one shared
 * instance that implements Agency. Route ids become icon text and descriptions, and direction ids
 * are sorted into a left or right column through the direction-group map, which callers fill via
 * getDirectionGroupLookup because nothing here writes to it. The Uri table starts empty, so getUri
 * returns null for every id until setUriLookup swaps in a filled table. Fixed strings name the
 * provider authorities, package, alarm service and the prebuilt database asset.
 */
package com.brarenor.quickmuni;

import android.graphics.Color;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/********************************************************************************************************
 * Agency implementation specific to AC Transit
 * 
 * Direction groups are looked up in 'mDirGroupLookup' (direction-group lookup map), keyed by "routeId~id".
 ********************************************************************************************************/
public class ACTransit implements Agency {
	
	/* Public data */
	public static final ACTransit INSTANCE = new ACTransit();
	
	private SparseArray<Uri> mLookupTable = new SparseArray<Uri>();
    public Uri getUri(int id) { return mLookupTable.get(id); }
    /**
     * Only an id ending in "_0" counts as outbound, so "51A_1", any other suffix and null all give
     * false.
     */
    public boolean isDirectionOutbound(String id) { return (null == id) ? false : id.endsWith("_0"); }
    /**
     * Whenever a route id is present the given description is discarded: ids shorter than five
     * characters become "AC Route 51A", longer ids are returned as they are, and only a null id
     * keeps routeDesc.
     */
    public String cleanRouteDescription(String routeId, String routeDesc) {
    	if (routeId != null) {
    		if (routeId.length() < 5)
    			routeDesc = "AC Route " + routeId;
    		else
    			routeDesc = routeId;
    	}
    	
    	return routeDesc;
    }
    
    public String cleanStopTitle(String stopTitle) {
    	return stopTitle;
    }
    
    /* Hide constructor to prevent instantiation */
    private ACTransit() {}
    
    public void setUriLookup(SparseArray<Uri> table) { mLookupTable = table; }
	public String getName() { return NAME; }
	public String getNiceName() { return NICE_NAME; }
	public String getDBAuthority() { return AUTHORITY; }
	public String getPackage() { return PACKAGE; }
	public String getSearchRecentAuthority() { return SEARCH_RECENT_AUTHORITY; }
	public int buildRouteIcon(TextView tv, String routeId, int viewType, boolean showTrolley) {
		// Small icons get no padding, and every other view type gets 4 on each side.
		tv.setPadding((viewType == MainActivity.ICON_SMALL ? 0 : 4), (viewType == MainActivity.ICON_SMALL ? 0 : 4), (viewType == MainActivity.ICON_SMALL ? 0 : 4), (viewType == MainActivity.ICON_SMALL ? 0 : 4));
		tv.setText("");
		return handleBusRoutes(tv, routeId, viewType, showTrolley);
	}
	
	/**
	 * Styles the view as an AC Transit badge and returns the agency colour as an opaque ARGB int
	 * for the caller to use. Only ICON_LARGE gets the large drawable and sizes, and any other view
	 * type takes the small ones. Ids of up to three characters, such as "NL1", get 24 or 16, while
	 * longer ones such as "800X" drop to 20 or 15 so they still fit.
	 */
	public static int handleBusRoutes(TextView tv, String routeId, int viewType, boolean showTrolley) {
		tv.setBackgroundResource(viewType == MainActivity.ICON_LARGE ? R.drawable.ac_transit : R.drawable.ac_transit_small);
		tv.setText(routeId);
		if (routeId.length() > 3) {
			tv.setTextSize(viewType == MainActivity.ICON_LARGE ? 20 : 15);
		} else {
			tv.setTextSize(viewType == MainActivity.ICON_LARGE ? 24 : 16);
		}
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		return 0xff006B54;		
	}
	
	/**
	 * Returned when no group is mapped, so callers get an empty string rather than null.
	 */
	static final String NOGROUP = "";
	
	static final Set<String> rails;
    static
    {
        // The set is built empty and made unmodifiable, so getVehType reports BUS for every route.
        Set<String> railSet = new HashSet<String>();
        railSet.addAll(Arrays.asList(new String[] { }));
        rails = Collections.unmodifiableSet(railSet);
    }

    Map<String, String> mDirGroupLookup = new HashMap<String, String>();
	
	public Map<String, String> getDirectionGroupLookup() { return mDirGroupLookup; }
	
	String getDirectionGroup(String id, String routeId) {
		String tmp = String.format("%s~%s", routeId, id);
		return mDirGroupLookup.containsKey(tmp) ? mDirGroupLookup.get(tmp) : NOGROUP;
	}
	/**
	 * LEFT maps to this_way and RIGHT to that_way, and the fallback after the switch also gives
	 * that_way.
	 */
	public int getStringResourceForColumn(Column which) {
		switch (which) {
		case LEFT:
			return R.string.this_way;
		case RIGHT:
			return R.string.that_way;
		}
		return R.string.that_way;
	}
	/**
	 * The test is a case-sensitive substring match: a group such as "southbound" or "eastbound"
	 * goes RIGHT, while anything else, including NOGROUP, goes LEFT.
	 */
	public Column getDirectionColumn(String id, String routeId) {
    	String gid = getDirectionGroup(id, routeId);
    	// note by doing it this way, if trips for a route are moving in only one direction
    	// (say northward), we'll show it as "this way"
    	return (gid.contains("south") || gid.contains("east")) ? Column.RIGHT : Column.LEFT;
	}
	public VehType getVehType(String routeId) { return rails.contains(routeId) ? VehType.TRAIN : VehType.BUS ; }
	public String trimDirection(String direction) {
		return direction;
	}
	public String trimRoute(String route) {
		return route;
	}

	public static final String AUTHORITY = "com.brarenor.quickmuni.actransitprovider";
	public static final String SEARCH_RECENT_AUTHORITY = "com.brarenor.quickmuni.MuniSearchProvider";
	public static final String PACKAGE = "com.brarenor.quickmuni";
	public static final String ALARM_SERVICE = "com.brarenor.quickmuni.AlarmService";
	public static final String URL_SYSTEM_MAP = "file:///android_asset/system_map_tiles/9tile.html";
	public static final String URL_OWL_MAP = "file:///android_asset/owl_map.png";
	public static final String NAME = "actransit";
	public static final String NICE_NAME = "AC Transit";
	/**
	 * A new empty list is returned on each call, so this agency offers no system maps.
	 */
	public List<SystemMap> getSystemMaps() { return new ArrayList<SystemMap>(); }
	public Class<?> getAlarmService() { return AlarmService.class; }
	public String getAlarmServiceClassString() { return ALARM_SERVICE; }
	public Class<?> getAlarmActivatedClass() { return OneMoreBeerActivity.class; }

    /**
     * Agencies are ordered by NAME, here "actransit". A non-Agency argument fails the cast.
     */
    public int compareTo(Object another) {
        return this.getName().compareTo(((Agency) another).getName());
	}
    public String toString() { return this.getNiceName(); }
	public String getPrebuiltDbResource() {
		return "actransit.dat";
	}

	@Override
	public boolean useStopNumber() {
		return true;
	}
}
