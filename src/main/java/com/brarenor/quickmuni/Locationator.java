/*
 * Tracks the device location for the app and watches for region changes and alarm geofences, as
 * one shared object. The caller calls connect with an activity, which builds and connects a Google
 * Play services client. Once connected, onConnected installs any geofences waiting for the
 * connection, replays the cached fix, and asks for periodic updates. Each fix goes through
 * onLocationChanged. That method either starts a region switch by posting a RegionChangedEvent on
 * the Otto bus, or posts the new Location when its coordinates changed. The static fields are the
 * shared state that other classes read and set, and disconnect stops updates and drops the
 * activity.
 */
package com.brarenor.quickmuni;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Locationator implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<Status>,
		LocationListener {

	/**
	 * Request code used when Play services starts a resolution activity; the result comes back to
	 * the activity held in mCtx.
	 */
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * Each alarm's fence is a circle of this many meters around its corner.
	 */
	static final float GEOFENCE_RADIUS_METERS = 400.0f;

	private static final Locationator INSTANCE = new Locationator();
	/**
	 * When set, every region check first rereads the lock preference through
	 * checkIfRegionIsHardCoded.
	 */
	static boolean sNeedToCheckIfRegionIsHardCoded = true;
	static boolean sRegionIsHardCoded = false; // false = user may move; true = region has hard-coded location
	/**
	 * The last fix posted to the bus; onLocationChanged compares against it to skip repeats, and
	 * announceLocation hands it to new subscribers.
	 */
	static Location sLatestLocation = null;

	static boolean sDontSwitchLocationsRightNow = false; // While set, location change events are ignored.
	static long sLastRegionChange = 0; // Time of the last region change; further changes wait 4 seconds.

	/**
	 * Held only between connect and disconnect. The failure dialogs and the geofence PendingIntent
	 * need it, so they fail while it is null.
	 */
	FragmentActivity mCtx;
	GoogleApiClient mLocationClient;
	/**
	 * Otto allows one registration per object, so this flag keeps repeated connect calls from
	 * registering again.
	 */
	boolean mNeedToRegisterOtto = true;
	boolean mIsConnected = false;
	// Saved alarms read before the client connected; onConnected sets up their geofences.
	Map<String, Alarm> mAlarmsAwaitingConnection = null;

	/**
	 * Rebuilt by setupGeofences and read by getGeofencingRequest, so it must be filled before the
	 * request is built.
	 */
	private List<Geofence> mGeofenceList = new ArrayList<Geofence>();
	private PendingIntent mGeofencePendingIntent;

	/**
	 * Wraps an already built Play services error dialog so a fragment manager can show it;
	 * setDialog must be called before show.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog mDialog = null;
		public ErrorDialogFragment() {
			super();
		}
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}
	}

	/**
	 * Counts calls to newFakeLoc.
	 */
	int mFakeLocCount = 0;

	private Locationator() {
	}

	public static Locationator get() {
		return INSTANCE;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Synchronized on this, like any other code that sets mAlarmsAwaitingConnection, so alarms
		// queued during the connect are not lost. They get their geofences once and the queue is
		// then cleared.
		synchronized (this) {
			mIsConnected = true;
			if (mAlarmsAwaitingConnection != null) setupGeofences(mAlarmsAwaitingConnection);
			mAlarmsAwaitingConnection = null;
		}
		// Posts the cached fix right away, before periodic updates begin: getLastLocation hands it
		// to onLocationChanged, which posts it unless it starts a region change.
		getLastLocation();

		LocationRequest locationRequest = new LocationRequest();
		// Updates come every two minutes, or as often as every 30 seconds if other apps ask for
		// more. They may be batched for up to 90 seconds.
		locationRequest.setInterval(2*60000L);
		locationRequest.setFastestInterval(30*1000L);
		locationRequest.setMaxWaitTime(90*1000L);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		try {
			// Without the location permission this throws SecurityException, which is only logged.
			// The app then keeps only the one cached fix from above.
			LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, locationRequest, this);
		}
		catch (SecurityException e)
		{
			LLog.w("Permission", "NO LOCATION PERMISSION");
		}
		catch (IllegalStateException e)
		{
			LLog.w("Location", "Not connected! What??");
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mIsConnected = false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mIsConnected = false;

		// A resolvable failure opens Play services' own fix-up screen. Otherwise an error dialog
		// is shown if Play services supplies one, and nothing is shown when it does not.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(mCtx, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(mCtx, connectionResult.getErrorCode(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
			if (dialog != null) {
				ErrorDialogFragment errorFragment = new ErrorDialogFragment();
				errorFragment.setDialog(dialog);
				errorFragment.show(mCtx.getSupportFragmentManager(), "Location Updates");
			}
		}
	}

	void checkIfRegionIsHardCoded()
	{
        // With no activity to read preferences from, the region is treated as locked, so no region
        // change can start.
        if (mCtx == null)
        {
            sRegionIsHardCoded = true;
        }
        else
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx.getApplicationContext());
            sRegionIsHardCoded = sp.getBoolean(FragmentSettings.IS_REGION_LOCKED, false);
        }
	}

	boolean checkIfLeftTheRegion(Location loc)
	{
		if (loc == null) return false;
		if (sNeedToCheckIfRegionIsHardCoded)
		{
			checkIfRegionIsHardCoded();
		}
		// Locked regions never switch. Within 4000 ms of the last switch, further fixes are also
		// ignored, which stops repeated events while the new region is taking effect.
		if (sRegionIsHardCoded || System.currentTimeMillis() - sLastRegionChange < 4000) return false;

		boolean outOf = true;
		try {
			LatLng center = MainActivity.sActiveRegion.center;
			float[] results = new float[1];
			// distanceBetween gives meters in results[0], so the device counts as inside the
			// active region when within 300 km of its center.
			Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), center.latitude, center.longitude, results);
			if (results[0] <= 300000.0f) outOf = false;
		}
		catch (NullPointerException e)
		{
		}

		if (!outOf) return false;
		Region rgn = getNewRegion(loc);
		if (rgn == null) return false;

		// The time is recorded before posting, so the 4-second guard covers fixes that arrive
		// while subscribers handle the event.
		sLastRegionChange = System.currentTimeMillis();

		RegionChangedEvent rce = new RegionChangedEvent(rgn);
		// forceUpdate is set on every change this method posts; subscribers may read it to reload
		// even if the region looks unchanged.
		rce.forceUpdate = true;
		OttoBus.get().post(rce);
		return true;
	}

	static Region getNewRegion(Location loc)
	{
		if (loc == null) return null;
		Region r0 = MainActivity.sActiveRegion;
		float[] results = new float[1];
		// The first other region, in Region.values() order, whose center is under 300 km away
		// wins. The active region is skipped, and null is returned when none is close enough.
		for (Region r : Region.values())
		{
			if (r.equals(r0)) continue;
			Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), r.center.latitude, r.center.longitude, results);
			if (results[0] < 300000.0f) return r;
		}
		return null;
	}

	@Override
	public void onLocationChanged(Location loc) {
		if (loc == null) return;
		if (sDontSwitchLocationsRightNow) return;
		// Compares by object identity, so only the very object already posted is skipped here. A
		// new object at the same coordinates is dropped by the coordinate check below.
		if (loc == sLatestLocation) return;
		boolean moved = checkIfLeftTheRegion(loc);
		if (moved)
		{
			// A fix that triggered a region switch is not stored or posted; sLatestLocation keeps
			// the previous fix.
			Log.w("QuickMuni", "### YOU LEFT THE REGION!!! ");
			return;
		}

		if (sLatestLocation == null ||
			loc.getLatitude() != sLatestLocation.getLatitude() ||
			loc.getLongitude() != sLatestLocation.getLongitude()) {
			sLatestLocation = loc;
			OttoBus.get().post(sLatestLocation);
		}
	}

	/**
	 * Otto calls this producer when a subscriber for Location registers, handing it the latest
	 * fix. Before any fix this returns null.
	 */
	@Produce
	public Location announceLocation()
	{
		LLog.i("otto",  "announcing location: " + sLatestLocation);
		return sLatestLocation;
	}

	void connect(FragmentActivity ctx)
	{
		mCtx = ctx;
		if (mNeedToRegisterOtto) {
			OttoBus.get().register(this);
			mNeedToRegisterOtto = false;
		}
        // A new client is built on every call, replacing any earlier one, so connect after
        // disconnect starts fresh.
        mLocationClient = new GoogleApiClient.Builder(mCtx)
                 .addApi(LocationServices.API)
                 .addConnectionCallbacks(this)
                 .addOnConnectionFailedListener(this)
                 .build();

		if (mLocationClient != null) {
			mLocationClient.connect();
		}
	}
	void disconnect() {
		// Dropping the activity reference lets it be freed, and the failure dialogs cannot use it
		// after this.
		mCtx = null;
		if (mIsConnected) {
			try {
				// Updates are removed before disconnecting because removal needs a connected
				// client. Exceptions are swallowed so a client that is already closing does not
				// stop the flag reset below.
				LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
				mLocationClient.disconnect();
			} catch (Exception e) {
			}
		} else if (mLocationClient != null) {
			// A client still connecting is stopped too, so it never registers updates after this.
			mLocationClient.disconnect();
		}
		mIsConnected = false;
	}

	Location getLastLocation()
	{
		Location lastFix = null;
		try {
			lastFix = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
			if (lastFix != null) {
				LLog.d("QuickMuni", "MY LOC:" + lastFix.getLatitude() + " / " + lastFix.getLongitude());
				if (lastFix != sLatestLocation)
				{
					// A new cached fix goes through the same region and posting rules as live
					// updates. Those post on the main-thread bus, so a call from a background
					// thread hands the fix to the main thread.
					if (Looper.myLooper() == Looper.getMainLooper()) {
						onLocationChanged(lastFix);
					} else {
						final Location fix = lastFix;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								onLocationChanged(fix);
							}
						});
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a client that is not connected, yields null instead of
			// throwing.
			lastFix = null;
		}
		return lastFix;
	}

	void newFakeLoc() {
		Location l = new Location("network");

		// Setting Db.sStopSavingCorners comes before the fake fix is fed in, so the fake position
		// reaches onLocationChanged only after it is set.
		Db.sStopSavingCorners = true;
		Region r = MainActivity.sActiveRegion;
		mFakeLocCount++;

		Log.e("QuickMuni", "** R is " + r);

		// Each axis is offset by a random amount in the range of about minus to plus 0.075
		// degrees; for example, Math.random() of 0.9 adds 0.06. sActiveRegion must not be null
		// here.
		double fudgeFactor = (Math.random() - 0.5) * .15;
		double targetLat = r.center.latitude + fudgeFactor;
		fudgeFactor = (Math.random() - 0.5) * .15;
		double targetLon = r.center.longitude + fudgeFactor;

		l.setAccuracy(10.0f);
		l.setLatitude(targetLat);
		l.setLongitude(targetLon);
		onLocationChanged(l);
	}

	@Override
	public void onResult(Status status) {
	}

	private GeofencingRequest getGeofencingRequest() {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// With INITIAL_TRIGGER_ENTER, a fence fires at once if the device is already inside it
		// when added.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		builder.addGeofences(mGeofenceList);
		return builder.build();
	}

	void setupGeofences(Map<String, Alarm> alarms)
	{
		LLog.i("QuickMuni", "** Setting up geofences.");
		// The same PendingIntent is used to remove the old fences and add the new ones, so each
		// call replaces the whole set instead of adding to it. The client must already be
		// connected, which is why onConnected calls this for queued alarms.
		mGeofencePendingIntent = getGeofencePendingIntent();
		LocationServices.GeofencingApi.removeGeofences (
				mLocationClient,
				mGeofencePendingIntent);
		mGeofenceList.clear();
		for (String alarmId : alarms.keySet()) {
			Alarm alarm = alarms.get(alarmId);
			Geofence geofence = new Geofence.Builder()
					.setRequestId(alarmId)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
					.setCircularRegion(alarm.corner.lat, alarm.corner.lon, GEOFENCE_RADIUS_METERS)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.build();

			mGeofenceList.add(geofence);
		}
		// A request needs at least one fence; with no alarms the removal above is all there is.
		if (mGeofenceList.isEmpty()) return;

		// Actually add the alarms to the GeofencingApi.
		PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(
				mLocationClient,
				getGeofencingRequest(),
				mGeofencePendingIntent);

		result.setResultCallback(this);
	}

	private PendingIntent getGeofencePendingIntent() {
		PendingIntent retval = null;
		// Reuse the PendingIntent if we already have it.
		if (mGeofencePendingIntent != null) {
			retval = mGeofencePendingIntent;
		}
		else
		{
			Intent intent = new Intent(mCtx, ReceiveGeofenceTransitionIntentService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one system PendingIntent for this
			// service; the first call needs mCtx to be set.
			retval = PendingIntent.getService(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return retval;
	}

}
