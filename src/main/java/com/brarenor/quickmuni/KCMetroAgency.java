/*
 * Supplies one transit agency's fixed settings and display rules to the rest of the app through
 * the Agency interface, as the single shared INSTANCE. Stop titles pass through cleanStopTitle,
 * which rewrites abbreviations, applies the stationTweaks table and orders a corner's two cross
 * streets, so both orderings of a two-street corner read the same. Route tags become colored icons
 * in buildRouteIcon. Direction strings are sorted into LEFT or RIGHT columns by their leading word
 * and shortened by trimDirection. The URI table and the direction group map are mutable state that
 * callers fill through setUriLookup and getDirectionGroupLookup.
 */
package com.brarenor.quickmuni;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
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

public class KCMetroAgency implements Agency
{
    public static final String NAME = "1";
    public static final String NICE_NAME = "King Co. Metro";
    public static final String PACKAGE = "com.brarenor.quickmuni";
    public static final String AUTHORITY = "com.brarenor.quickmuni.kcmetroprovider";
    public static final String SEARCH_RECENT_AUTHORITY = "com.brarenor.quickmuni.MuniSearchProvider";
    public static final String ALARM_SERVICE = "com.brarenor.quickmuni.AlarmService";

    public static final String URL_OWL_MAP = "file:///android_asset/owl_map.png";
    public static final String URL_SYSTEM_MAP = "file:///android_asset/system_map_tiles/9tile.html";

    /**
     * The private constructor makes this the only instance, so all callers share its URI table and
     * direction group map.
     */
    public static final KCMetroAgency INSTANCE = new KCMetroAgency();

    // No agency group
    static final String NOGROUP="";

    /**
     * Corner separator; cleanStopTitle relies on its length of 3 in substring(amp+3).
     */
    static final public String ampersand = " & ";

    /**
     * Maps an int card key to a content URI. setUriLookup replaces the whole table, and getUri
     * returns null for a key the table lacks.
     */
    private SparseArray<Uri> mLookupTable = new SparseArray<Uri>();
    /**
     * Keys have the form "routeTag~dir", as built in getDirectionGroup. getDirectionGroupLookup
     * hands out this live map.
     */
    Map<String, String> mDirGroupLookup = new HashMap<String, String>();


    /**
     * Built empty below, so getVehType reports BUS for every route tag.
     */
    static final Set<String> rails;
    /**
     * Exact-match rewrites of whole stop titles. They are looked up both before and after the
     * corner streets are sorted, so a key can match either the cleaned title as it arrives or its
     * sorted form.
     */
    static final Map<String, String> stationTweaks;
    static {
        final Set<String> railSet = new HashSet<String>();
        railSet.addAll(Arrays.asList(new String[]{
                }));
        rails = Collections.unmodifiableSet(railSet);

        final Map<String, String> stopMap = new HashMap<String, String>();
        stopMap.put (",Madison St & Summit Ave", "Madison St & Summit Ave");
        stopMap.put ("128 ST SE & McCollum P&R", "128th St SE & McCollum P&R");
        stopMap.put ("132 AV S IN LOOP & Lake Meridian P&R", "132nd Ave S Loop & Lake Meridian P&R");
        stopMap.put ("Broadway E & E Jefferson St", "Broadway & E Jefferson St");
        stopMap.put ("Broadway E & E Terrace St", "Broadway & E Terrace St");
        stopMap.put ("Denny Way & Dexter Ave N", "Denny Way & Dexter Ave");
        stopMap.put ("Denny Way & Fairview Ave N", "Denny Way & Fairview Ave");
        stopMap.put ("Railroad Avenue Southeast Ave SE & SE Northern St", "Railroad Ave SE & SE Northern St");
        stopMap.put ("Rainier Ave S & S South Frontenac Street St", "Rainier Ave S & S Frontenac St");
        stationTweaks = Collections.unmodifiableMap(stopMap);
    }

    private KCMetroAgency ()
    {}

    public String getPrebuiltDbResource () {
        return "1.dat";
    }

    public Uri getUri (int card) {
        return mLookupTable.get(card);
    }

    @Override
    public boolean isDirectionOutbound(final String dirId) {
        // True when the id contains a 0 anywhere; a null id counts as not outbound. This test is
        // separate from getDirectionColumn, which reads the direction's text instead.
        return (dirId == null) ? false : dirId.contains("0");
    }

    public String cleanRouteDescription(String routeTag, String desc) {
        return desc;
    }

