/*
 * Describes the LA Metro Rail agency to the rest of the app through the Agency interface, as a
 * single shared object reached through INSTANCE. Static tables are built once when the class
 * loads: route labels and colors, the direction titles that belong in the right column, and
 * station-name merges. The title, column and icon methods read these tables. Instance state is
 * limited to two things. The URI lookup table is replaced wholesale by setUriLookup. The
 * direction-group map is filled by callers through the live map that getDirectionGroupLookup
 * returns.
 */
package com.brarenor.quickmuni;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;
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

public class LAMetroRail implements Agency {

    /**
     * Starts empty, so getUri returns null for every id until setUriLookup installs a populated
     * table.
     */
    private SparseArray<Uri> mLookupTable = new SparseArray<Uri>();

    public static final String NAME = "lametro-rail";
    public static final String NICE_NAME = "LA Metro Rail";

    public static final String ALARM_SERVICE = "com.brarenor.quickmuni.AlarmService";

    static final String NOGROUP = "";

    /**
     * TRAIN or BUS in getVehType depends only on membership here; the set is read-only after the
     * static block below.
     */
    static final Set<String> rails;

    /**
     * colorMap and colorCode share the same route keys, 801 to 806. handleRailRoutes checks only
     * colorMap and then unboxes the colorCode value, so a key added to one map must be added to
     * the other.
     */
    static final Map<String, String> colorMap;
    static final Map<String, Integer> colorCode;

    /**
     * Keys are "routeId~direction", as built in getDirectionGroup. The map is handed out uncopied,
     * so entries added by callers are what getDirectionGroup later finds.
     */
    Map<String, String> mDirGroupLookup = new HashMap<String, String>(); // Route/Dir lookups

    public static final String PACKAGE = "com.brarenor.quickmuni";
    public static final String AUTHORITY = "com.brarenor.quickmuni.lametrorailprovider";
    public static final String SEARCH_RECENT_AUTHORITY = "com.brarenor.quickmuni.MuniSearchProvider";

    /**
     * The constructor is private, so this is the only instance; the provider and other callers
     * share it.
     */
    public static final LAMetroRail INSTANCE = new LAMetroRail();

    public static final String URL_OWL_MAP = "file:///android_asset/owl_map.png";
    public static final String URL_SYSTEM_MAP = "file:///android_asset/system_map_tiles/9tile.html";

    static {
        Set<String> railSet = new HashSet<String>();
        String[] railArr = {
        };
        railSet.addAll(Arrays.asList(railArr));
        rails = Collections.unmodifiableSet(railSet);
    }

    static {
        Map<String, String> labels = new HashMap<String, String>();
        labels.put("801", "BLU");
        labels.put("802", "RED");
        labels.put("803", "GRN");
        labels.put("804", "GLD");
        labels.put("805", "PUR");
        labels.put("806", "EXP");
        colorMap = Collections.unmodifiableMap(labels);

        Map<String, Integer> colors = new HashMap<String, Integer>();
        colors.put("801", 0xff0000cc); // blue
        colors.put("802", 0xffcc0000); // red
        colors.put("803", 0xff008800); // green
        colors.put("804", 0xffccbb00); // gold(roughly)
        colors.put("805", 0xff9900ff); // magenta
        colors.put("806", 0xff00ccff); // cyan
        colorCode = Collections.unmodifiableMap(colors);
    }

    /**
     * Matched exactly against full direction titles, route prefix included, so both the "LA" and
     * "La" spellings are listed.
     */
    static final Set<String> rightColumnDirections;

    static {
        Set<String> rightSet = new HashSet<String>();
        String[] rightTitles =
                {
                        "801 Downtown Long Beach Station",
                        "802 Union Station / Downtown LA",
                        "802 Union Station / Downtown La",
                        "803 Norwalk Station",
                        "804 Atlantic Station",
                        "805 Union Station / Downtown LA",
                        "805 Union Station / Downtown La",
                        "806 7th Street / Metro Center Station",
                };
        rightSet.addAll(Arrays.asList(rightTitles));
        rightColumnDirections = Collections.unmodifiableSet(rightSet);
    }


