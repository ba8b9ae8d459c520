/*
 * Supplies the SF Muni specifics behind the Agency interface as one shared object, INSTANCE: fixed
 * names and authorities, the rail route set, route icon styling, direction column mapping and
 * trimming, and stop title cleanup. Route icons go from buildRouteIcon to the rail or bus styler,
 * and both set the view's background and return a display color. Stop titles pass through
 * cleanStopTitle, which rewrites a few phrases, strips a direction suffix, looks the result up in
 * stationTweaks, puts the two street names in alphabetical order and looks it up again. The
 * id-to-Uri table starts empty and is replaced wholesale by setUriLookup.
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

/**
 * Has a single instance, INSTANCE, because the constructor is private; the only mutable state is
 * the Uri table and the direction group map.
 */
public class MuniAgency implements Agency {

	/**
	 * Exact route strings that getVehType reports as trains, e.g. "KT" is a train while "kt" or
	 * "38" is a bus; the set is unmodifiable after this block.
	 */
	static final Set<String> rails;
	static {
		Set<String> tmp = new HashSet<String>();
		tmp.addAll(Arrays.asList("F","J","K","L","M","N","T","KT"));
		rails = Collections.unmodifiableSet(tmp);
	}

	static public final String ampersand = " & ";
	/**
	 * Exact-match map from raw or half-cleaned stop titles to display titles, consulted twice by
	 * cleanStopTitle: once before the street names are sorted and once after. A key therefore
	 * catches a title in its raw order, its sorted order, or both. Values are used as final, and
	 * most keep their two street names in alphabetical order.
	 */
	static final Map<String, String> stationTweaks;
	static {
		final Map<String, String> tmp = new HashMap<String, String>();

		tmp.put("Castro Mb-S/SB & Market", "Castro St & Market St");
		tmp.put("16th St & Market St", "Market St & Noe St");
		tmp.put("18th St & Right Of Way", "18th St & Church St");
		tmp.put("14th St & Church St", "Church St & Market St");
		tmp.put("17th St & Castro St", "Castro St & Market St");
		tmp.put("18th St & 3rd St","18th St & Third St");
		tmp.put("20th St & 3rd St","20th St & Third St");
		tmp.put("Third Street & 20th St","20th St & Third St");
		tmp.put("22nd St & 3rd St","22nd St & Third St");
		tmp.put("20th St & Third Street","20th St & Third St");
		tmp.put("23rd St & Third Street","23rd St & Third St");
		tmp.put("Third Street & 23rd St","23rd St & Third St");
		tmp.put("23rd St & 3rd St","23rd St & Third St");
		tmp.put("Carrol Ave & Third Street","Carroll Ave & Third St");		
		tmp.put("Carroll Ave & Third Street","Carroll Ave & Third St");
		tmp.put("Third Street & Carroll Ave","Carroll Ave & Third St");
		tmp.put("Evans Ave & Third Street","Evans Ave & Third St");
		tmp.put("Third Street & Evans Ave","Evans Ave & Third St");
		tmp.put("Gene Friend Wy & Third Street","Gene Friend Wy & Third St");		
		tmp.put("Third Street & Gene Friend Wy","Gene Friend Wy & Third St");		
		tmp.put("Gilman Ave & Third Street","Gilman Ave & Third St");
		tmp.put("Third Street & Gilman Ave","Gilman Ave & Third St");
		tmp.put("Hudson/Innes Ave & Third Street","Hudson/Innes Ave & Third St");
		tmp.put("Third Street & Hudson/Innes Ave","Hudson/Innes Ave & Third St");
		tmp.put("Kirkwood/La Salle & Third Street","Kirkwood/La Salle & Third St");
		tmp.put("Third Street & Kirkwood/La Salle","Kirkwood/La Salle & Third St");
		tmp.put("Le Conte Ave. & Third Street","Le Conte Ave & Third St");
		tmp.put("Le Conte Ave & Third Street","Le Conte Ave & Third St");
		tmp.put("Third Street & Le Conte Ave","Le Conte Ave & Third St");
		tmp.put("Marin St. & Third Street","Marin St & Third St");
		tmp.put("Marin St. & Third St","Marin St & Third St");
		tmp.put("Marin St & Third Street","Marin St & Third St");
		tmp.put("Third Street & Marin St","Marin St & Third St");
		tmp.put("Mariposa St. & Third Street","Mariposa St & Third St");
		tmp.put("Mariposa St & Third Street","Mariposa St & Third St");
		tmp.put("Third Street & Mariposa St","Mariposa St & Third St");
		tmp.put("Mission Rock St. & Third Street","Mission Rock St & Third St");
		tmp.put("Mission Rock St & Third Street","Mission Rock St & Third St");
		tmp.put("Oakdale/Palou & Third Street","Oakdale/Palou & Third St");
		tmp.put("Third Street & Oakdale/Palou","Oakdale/Palou & Third St");
		tmp.put("Paul Ave & Third Street","Paul Ave & Third St");
		tmp.put("Revere/Shafter & Third Street","Revere/Shafter & Third St");
		tmp.put("Third Street & Revere/Shafter","Revere/Shafter & Third St");
		tmp.put("Third Street & Van Dyke Ave","Third St & Van Dyke Ave");
		tmp.put("Third Street & Williams Ave","Third St & Williams Ave");

		// Each street here appears in both orders. "Bayview St & 3rd St" is caught by the first
		// lookup, while "3rd St & Bayview St" is already the sorted form, since '3' sorts before
		// 'B', and is caught by the second lookup.
		tmp.put("3rd St & Bayview St","Bayview St & Third St");
		tmp.put("3rd St & Brannan St","Brannan St & Third St");		
		tmp.put("3rd St & Cargo Way","Cargo Way & Third St");		
		tmp.put("3rd St & Carroll Ave","Carroll Ave & Third St");		
		tmp.put("3rd St & Evans Ave","Evans Ave & Third St");		
		tmp.put("3rd St & Fitzgerald Ave","Fitzgerald Ave & Third St");		
		tmp.put("3rd St & Gene Friend Way","Gene Friend Wy & Third St");		
		tmp.put("3rd St & Gene Friend Wy","Gene Friend Wy & Third St");
		tmp.put("3rd St & Gilman Ave","Gilman Ave & Third St");
		tmp.put("Gilman Ave & 3rd St","Gilman Ave & Third St");
		tmp.put("3rd St & Hudson Ave","Hudson Ave & Third St");
		tmp.put("3rd St & Innes Ave","Innes Ave & Third St");		
		tmp.put("3rd St & Kirkwood Ave","Kirkwood Ave & Third St");		
		tmp.put("3rd St & La Salle Ave","La Salle Ave & Third St");		
		tmp.put("3rd St & Mission Rock St","Mission Rock St & Third St");	
		tmp.put("Third Street & Mission Rock St","Mission Rock St & Third St");							
		tmp.put("3rd St & Oakdale Ave","Oakdale Ave & Third St");							
		tmp.put("3rd St & Palou Ave","Palou Ave & Third St");		
		tmp.put("3rd St & Paul Ave","Paul Ave & Third St");		
		tmp.put("3rd St & Revere Ave","Revere Ave & Third St");		
		tmp.put("3rd St & Salinas Ave","Salinas Ave & Third St");		
		tmp.put("3rd St & Van Dyke Ave","Third St & Van Dyke Ave");		
		tmp.put("3rd St & Williams Ave","Third St & Williams Ave");
		tmp.put("3rd St & Williams","Third St & Williams Ave");
		tmp.put("Bayview St & 3rd St","Bayview St & Third St");
		tmp.put("Brannan St & 3rd St","Brannan St & Third St");		
		tmp.put("Cargo Way & 3rd St","Cargo Way & Third St");		
		tmp.put("Carroll Ave & 3rd St","Carroll Ave & Third St");		
		tmp.put("Evans Ave & 3rd St","Evans Ave & Third St");		
		tmp.put("Fitzgerald Ave & 3rd St","Fitzgerald Ave & Third St");		
		tmp.put("Gene Friend Way & 3rd St","Gene Friend Wy & Third St");		
		tmp.put("Gene Friend Wy & 3rd St","Gene Friend Wy & Third St");		
		tmp.put("Gilman Ave & 3rd St","Gilman Ave & Third St");
		tmp.put("Hudson Ave & 3rd St","Hudson Ave & Third St");
		tmp.put("Innes Ave & 3rd St","Innes Ave & Third St");		
		tmp.put("Kirkwood Ave & 3rd St","Kirkwood Ave & Third St");		
		tmp.put("La Salle Ave & 3rd St","La Salle Ave & Third St");		
		tmp.put("Mission Rock St & 3rd St","Mission Rock St & Third St");	
		tmp.put("Third Street & Mission Rock St & 3rd St","Mission Rock St & Third St");							
		tmp.put("Oakdale Ave & 3rd St","Oakdale Ave & Third St");							
		tmp.put("Palou Ave & 3rd St","Palou Ave & Third St");		
		tmp.put("Paul Ave & 3rd St","Paul Ave & Third St");		
		tmp.put("Revere Ave & 3rd St","Revere Ave & Third St");		
		tmp.put("Salinas Ave & 3rd St","Salinas Ave & Third St");		
		tmp.put("Van Dyke Ave & 3rd St","Third St & Van Dyke Ave");		
		tmp.put("Williams Ave & 3rd St","Third St & Williams Ave");
		tmp.put("Williams & 3rd St","Third St & Williams Ave");
		
		tmp.put("14 Ave & Clement","14th Ave & Clement St");
		tmp.put("13th St. & Ave H","13th St & Ave H");
		tmp.put("19 Ave & Juda St","19th Ave & Judah St");
		tmp.put("23rd St & Pennsylvania Ave","23rd St & Pennsylvania Ave");
		tmp.put("23 St & Pennsylvania Ave","23rd St & Pennsylvania Ave");
		tmp.put("24STPOTR","24th St & Potrero Ave");
		tmp.put("24st. & South Van Ness","24th St & South Van Ness Ave");
		tmp.put("25 St & Pennsylvania","25th St & Pennsylvania Ave");
		tmp.put("25 St & Pennsylvania Ave","25th St & Pennsylvania Ave");
		tmp.put("25th Ave & Dakota","25th Ave & Dakota St");
		tmp.put("4th & Townsend","4th St & Townsend St");
		tmp.put("4th Street & King St","4th St & King St");
		tmp.put("4th Street & King Street","4th St & King St");
		// Both house numbers map to one combined title, so these stops display under the same
		// name.
		tmp.put("513 Parnassus Ave","500/513 Parnassus Ave");
		tmp.put("500 Parnassus Ave","500/513 Parnassus Ave");
		tmp.put("655 John Muir Ave","655 John Muir Dr");
		tmp.put("Alemany At St Mary'S Park Overpass","Alemany Blvd at St Mary's Park");
		tmp.put("Alemany Blvd & Flosom St","Alemany Blvd & Folsom St");
		tmp.put("Ashbury St & Fredrick St","Ashbury St & Frederick St");
		tmp.put("Amber & Duncan","Amber Dr & Duncan St");
		tmp.put("BOWLLIN0","Bowley St & El Camino Del Mar");
		tmp.put("Bowllin0","Bowley St & El Camino Del Mar");
		tmp.put("Bowley & Lincoln","Bowley St & Lincoln Blvd");
		tmp.put("Bowley Ave & Lincoln Blvd","Bowley St & Lincoln Blvd");
		tmp.put("Bay St. & Divisadero St","Bay St & Divisadero St");
		tmp.put("Beach St & Divisadero","Beach St & Divisadero St");
		tmp.put("Bayshore & Sunnydale","Bayshore Blvd & Sunnydale Ave");
		tmp.put("Bayshore & Sunnydale","Bayshore Blvd & Sunnydale Ave");
		tmp.put("Bay Shore Blvd & Sunnydale Ave.","Bayshore Blvd & Sunnydale Ave");
		tmp.put("Bay Shore Blvd & Campbell Ave","Bayshore Blvd & Campbell Ave");
		tmp.put("Bay Shore Blvd & Jerrold Ave","Bayshore Blvd & Jerrold Ave");
		tmp.put("Bay Shore Blvd & Leland Ave","Bayshore Blvd & Leland Ave");
		tmp.put("Bay Shore Blvd & Silver Ave","Bayshore Blvd & Silver Ave");
		tmp.put("Beal & Howard","Beale St & Howard St");
		tmp.put("Bealemst & Howard St","Beale St & Howard St");
		tmp.put("Bodsworth Rd & Field Rd","Bosworth Rd & Field Rd");
		tmp.put("Broadway & Columbus","Broadway & Columbus Ave");
		tmp.put("California & Park Presidio","California St & Park Presidio Blvd");
		tmp.put("California St & Park Presidio","California St & Park Presidio Blvd");
		tmp.put("Carter & Geneva Ave","Carter St & Geneva Ave");
		tmp.put("Clarendon Ave & Laguna Honda Bl.","Clarendon Ave & Laguna Honda Bl");
		tmp.put("Crespi & Gonzalez","Crespi Dr & Gonzalez St");
		tmp.put("Diamond Heights & Diamond St","Diamond Heights Blvd & Diamond St");
		tmp.put("Diamond Heights Bl & Portola Dr","Diamond Heights Blvd & Portola Dr");
		tmp.put("Diamond Heights Blvd & Duncan","Diamond Heights Blvd & Duncan St");
		tmp.put("Diamond Heights Blvd Gold Mine","Diamond Heights Blvd & Gold Mine");
		tmp.put("Diamond Hts & Duncan","Diamond Heights Blvd & Duncan St");
		tmp.put("Diamond Hts Blvd & Portola Dr","Diamond Heights Blvd & Portola Dr");
		tmp.put("Diamond Hts Bl & Portola Dr","Diamond Heights Blvd & Portola Dr");
		tmp.put("Diamond Heights Blvd & Gold Minets Bl & Portola Dr","Diamond Hts Blvd & Portola Dr");
		tmp.put("Embarcadero Station Arr","Embarcadero Station");
		tmp.put("Embarcadero & Sansome St","Embarcadero & Sansome St");
		tmp.put("Embarcadero & Folsom St","Embarcadero & Folsom St");
		tmp.put("Embarcadero Folsom St","Embarcadero & Folsom St");
		tmp.put("Faifax Ave & Newhall St","Fairfax Ave & Newhall St");
		tmp.put("Foerster St. & Monterey Blvd","Foerster St & Monterey Blvd");
		tmp.put("Geary Blvd & St Joseph'S Ave","Geary Blvd & St Joseph's Ave");
		tmp.put("Geneva St. & Schwerin St.","Geneva Ave & Schwerin St");
		tmp.put("Genevaave & Mission St","Geneva Ave & Mission St");
		tmp.put("Gnvaterm","Geneva Terminal");
		tmp.put("Howth St & Niagra Ave","Howth St & Niagara Ave");
		tmp.put("Jones & McAllister St.","Jones St & McAllister St");
		tmp.put("Junipero Serra & Sloat Blvd","Junipero Serra Blvd & Sloat Blvd");
		tmp.put("Lake Merced & Lake Merced Hills","Lake Merced & Lake Merced Hill");
		tmp.put("Market & Steuart","Market St & Steuart St");
		tmp.put("Market St & South Van Ness Av","Market St & South Van Ness Ave");
		tmp.put("Mission St & S. Van Ness Ave","Mission St & South Van Ness Ave");
		tmp.put("North Point & Van Ness","North Point St & Van Ness Ave");
		tmp.put("Ocean Ave & San Jose St","Ocean Ave & San Jose Ave");
		tmp.put("Phelan Loop At Sfcc","Phelan Loop");
		tmp.put("Sf General Hospital","SF General Hospital");
		tmp.put("Treasure Island Gate","Treasure Island Main Gate");
		tmp.put("Us Post Office","U.S. Post Office");
		tmp.put("Us101 Offramp Alexander Drive","U.S. 101 Offramp & Alexander Dr");
		tmp.put("Vicente St & West Portal Dr","Vicente St & West Portal Ave");

		tmp.put("414 Roosevelt Way","414/415 Roosevelt Way");
		tmp.put("415 Roosevelt Way","414/415 Roosevelt Way");

		tmp.put("5th St & Stevenson","5th St & Stevenson St");

		tmp.put("3800 San Bruno Ave","3800/3801 San Bruno Ave");
		tmp.put("3801 San Bruno Ave","3800/3801 San Bruno Ave");

		tmp.put("7th Ave. & Cabrillo","7th Ave & Cabrillo St");

		tmp.put("Addison St & Diamond Heights","Addison St & Diamond Heights Blvd");

		tmp.put("C. Chavez St & Connecticut St","Cesar Chavez St & Connecticut St");
		tmp.put("C. Chavez St & Folsom St","Cesar Chavez St & Folsom St");
		tmp.put("C. Chavez St & Harrison St","Cesar Chavez St & Harrison St");
		tmp.put("C. Chavez St & South Van Ness Ave","Cesar Chavez St & South Van Ness Ave");

		tmp.put("16 Th St & South Van Ness","16th St & South Van Ness Ave");
		tmp.put("18 Th St & South Van Ness","18th St & South Van Ness Ave");
		tmp.put("18th St & South Van Ness","18th St & South Van Ness Ave");
		tmp.put("20 Th St & South Van Ness","20th St & South Van Ness Ave");
		tmp.put("20th St & South Van Ness","20th St & South Van Ness Ave");
		tmp.put("22th St & South Van Ness","22nd St & South Van Ness Ave");
		tmp.put("22nd St & South Van Ness","22nd St & South Van Ness Ave");
		tmp.put("24th St. & South Van Ness","24th St & South Van Ness Ave");

		tmp.put("Fulton St & Park Presidio","Fulton St & Park Presidio Blvd");
		
		stationTweaks = Collections.unmodifiableMap(tmp);
	}