    public String cleanStopTitle(String title) {
        // A null title makes replaceAll throw; the catch returns the null unchanged.
        try {
            title = title.replaceAll (" Sr ", " SR ");
        } catch (NullPointerException e) {
            return title;
        }

        try {
            // Drops a bay suffix, so "Transit Center - Bay 4" becomes "Transit Center".
            title = title.replaceAll (" \\- Bay [0-9A-Z]+", "");
            title = title.replaceAll ("Park & Ride", "P&R");
            title = title.replaceAll ("Maple Vally", "Maple Valley");
            // A single pass turns each pair of spaces into one, so a run of three spaces becomes
            // two.
            title = title.replaceAll ("  ", " ");

            if (stationTweaks.containsKey(title)) {
                title = stationTweaks.get(title);
            }

            // put the two cross streets of a corner in alphabetical order
            int amp = title.indexOf(ampersand);
            // Sorts only when there is exactly one separator and some text before it; titles
            // naming several corners keep their order.
            if (amp > 0 && amp == title.lastIndexOf (ampersand)) {
                String cornerAr[] = new String[] {title.substring (0, amp), title.substring (amp+3)};

                // Uses plain String ordering, so "Pine St & 3rd Ave" becomes "3rd Ave & Pine St"
                // because digits sort before letters.
                Arrays.sort (cornerAr);
                title = cornerAr[0];
                title += ampersand + cornerAr[1];
            }

            if (stationTweaks.containsKey(title)) {
                title = stationTweaks.get(title);
            }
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
        return false;
    }

    @Override
    public int buildRouteIcon(TextView v, String tag, int iconSize, boolean lookupColor) {
        // Small icons get no padding and all other sizes get 4 on each side. The text is cleared
        // here before handleBusRoutes sets the tag.
        int drawablePadding = (iconSize == MainActivity.ICON_SMALL) ? 0 : 4;
        v.setPadding(drawablePadding, drawablePadding, drawablePadding, drawablePadding);
        v.setText("");
        // Returns the color that handleBusRoutes picked, for the caller to use.
        return handleBusRoutes (v, tag, iconSize, lookupColor);
    }

    public static int handleBusRoutes(TextView v, String routeTag, int iconSize, boolean lookupColor) {
        int color;
        // Branch order matters: digits-only tags are tested first, then single-character tags,
        // then tags ending in E. So "545" takes the first branch, "B" the second and "12E" the
        // third, while a lone "E" still takes the second.
        if (TextUtils.isDigitsOnly(routeTag)) {
            v.setBackgroundResource((iconSize == MainActivity.ICON_LARGE) ? R.drawable.ac_transit : R.drawable.ac_transit_small);
            color = -16749740;
        } else if (routeTag.length() == 1) {
            v.setBackgroundResource((iconSize == MainActivity.ICON_LARGE) ? R.drawable.bus_expr : R.drawable.bus_expr_small);
            color = -12529080;
        } else if (routeTag.endsWith("E")) {
            v.setBackgroundResource((iconSize == MainActivity.ICON_LARGE) ? R.drawable.bus_ltd : R.drawable.bus_ltd_small);
            color = -10088175;
        } else {
            v.setBackgroundResource((iconSize == MainActivity.ICON_LARGE) ? R.drawable.bus : R.drawable.bus_small);
            color = -16749740;
        }
        v.setText(routeTag);
        // Tags longer than three characters get a smaller font: 20 instead of 24 on large icons,
        // and 15 instead of 16 otherwise.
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
    /**
     * Returns NOGROUP when the "routeTag~dir" key is absent.
     */
    String getDirectionGroup (String dir, String routeTag)
    {
        // With %s, a null route or direction becomes the text null, giving keys such as
        // "null~Outbound".
        String key = String.format("%s~%s", routeTag, dir);
        if (mDirGroupLookup.containsKey (key))
            return mDirGroupLookup.get (key);
        else
            return NOGROUP;
    }

    public int getStringResourceForColumn (Column col) {
        int resId;
        // Any column other than LEFT maps to the outbound string.
        switch (col) {
            case LEFT:
                resId = R.string.inbound;
                break;
            default:
                resId = R.string.outbound;
                break;
        }
        return resId;
    }

    public Column getDirectionColumn (final String dirId, final String routeId) {
        // A case-insensitive prefix test in the app's locale. "Outbound to Downtown" goes RIGHT;
        // anything else, including an empty id, goes LEFT. A null dirId throws.
        return (dirId.toLowerCase(MainActivity.mLocale).startsWith ("outbound")) ? Column.RIGHT : Column.LEFT;
    }

    public VehType getVehType (final String routeTag) {
        return (rails.contains(routeTag)) ? VehType.TRAIN : VehType.BUS;
    }

    @Override
    public String trimDirection (String dir) {
        // Cuts the leading word by a fixed count: 9 characters for RIGHT, which fits "Outbound ",
        // and 8 for LEFT, which fits "Inbound ". So "Outbound to Downtown" becomes "to Downtown".
        // A LEFT string with any other wording that is longer than 8 characters still loses its
        // first 8.
        if (getDirectionColumn(dir, "") == Column.RIGHT)
            return (dir.length() > 9) ? dir.substring(9) : dir;
        else
            return (dir.length() > 8) ? dir.substring(8) : dir;
    }

    @Override
    public String trimRoute(String route) {
        // Removes a trailing " Line" of 5 characters, so "Red Line" becomes "Red".
        return route.endsWith(" Line") ? route.substring (0, route.length()-5) : route;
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
        // Orders agencies by getName; an argument that is not an Agency throws ClassCastException.
        return getName().compareTo(((Agency) another).getName());
    }

    @Override
    public String toString() {
        return getNiceName();
    }

}