    /**
     * Maps platform-specific station names to one shared name, so the same station from different
     * lines shows a single title; keys must match exactly after cleanup.
     */
    static final Map<String, String> stationTweaks;

    static {
        Map<String, String> tweaks = new HashMap<String, String>();
        tweaks.put("7th Street / Metro Center Station - Metro Blue & Expo Lines", "7th Street / Metro Center Station");
        tweaks.put("7th Street / Metro Center Station - Metro Red & Purple Lines", "7th Street / Metro Center Station");

        tweaks.put("Willowbrook - Rosa Parks Station - Metro Blue Line", "Willowbrook - Rosa Parks Station");
        tweaks.put("Willowbrook - Rosa Parks Station - Metro Green Line", "Willowbrook - Rosa Parks Station");

        stationTweaks = Collections.unmodifiableMap(tweaks);
    }

    private LAMetroRail() {
    }

    @Override
    public Uri getUri(int lookupId) {
        // SparseArray.get returns null for an id with no entry.
        return mLookupTable.get(lookupId);
    }

    @Override
    public boolean isDirectionOutbound(final String dirTag) {
        if (dirTag == null) {
            return false;
        } else {
            // Matches "_1" anywhere in the tag, not only at the end; a null tag counts as inbound.
            return (dirTag.contains("_1"));
        }
    }

    @Override
    public String cleanRouteDescription(String route, String descr) {
        if (route != null) {
            // Drops the first six characters whenever route is non-null, whatever route holds. A
            // descr shorter than six characters makes substring throw
            // StringIndexOutOfBoundsException.
            return descr.substring(6);
        } else {
            return descr;
        }
    }

    // Alphabetize street corners: "Broadway / 3rd" -> "3rd / Broadway"; "3rd / Market" -> leave it
    static String alphabetizeStreetCorners(String stopName) {
        // Only names with exactly one " / " that is not at position 0 are reordered. Names with
        // two or more separators come back unchanged.
        int bar = stopName.indexOf(" / ");
        if (bar > 0 && bar == stopName.lastIndexOf(" / ")) {
            String[] parts = new String[2];
            parts[0] = stopName.substring(0, bar);
            parts[1] = stopName.substring(bar + 3);
            // Natural String order compares character codes. Digits sort before letters and
            // uppercase before lowercase, which is why "3rd" moves ahead of "Broadway".
            java.util.Arrays.sort(parts);
            stopName = parts[0] + " / " + parts[1];
            // The merge table is checked again because the reordered name may be a key that the
            // unsorted input was not.
            if (stationTweaks.containsKey(stopName)) {
                stopName = stationTweaks.get(stopName);
            }
        }
        return stopName;
    }

    @Override
    public String cleanStopTitle(String title) {
        try {
            // The regex replaces non-overlapping pairs in one pass, so a run of three spaces
            // becomes two rather than one.
            title = title.replaceAll("  ", " ");

            // Merges run before the "Station" test, so a merged name such as "7th Street / Metro
            // Center Station" keeps its order and is not sorted.
            if (stationTweaks.containsKey(title)) {
                title = stationTweaks.get(title);
            }

            try {
                if (!title.contains("Station")) // typically "* / *"
                {
                    title = alphabetizeStreetCorners(title);
                }
            } catch (NullPointerException e) {
                // does nothing
            }

        } catch (NullPointerException e) {
        }

        // A null title makes replaceAll throw NullPointerException, which the outer catch
        // swallows, so null comes back as null.
        return title;
    }