	/**
	 * Passed as the route argument to getDirectionColumn, which does not read its route.
	 */
	static final String NOGROUP = "";

	/**
	 * Asset URLs, listed with their icons by getSystemMaps.
	 */
	static public final String URL_SYSTEM_MAP = "file:///android_asset/system_map_tiles/9tile.html";
	static public final String URL_OWL_MAP = "file:///android_asset/owl_map.png";

	static public final String NAME = "sf-muni";
	static public final String NICE_NAME = "SF Muni";
	static public final String PACKAGE = "com.brarenor.quickmuni";
	/**
	 * Both provider authorities are built from PACKAGE, so changing PACKAGE changes them too.
	 */
	static public final String AUTHORITY = PACKAGE + ".muniprovider";
	static public final String SEARCH_RECENT_AUTHORITY = PACKAGE + ".MuniSearchProvider";

	static public final String ALARM_SERVICE = PACKAGE+".AlarmService";

	/**
	 * Created eagerly when the class loads.
	 */
	static public final MuniAgency INSTANCE = new MuniAgency();

	private MuniAgency() {}

	/**
	 * Id-to-Uri table read by getUri; SparseArray.get returns null for an id that was never put.
	 * setUriLookup swaps in the caller's array rather than copying it.
	 */
	private SparseArray<Uri> mLookupTable = new SparseArray<Uri>();
	@Override
	public Uri getUri(int id) {
		return mLookupTable.get(id);
	}
	@Override
	public boolean isDirectionOutbound(String direction) {
		// A null direction counts as inbound; any other string is outbound when it contains "_O"
		// anywhere.
		return direction == null ? false : direction.contains("_O");
	}

