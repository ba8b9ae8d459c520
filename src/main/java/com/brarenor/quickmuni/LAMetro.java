/*
 * Supplies a second agency's fixed settings and display rules through the Agency interface, via
 * the shared INSTANCE. Stop titles lose doubled spaces and pass through the stationTweaks table.
 * Unless a title names a Station, its two cross streets are also put in alphabetical order around
 * " / ". Directions are split into columns by whether they start with East or South, and every
 * route icon gets the same background and color. The URI table and direction group map are mutable
 * state that callers fill through setUriLookup and getDirectionGroupLookup.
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

public class LAMetro implements Agency
{
    public static final String NAME = "lametro";
    public static final String NICE_NAME = "LA Metro Buses";
    public static final String PACKAGE = "com.brarenor.quickmuni";
    public static final String AUTHORITY = "com.brarenor.quickmuni.lametroprovider";
    public static final String SEARCH_RECENT_AUTHORITY = "com.brarenor.quickmuni.MuniSearchProvider";
    public static final String ALARM_SERVICE = "com.brarenor.quickmuni.AlarmService";

    public static final String URL_OWL_MAP = "file:///android_asset/owl_map.png";
    public static final String URL_SYSTEM_MAP = "file:///android_asset/system_map_tiles/9tile.html";

    public static final LAMetro INSTANCE = new LAMetro();

    // No agency group
    static final String NOGROUP="";

    private SparseArray<Uri> mLookupTable = new SparseArray<Uri>();
    /**
     * Keys have the form "routeTag~dir", as built by getDirectionGroup. getDirectionGroupLookup
     * hands out this map itself for callers to fill.
     */
    Map<String, String> mDirGroupLookup = new HashMap<String, String>();


    static final Set<String> rails;
    static final Map<String, String> stationTweaks;
    static {
        final Set<String> railSet = new HashSet<String>();
        railSet.addAll(Arrays.asList(new String[]{
                }));
        rails = Collections.unmodifiableSet(railSet);

        final Map<String, String> stopMap = new HashMap<String, String>();
        // Matched against the whole title in cleanStopTitle before any sorting, and again in
        // alphabetizeStreetCorners after a sort.
        stopMap.put ("7th Street / Metro Center Station - Metro Blue & Expo Lines",
                     "7th Street / Metro Center Station");
        stationTweaks = Collections.unmodifiableMap(stopMap);
    }
    private LAMetro ()
    {}

    public Uri getUri (int card) {
        return mLookupTable.get(card);
    }

    @Override
    public boolean isDirectionOutbound(final String dirId) {
        // Only ids ending in _0 count as outbound; a null id does not.
        return (dirId == null) ? false : dirId.endsWith("_0");
    }

    public String cleanRouteDescription(String routeTag, String desc) {
        // A null tag keeps the given description. Otherwise the description is ignored, and tags
        // under 5 characters get a prefix: "720" becomes "Route 720", while "12345" stays "12345".
        return (routeTag != null) ? ((routeTag.length() < 5) ? "Route " + routeTag : routeTag) : desc;
    }

    static String alphabetizeStreetCorners(String title) {
        final String ampersand = " / ";
        // The separator is 3 characters, hence substring(amp+3). With no separator, a leading one
        // or more than one, the title comes back untouched and no tweak is looked up.
        int amp = title.indexOf(ampersand);
        if (amp > 0) {
            if (amp == title.lastIndexOf (ampersand)) {
                String cornerAr[] = new String[] {title.substring (0, amp), title.substring (amp+3)};

                Arrays.sort (cornerAr);
                title = cornerAr[0];
                title += ampersand + cornerAr[1];
                // The tweak table is checked against the sorted form only when a sort happened.
                if (stationTweaks.containsKey(title)) {
                    title = stationTweaks.get(title);
                }
            }
        }
        return title;
    }
    public String cleanStopTitle(String title) {
        try {
            // A single pass turns each pair of spaces into one. A null title throws here and is
            // returned as null by the catch below.
            title = title.replaceAll ("  ", " ");

            // begin by applying simple translations
            if (stationTweaks.containsKey(title)) {
                title = stationTweaks.get(title);
            }
            // Titles naming a Station skip the corner sort, which keeps the order a tweak
            // produced.
            if (!title.contains("Station"))
                title = alphabetizeStreetCorners(title);
        } catch (NullPointerException x) {
            // not a big deal anyway
        }
        return title;

    }

    public void setUriLookup(SparseArray <Uri> lookup) {
        mLookupTable = lookup;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getNiceName() {
        return NICE_NAME;
    }

    @Override
    public String getDBAuthority() {
        return AUTHORITY;
    }

    @Override
    public String getPackage() {
        return PACKAGE;
    }

    @Override
    public String getSearchRecentAuthority() {
        return SEARCH_RECENT_AUTHORITY;
    }

    @Override
    public boolean useStopNumber() {
        return true;
    }

    @Override
    public int buildRouteIcon(TextView v, String tag, int iconSize, boolean lookupColor) {
        // Small icons get no padding and other sizes get 4. The text is cleared here and then
        // reset by handleBusRoutes, whose color is returned.
        int drawablePadding = (iconSize == MainActivity.ICON_SMALL) ? 0 : 4;
        v.setPadding(drawablePadding, drawablePadding, drawablePadding, drawablePadding);
        v.setText("");
        return handleBusRoutes (v, tag, iconSize, lookupColor);
    }

    public static int handleBusRoutes(TextView v, String routeTag, int iconSize, boolean lookupColor) {
        int color;
        // Every tag gets the same background and returned color. Only the font size varies, and it
        // is smaller for tags longer than three characters.
        v.setBackgroundResource((iconSize == MainActivity.ICON_LARGE) ? R.drawable.ac_transit : R.drawable.ac_transit_small);
        color = -16749740;
        v.setText(routeTag);
        if (routeTag.length() > 3)
            v.setTextSize((iconSize == MainActivity.ICON_LARGE) ? 20.0f : 15.0f);
        else
            v.setTextSize((iconSize == MainActivity.ICON_LARGE) ? 24.0f : 16.0f);
        v.setTextColor(Color.WHITE);
        v.setGravity (Gravity.CENTER);
        return color;
    }

    public Map<String, String> getDirectionGroupLookup() {
        return mDirGroupLookup;
    }
    String getDirectionGroup (String dir, String routeTag)
    {
        String key = String.format("%s~%s", routeTag, dir);
        if (mDirGroupLookup.containsKey (key))
            return mDirGroupLookup.get (key);
        else
            return NOGROUP;
    }

    public int getStringResourceForColumn (Column col) {
        int resId;
        // LEFT maps to the north/west label and every other column to south/east, matching
        // getDirectionColumn.
        switch (col) {
            case LEFT:
                resId = R.string.north_west;
                break;
            default:
                resId = R.string.south_east;
                break;
        }
        return resId;
    }

    public Column getDirectionColumn (final String dirId, final String routeId) {
        getDirectionGroup(dirId, routeId);
        // The prefix tests are case-sensitive. "South to Downtown" goes RIGHT, while "North to
        // ...", "West to ..." or any other text goes LEFT.
        if (dirId.startsWith("East to") ||
            dirId.startsWith("South to"))
            return Column.RIGHT;
        else
            return Column.LEFT;
    }

    public VehType getVehType (final String routeTag) {
        return (rails.contains(routeTag)) ? VehType.TRAIN : VehType.BUS;
    }

    @Override
    public String trimDirection (String dir) {
        // Direction and route names are shown exactly as given.
        return dir;
    }

    @Override
    public String trimRoute(String route) {
        return route;
    }

    @Override
    public Class<?> getAlarmService() {
        return AlarmService.class;
    }

    @Override
    public String getAlarmServiceClassString() {
        return ALARM_SERVICE;
    }

    @Override
    public Class<?> getAlarmActivatedClass() {
        return OneMoreBeerActivity.class;
    }

    @Override
    public List<SystemMap> getSystemMaps() {
        // Returns a fresh empty list on every call.
        return new ArrayList<SystemMap>();
    }

    @Override
    public int compareTo(Object another) {
        // Orders agencies by getName; a non-Agency argument throws ClassCastException.
        return getName().compareTo(((Agency) another).getName());
    }

    @Override
    public String toString() {
        return getNiceName();
    }

    @Override
    public String getPrebuiltDbResource() {
        return "lametro.dat";
    }
}
