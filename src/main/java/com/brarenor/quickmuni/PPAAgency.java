/*
 * Supplies the agency-specific rules for one transit system through one shared instance: how
 * direction titles are split into inbound and outbound columns and trimmed, how a route tag
 * becomes a text icon, which provider authority, prebuilt database file and alarm classes to use,
 * and how raw stop titles are normalized. cleanStopTitle collapses spaces, strips side and
 * stop-letter suffixes, applies the stationTweaks spelling table, and reorders the two street
 * names so each corner ends up with one title. The URI lookup table and the direction-group map
 * are instance state that is handed in or filled from outside and shared through INSTANCE.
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

public class PPAAgency implements Agency {
    public static final String NAME = "ppa";
    public static final String NICE_NAME = "Port Authority";
    public static final String SEARCH_RECENT_AUTHORITY = "com.brarenor.quickmuni.MuniSearchProvider";

    static final String NOGROUP = "";
    static final Set<String> rails;
    static {
        Set<String> rs = new HashSet<>();
        // The list is empty, so rails holds no tags and getVehType returns BUS for every route.
        rs.addAll(Arrays.<String>asList());
        rails = Collections.unmodifiableSet(rs);
    }
    public static final String PACKAGE = "com.brarenor.quickmuni";
    public static final String ALARM_SERVICE = "com.brarenor.quickmuni.AlarmService";

    public static final String AUTHORITY = "com.brarenor.quickmuni.ppaprovider";

    public static final String t_past = " past ";

    public static final String URL_OWL_MAP         = "file:///android_asset/owl_map.png";
    public static final String URL_SYSTEM_MAP      = "file:///android_asset/system_map_tiles/9tile.html";

    // Corrections for misspelled or inconsistently written stop names.
    static final Map<String, String> stationTweaks;
    /**
     * These separators carry a space on each side, so cleanStopTitle only splits on whole words;
     * "Batavia" is never split on "at".
     */
    public final static String ampersand = " & ";
    public final static String t_at      = " at ";
    public final static String t_opp     = " opp ";
    static {
        // Lookups are exact, whole-title matches and run twice in cleanStopTitle, before and after
        // the street names are reordered; several keys may map to one value, as with the two
        // Library entries.
        Map<String, String> st = new HashMap<String, String>();
        st.put("Brown Pl & East Pittsburgh-McKeesport Blvd", "Brown Pl & E. Pittsburgh-McKeesport Blvd");
        st.put("Castle #2 & Homeville", "Castle #2 & Homeville Rd");
        st.put("Cedar Ave & East Ohio", "Cedar Ave & East Ohio St");
        st.put("Centre & Neville ramp", "Centre & Neville Ramp");
        st.put("Century (Spring Hill Suites) & Mountianview Dr", "Century (Spring Hill Suites) & Mountainview Dr");
        st.put("Century Dr & Sams Club Drvwy", "Century Dr & Sam's Club Drvwy");
        st.put("Chartiers Ave & Municipal (Sheriden Station)", "Chartiers Ave & Municipal (Sheraden Station)");
        st.put("Churchland St. & Wardsons St", "Churchland St & Wardsons St");
        st.put("CK studios Drvwy & Forbes rd", "CK Studios Drvwy & Forbes Rd");
        st.put("Connie Dr & Jacks Run Dr", "Connie Dr & Jacks Run Rd");
        st.put("Crawford run & Freeport Rd", "Crawford Run & Freeport Rd");
        st.put("Creedmore & Freedom Ave", "Creedmoor & Freedom Ave");
        st.put("CurtiS St & Frankstown Rd", "Curtis St & Frankstown Rd");
        st.put("Demarillac Home & Stanton Ave", "DeMarillac Home & Stanton Ave");
        st.put("Devilliers St & Webster", "Devilliers St & Webster Ave");
        st.put("Duncan & Peebles Rd", "Duncan Ave & Peebles Rd");
        st.put("Duquesne Blvd & Library", "Duquesne Blvd & Library Pl");
        st.put("Duquesne Blvd & Library Place", "Duquesne Blvd & Library Pl");
        st.put("Duquesne Blvd & Wylie", "Duquesne Blvd & Wylie Ave");
        st.put("East Hills Dr & Park Hill", "East Hills Dr & Park Hill Dr");
        st.put("East Hills Dr & Wilner", "East Hills Dr & Wilner Dr");
        st.put("East Ohio St & James", "East Ohio St & James St");
        st.put("Eliza St & Glencairn", "Eliza St & Glencairn St");
        st.put("Essen St & Sunset", "Essen St & Sunset Ave");
        st.put("Finance St ( East Busway) & Homewood Ave", "Finance St (East Busway) & Homewood Ave");
        st.put("Floence Pl & Washington Rd", "Florence Pl & Washington Rd");
        st.put("Forbes Ave & Northhumberland St", "Forbes Ave & Northumberland St");
        st.put("Forward Ave & Murray", "Forward Ave & Murray Ave");
        st.put("Fremont Ave ( nearside) & Lincoln Ave", "Fremont Ave & Lincoln Ave");
        st.put("Gabriels Parking Lot & Terminus", "Gabriel's Parking Lot & Terminus");
        st.put("Gateway View Plaza steps & W. Carson St", "Gateway View Plaza & W. Carson St");
        st.put("Glenhurst & Mifflin Rd", "Glenhurst Rd & Mifflin Rd");
        st.put("Good Shepherd Church & Old William Hwy Penn", "Good Shepherd Church & Old William Penn Hwy");
        st.put("Grand Ave & Nevillle Metals", "Grand Ave & Neville Metals");
        st.put("Greentre & Lindsay Rd", "Greentree Rd & Lindsay");
        st.put("Greentree Rd & Manilla", "Greentree Rd & Manilla Ave");
        st.put("Greentree Rd & Manorview", "Greentree Rd & Manorview Rd");
        st.put("Greentree Rd & Virginia Mansion", "Greentree Rd & Virginia Mansions");
        st.put("Hampton st & Highland Ave", "Hampton St & Highland Ave");
        st.put("Hemlock Dr & Laurel Oak DR", "Hemlock Dr & Laurel Oak Dr");
        st.put("Hemlock Dr & Luarel Oak Dr", "Hemlock Dr & Laurel Oak Dr");
        st.put("Highland Ave & Jackson st", "Highland Ave & Jackson St");
        st.put("Hodil Dr & Thompson Run Rd", "Hodil Rd & Thompson Run Rd");
        st.put("Hope & Swallow Hill Rd", "Hope Hollow & Swallow Hill Rd");
        st.put("Hulton Rd & Kirkpatrick", "Hulton Rd & Kirkpatrick Dr");
        st.put("Hulton Rd & Linloln Dr", "Hulton Rd & Lincoln Dr");
        st.put("Hulton Rd & the Fairways", "Hulton Rd & The Fairways");
        st.put("Hutchinson & Savannah Ave", "Hutchinson Ave & Savannah Ave");
        st.put("Hutchinson Ave & Savannah", "Hutchinson Ave & Savannah Ave");
        st.put("IdlewoodAve & Noblestown Rd", "Idlewood Ave & Noblestown Rd");
        st.put("Inglenook & Oakwood St", "Inglenook Pl & Oakwood St");
        st.put("Interboro Ave & Mifflin", "Interboro Ave & Mifflin Rd");
        st.put("James & Pittsburgh St", "James St & Pittsburgh St");
        st.put("Josephine St & S 18th St", "Josephine St & S. 18th St");
        st.put("Kane Blvd & Our Lady of Grace", "Kane Blvd & Our Lady of Grace Church");
        st.put("Lewis run Rd & Southwestern Health Center", "Lewis Run Rd & Southwestern Health Center");
        st.put("Liberty Ave & Millvale", "Liberty Ave & Millvale Ave");
        st.put("Lincoln & Verona Blvd", "Lincoln Ave & Verona Blvd");
        st.put("Lysle Blvd & Market st", "Lysle Blvd & Market St");
        st.put("Marshall Rd & Perrysville Ave", "Marshall Ave & Perrysville Ave");
        st.put("Mathias & South Side Ave", "Mathias St & South Side");
        st.put("MCCLEARY ST + BROWNLEE", "McCleary St & Brownlee");
        st.put("McKeesport Transportation Center Bay #2", "McKeesport Transportation Center");
        st.put("McKeesport Transportation Ctr Bay #1", "McKeesport Transportation Center");
        st.put("McKnight Rd & North HIlls Village (North Entrance)", "McKnight Rd & North Hills Village (North Entrance)");
        st.put("McKnight Rd & Siebert RD", "McKnight Rd & Siebert Rd");
        st.put("Mifflin & Whitaker St", "Mifflin Ave & Whitaker St");
        st.put("Mill Dr. & State St", "Mill Dr & State St");
        st.put("Morningside & Stanton Ave", "Morningside Ave & Stanton Ave");
        st.put("Morrowfield & Murray Ave", "Morrowfield Ave & Murray Ave");
        st.put("Moyhend & Pittsburgh St", "Moyhend St & Pittsburgh St");
        st.put("O'hern St & Perrysville Ave", "O'Hern St & Perrysville Ave");
        st.put("Old William Penn Hwy & Roth", "Old William Penn Hwy & Roth Dr");
        st.put("Palm Garden & South Busway", "Palm Garden Station & South Busway");
        st.put("Parkway rd & Peebles Rd", "Parkway Rd & Peebles Rd");
        st.put("Penn & Trenton Ave", "Penn Ave & Trenton Ave");
        st.put("Pioneer Ave ramp & South Busway", "Pioneer Ave Ramp & South Busway");
        st.put("Rebecca Ave & Swissvale", "Rebecca Ave & Swissvale Ave");
        st.put("Robinson & Terrace St", "Robinson St & Terrace St");
        st.put("S 18th St & Sarah St", "S. 18th St & Sarah St");
        st.put("S 18th St & St Patrick St", "S. 18th St & St Patrick St");
        st.put("S. Main St & Wabash st", "S. Main St & Wabash St");
        st.put("Summerdale & Windgap", "Summerdale & Windgap Ave");
        st.put("WalMart Drvwy & Warren Dr", "Walmart Drvwy & Warren Dr");
        stationTweaks = Collections.unmodifiableMap(st);
    }

    /**
     * The constructor is private, so INSTANCE is the only object; the provider and callers share
     * its URI table and direction-group map.
     */
    public static final PPAAgency INSTANCE = new PPAAgency();

    private PPAAgency() {
    }

    @Override
    public boolean isDirectionOutbound(String direction) {
        // A null direction is never outbound; any other text counts as outbound unless it mentions
        // downtown or oakland in any case, e.g. "To Oakland" gives false and "To Mt Lebanon" gives
        // true.
        return direction != null &&
               ! direction.toLowerCase().contains("downtown") &&
               ! direction.toLowerCase().contains("oakland");
    }

    @Override
    public String cleanRouteDescription(String route, String desc) {
        return desc;
    }

    @Override
    public String getPrebuiltDbResource(){
        return "PPA.dat";
    }

    /**
     * Replaced as a whole by setUriLookup; until then it is an empty table, so getUri returns null
     * for every match code.
     */
    private SparseArray<Uri> mLookupTable = new SparseArray<Uri>();

    @Override
    public Uri getUri(int match) {
        return mLookupTable.get(match);
    }

    @Override
    public void setUriLookup(SparseArray<Uri> lookupTable) {
        mLookupTable = lookupTable;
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
    public int buildRouteIcon(TextView textView, String routeTag, int sizeDim, boolean bUseOutbound){
        // Small icons get no padding; every other size gets 4 on each side. The text is cleared
        // before handleBusRoutes sets it again.
        int pad = sizeDim == MainActivity.ICON_SMALL ? 0 : 4;
        textView.setPadding(pad,pad,pad,pad);
        textView.setText("");
        return handleBusRoutes(textView, routeTag, sizeDim, bUseOutbound);
    }

    public static int handleBusRoutes(TextView textView, String routeTag, int sizeDim, boolean bUseOutbound){
        // Only ICON_LARGE gets the large drawable; any other size constant falls to the small one.
        textView.setBackgroundResource(sizeDim == MainActivity.ICON_LARGE ? R.drawable.ac_transit : R.drawable.ac_transit_small);
        textView.setText(routeTag);
        int textSize;
        // Tags longer than three characters get smaller text so they fit: "P10X" at large size is
        // drawn at 20, "28X" at 24; at other sizes the values are 15 and 16.
        if (routeTag.length() > 3)
            textSize = sizeDim == MainActivity.ICON_LARGE ? 20 : 15;
        else
            textSize = sizeDim == MainActivity.ICON_LARGE ? 24 : 16;
        textView.setTextSize(textSize);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        // The same fixed color value is returned for every route tag.
        return 0xff006b54;
    }

    @Override
    public boolean useStopNumber() {
        return false;
    }

    /**
     * Starts empty; getDirectionGroupLookup hands out this live map, so entries put there by
     * callers are what getDirectionGroup later finds.
     */
    Map<String, String> mDirGroupLookup = new HashMap<>();
    @Override
    public Map<String, String> getDirectionGroupLookup() {
        return mDirGroupLookup;
    }
    String getDirectionGroup(String dir, String routeTag) {
        String group;
        // Keys are the route tag and direction joined by a tilde, e.g. "61C~Inbound"; a missing
        // key yields NOGROUP.
        String key = String.format("%s~%s", routeTag, dir);
        if (mDirGroupLookup.containsKey(key))
            group = mDirGroupLookup.get(key);
        else group = NOGROUP;
        return group;
    }

    @Override
    public int getStringResourceForColumn(Column column) {
        // LEFT maps to the inbound label and any other column to the outbound label.
        return column == Column.LEFT ? R.string.inbound : R.string.outbound;
    }

    @Override
    public Column getDirectionColumn(String title, String routeTag) {
        // Only titles starting with "outbound" (case-insensitive, using the app locale) go to the
        // right column; everything else, including titles with no direction word, goes left.
        if (title.toLowerCase(MainActivity.mLocale).startsWith("outbound"))
            return Column.RIGHT;
        else
            return Column.LEFT;
    }

    @Override
    public VehType getVehType(String routeTag) {
        VehType type;
        if (rails.contains(routeTag))
            type = VehType.TRAIN;
        else
            type = VehType.BUS;
        return type;
    }

    @Override
    public String trimDirection(String localTitle) {
        // An empty route tag is passed because getDirectionColumn looks only at the title.
        if (getDirectionColumn(localTitle, "") == Column.RIGHT) {
            // Drops "Outbound " (nine characters), e.g. "Outbound to Oakland" becomes "to
            // Oakland"; titles of nine characters or fewer are returned unchanged.
            if (localTitle.length() > 9)
                localTitle = localTitle.substring(9);
        } else {
            // Drops the first eight characters, which fits "Inbound " exactly: "Inbound to
            // Downtown" becomes "to Downtown". Titles of eight characters or fewer stay as they
            // are.
            if (localTitle.length() > 8)
                localTitle = localTitle.substring(8);
        }
        return localTitle;
    }

    @Override
    public String trimRoute(String routeTag) {
        return routeTag;
    }

    @Override
    public int compareTo(Object o) {
        // Agencies sort by their short name; the cast throws ClassCastException if o is not an
        // Agency.
        return getName().compareTo(((Agency) o).getName());
    }

    @Override
    public String toString() {
        return getNiceName();
    }

    @Override public Class<?> getAlarmService() {
        return AlarmService.class;
    }

    @Override public String getAlarmServiceClassString() {
        return PPAAgency.ALARM_SERVICE;
    }

    @Override
    public Class<?> getAlarmActivatedClass() {
        return OneMoreBeerActivity.class;
    }

    @Override
    public List<SystemMap> getSystemMaps() {
        // A new empty list on each call, so this agency offers no system maps.
        return new ArrayList<SystemMap>();
    }

    @Override
    public String cleanStopTitle(String input) {
        String result;
        try {
            // A null input makes replaceAll throw, and the catch returns the null unchanged.
            result = input.replaceAll("  ", " ").trim();
        } catch (NullPointerException e) {
            return input;
        }
        try {
            // Side markers are removed before the table lookup so that their variants match the
            // same key.
            result = result.replaceAll(" \\(nearside\\)", "");
            result = result.replaceAll(" \\(farside\\)", "");
            result = result.replaceAll("Monroeville\\-Trestle", "Monroeville Trestle");

            // First lookup: corrects titles whose raw form is a key, e.g. "Forward Ave & Murray"
            // becomes "Forward Ave & Murray Ave".
            if (stationTweaks.containsKey(result))
                result = stationTweaks.get(result);

            // The test ignores case but the cut is always seven characters, the length of " stop
            // a", so "Wood St Station Stop A" becomes "Wood St Station".
            if (result.toLowerCase().endsWith(" stop a"))
                result = result.substring(0, result.length() - 7);
            if (result.toLowerCase().endsWith(" stop b"))
                result = result.substring(0, result.length() - 7);
            if (result.toLowerCase().endsWith(" stop c"))
                result = result.substring(0, result.length() - 7);
            if (result.toLowerCase().endsWith(" stop d"))
                result = result.substring(0, result.length() - 7);

            // Put the two cross-street names in sorted order, joined by " & ".
            int iAmp = result.indexOf(ampersand);
            // Reorders only when the separator appears exactly once and not at the start; titles
            // with two ampersands are left as they are.
            if (iAmp > 0 && iAmp == result.lastIndexOf(ampersand)) {
                String[] names = new String[2];
                names[0] = result.substring(0, iAmp);
                names[1] = result.substring(iAmp + ampersand.length());
                // Arrays.sort compares strings by character code, so upper-case letters come
                // before lower-case ones and the order does not depend on locale.
                Arrays.sort(names);
                result = names[0] + ampersand + names[1];
            }

            // " at " pairs are sorted the same way but rejoined with " & ", e.g. "Murray Ave at
            // Forward Ave" becomes "Forward Ave & Murray Ave", the same title the ampersand form
            // gives.
            int iAt = result.indexOf(t_at);
            if (iAt > 0 && iAt == result.lastIndexOf(t_at)) {
                String[] names = new String[2];
                names[0] = result.substring(0, iAt);
                names[1] = result.substring(iAt + t_at.length());
                Arrays.sort(names);
                result = names[0] + ampersand + names[1];
            }

            // Like the " at " step, " opp " titles become sorted " & " pairs, so a stop across the
            // street shares the corner's title.
            int iOpp = result.indexOf(t_opp);
            if (iOpp > 0 && iOpp == result.lastIndexOf(t_opp)) {
                String[] names = new String[2];
                names[0] = result.substring(0, iOpp);
                names[1] = result.substring(iOpp + t_opp.length());
                Arrays.sort(names);
                result = names[0] + ampersand + names[1];
            }

            // Same for " past ": "Penn Ave past Trenton Ave" becomes "Penn Ave & Trenton Ave".
            int iPast = result.indexOf(t_past);
            if (iPast > 0 && iPast == result.lastIndexOf(t_past)) {
                String[] names = new String[2];
                names[0] = result.substring(0, iPast);
                names[1] = result.substring(iPast + t_past.length());
                Arrays.sort(names);
                result = names[0] + ampersand + names[1];
            }

            // Second lookup catches titles that only match a key after reordering: "Murray at
            // Forward Ave" sorts to "Forward Ave & Murray", which maps to "Forward Ave & Murray
            // Ave".
            if (stationTweaks.containsKey(result))
                result = stationTweaks.get(result);
        } catch (NullPointerException e) {
            // last ditch
        }

        return result;
    }
}