	@Override
	public void setUriLookup(SparseArray<Uri> uriLookup) {
		// Keeps the caller's array, so later changes the caller makes to it show up in getUri.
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
	public String cleanRouteDescription(String route, String description) {
		// Returns the description unchanged and ignores route.
		return description;
	}
	/**
	 * Styles the view as a route icon and returns the route's display color.
	 */
	@Override
	public int buildRouteIcon(TextView tv, String routeNumber,
			int viewType, boolean selected) {
		// Any nonzero viewType gets padding 4, while the full-size drawables below are chosen only
		// when viewType is exactly ICON_LARGE.
		int pad = viewType == MainActivity.ICON_SMALL ? 0 : 4;
		tv.setPadding(pad,pad,pad,pad);
		// Clears any earlier label first, because the J, K, L, M, N and T branches never set text
		// and a reused view would otherwise keep an old bus number.
		tv.setText("");
		// Single-character routes and "KT" go to the rail styler. For example, "5" goes there too,
		// but '5' matches no case and falls through to the bus styler. An empty route has length 0
		// and goes to the bus styler.
		return routeNumber.length() == 1 || routeNumber.equals("KT") ? 
				MuniAgency.handleRailRoutes(tv, routeNumber, viewType, selected) : 
					MuniAgency.handleBusRoutes(tv, routeNumber, viewType, selected);
	}
	/**
	 * Picks the style from the first character only, so "KT" is styled as K. K and T share the
	 * line_kt drawables but return different colors. Callers must pass a non-empty route, since
	 * substring(0,1) throws on an empty string.
	 */
	public static int handleRailRoutes(TextView tv, String routeNumber, int viewType, boolean selected) {
		int color;
		switch (routeNumber.substring(0,1).toCharArray()[0]) {
		case 'J':
			color = 0xFFEAA315;
			tv.setBackgroundResource(viewType == MainActivity.ICON_LARGE ? R.drawable.line_j
					: R.drawable.line_j_small);
			break;
		case 'K':
			color = 0xFF6FA3BB;
			tv.setBackgroundResource(viewType == MainActivity.ICON_LARGE ? R.drawable.line_kt
					: R.drawable.line_kt_small);
			break;
		case 'L':
			color = 0xFF800080;
			tv.setBackgroundResource(viewType == MainActivity.ICON_LARGE ? R.drawable.line_l
					: R.drawable.line_l_small);
			break;
		case 'M':
			color = 0xFF008000;
			tv.setBackgroundResource(viewType == MainActivity.ICON_LARGE ? R.drawable.line_m
					: R.drawable.line_m_small);
			break;
		case 'N':
			color = 0xFF2D3B94;
			tv.setBackgroundResource(viewType == MainActivity.ICON_LARGE ? R.drawable.line_n
					: R.drawable.line_n_small);
			break;
		case 'T':
			color = 0xFF800000;
			tv.setBackgroundResource(viewType == MainActivity.ICON_LARGE ? R.drawable.line_kt
					: R.drawable.line_kt_small);
			break;
		// Any other first character, such as 'F' or a digit, gets bus styling, which also writes
		// the route as text.
		default:
			color = handleBusRoutes(tv, routeNumber, viewType, selected);
			break;
		}
		return color;
	}

	/**
	 * Tests run in order and the first match wins. "owl" is matched case-insensitively, while "R"
	 * and "X" are case-sensitive. A route containing both R and X gets the R style, and one
	 * containing "owl" gets the owl style even if it also has an R or X.
	 */
	public static int handleBusRoutes(TextView tv, String routeNumber, int viewType, boolean selected) {
		int color;
		if (routeNumber.toLowerCase().contains("owl")) {
			color = 0xFF505070;
			tv.setBackgroundResource(viewType == MainActivity.ICON_LARGE ? R.drawable.owl : R.drawable.owl_small);
		} else if (routeNumber.contains("R")) {
			color = 0xFF40D248;
			tv.setBackgroundResource(viewType == MainActivity.ICON_LARGE ? R.drawable.bus_ltd
					: R.drawable.bus_ltd_small);
		} else if (routeNumber.contains("X")) {
			color = 0xFF661111;
			tv.setBackgroundResource(viewType == MainActivity.ICON_LARGE ? R.drawable.bus_expr
					: R.drawable.bus_expr_small);
		} else {
			color = 0xFF808090;
			tv.setBackgroundResource(viewType == MainActivity.ICON_LARGE ? R.drawable.bus
					: R.drawable.bus_small);
		}
		// Routes 59, 60 and 61 are labelled "CC", the same mapping trimRoute uses. The background
		// has already been chosen from the original number.
		if ("59".equals(routeNumber) || "60".equals(routeNumber) || "61".equals(routeNumber))
			routeNumber = "CC";
		tv.setText(routeNumber);
		// Text size depends on the label length after the CC swap: a four-character label gets 20
		// or 15, while "CC" gets 24 or 16, depending on whether the icon is large.
		if (routeNumber.length() > 3) {
			tv.setTextSize(viewType == MainActivity.ICON_LARGE ? 20.0f : 15.0f);
		} else {
			tv.setTextSize(viewType == MainActivity.ICON_LARGE ? 24.0f : 16.0f);
		}
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		return color;
	}

	@Override
	public int getStringResourceForColumn(Column col) {
		// LEFT shows as inbound, and every other column shows as outbound.
		switch (col) {
		case LEFT:
			return R.string.inbound;
		default:
			return R.string.outbound;
		}
	}

	@Override
	public Column getDirectionColumn(String direction, String route) {
		// Only titles beginning with "Outbound" go to the right column; everything else goes left.
		// The route is ignored, and a null direction throws here, unlike isDirectionOutbound.
		return direction.startsWith("Outbound") ? Column.RIGHT : Column.LEFT;
	}

	/**
	 * Returned by reference, so every caller reads and changes the same map.
	 */
	Map<String,String> mDirGroupLookup = new HashMap<String, String>();
	@Override
	public Map<String,String> getDirectionGroupLookup() {	return mDirGroupLookup;	}

	@Override
	public VehType getVehType(String route) {
		return rails.contains(route) ? VehType.TRAIN : VehType.BUS;
	}

	@Override
	public String trimDirection(String direction) {
		// Drops the leading word and its space: 9 characters in the right column ("Outbound "), 8
		// otherwise ("Inbound "). For example, "Outbound to Ocean Beach" becomes "to Ocean Beach".
		// Any left-column title longer than 8 characters loses its first 8 characters whatever
		// they are. A title no longer than the prefix is returned as is.
		if (getDirectionColumn(direction,NOGROUP) == Column.RIGHT) {
			if (direction.length() > 9) direction = direction.substring(9);
		} else {
			if (direction.length() > 8) direction = direction.substring(8);
		}
		return direction;
	}

	@Override
	public String trimRoute(String routeNumber) {
		// Shows 59, 60 and 61 as "CC", the same label buildRouteIcon draws.
		return routeNumber.equals("59")||routeNumber.equals("60")||routeNumber.equals("61") ? "CC" : routeNumber;
	}

	@Override
	public Class<?> getAlarmService() {
		// The alarm service class and its fully qualified name in ALARM_SERVICE have to name the
		// same class.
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
		ArrayList<SystemMap> ret = new ArrayList<SystemMap>();
		// Builds a new list on each call, system map first and owl map second.
		ret.add(new SystemMap(R.string.map_system,URL_SYSTEM_MAP,R.drawable.icon_system_maps,50));
		ret.add(new SystemMap(R.string.map_owl,URL_OWL_MAP,R.drawable.icon_owl_map,100));
		return ret;
	}

	@Override
	public int compareTo(Object another) {
		// Orders agencies by their short name. Passing anything that is not an Agency throws
		// ClassCastException.
		return getName().compareTo(((Agency) another).getName());
	}

	@Override
	public String toString() {
		// Uses the display name rather than NAME.
		return getNiceName();
	}

	@Override
	public String getPrebuiltDbResource() {
		return "sfmuni.dat";
	}
	@Override
	public String cleanStopTitle(String stopDesc) {
		// replaceFirst takes a regex, but these patterns contain no metacharacters, so they match
		// literally and change only the first occurrence. Shortening "Park Presidio Blvd" is
		// undone for known stops by the table: "Fulton St & Park Presidio Blvd" becomes "Fulton St
		// & Park Presidio", and the first lookup maps it back to "Fulton St & Park Presidio Blvd".
		String clean1 = stopDesc.replaceFirst("The Embarcadero", "Embarcadero")
				.replaceFirst("16th Street", "16th St")
				.replaceFirst("4th Street", "4th St")
				.replaceFirst("Park Presidio Blvd", "Park Presidio");
		// If a NullPointerException is thrown inside this block, the title cleaned so far is
		// returned. A null stopDesc throws above, outside the try.
		try {
			int clipto = clean1.length();
			// Removes at most one suffix, trying " Inbound", then " Outbound", then " OB". For
			// example, "Market St & Noe St Inbound" becomes "Market St & Noe St".
			if (clean1.endsWith(" Inbound")) clipto -= " Inbound".length();
			else if (clean1.endsWith(" Outbound")) clipto -= " Outbound".length();
			else if (clean1.endsWith(" OB")) clipto -= " OB".length();
			clean1 = clean1.substring(0,clipto);
			// The first lookup uses the title in its raw order.
			if (stationTweaks.containsKey(clean1)) {
				clean1 = stationTweaks.get(clean1);
			}
			//
			// a & b vs b & a: order the two street names alphabetically
			//
			int loc = clean1.indexOf(ampersand);
			// Sorts only when there is exactly one " & " and it is not at the start. Titles with
			// no separator or with two or more keep their order. The sort is case-sensitive String
			// order, so digits come before capital letters.
			if (loc > 0 && loc == clean1.lastIndexOf(ampersand)) {
				String[] parts = new String[] {
						clean1.substring(0, loc),
						clean1.substring(loc+ampersand.length()) };
				// For example, "Church St & 14th St" becomes ["14th St", "Church St"].
				Arrays.sort(parts);
				// Rejoins the parts with the same " & " separator, so sorted titles match
				// sorted-form keys in stationTweaks.
				clean1 = new StringBuffer().append(parts[0]).append(ampersand)
						.append(parts[1]).toString();
			}
			// The second lookup catches keys written in sorted order; for example, "14th St &
			// Church St" becomes "Church St & Market St". The result is not sorted again, so the
			// table's value fixes the final order.
			if (stationTweaks.containsKey(clean1)) {
				clean1 = stationTweaks.get(clean1);
			}
		} catch (NullPointerException npe) { /* allow to go on, return clean1 */ }
		return clean1;
	}
	@Override
	public boolean useStopNumber() {
		// Always true for this agency.
		return true;
	}

}
