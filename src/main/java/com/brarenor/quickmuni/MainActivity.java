/*
 * Runs the app's main screen: a navigation drawer chooses among the arrivals, routes-and-maps and
 * saved-alarms panes, and each is shown in the main_pane container, while search, settings and
 * help are pushed on top with a back stack. Static collections hold the agencies of the active
 * region for the whole process and are rebuilt from the saved "region" preference when empty.
 * Arrival predictions for a street corner are read from each agency's content provider into a
 * CornerPredictionMap. onStart registers the Otto bus, the alarm broadcast receiver and the
 * connectivity receiver, and onStop releases all three. Region changes, the first-run welcome and
 * missing route data all end in handing control to another activity.
 */
package com.brarenor.quickmuni;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
	/**
	 * 30 * 1000 milliseconds, which is thirty seconds.
	 */
	static final int REPREDICT_INTERVAL = 30 * 1000;

	/**
	 * Screen density that converts dp to pixels. It stays 1 until setupActivityFirstTime sets it,
	 * and being static it keeps its value across rotations, when that setup is skipped.
	 */
	static float PIXEL_FACTOR = 1f;

	// toolbar elevation, in dp
	static final float TOOLBAR_ELEVATION_DP = 4.0f;

	// permissions
	static final int S_PERMISSION_LOCATION = 1;
	static final int S_PERMISSION_SDCARD = 2;

	/**
	 * Parsed once, when the class loads, from the SDK level string of the running device.
	 */
	static final int api = Integer.valueOf(Build.VERSION.SDK);
	static int default_alarm = 1;

	/**
	 * Set in setupActivityFirstTime when the screen is at least 600 dp wide. For example, 1200
	 * pixels at density 2 gives 600 dp, so the device counts as a tablet.
	 */
	static boolean sIsTablet = false;
	/**
	 * Reset to the display density on every onCreate, whatever the saved state.
	 */
	static float scale = 2;
	/**
	 * Taken from the application configuration in onCreate, so it is null until the first
	 * MainActivity is created.
	 */
	public static Locale mLocale = null;

	/**
	 * Process-wide agency registry shared with other components. addAgency keeps these three
	 * collections in step by agency name, and the linked types keep the order in which agencies
	 * were added.
	 */
	static Set<Agency> sAgency;
	public static Map<String, Agency> sAgencyByName;
	public static Map<String, Agency> sAllAgenciesByName;

	/**
	 * Stays null until restoreAgencies finds a saved region. setupDrawer and
	 * onRequestPermissionsResult check for null before using it.
	 */
	static Region sActiveRegion = null;
	static {
		sAgency = new LinkedHashSet<Agency>();
		sAgencyByName = new LinkedHashMap<String, Agency>();
		sAllAgenciesByName = new LinkedHashMap<String, Agency>();
	}

	/**
	 * The app's own PreferenceManager class. The Android one is always written with its full
	 * package name in this class.
	 */
	public PreferenceManager mPrefsManager;
	private ActionBar mActionBar;
	private DrawerLayout mDrawerLayout;
	private NavigationView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;
	List<MenuItem> mMenuItems = new ArrayList<MenuItem>();
	/**
	 * Listeners told by refreshClicked after the agency caches are cleared. Being a HashSet, it
	 * holds each listener once and gives no calling order.
	 */
	Set<RefreshHandler> mRefreshListeners = new HashSet<RefreshHandler>();

	/**
	 * Recomputed on every onResume from the tablet flag and the current orientation.
	 */
	boolean mIsLandscapeTablet = false;

	/**
	 * Fragment with no container view, added under the tag "modelFragment" on a fresh start and
	 * found again by that tag after a rotation.
	 */
	private FragmentModel mModel; // this fragment will have all the important
									// data so we don't have to load it twice.

	ArrayList<NavItem> mData = new ArrayList<NavItem>();
	public static final int ICON_SMALL = 0;
	public static final int ICON_LARGE = 1;

	/**
	 * Keys have the form "agencyName//routeTag", as built in highlightRoute, and each maps to a
	 * page number.
	 */
	Map<String, Integer> mRouteLookup = new HashMap<String, Integer>();
	/**
	 * -1 means no pane is selected yet, so the first selectDrawerItem call for any pane switches
	 * fragments.
	 */
	int mPosition = -1;

	/**
	 * Lets haveLocationPermission show the system prompt once. handleNewRegionEvent sets it back
	 * to true, so a new region may ask again.
	 */
	boolean mMayAskForLocation = true;

	public static final long DAYS_TO_REFRESH_STOP_CACHE = 1;

	static final int SECONDS_BETWEEN_REFRESHES = 30;

	static final int SECONDS_STALE_GRACE_PERIOD = 30;
	static final int BORDERLINE_STALE = 30 * 1000;

	/**
	 * Compared with the stored whats-new level. Because greetUser stores exactly this value, the
	 * greeting shows only while the stored level is lower.
	 */
	static final int GREET_LEVEL = 15;

	String mTitleBarText = "";

	/**
	 * Returns true only when storage permission is already granted. Otherwise it starts an
	 * asynchronous request and returns false at once, and the answer arrives later in
	 * onRequestPermissionsResult under S_PERMISSION_SDCARD.
	 */
	boolean haveSDCardPermission() {
		boolean bPermission = true;

		// Check permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Log.w("Quicky", "## Show rationale here!");
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						S_PERMISSION_SDCARD);
			} else {
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						S_PERMISSION_SDCARD);
			}

			bPermission = false;
		}

		return bPermission;
	}

	/**
	 * Returns true only when fine location is granted. Otherwise it returns false, asking the
	 * system only if mMayAskForLocation allows. The user's answer comes back through
	 * onRequestPermissionsResult, which connects location when permission is granted.
	 */
	boolean haveLocationPermission() {
		boolean bPermission = true;

		// Check permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {

			// Once asked, later calls, such as those made on each onResume, return false without
			// prompting again.
			if(!mMayAskForLocation) {
				// Permission NOT granted
				bPermission = false;
			} else {
				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.ACCESS_FINE_LOCATION)) {
					Log.w("Quicky", "## Show rationale here!");
					ActivityCompat.requestPermissions(this,
							new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
							S_PERMISSION_LOCATION);
				} else {
					// No explanation needed, request the permission.
					ActivityCompat.requestPermissions(this,
							new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
							S_PERMISSION_LOCATION);
				}

				// only ask once until the region changes
				mMayAskForLocation = false;
				bPermission = false;
			}
		}

		return bPermission;
	}


	/**
	 * Location granted connects the location helper right away, so onResume doesn't have to run
	 * again. Location refused while no region is known relaunches MainActivity with the
	 * "selectcity" extra, which onNewIntent turns into the settings pane with that action. The
	 * storage result is only logged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case S_PERMISSION_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Log.w("Quicky", "## GRANTED!");
					Locationator.get().connect(this);
				} else {
					Log.w("Quicky", "## NOT GRANTED. BOO!");
					if(sActiveRegion == null) {
						Intent i = new Intent(this, MainActivity.class);
						i.putExtra("selectcity", true);
						startActivity(i);
					}
				}
				return;
			}

			case S_PERMISSION_SDCARD: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Log.w("SDCARD", "## SDCARD GRANTED!");
				} else {
					Log.w("SDCARD", "## SDCARD **NOT** GRANTED. BOO!");
				}
				return;
			}
		}
	}

	/**
	 * Statics last only as long as the process. If they are empty after a restart, the
	 * agencies are rebuilt from the saved region. QuickyTransitApp calls this at process start,
	 * so services and activities other than this one find the agencies too.
	 */
	static void restoreAgencies(SharedPreferences sharedPref) {
		// A non-empty set means the agencies are already loaded in this process, and nothing is
		// read.
		if (sAgency.isEmpty()) {
			// need agency object again to figure this out
			String region_str = sharedPref.getString("region", null);

			if (region_str != null) {
				sActiveRegion = Region.valueOf(region_str);

				// update agencies again
				for (Agency agency : sActiveRegion.agencies) {
					addAgency(agency);
				}

				sharedPref.edit().putString("region", sActiveRegion.toString()).apply();
			}
		}
	}

	/**
	 * The first agency added under a name wins, and later ones with the same name are ignored. The
	 * all-agencies map only grows here.
	 */
	public static void addAgency(Agency agency) {
		if(!sAgencyByName.containsKey(agency.getName())) {
			// if it's new, just add it
			sAgency.add(agency);
			sAgencyByName.put(agency.getName(), agency);
			sAllAgenciesByName.put(agency.getName(), agency);
		}
	}

	/**
	 * Returns the colour chosen by the agency for the route icon. A null agency gives 0 and leaves
	 * the view untouched.
	 */
	public static int buildRouteIcon(Agency agency, TextView v, String routeTag, int type, boolean needsBg) {
		int color = 0;
		if(agency != null) {
			color = agency.buildRouteIcon(v, routeTag, type, needsBg);
		}
		return color;
	}

	/**
	 * Same query with no cancelled trips filtered out.
	 */
	public static CornerPredictionMap getPredictionsAtCorner(Context context, StreetCorner corner) {
		return getPredictionsAtCorner(context, corner, null);
	}

	/**
	 * Returns null when the query throws or yields no cursor. Otherwise the map is never empty:
	 * rows are parsed through parseThesePredictions, and an empty result gets a single "NONE"
	 * entry. A corner with no multistop string is queried by its first stop tag on the predictions
	 * URI. Otherwise the multistop string itself is appended to the multi-predictions URI.
	 */
	public static CornerPredictionMap getPredictionsAtCorner(Context context, StreetCorner corner, Set<String> cancelledTrips) {
		CornerPredictionMap predictions = null;
		Cursor cursor = null;

		String multistop = corner.multistop;
		try {
			if(multistop == null) {
				// single stop
				String tag = corner.stops.get(0);
				Uri uri = Uri.withAppendedPath(corner.agency.getUri(Constants.PREDICTIONS_URI), tag);
				cursor = context.getContentResolver().query(uri, null, null, null, null);
			} else {
				// multistop
				Uri uri = Uri.withAppendedPath(corner.agency.getUri(Constants.MULTI_PREDICTIONS_URI), multistop);
				cursor = context.getContentResolver().query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			LLog.e("QuickMuni", "Prediction Failed: " + e);
			cursor = null;
		}

		if (cursor != null) {
			// Start with an empty map titled after the corner, so a cursor with zero rows still
			// gives a map for the "NONE" sentinel below.
			predictions = new CornerPredictionMap(corner.title);

			if(cursor.getCount() > 0) {
				predictions = parseThesePredictions(cursor, cancelledTrips, corner);
			}

			cursor.close();

			// Also reached when every row belonged to a cancelled trip.
			if (predictions.size() == 0) {
				predictions.put("NONE", new RouteDirectionMap("", "", ""));
			}
		}

		return predictions;
	}

	/**
	 * Builds a three-level map from trimmed route title to direction title to trip to prediction.
	 * For example, rows with trips "a" and "b" on the same trimmed route and direction "Inbound"
	 * give one route entry whose "Inbound" map holds "a" and then "b", in cursor order. A repeated
	 * trip in the same direction keeps only its last row. Every column lookup throws if the
	 * provider leaves a column out.
	 */
	static CornerPredictionMap parseThesePredictions(Cursor cursor, Set<String> cancelledTrips, StreetCorner corner) {
		String keyTopLevel = corner.title;
		CornerPredictionMap routesPredictions = new CornerPredictionMap(keyTopLevel);

		int idxRouteTag = cursor.getColumnIndexOrThrow("route_tag");
		int idxDirectionTitle = cursor.getColumnIndexOrThrow("direction_title");
		int idxPredictedTime = cursor.getColumnIndexOrThrow("predicted_time");
		int idxRouteTitle = cursor.getColumnIndexOrThrow("route_title");
		int idxTrip = cursor.getColumnIndexOrThrow("trip");
		int idxStopTitle = cursor.getColumnIndexOrThrow("stop_title");
		int idxIsDeparture = cursor.getColumnIndexOrThrow("is_departure");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String trip = cursor.getString(idxTrip);
			if(cancelledTrips == null || !cancelledTrips.contains(trip)) {
				// Predicted time is stored as text in milliseconds. A non-numeric value throws
				// NumberFormatException, which nothing here catches.
				long predictionMillis = Long.parseLong(cursor.getString(idxPredictedTime));
				String routeTag = cursor.getString(idxRouteTag);
				String routeTitle = cursor.getString(idxRouteTitle);
				String directionTitle = cursor.getString(idxDirectionTitle);
				String stop = cursor.getString(idxStopTitle);
				// Boolean.parseBoolean gives true only for "true" in any letter case, and gives
				// false for null or any other text.
				Boolean isDeparture = Boolean.parseBoolean(cursor.getString(idxIsDeparture));

				String trimmedRoute = corner.agency.trimRoute(routeTitle);
				// The route tag and stop title kept for a route come from the first row seen for
				// that trimmed title. Routes whose titles trim to the same text share one entry.
				if (!routesPredictions.containsKey(trimmedRoute)) {
					routesPredictions.put(trimmedRoute, new RouteDirectionMap(routeTag, trimmedRoute, stop));
				}

				// The route entry doubles as a map keyed by direction title.
				Map<String, LinkedHashMap<String, Db.LongPrediction>> routePredictions = routesPredictions.get(trimmedRoute);
				if (!routePredictions.containsKey(directionTitle)) {
					routePredictions.put(directionTitle, new LinkedHashMap<String, Db.LongPrediction>());
				}

				routePredictions.get(directionTitle).put(trip, new Db.LongPrediction(predictionMillis, isDeparture));
			}

			cursor.moveToNext();
		}
		return routesPredictions;
	}

	/**
	 * Delivered by the Otto bus only between onStart and onStop, and also called directly for
	 * forced refreshes. A region equal to the active one is ignored unless forceUpdate is set.
	 * Otherwise SwitchRegionActivity takes over with the region's name and this activity finishes,
	 * with no animation either way.
	 */
	@Subscribe
	public void handleNewRegionEvent(RegionChangedEvent event) {
		Region region = event.region;

		if (event.forceUpdate || !region.equals(sActiveRegion)) {

			Log.w("QuickMuni", "### HANDLING REGION CHANGED TO: " + region);

			// first chance to ask for location
			mMayAskForLocation = true;

			Intent intent = new Intent(this, SwitchRegionActivity.class);
			intent.putExtra("region", region.toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		} else {
			Log.i("QuickMuni", "New region same as the old region: " + region);
		}
	}

	/**
	 * Runs only on a fresh start, when there is no saved state. Dividing the display width in
	 * pixels by the density gives the width in dp for the tablet test.
	 */
	void setupActivityFirstTime() {
		final Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		PIXEL_FACTOR = getResources().getDisplayMetrics().density;
		sIsTablet = (metrics.widthPixels / PIXEL_FACTOR >= 600);
		LLog.i("Quicky", "PIXEL factor is " + PIXEL_FACTOR);

		mModel = new FragmentModel();
		// The commit runs asynchronously. recreateActivityAfterRotation finds the fragment again
		// by the same tag.
		getSupportFragmentManager().beginTransaction().add(mModel, "modelFragment").commit();

		// The header fills index 0, so positions 1 to 3 match the page numbers used by
		// switchToFragment and the drawer listener.
		mData.add(new NavItem(NavType.HEADER, null, "", -1, null));
		mData.add(new NavItem(NavType.FRAGVIEW, null, getString(R.string.arrivals), R.drawable.ic_lookup, null));
		mData.add(new NavItem(NavType.FRAGVIEW, null, getString(R.string.routes_maps), R.drawable.ic_world_map, null));
		mData.add(new NavItem(NavType.FRAGVIEW, null, getString(R.string.saved_alarms_title), R.drawable.ic_alarm, null));
	}

	/**
	 * Restores the selected position and the drawer list instead of rebuilding them. Because
	 * mPosition comes back equal to the saved page, the later selectDrawerItem call doesn't
	 * replace the pane, which the fragment manager has already restored.
	 */
	@SuppressWarnings("unchecked")
	void recreateActivityAfterRotation(Bundle savedInstanceState) {
		// ok, so activity is attached to the model
		mModel = (FragmentModel) getSupportFragmentManager().findFragmentByTag("modelFragment");

		// ok, try explicitly restoring from bundle
		mPosition = savedInstanceState.getInt("position");
		mData = (ArrayList<NavItem>) savedInstanceState.getSerializable("drawerData");

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// find our stuff
		outState.putInt("position", mPosition);
		outState.putSerializable("drawerData", mData);
	}

	/**
	 * A missing "needwelcome" preference counts as true, so a first run hands off to
	 * WelcomeActivity and finishes before any drawer or pane is set up. restoreAgencies runs
	 * before setupDrawer, because the drawer header reads sActiveRegion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LLog.i("QuickMuni", " CREATING MainActivity!");
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPref = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// With this key mode, typing on the screen with no focused field starts a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		mLocale = getApplicationContext().getResources().getConfiguration().locale;
		LLog.i("QuickMuni", "Locale set to:" + mLocale.getDisplayName());

		setContentView(R.layout.main);
		getWindow().setBackgroundDrawable(null);

		// Action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		restoreAgencies(sharedPref);

		scale = getResources().getDisplayMetrics().density;

		mPrefsManager = new PreferenceManager(this);

		boolean needWelcome = sharedPref.getBoolean("needwelcome", true);

		if (needWelcome) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivityForResult(intent, 0);
			overridePendingTransition(0, 0);
			finish();
		} else {
			if (savedInstanceState == null) {
				setupActivityFirstTime();
			} else {
				recreateActivityAfterRotation(savedInstanceState);
			}

			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

			// The drawer is set up only when the layout contains drawer_layout.
			if (mDrawerLayout != null) {
				setupDrawer(savedInstanceState);
			}

			// ok, find our fragment, eh?
			int savedPage = mPrefsManager.getSavedPage();
			// Page 0 is the header and cannot be shown, so it falls back to arrivals, as does a
			// number past the list. For example, a stored 5 with four entries becomes 1.
			if (savedPage == 0 || savedPage >= mData.size()) {
				savedPage = 1;
			}
			// A fresh start from the nearby-alarms notification opens the saved alarms, as
			// onNewIntent does for a running instance.
			if (savedInstanceState == null && getIntent().getExtras() != null
					&& getIntent().getExtras().containsKey("viewAlarms")) {
				// Checking for no saved state keeps a rotation from forcing the alarms page again,
				// even though the intent still carries the extra.
				savedPage = 3;
			}

            // check menu item
            switch(savedPage)
            {
                case 1:
                    mDrawerList.setCheckedItem(R.id.nav_arrivals);
                    break;
                case 2:
                    mDrawerList.setCheckedItem(R.id.nav_maps);
                    break;
                case 3:
                    mDrawerList.setCheckedItem(R.id.nav_alarms);
                    break;
            }

            // The drawer is left open here, so the greeting below can open it on purpose.
            selectDrawerItem(savedPage, false);

			// Runs until greetUser stores GREET_LEVEL, which happens when the dialog is dismissed.
			if (mPrefsManager.getWhatsNew() < GREET_LEVEL) {
				mDrawerLayout.openDrawer(mDrawerList);

				greetUser();
			}
		}

	}

	/**
	 * A press first closes an open drawer, and only a later press reaches the normal back
	 * handling.
	 */
	@Override
	public void onBackPressed() {
		if (mDrawerLayout != null &&
				mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Wires the drawer menu to DrawerItemSelectedListener and hooks the toggle to the drawer. The
	 * first time the user opens the drawer, the smart-user preference is stored, which stops
	 * onResume from opening the drawer by itself.
	 */
	void setupDrawer(Bundle savedInstanceState) {
		mDrawerList = (NavigationView) findViewById(R.id.left_drawer);
		mDrawerList.setNavigationItemSelectedListener(new DrawerItemSelectedListener());

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
			/**
			 * Called when a drawer has settled in a completely closed state.
			 */
			@Override
			public void onDrawerClosed(View view) {
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			@Override
			public void onDrawerOpened(View drawerView) {
				// I slide open, I knows how to work!
				if (!mPrefsManager.getSmartUserUnderstandsTheDrawer()) {
					mPrefsManager.setSmartUser(true);
					mPrefsManager.apply();
				}
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// The region picture and title are filled in only when a region is active, and otherwise
		// the header keeps its layout defaults.
		View header = mDrawerList.inflateHeaderView(R.layout.drawer_header);

		ImageView streetHeader = (ImageView) header.findViewById(R.id.imgStreetHeader);
		if (streetHeader != null && sActiveRegion != null) {
			streetHeader.setImageResource(sActiveRegion.streetImage);
		}

		TextView headerTitle = (TextView) header.findViewById(R.id.navHeaderTitle);
		if (headerTitle != null && sActiveRegion != null) {
			headerTitle.setText("Quicky " + sActiveRegion.prettyName());
		}

		mDrawerList.removeHeaderView(header);
		mDrawerList.addHeaderView(header);
	}

	/**
	 * Reuses the arrivals fragment already registered under its tag, if there is one, so its state
	 * survives. If the commit throws IllegalStateException because the state was already saved,
	 * the pane is left as it was.
	 */
	void switchToArrivalsFragment() {
		Fragment f = getSupportFragmentManager().findFragmentByTag(FragmentTriPane.TAG);

		if (f == null) {
			f = new FragmentTriPane();
		}

		try {
			getSupportFragmentManager().beginTransaction().replace(R.id.main_pane, f, FragmentTriPane.TAG).commit();
		} catch (IllegalStateException e) {
			// probably in the background; ignore
		}
	}

	/**
	 * First resets the toolbar elevation to 4 dp in pixels, for example 8 pixels at density 2.
	 * Arrivals then sets it to 0 and returns early. Maps and alarms each get a new fragment, with
	 * no tag and no back stack entry. Any other position returns with only the elevation changed.
	 */
	void switchToFragment(int position) {
		Fragment f = null;
		mTitleBarText = "";

		mActionBar.setElevation(TOOLBAR_ELEVATION_DP * MainActivity.PIXEL_FACTOR);

		switch (position) {
			case 1:
				mActionBar.setElevation(0.0f);
				switchToArrivalsFragment();
				return; // skip the rest, cause setup is weird here
			case 2:
				f = new FragmentMapList();
				break;
			case 3:
				f = new FragmentAlarms();
				break;
			default:
				return;
		}

		try {
			getSupportFragmentManager().beginTransaction().replace(R.id.main_pane, f).commit();
		} catch (IllegalStateException e) {
			// probably in the background; ignore
		}
	}

	/**
	 * Only FRAGVIEW entries are acted on, so the header at 0 is ignored. The page is saved even
	 * when it is already showing, but the fragment is replaced only when the position changes. A
	 * position past the end of mData throws.
	 */
	private void selectDrawerItem(int position, boolean closeDrawer) {
		if (closeDrawer && mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mDrawerList);
		}

		boolean shouldSwitchFragment = position != mPosition;

		NavItem curItem = mData.get(position);
		if (curItem.type == NavType.FRAGVIEW) {
			mPosition = position;

			// Save last choice
			mPrefsManager.setSavedPage(position);
			mPrefsManager.apply();

			if (shouldSwitchFragment) {
				switchToFragment(position);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred to
		// show the correct icon for the drawer indicator (back arrow vs.
		// hamburger)

		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	// SET UP TO RECEIVE INTENTS FROM ALARM SERVICE
	void setupAlarmServiceBroadcastReceiver() {
		// register for broadcasts from alarmservice
		IntentFilter alarmFilter = new IntentFilter("com.brarenor.quicklibs.isAlarmSet");
		LocalBroadcastManager.getInstance(this).registerReceiver(mAlarmReceiver, alarmFilter);
	}

	/**
	 * Remembers every inflated item for setMenuItemsEnabled and ties the search view to this
	 * activity's searchable configuration. Each listener collapses the search view and returns
	 * false, so the search view still runs its default handling of the query or suggestion.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		for (int i = 0; i < menu.size(); i++) {
			mMenuItems.add(menu.getItem(i));
		}

		// Removes menu_newloc from the bar after it was collected into mMenuItems.
		menu.removeItem(menu.findItem(R.id.menu_newloc).getItemId());

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		final MenuItem searchItem = menu.findItem(R.id.menu_search);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		searchView.setIconifiedByDefault(true);

		// Find AutoCompleteTextView and set hint text color and prefs_bg
		try {
			// Reaches into the SearchView's child layout at fixed indices 0, 2, 1 and 0. If that
			// layout differs, the cast or lookup throws, the empty catch swallows it, and the
			// search box keeps its default colours and hint.
			AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) searchView
					.getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0);
			autoCompleteTextView.setTextColor(Color.WHITE);
			autoCompleteTextView.setHintTextColor(getResources().getColor(R.color.periwinkle));
			autoCompleteTextView.setHint(R.string.search_hint);
			autoCompleteTextView.setDropDownBackgroundResource(R.color.light_periwinkle);
		} catch (Exception e) {
		}

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			// Handle val selection
			@Override
			public boolean onSuggestionClick(int position) {
				// Collapse the action view
				if (searchItem != null) {
					searchView.onActionViewCollapsed();
				}

				return false;
			}

			// Handle val selection
			@Override
			public boolean onSuggestionSelect(int position) {
				// Collapse the action view
				if (searchItem != null) {
					searchView.onActionViewCollapsed();
				}
				return false;
			}
		});

		// Used SearchView.OnQueryTextListener to listen search submit action
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Collapse the action view
				if (searchItem != null) {
					searchView.onActionViewCollapsed();
				}
				return false;
			}
		});
		return true;
	}

	/**
	 * Hides and disables every item collected in onCreateOptionsMenu together, not just one of the
	 * two.
	 */
	void setMenuItemsEnabled(boolean enable) {
		for(MenuItem item : mMenuItems) {
			item.setVisible(enable);
			item.setEnabled(enable);
		}
	}

	/**
	 * Items this class doesn't know go to the superclass, which gives its own handled result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_newloc:
			newFakeLoc();
			handled = true;
			break;
		case android.R.id.home:
			homeClicked();
			handled = true;
			break;
		case R.id.menu_search:
			searchClicked();
			handled = true;
			break;
		    default:
			    handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	void newFakeLoc() {
		Locationator.get().newFakeLoc();
	}

	/**
	 * For each agency in the active set, issues a query on its clear URI without reading the
	 * result, then tells every registered listener. The connectivity receiver also calls this when
	 * the network returns.
	 */
	void refreshClicked() {
		LLog.i("QuickMuni", "QM: Refresh selected!");
		for (Agency a : sAgency) {
			Uri uri = a.getUri(Constants.CLEAR_URI);
			getContentResolver().query(uri, null, null, null, null);
		}

		for(RefreshHandler listener : mRefreshListeners) {
			listener.refreshClicked();
		}
	}

	void clickTipJar() {
		LLog.i("QuickMuni", "QM: Tipjar selected!");
		startActivity(new Intent(this, BuyMeBeerActivity.class));
	}

	/**
	 * The web fragment gets its title, address, zoom and width through arguments and goes on the
	 * back stack, so back or Up returns to the earlier pane.
	 */
	@SuppressLint("NewApi")
    void clickShowWebsite() {
		Bundle b = new Bundle();
		b.putString("title", "Quicky Help");
		b.putString("url", "http://quicky.example/help");
		b.putInt("zoom", -1);
		b.putBoolean("wide", false);
		FragmentWebView web = new FragmentWebView();
		web.setArguments(b);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.main_pane, web).addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	void welcomeClicked() {
		LLog.i("QuickMuni", "QM: Welcome selected!");
		// Resets the shared page counter, so the welcome screens start at their first page.
		WelcomeActivity.sPageNum = 0;

		startActivity(new Intent(this, WelcomeActivity.class));
	}

	/**
	 * Does nothing without a drawer toggle. Disabling hides the indicator and locks the drawer
	 * closed, so it can't be swiped open either.
	 */
	void setNavDrawerEnabled(boolean b) {
		if (mDrawerToggle != null) {
			mDrawerToggle.setDrawerIndicatorEnabled(b);

			mDrawerLayout.setDrawerLockMode(b ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	void settingsClicked() {
		LLog.i("QuickMuni", "QM: Settings selected!");
		switchToSettingsFragment(null);
	}

	void searchClicked() {
		LLog.i("QuickMuni", "Search clicked!!");
		onSearchRequested();
		return;
	}

	/**
	 * With an empty back stack the drawer opens, because drawer panes are never put on the stack.
	 * Otherwise the top pushed fragment, such as search, settings or help, is popped.
	 */
	void homeClicked() {
		LLog.i("QuickMuni", "HOME/UP clicked!");

		FragmentManager fm = getSupportFragmentManager();

		if (fm.getBackStackEntryCount() == 0) {
			// main screen. go back to drawer
			mDrawerLayout.openDrawer(Gravity.START);
		} else {
			// (like edit/mapview).
			fm.popBackStack();
		}
	}

	String getSavedLine() {
		return mPrefsManager.getSavedLine();
	}

	/**
	 * When "resetNeeded" is true, the flag is cleared with a synchronous commit before a forced
	 * region change of the same region finishes this activity, so the next start doesn't repeat
	 * it.
	 */
	void restoreRoutesOnRestore() {
		SharedPreferences sharedPref = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// restore routes if restoring from backup
		boolean needUpdateAfterRestore = sharedPref.getBoolean("resetNeeded", false);

		if (needUpdateAfterRestore) {
			Log.w("BACKUP", "Restoring region: " + sActiveRegion);

			sharedPref.edit().putBoolean("resetNeeded", false).commit();

			// ask for refresh
			RegionChangedEvent event = new RegionChangedEvent(sActiveRegion);
			event.forceUpdate = true;
			handleNewRegionEvent(event);
		}
	}

	/**
	 * Registrations made here are undone in onStop. Bus events and alarm broadcasts are received
	 * only while the activity is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		OttoBus.get().register(this);
		setupAlarmServiceBroadcastReceiver();

		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Runs on every return to the foreground. It may finish the activity through
	 * restoreRoutesOnRestore, nudge a new user to the drawer, prompt for location, show the
	 * no-routes snack, and act on a pending search intent. handleIntent reads the intent that
	 * onNewIntent last set.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LLog.i("Main", "MAIN onRESUME");

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		mIsLandscapeTablet = sIsTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		restoreRoutesOnRestore();

		QueryHelper.reset();

		if (mDrawerLayout != null && !mPrefsManager.getSmartUserUnderstandsTheDrawer()) {
			// opening the drawer will trigger smart user
			mDrawerLayout.openDrawer(mDrawerList);
		}

		// Need location permission first
		if(haveLocationPermission()) {
			Locationator.get().connect(this);
		}

		snackIfNoRoutesYet();

		// check for a pending search intent
		handleIntent(getIntent());
	}

	// "No Routes" snack to prompt to get list of routes
	void snackIfNoRoutesYet() {
		SharedPreferences sharedPref = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		boolean stillNoRoutes = sharedPref.getBoolean("stillNoRoutes", false);
		if(stillNoRoutes) {
			// Create the Snackbar
			Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.need_to_update_routes),
					Snackbar.LENGTH_INDEFINITE);

			snackbar.setAction("OK", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ask for refresh
					RegionChangedEvent event = new RegionChangedEvent(sActiveRegion);
					event.forceUpdate = true;

					handleNewRegionEvent(event);
				}
			});

			snackbar.show();

			sharedPref.edit().putBoolean("stillNoRoutes", false).commit();
		}
	}

	/**
	 * Both the button and the dismiss listener store GREET_LEVEL, so the greeting is marked as
	 * seen however the dialog closes. A button click also dismisses the dialog, which writes the
	 * same value twice.
	 */
	void greetUser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Html.fromHtml("<b>" + getString(R.string.whatsnew) + "</b>"));

		builder.setMessage(Html.fromHtml(getString(R.string.whats_new_txt)));

		builder.setPositiveButton(R.string.btnDone, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mPrefsManager.setWhatsNew(GREET_LEVEL);
				mPrefsManager.apply();
			}
		});

		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mPrefsManager.setWhatsNew(GREET_LEVEL);
				mPrefsManager.apply();
			}
		});

		builder.show();
	}

	/**
	 * Accepts the platform search action and the Google search action string. Because onResume
	 * calls this on every resume, switchToSearchFragment must avoid adding the search pane twice.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action) || "com.google.android.gms.actions.SEARCH_ACTION".equals(action)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			switchToSearchFragment();
		}
	}

	/**
	 * A search fragment already registered under its tag is left in place, so repeated resumes
	 * with the same search intent add only one.
	 */
	void switchToSearchFragment() {

		LLog.w("QuickMuni", "Starting SEARCH!");

		Fragment search = getSupportFragmentManager().
				findFragmentByTag(FragmentSearch.TAG);

		if (search == null) {
			search = new FragmentSearch();
			swapFragment(search, FragmentSearch.TAG);
		}
	}

	/**
	 * The optional action, for example "selectcity" from onNewIntent, reaches FragmentSettings as
	 * the "action" argument.
	 */
	void switchToSettingsFragment(String action) {
		LLog.i("QuickMuni", "Starting SETTINGS!");
		FragmentSettings settings = new FragmentSettings();

		if (action != null) {
			Bundle settingsArgs = new Bundle();
			settingsArgs.putString("action", action);
			settings.setArguments(settingsArgs);
		}

		swapFragment(settings, FragmentSettings.TAG);
	}

	/**
	 * Replaces the main pane, animates the change and pushes it on the back stack so homeClicked
	 * can pop it. If the commit throws IllegalStateException, nothing is replaced and the menu
	 * items are not re-enabled.
	 */
	void swapFragment(Fragment frag, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		try {
			ft.replace(R.id.main_pane, frag, tag);

			// animate this fragment change
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			ft.addToBackStack(null);
			ft.commit();

			setMenuItemsEnabled(true);

		} catch (IllegalStateException e) {
			// commit can fail if the activity state was already saved
			e.printStackTrace();
		}
	}

	/**
	 * Doesn't switch panes itself. It asks AlarmService for its alarm, and mAlarmReceiver acts on
	 * the broadcast that follows.
	 */
	void switchToAlarmsFragment() {
		LLog.i("QuickMuni", "Show ALARMS LIST!");
		requestAlarmStatus();
	}

	// need to connect to the alarm service in case it's not already loaded!
	void requestAlarmStatus() {
		Intent intent = new Intent(this, AlarmService.class);

		this.startService(intent);

		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// cast the IBinder and get MyService instance
				IMuniAlarmService iService = (IMuniAlarmService) service;

				// send a result to the alarm receiver
				iService.getAlarm();

				// done
				unbindService(this);
			}
		};

		this.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Called for a running instance before onResume. "RESTART" lets the model finish a database
	 * reset, and "selectcity" opens settings on the city picker. setIntent makes onResume's
	 * handleIntent see this intent. "viewAlarms" selects page 3 and closes the drawer.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		LLog.i("QuickMuni", "New Intent!");
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras().containsKey("RESTART")) {
				mModel.databaseResetPostProcess();
			}

			if(intent.getExtras().containsKey("selectcity")) {
				switchToSettingsFragment("selectcity");
			}
		}

		// overwrite our intent with the new one
		setIntent(intent);

		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("viewAlarms")) {
			selectDrawerItem(3, true);
			mDrawerList.setCheckedItem(R.id.nav_alarms);
		}
	}

	/**
	 * Undoes everything registered in onStart and also disconnects location. The catch covers
	 * unregisterReceiver, which throws IllegalArgumentException for a receiver that isn't
	 * registered.
	 */
	@Override
	public void onStop() {
		OttoBus.get().unregister(this);

		Locationator.get().disconnect();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mAlarmReceiver);
		try {
			unregisterReceiver(mConnectivityReceiver);
		} catch (IllegalArgumentException e) {
			Log.e("quicklibs", "what? " + e);
		}

		super.onStop();
	}

	/**
	 * Returns the cursor position of the stop nearest to the given or last known location, 0 when
	 * neither is known, and -1 for an empty cursor. For example, distances of 120, 80 and 300
	 * metres give position 1. On a tie the earlier row wins, because the test is strict. The
	 * cursor is left past its last row.
	 */
	int getClosestStop(Location location, Cursor cursor) {
		if (location == null) {
			location = Locationator.get().getLastLocation();
			if (location == null) {
				return 0; // failed
			}
		}

		int idxLat = cursor.getColumnIndexOrThrow("lat");
		int idxLon = cursor.getColumnIndexOrThrow("lon");
		int idx = -1;
		double closestDist = Double.POSITIVE_INFINITY;
		float[] distance = new float[1];

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			double lat = cursor.getDouble(idxLat);
			double lon = cursor.getDouble(idxLon);
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lon, distance);
			double thisDist = distance[0];
			if (thisDist < closestDist) {
				idx = cursor.getPosition();
				closestDist = thisDist;
			}
			cursor.moveToNext();
		}
		return idx;
	}

	// build a street corner from a stop tag
	StreetCorner buildStreetCornerFromStopID(Agency agency, String stopWithRouteInfo) {
		// search is sending me the route again, so I need to trim it off
		int x = stopWithRouteInfo.indexOf("#");
		if(x < 0) {
			return null;
		}

		String stopTag = stopWithRouteInfo.substring(x + 1);

		final String WHERE = "_id == ?";

		String[] cols = new String[] { "_id", "tag", "latitude", "longitude" };

		// find in a stop
		Uri uri = Uri.withAppendedPath(agency.getUri(Constants.STOPINFO_URI), stopTag);

		Cursor cursor = getContentResolver().query(uri, cols, WHERE, new String[] { stopTag }, null);

		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) cursor.close();
			return null;
		}

		int idxLat = cursor.getColumnIndexOrThrow("latitude");
		int idxLon = cursor.getColumnIndexOrThrow("longitude");

		cursor.moveToFirst();
		double latitude = cursor.getDouble(idxLat);
		double longitude = cursor.getDouble(idxLon);

		cursor.close();

		StreetCorner corner = null;
		if(corner == null) {
			corner = new StreetCorner(agency, stopWithRouteInfo, latitude, longitude, new ArrayList<String>(), null);
		}

		// add this stop
		corner.stops.add(stopTag);
		return corner;
	}

	/**
	 * A null agency or title returns the title unchanged, and otherwise the agency does the
	 * cleaning.
	 */
	static String cleanTitle(Agency agency, String title) {
		if (agency == null || title == null) {
			return title;
		}

		return agency.cleanStopTitle(title);
	}

	/**
	 * A picked ringtone goes to the settings fragment when it is showing, and is dropped
	 * otherwise.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LLog.w("QuickMuni", "ACTIVITY RESULT! " + requestCode + ": " + resultCode);

		if (data != null && data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
			FragmentSettings fragment = (FragmentSettings)getSupportFragmentManager().findFragmentByTag(FragmentSettings.TAG);
			if(fragment != null) {
				fragment.saveRingtone(data);
			}
		} else {
			switch (requestCode) {
			}
		}
	}

	/**
	 * A broadcast that carries an "alarm" extra opens SetAlarmActivity to edit that alarm. Any
	 * other broadcast only shows the no-alarms toast.
	 */
	BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
		// this is just for setting alarms so far
		@Override
		public void onReceive(Context context, Intent intent) {
			LLog.d("QuickMuni", "** GOT ALARM INTENT!");

			Bundle extras = intent.getExtras();

			if (extras != null) {
				Alarm alarm = (Alarm) extras.get("alarm");

				if (alarm != null) {
					LLog.d("QuickMuni", "** Alarm exists: " + alarm);
					Intent alarmIntent = new Intent(MainActivity.this, SetAlarmActivity.class);
					alarmIntent.putExtra("edit", alarm);

					startActivity(alarmIntent);
					return;
				}
			}

			Toast.makeText(MainActivity.this, getString(R.string.no_alarms_toast), Toast.LENGTH_SHORT).show();
		}
	};

	// refresh once the network comes back after being lost
	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		boolean wasDisconnected = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() != null) {
				if (wasDisconnected) {
					LLog.i("QuickMuni", "** Network is back in action!");
					wasDisconnected = false;
					refreshClicked();
				}
			} else {
				LLog.i("QuickMuni", "** Active Network is NULL!");
				wasDisconnected = true;
			}
		}
	};

	/**
	 * Maps the three pane items to positions 1 to 3 and passes them to selectDrawerItem. Settings,
	 * donate and help act at once without changing the saved position. Every item is marked
	 * checked and the drawers close before the switch, and unknown ids return false.
	 */
	private class DrawerItemSelectedListener implements NavigationView.OnNavigationItemSelectedListener {
		@Override
		public boolean onNavigationItemSelected(MenuItem item) {
			item.setChecked(true);

			// nav close drawer
			mDrawerLayout.closeDrawers();

			int position = -1;
			boolean handled = true;
			switch (item.getItemId()) {
				case R.id.nav_arrivals:
                    position = 1;
					break;
				case R.id.nav_maps:
                    position = 2;
					break;
				case R.id.nav_alarms:
					position = 3;
					break;
				case R.id.nav_settings:
					switchToSettingsFragment(null);
					return true;
				case R.id.nav_donate:
					clickTipJar();
					return true;
				case R.id.nav_help:
					clickShowWebsite();
					return true;
				default:
					handled = false;
			}
			if(position >= 0) {
				selectDrawerItem(position, true);
			}

			return handled;
		}
	}

	/**
	 * Builds a key such as "x//N" for agency "x" and route "N". When mRouteLookup knows the key,
	 * only the saved page number changes, and the pane on screen stays as it is.
	 */
	void highlightRoute(Agency agency, String routeTag) {
		String key = agency.getName() + "//" + routeTag;

		if (mRouteLookup.containsKey(key)) {
			int fragmentNum = mRouteLookup.get(key);

			mPrefsManager.setSavedPage(fragmentNum);
			mPrefsManager.apply();
		}
	}
}