    @Override
    public void setUriLookup(SparseArray<Uri> uriLookup) {
        // Stores the caller's table itself rather than a copy; later changes the caller makes to
        // it are seen by getUri.
        mLookupTable = uriLookup;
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
    public int buildRouteIcon(TextView routeIcon, String route, int size, boolean center) {
        // Small icons get no padding and every other size gets 4. The text is cleared here only to
        // be set again in handleRailRoutes.
        int pad = (size == MainActivity.ICON_SMALL) ? 0 : 4;
        routeIcon.setPadding(pad, pad, pad, pad);
        routeIcon.setText("");

        return handleRailRoutes(routeIcon, route, size, center);
    }

    public static int handleRailRoutes(TextView routeIcon, String route, int size, boolean center) {
        // ICON_LARGE gets 20 and every other size, small included, gets 15.
        routeIcon.setTextSize((size == MainActivity.ICON_LARGE) ? 20.0f : 15.0f);
        routeIcon.setTextColor(0xffffffff);
        routeIcon.setGravity(Gravity.CENTER);

        int bkgColor;
        // Known routes show their short label and their own color. For any other route, including
        // null, the route text is shown on the fallback background color 0xff006b54.
        if (colorMap.containsKey(route)) {
            routeIcon.setText(colorMap.get(route));
            bkgColor = colorCode.get(route);
        } else {
            routeIcon.setText(route);
            bkgColor = 0xff006b54;
        }

        final int railDrawableSolid = (size == MainActivity.ICON_LARGE) ?
                R.drawable.blank_round : R.drawable.bus_small;
        Drawable dRound = routeIcon.getContext().getResources().getDrawable(railDrawableSolid);
        // mutate gives this icon its own drawable state, so the tint does not spread to other
        // views loaded from the same resource.
        dRound.mutate();
        Drawable sDrawable = DrawableCompat.wrap(dRound);
        DrawableCompat.setTint(sDrawable, bkgColor);
        routeIcon.setBackgroundDrawable(sDrawable);
        // The color is returned so callers can match other views to the icon.
        return bkgColor;
    }

    @Override
    public Map<String, String> getDirectionGroupLookup() {
        return mDirGroupLookup;
    }

    String getDirectionGroup(String direction, String routeId) {
        // The key format must match the one used to fill mDirGroupLookup. For routeId "801" and
        // direction "X" the key is "801~X".
        String key = String.format("%s~%s", routeId, direction);
        if (mDirGroupLookup.containsKey(key)) {
            return mDirGroupLookup.get(key);
        } else {
            return NOGROUP;
        }
    }

    @Override
    public int getStringResourceForColumn(Column col) {
        // Only LEFT maps to north_west; RIGHT and any other value fall to south_east.
        switch (col) {
            case LEFT:
                return R.string.north_west;
            default:
                return R.string.south_east;
        }
    }

    @Override
    public Column getDirectionColumn(String title, String routeTag) {
        // The column depends only on title; any title not listed goes left.
        if (rightColumnDirections.contains(title)) {
            return Column.RIGHT;
        } else {
            return Column.LEFT;
        }
    }

    @Override
    public VehType getVehType(String id) {
        return (rails.contains(id)) ? VehType.TRAIN : VehType.BUS;
    }

    @Override
    public String trimDirection(String title) {
        // The " LA" fix comes first so both spellings display alike. Then four characters, a
        // three-digit route plus a space, are cut: "802 Union Station / Downtown La" gives "to
        // Union Station / Downtown LA".
        title = title.replace(" La", " LA");
        return "to " + title.substring(4);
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
        // A new empty list on every call; this agency offers no system maps.
        return new ArrayList<SystemMap>();
    }

    @Override
    public int compareTo(Object another) {
        // Agencies sort by their short name. An argument that is not an Agency throws
        // ClassCastException.
        return getName().compareTo(((Agency) another).getName());
    }

    @Override
    public String toString() {
        return getNiceName();
    }

    @Override
    public String getPrebuiltDbResource() {
        // Gives "lametro-rail.dat".
        return NAME + ".dat";
    }

    @Override
    public boolean useStopNumber() {
        return true;
    }

}
