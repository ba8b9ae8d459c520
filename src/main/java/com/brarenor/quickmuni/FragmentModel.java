/*
 * Holds the app's stop model in a retained fragment: street corners sorted by distance from the
 * user, a per-agency lookup of those corners by title, and the user's favorites. All of these are
 * read from and written back to per-agency content provider URIs. On first activity creation,
 * BackgroundSetupTasks loads the corners, matches stored favorites against the lookup, sorts the
 * corners, registers alarm geofences and then checks for database updates. Every location change
 * and sort runs on one single-thread executor, so they run in the order they were queued. While
 * resumed, new locations from the Otto bus start ClosestStopsTask, which swaps in a sorted copy,
 * notifies StopOrderHandlers and saves the new order.
 */
package com.brarenor.quickmuni;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FragmentModel extends Fragment {

	/**
	 * Application context, set in onActivityCreated; content resolver calls, toasts and backups go
	 * through it, so it is null until then.
	 */
	private Context mCtx;
	private MainActivity mQuickMuni;
	private Set<StopOrderHandler> mStopOrderHandlers = new HashSet<StopOrderHandler>();

	/**
	 * Never sorted in place: each sort works on a copy and then replaces this reference, so a list
	 * handed out by getSortedCorners keeps the order it had.
	 */
	private CopyOnWriteArrayList<StreetCorner> mSortedCorners = new CopyOnWriteArrayList<StreetCorner>();
	/**
	 * Maps agency name to title to corner. It is rebuilt from mSortedCorners whenever that list is
	 * reloaded or re-sorted, and lookupCorner and fetchInitialFavorites read it.
	 */
	private Map<String, ConcurrentHashMap<String, StreetCorner>> mCornerLookup = new HashMap<String, ConcurrentHashMap<String, StreetCorner>>();

	/**
	 * One worker thread runs tasks in submission order, so a LocationSetter queued before a sort
	 * is applied before that sort starts.
	 */
	ExecutorService mSortExecutor = Executors.newSingleThreadExecutor();

	private boolean mFavoritesLoaded = false;
	/**
	 * Keyed by corner title; LinkedHashMap keeps insertion order, which setFavorites fills in
	 * sorted order.
	 */
	private final Map<String, StreetCorner> mFavorites = Collections.synchronizedMap(new LinkedHashMap<String, StreetCorner>());
	private final Set<FavoriteListener> mFaveListeners = new HashSet<FavoriteListener>();

	/**
	 * The running distance sort, cancelled when a newer location arrives.
	 */
	ClosestStopsTask mNearbyWorker = null;
	/**
	 * Location of the last sort started; the same location again is ignored.
	 */
	Location mMyLocation = null;

	/**
	 * Every agency in sAgency gets a list, even an empty one, so get(sc.agency) is non-null for those
	 * agencies. Each agency gets a bulkInsert on the same URI that fetchInitialFavorites reads.
	 * Favorites are sorted first, so the stored order follows StreetCorner's ordering.
	 */
	private final Runnable mSaveFavoriteCorners = new Runnable() {
		// run is synchronized on this single Runnable, and saveFavorites hands the same instance
		// to each new thread, so overlapping saves run one after another instead of interleaving
		// their bulk inserts.
		@Override
		public synchronized void run() {
			LLog.w("BACKUP","Saving Favorites.");
			Map<Agency,ArrayList<ContentValues>> agencyFaves = new HashMap<Agency,ArrayList<ContentValues>>();
			for(Agency agency : MainActivity.sAgency) {
				agencyFaves.put(agency, new ArrayList<ContentValues>());
			}
			ArrayList<StreetCorner> favorites = new ArrayList<StreetCorner>(mFavorites.values());
			// Blocks this save thread until the sort executor has sorted the copy.
			sortAndWait(favorites);
			for(StreetCorner sc : favorites) {
				if(sc == null)
					continue;
				ContentValues values = new ContentValues();
				values.put("title", sc.title);
				values.put("hide", sc.hideList);
				values.put("user_closed", sc.userClosedMe ? 1 : 0);
				agencyFaves.get(sc.agency).add(values);
			}
			for(Agency agency : agencyFaves.keySet()) {
				Uri uri = agency.getUri(Constants.FAVORITES_URI);
				mCtx.getContentResolver().bulkInsert(uri,
						agencyFaves.get(agency).toArray(new ContentValues[agencyFaves.get(agency).size()]));
			}
			// Tells Android's backup service that app data changed so a backup gets scheduled.
			BackupManager bm = new BackupManager(mCtx);
			bm.dataChanged();
		}
	};

	boolean mNeedSetup = true;
	BackgroundSetupTasks mSetupTasks = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LLog.i("QuickMuni", "Creating Model Fragment.");
		// Retained across configuration changes, so fields such as mNeedSetup and the loaded
		// corners survive activity recreation.
		setRetainInstance(true);
		if(savedInstanceState != null) {
			// Restored favorites are keyed by title, so the map is no longer empty and
			// fetchInitialFavorites skips its disk read.
			Object obj = savedInstanceState.getSerializable("favorites");
			if(obj != null) {
				LLog.i("QuickModel", "Model: ACTIVITY_CREATED : getting faves from savedInstanceStates");
				Collection<StreetCorner> faves = (Collection<StreetCorner>)obj;
				for(StreetCorner sc : faves) {
					mFavorites.put(sc.title, sc);
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both references are refreshed each time an activity attaches, because the retained
		// fragment outlives each activity.
		mQuickMuni = (MainActivity)this.getActivity();
		mCtx = mQuickMuni.getApplicationContext();
		// mNeedSetup becomes false only in BackgroundSetupTasks.onPostExecute, so a recreation
		// before setup finishes starts it again.
		if(mNeedSetup) {
			LLog.i("QuickModel", "Model: ACTIVITY_CREATED : starting BackgroundSetupTasks");
			mSetupTasks = new BackgroundSetupTasks();
			mSetupTasks.threadedExecute();
		}
	}

	/**
	 * Brings in the location coordinates needed for many operations,
	 * particularly calculating distance between points.
	 * Make sure you call this before doing lat/lon based operations
	 * or the user location will not have been set.
	 */
	void setLocation(Location loc) {
		try {
			// After onDestroy shuts down the executor, execute throws; the catch drops the
			// location silently.
			mSortExecutor.execute(new LocationSetter(loc));
		} catch (Exception e) { }
	}

	/**
	 * Sets the static StreetCorner location on the sort thread, so it cannot change while a sort
	 * queued on the same executor is running.
	 */
	private class LocationSetter implements Runnable {
		Location loc;
		public LocationSetter(Location loc) {
			this.loc = loc;
		}
		@Override
		public void run() {
			StreetCorner.setLocation(this.loc);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment only receives handleNewLocation events while resumed.
		OttoBus.get().register(this);
	}

	@Override
	public void onPause() {
		OttoBus.get().unregister(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts a running sort and drops queued ones; later submits throw and are
		// caught by setLocation and sortAndWait.
		mSortExecutor.shutdownNow();
		if (mSetupTasks != null) {
			// Cancel the setup tasks if still running.
			mSetupTasks.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Sorts the street corners by distance from the given location.
	 */
	private class ClosestStopsTask extends MultiAsyncTask<Location, Integer, CopyOnWriteArrayList<StreetCorner>> {
		@Override
		protected CopyOnWriteArrayList<StreetCorner> doInBackground(Location... locations) {
			CopyOnWriteArrayList<StreetCorner> sorted = null;
			try {
				sorted = mSortExecutor.submit(new Callable<CopyOnWriteArrayList<StreetCorner>>() {
					@Override
					public CopyOnWriteArrayList<StreetCorner> call() {
						// Location and sort run as one executor task, so no other location can be
						// applied between them.
						StreetCorner.setLocation(locations[0]);
						ArrayList<StreetCorner> tmp = new ArrayList<StreetCorner>(mSortedCorners);
						Collections.sort(tmp);
						return new CopyOnWriteArrayList<StreetCorner>(tmp);
					}
				}).get();
			} catch (Exception e) {
				LLog.i("QuickMuni", "### Sort aborted: " + e);
			}
			return sorted;
		}

		@Override
		protected void onPostExecute(CopyOnWriteArrayList<StreetCorner> sc) {
			super.onPostExecute(sc);
			// A null result (aborted sort) leaves the current list and listeners untouched.
			if(sc != null) {
				LLog.i("QuickMuni", "CLOSEST STOPS TASK ###### Finished sort");
				// The old list is kept so SaveSortedStopsTask can compare the closest stops before
				// and after.
				CopyOnWriteArrayList<StreetCorner> prevStops = mSortedCorners;
				mSortedCorners = sc;
				notifyStopOrderListeners();
				// Only the newest order is worth saving; writeStreetCornersToDb checks isCancelled
				// for each corner, so the cancelled save stops early.
				if(mSortedStopsTask != null) mSortedStopsTask.cancel(true);
				mSortedStopsTask = new SaveSortedStopsTask();
				mSortedStopsTask.threadedExecute(prevStops, sc);
			}
		}
	}

	/**
	 * Reads corners for every agency, then builds the lookup from the same list so the two agree.
	 */
	void fetchInitialCorners() {
		LLog.i("QuickMuni","%%%%% FETCH corners");
		List<StreetCorner> corners = getStreetCornersFromDb();
		// Realize by adding to CopyOnWriteArrayList
		mSortedCorners = new CopyOnWriteArrayList<StreetCorner>(corners);
		mCornerLookup = createLookupFromList(mSortedCorners);
	}

	/**
	 * Corners with no agency are left out. Within an agency, a repeated title keeps the later
	 * corner: two corners titled "A & B" leave only the second in the map.
	 */
	Map<String,ConcurrentHashMap<String,StreetCorner>> createLookupFromList(List<StreetCorner> corners) {
		Map<String,ConcurrentHashMap<String,StreetCorner>> tmp =
				new HashMap<String,ConcurrentHashMap<String,StreetCorner>>();
		for(StreetCorner sc : corners) {
			if(sc.agency != null) {
				String agency = sc.agency.getName();
				if(!tmp.containsKey(agency)) {
					tmp.put(agency, new ConcurrentHashMap<String,StreetCorner>());
				}
				tmp.get(agency).put(sc.title, sc);
			}
		}
		return tmp;
	}
	
	void sortInitialCorners() {
		// setLocation is queued before sortAndWait, and the executor is single-threaded, so the
		// sort sees this location.
		setLocation(Locationator.get().getLastLocation());
		ArrayList<StreetCorner> tmp = new ArrayList<StreetCorner>(mSortedCorners);
		sortAndWait(tmp);
		mSortedCorners = new CopyOnWriteArrayList<StreetCorner>(tmp);
		mCornerLookup = createLookupFromList(mSortedCorners);
	}

	/**
	 * The sort runs on mSortExecutor, after any queued location update. Sort exceptions are logged
	 * and not rethrown. Callers go on with the list whether or not it got sorted.
	 */
	void sortAndWait(final List<StreetCorner> corners) {
		try {
			mSortExecutor.submit(new Runnable() {
				@Override
				public void run() {
					Collections.sort(corners);
				}
			}).get();
		} catch (Exception e) {
			LLog.d("sort","Sort aborted.");
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the caller's thread over a plain HashSet; callers here invoke it from onPostExecute.
	 */
	void notifyStopOrderListeners() {
		for(StopOrderHandler h : mStopOrderHandlers) {
			h.onStopOrderChanged();
		}
	}

	/**
	 * A null collection leaves favorites unchanged; null entries are skipped, and a repeated title
	 * keeps the last one.
	 */
	public void setFavorites(Collection<StreetCorner> faves) {
		if(faves != null) {
			mFavorites.clear();
			for(StreetCorner fave : faves) {
				if(fave != null)
					mFavorites.put(fave.title, fave);
			}
		}
	}

	boolean areFavoritesLoaded() { return mFavoritesLoaded; }

	/**
	 * Reads the favorites from the database and matches them to the loaded
	 * street corners.
	 */
	void fetchInitialFavorites() {
		// Skip if favorites are already loaded.
		if(getFavorites().size() <= 0) {
			LLog.i("BACKUP", "----READING favorites from disk");
			// Keyed by title across all agencies, so the same title in two agencies keeps the
			// later agency's corner.
			Map<String,StreetCorner> tmpFaves = new LinkedHashMap<String,StreetCorner>();
			for(Agency agency : MainActivity.sAgency) {
				ArrayList<String> faveList = new ArrayList<String>();
				ArrayList<String> hideList = new ArrayList<String>();
				ArrayList<Boolean> userClosedList = new ArrayList<Boolean>();
				Cursor cursor = null;
				try {
					cursor = mQuickMuni.getContentResolver().query(
							agency.getUri(Constants.FAVORITES_URI), null, null, null, null);
				} catch (NullPointerException e) {
					// Something happened to the activity, so whatever.
					return;
				}
				if (cursor != null) {
					int title_col = cursor.getColumnIndexOrThrow("title"),
							hide_col = cursor.getColumnIndexOrThrow("hide"),
							userClosed_col = cursor.getColumnIndexOrThrow("user_closed");
					// On an empty cursor moveToFirst leaves it after the last row, so the loop
					// body never runs.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String title = cursor.getString(title_col),
								hide = cursor.getString(hide_col);
						Integer userClosed = cursor.getInt(userClosed_col);
						faveList.add(title);
						hideList.add(hide);
						// The save writes 1 or 0; any stored value other than 1 reads as false.
						userClosedList.add(userClosed == 1);
						cursor.moveToNext();
					}
					cursor.close();
				}
				// The three lists were filled row by row, so index i refers to the same row in
				// each.
				for (int i = 0; i < faveList.size(); i++) {
					String favorite = faveList.get(i),
							fave_hide = hideList.get(i);
					Boolean isUserClosed = userClosedList.get(i);
					String agencyName = agency.getName();
					if(agencyName != null) {
						ConcurrentHashMap<String,StreetCorner> lookup = mCornerLookup.get(agencyName);
						// Favorites whose title is missing from this agency's lookup are dropped
						// unless handled by the "STOP #" branch below.
						if(lookup != null && lookup.containsKey(favorite)) {
							StreetCorner sc = lookup.get(favorite);
							sc.hideList = fave_hide;
							sc.userClosedMe = isUserClosed;
							tmpFaves.put(favorite, sc);
						}
					}
					// Titles containing "STOP #" are rebuilt from the stop ID even when the lookup
					// matched, replacing that entry. If the rebuild returns null, any entry from
					// the lookup stays.
					if(favorite.contains("STOP #")) {
						StreetCorner sc = mQuickMuni.buildStreetCornerFromStopID(agency, favorite);
						if (sc == null) continue;
						sc.hideList = fave_hide;
						sc.userClosedMe = isUserClosed;
						tmpFaves.put(favorite, sc);
					}
				}
			}
			List<StreetCorner> faves = new ArrayList<StreetCorner>(tmpFaves.values());
			// Sorting before setFavorites fixes the insertion order kept by the LinkedHashMap.
			sortAndWait(faves);
			setFavorites(faves);
			// The flag is set only on this branch; when the map already held favorites the method
			// leaves it as it was.
			mFavoritesLoaded = true;
		}
	}

	/**
	 * Resets the preferences that control stop database updates.
	 */
	void databaseResetLauncher() {
		new MultiAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread because commit writes the preferences synchronously.
				SharedPreferences.Editor editor = 
						PreferenceManager.getDefaultSharedPreferences(
								mQuickMuni.getApplicationContext()).edit();
				editor.putBoolean("check_for_updates", true);
				for(Agency agency : MainActivity.sAgency) {
					// Each agency's integer preference goes back to 0, and check_for_updates is
					// set so the next checkForUpdates queries for updates.
					editor.putInt(agency.getName(), 0);
				}
				editor.putBoolean("stillNoRoutes", true);
				editor.commit();
				return null;
			}
		}.threadedExecute();
	}

	void databaseResetPostProcess() {
		Log.w("QuickMuni","~~~~ Database Reset Post Process.");
		new MultiAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Reloads corners first, because fetchInitialFavorites matches against the rebuilt
				// lookup; clearing favorites makes its empty check pass so it re-reads them.
				fetchInitialCorners();
				mFavorites.clear();
				fetchInitialFavorites();
				return null;
			}
			@Override
			protected void onPostExecute(Void v) {
				// Posted from onPostExecute, after the reload has finished.
				OttoBus.get().post(new RestartEvent());
			}
		}.threadedExecute();
	}

	@Subscribe
	public void handleNewLocation(Location location) {
		// Also ignored while no corners are loaded, because there would be nothing to sort.
		if (location.equals(mMyLocation) || mSortedCorners.size() == 0) return;
		LLog.i("QuickModel", "NEW LOCATION: Start sorting stops!");
		// Cancel anything sorting the stops right now.
		if(mNearbyWorker != null) {
			mNearbyWorker.cancel(true);
		}
		// Recorded before the task starts, so a repeat of this location is ignored even if this
		// sort is later cancelled.
		mMyLocation = location;
		mNearbyWorker = new ClosestStopsTask();
		mNearbyWorker.threadedExecute(mMyLocation);
	}

	void addStopOrderHandler(StopOrderHandler handler) {
		mStopOrderHandlers.add(handler);
	}

	void removeStopOrderHandler(StopOrderHandler handler) {
		mStopOrderHandlers.remove(handler);
	}

	/**
	 * An unknown or null agency makes the first get or getName fail; the exception is caught and
	 * null returned, as for an unknown title.
	 */
	StreetCorner lookupCorner(Agency agency, String title) {
		StreetCorner sc = null;
		try {
			sc = mCornerLookup.get(agency.getName()).get(title);
		} catch (Exception e) {
			sc = null;
			e.printStackTrace();
		}
		return sc;
	}

	/**
	 * Returns the current list object; later sorts replace the field, so callers must fetch again
	 * to see a new order.
	 */
	CopyOnWriteArrayList<StreetCorner> getSortedCorners() { return mSortedCorners; }

	class SaveSortedStopsTask extends MultiAsyncTask<CopyOnWriteArrayList<StreetCorner>, Void, Void> {
		/**
		 * params[0] is the previous list and params[1] the new one. If both start with the same
		 * title, for example "Market & 5th", the write is skipped.
		 */
		@Override
		protected Void doInBackground(CopyOnWriteArrayList<StreetCorner>... params) {
			// If closest stop is same, don't do this.  No point.
			if (params.length >= 2 &&
					params[0].size() > 0 && params[1].size() > 0 &&
					params[0].get(0).title.equals(params[1].get(0).title)) {
				LLog.i("QuickNearby", "### Same closest stop! Skipping SAVE.");
			} else {
				LLog.i("QuickNearby", "## Saving sorted stops.");
				try {
					// Passing the task lets the write stop when a newer save cancels this one.
					writeStreetCornersToDb(this);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				LLog.i("QuickNearby", "## Done saving sorted stops.");
			}
			return null;
		}
	}

	SaveSortedStopsTask mSortedStopsTask = null;

	private class BackgroundSetupTasks extends MultiAsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Queues the last known location on the sort executor ahead of any sorts started by
			// later steps.
			if (mQuickMuni != null) setLocation(Locationator.get().getLastLocation());
			try {
				// Time consuming things get checked for Cancelled
				// so they can drop out early.
				// DO THIS FIRST AS ITS RESULTS ARE NEEDED IN FETCH
				// INITIAL FAVES.
				if (!isCancelled()) fetchInitialCorners();
				if (!isCancelled()) fetchInitialFavorites();
				// Just update the list view with faves.
				publishProgress();
				// SORT AT THE END as this takes a while.
				if (!isCancelled()) sortInitialCorners();
				// Registers a geofence per saved alarm.
				if (!isCancelled()) setupAlarmGeofences();
			} catch (ConcurrentModificationException e) { 
				e.printStackTrace();
				cancel(true);
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			for(FavoriteListener listener : mFaveListeners)
				listener.favoritesAreReady();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			LLog.i("QuickMuni", "**** Finished background setup tasks.");
			if (result) {
				OttoBus.get().post(new RestartEvent());
			}
			// Listeners learn the new order only after sortInitialCorners has replaced the list.
			notifyStopOrderListeners();
			// Setup is done; skip it when the activity is recreated.
			mNeedSetup = false;
			// The update check is skipped while SwitchRegionActivity.sSwitcher is set.
			if(SwitchRegionActivity.sSwitcher == null)
				new CheckForUpdatesTask().threadedExecute();
		}

		void setupAlarmGeofences() {
			// Alarms are keyed by their file name.
			Map<String,Alarm> alarms = readSavedAlarms();
			// Geofences need a connected location client (location permission granted); until it
			// connects, the alarms wait for it.
			if (mQuickMuni != null) {
				// The connected check and the handoff both run under the Locationator lock.
				synchronized (Locationator.get()) {
					if (Locationator.get().mIsConnected) Locationator.get().setupGeofences(alarms);
					else Locationator.get().mAlarmsAwaitingConnection = alarms;
				}
			}
		}

		Map<String,Alarm> readSavedAlarms() {
			Map<String,Alarm> alarms = new HashMap<String,Alarm>();
			// Only files starting with "ALARM_" hold saved alarms; skip "ActiveAlarms".
			String[] files = mQuickMuni.fileList();
			// With no files, the map is returned empty.
			if (files.length != 0) {
				for (String file : files) {
					Alarm tmp = null;
					if (file.equals(AlarmService.sActiveAlarmsFile)) continue;
					else if (file.startsWith("ALARM_")) {
						tmp = fetchAlarmFromFile(file);
						if (tmp != null) alarms.put(file, tmp);
					}
				}
			}
			return alarms;
		}

		Alarm fetchAlarmFromFile(String file) {
			Alarm tmp;
			LLog.i("QuickMuni", "ALARMS: Reading file " + file);
			tmp = AlarmService.readAlarmFromFile(mQuickMuni, file);
			// When the file cannot be read, a failed delete is ignored and null is returned, so
			// readSavedAlarms leaves it out.
			if (tmp == null)
				try {
					// Unreadable alarm files are deleted.
					mQuickMuni.deleteFile(file);
				} catch (Exception e) {
				}
			return tmp;
		}
	}

	/**
	 * ~~~~~ Updates check ~~~~~
	 * Checks whether the prebuilt databases have updates.
	 */
	class CheckForUpdatesTask extends MultiAsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return checkForUpdates();
		}

		/**
		 * next_db_update defaults to 0, which is always before now, so a first run sets
		 * check_for_updates. When not checking, the log converts milliseconds to days: 172,800,000
		 * ms ahead × 0.001 / 86400 gives 2.0 days.
		 */
		Boolean checkForUpdates() {
			Boolean updatesAvailable = false;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mCtx.getApplicationContext());
			// Update if we're due for it.
			long next_db_update = prefs.getLong("next_db_update", 0);
			boolean timeToUpdate = (next_db_update < System.currentTimeMillis());
			if(timeToUpdate)
				prefs.edit().putBoolean("check_for_updates", true)
						.commit();
			boolean should_check_for_update = prefs.getBoolean(
					"check_for_updates", true);
			if (should_check_for_update) LLog.w("QuickMuni",
					"### Checking for database updates!");
			else LLog.i("QuickMuni",
					"DATABASE: not going to check for another "
					+ 0.001
					* (prefs.getLong("next_db_update", 0) - System
							.currentTimeMillis()) / 86400.0 + " days.");
			// True only when checking is due and PrebuiltDatabaseMgr reports updates; otherwise no
			// database query is made.
			updatesAvailable = (should_check_for_update && 
					new PrebuiltDatabaseMgr(mQuickMuni).areThereAnyUpdates());
			return updatesAvailable;
		}

		@Override
		protected void onPostExecute(Boolean shouldRestart) {
			// Asks for a forced reload of the active region when updates exist.
			if (shouldRestart) {
				RegionChangedEvent event = 
						new RegionChangedEvent(MainActivity.sActiveRegion);
				event.forceUpdate = true;
				OttoBus.get().post(event);
			}
		}
	}

	/**
	 * An existing favorite with the same name is replaced. Listeners are notified before the
	 * asynchronous save starts.
	 */
	public void addFavorite(String name, StreetCorner sc) {
		mFavorites.put(name, sc);
		Toast.makeText(mCtx, 
				mCtx.getString(R.string.fave_added) + name,
				Toast.LENGTH_SHORT).show();
		notifyListenersAdd(sc);
		saveFavorites();
	}

	/**
	 * An unknown name does nothing: no toast, no notification, no save.
	 */
	public void removeFavorite(String name) {
		if(mFavorites.containsKey(name)) {
			StreetCorner sc = mFavorites.get(name);
			mFavorites.remove(name);
			Toast.makeText(mCtx, 
					mCtx.getString(R.string.fave_removed) + name,
					Toast.LENGTH_SHORT).show();
			notifyListenersRemove(sc);
			saveFavorites();
		}
	}

	public void saveFavorites() {
		// Each call starts a new thread; the Runnable's lock keeps those saves one at a time.
		Thread thread = new Thread(mSaveFavoriteCorners);
		thread.start();
	}

	/**
	 * Returns a view backed by the map, so it reflects later additions and removals.
	 */
	public Set<Map.Entry<String,StreetCorner>> getFavorites() {
		return mFavorites.entrySet();
	}

	public Collection<StreetCorner> getFavoriteStreetCorners() {
		return mFavorites.values();
	}

	public boolean isFavorite(String name) {
		return mFavorites.containsKey(name);
	}

	public void addFavoriteListener(FavoriteListener listener) {
		mFaveListeners.add(listener);
	}

	public void removeFavoriteListener(FavoriteListener listener) {
		mFaveListeners.remove(listener);
	}

	public void notifyListenersAdd(StreetCorner sc) {
		for(FavoriteListener listener : mFaveListeners)
			listener.favoriteAdded(sc);
	}

	public void notifyListenersRemove(StreetCorner sc) {
		for(FavoriteListener listener : mFaveListeners)
			listener.favoriteRemoved(sc);
	}

	/**
	 * Joins the strings, separated by the delimiter.
	 * @param list
	 * @param delimiter
	 * @return
	 */
	public static String join(Collection<String> list, String delimiter) {
        String string  = "";
        int i = 0;
        for(String s : list) {
        	string += s;
        	i++;
        	if(i < list.size())
        		string += delimiter;
        }
        return string;
    }

	/**
	 * Writes the sorted street-corners cache to the database.
	 */
	void writeStreetCornersToDb(AsyncTask<?,?,?> task) {
		LLog.i("QuickMuni", "writing street-corner cache to Db");
		if(mSortedCorners.size() == 0)
			return;
		Map<Agency,ArrayList<ContentValues>> agencyCtValMap = 
				new HashMap<Agency,ArrayList<ContentValues>>();
		// One bulk insert per agency; lists are allocated up front.
		for(Agency agency : MainActivity.sAgency)
			agencyCtValMap.put(agency, new ArrayList<ContentValues>(4096));
		int id = 0;
		for (StreetCorner sc : mSortedCorners) {
			if (task != null && task.isCancelled()) {
				LLog.w("QuickMuni", "Bing! Cancelling.");
				return;
			}
			ContentValues values = new ContentValues();
			// Joined with ":" so getStreetCornersFromDb can split it back: ["N","J"] becomes
			// "N:J".
			String stopList = join(sc.stops,":");
			Agency agency = sc.agency;
			values.put("_id", id);
			values.put("title", sc.title);
			values.put("latitude", sc.lat);
			values.put("longitude", sc.lon);
			values.put("stops", stopList);
			values.put("multistop", sc.multistop);
			agencyCtValMap.get(agency).add(values);
			id++;
		}
		// An SQLiteException stops the loop after logging; agencies inserted before it keep their
		// rows.
		try {
			for(Agency agency : agencyCtValMap.keySet()) {
				mCtx.getContentResolver().bulkInsert(
						agency.getUri(Constants.STREETCORNERS_URI), 
						agencyCtValMap.get(agency).toArray(
								new ContentValues[agencyCtValMap.get(agency).size()]));
			}
		} catch (SQLiteException e) {
			LLog.e("QuickMuni","### saveStreetCorners: couldn't!!");
		}
	}

	/**
	 * Query exceptions are logged and treated like a null cursor, which starts a database reset;
	 * the loop then continues with the next agency.
	 */
	private List<StreetCorner> getStreetCornersFromDb() {
		List<StreetCorner> corners = 
				new ArrayList<StreetCorner>(5500);
		try {
			for(Agency agency : MainActivity.sAgency) {
				Cursor cursor = null;
				try {
					cursor = mCtx.getContentResolver().query(
							agency.getUri(Constants.STREETCORNERS_URI),
							null, null, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A missing cursor means the stop database is gone; reset it.
				if(cursor == null) {
					Log.w("QuickMuni","ERROR: Stop database went missing."
							+ " Pulling latest stops from online database.");
					databaseResetLauncher();
				} else {
					// Getting a handle on the Cursor columns for the loop.
					int title_col = cursor.getColumnIndexOrThrow("title"),
						 	lat_col = cursor.getColumnIndexOrThrow("latitude"),
						 	lon_col = cursor.getColumnIndexOrThrow("longitude"),
							stops_col = cursor.getColumnIndexOrThrow("stops"),
							multistop_col = cursor.getColumnIndexOrThrow("multistop");
					try {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							String title = cursor.getString(title_col),
								   stop_cohort_str = cursor.getString(stops_col);
							List<String> stops_cohorts = new ArrayList<String>(
									Arrays.asList(stop_cohort_str.split(":")));
							String multistop = cursor.getString(multistop_col);
							Double latitude = cursor.getDouble(lat_col),
								   longitude = cursor.getDouble(lon_col);
							StreetCorner streetCorner = new StreetCorner(
										agency,
										title,
										latitude,
										longitude,
										stops_cohorts,
										multistop);
								corners.add(streetCorner);
							cursor.moveToNext();
						}
					} catch (StaleDataException e) {
						LLog.i("QuickMuni", "Stale data.  No streetcorners retrieved.");
						e.printStackTrace();
					} finally {
						cursor.close();
					}
				}
			}
		} catch(ConcurrentModificationException e) {
			e.printStackTrace();
		}
		return corners;
	}

}
