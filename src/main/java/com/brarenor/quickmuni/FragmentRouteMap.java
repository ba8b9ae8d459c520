/*
 * Shows one transit route on a Google map: the route's path as polylines, its stops as dot
 * markers, live vehicle markers, and a header with arrival predictions for the selected corner.
 * The first resume calls lazySetupMap, which fetches the map off the UI thread, then positions the
 * camera and schedules the arrivals, vehicles and stops queries on mHandler. Arrivals and vehicles
 * re-post themselves until onPause removes them. Each background task reads the agency's content
 * provider, and its onPostExecute touches the map only while the task is not cancelled and the
 * fragment is added. Marker clicks change mCorner and re-query arrivals, while showRoute cancels
 * pending tasks and rebuilds everything for another route.
 */
package com.brarenor.quickmuni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the map's marker-click listener and as a favorites listener; onActivityCreated
 * registers it with the model fragment and onDestroyView removes it.
 */
public class FragmentRouteMap extends SupportMapFragment implements
        GoogleMap.OnMarkerClickListener,
        FavoriteListener
{
    public final static String TAG = "routemapfragment";
    /**
     * Multiplied by 1000 for postDelayed, so vehicles are re-queried every 12 seconds while the
     * fragment is resumed.
     */
    final int QUERY_VEHICLES_SECONDS = 12;
    /**
     * These zoom thresholds are compared with a strict greater-than, so a camera at exactly 11.0
     * still shows no stop dots; at 12 it shows tiny dots and at 14 small ones.
     */
    static float SHOW_TINY_STOPS_AT_ZOOM = 11.0f;
    static float SHOW_STOPS_AT_ZOOM = 13.5f;
    /**
     * Vehicles appear above this zoom, which is below both stop thresholds, so at zoom 10.8
     * vehicles are drawn while stops stay hidden.
     */
    static float SHOW_VEHICLES_AT_ZOOM = 10.5f;

    private MainActivity mQuickMuni;
    private FragmentModel mModel;

    /**
     * Bullseye marker for the current corner; addStopBug removes the old one before adding a new
     * one, so at most one is tracked here.
     */
    Marker mStopMarker;
    MarkerOptions mCurrentStop;
    /**
     * Maps stop-dot markers and the bullseye to their corner; onMarkerClick returns false for any
     * marker missing from it, such as vehicle markers.
     */
    Map<Marker, StreetCorner> mMarkerLookup = new HashMap<Marker, StreetCorner>();
    /**
     * The stop markers currently on the map are kept apart from the corner data in mAllStops, so
     * showStops can rebuild them at another size without a new query.
     */
    List<Marker> mAllStopMarkers = new ArrayList<Marker>();
    List<StreetCorner> mAllStops = new ArrayList<StreetCorner>();
    Map<Marker, Db.Vehicle> mVehicleLookup = new HashMap<Marker, Db.Vehicle>();
    /**
     * The vehicle task replaces mAllVehicles with fresh marker options, and showVehicles turns
     * them into these markers or removes them when zoom crosses the threshold.
     */
    List<Marker> mVehicleMarkers = new ArrayList<Marker>();
    List<MarkerOptions> mAllVehicles = new ArrayList<MarkerOptions>();

    TextView mFaveIcon;
    Agency mAgency = null;
    boolean mClickedRoute;
    String mRoute, mRouteName, mRouteDesc;
    StreetCorner mCorner;
    /**
     * Epoch milliseconds at which the last arrivals update counts as stale. It stays zero until
     * the first update, and onResume hides the header once this value plus BORDERLINE_STALE has
     * passed.
     */
    long mPredictionsExpire = 0;
    private boolean mAlreadyShowedAsterisk = false;
    /**
     * Read from preferences in onActivityCreated; the asterisk warning is offered only while this
     * count is at most 2.
     */
    private int mShowAsterisk = 0;
    GoogleMap mGoogleMap = null;
    UpdateArrivalsTask mUpdateArrivalsTask = null;
    AddVehicleLocationsTask mAddVehicleLocationsTask = null;
    AllStopsTask mAllStopsTask = null;
    GenerateRouteTask mGenerateRouteTask = null;
    private final Handler mHandler = new Handler();
    /**
     * The bounds start inverted, each minimum at the top of its range and each maximum at the
     * bottom, so the first point getPaths reads sets both ends through Math.min and Math.max.
     */
    double m_min_lat = 90.0;
    double m_max_lat = -90.0;
    double m_min_lon = 180.0;
    double m_max_lon = -180.0;
    /**
     * Last stop style drawn; the camera listener compares against it so markers are rebuilt only
     * when the style changes.
     */
    StopType mShowStopDots = StopType.NONE;
    boolean mShowVehicles = false;

    /**
     * Every camera move is saved to Persist so a later start can restore the view. Each flag is
     * recomputed and markers are redrawn only on a change, because a redraw removes and re-adds
     * every marker of that kind.
     */
    GoogleMap.OnCameraChangeListener mCameraChangeListener = new GoogleMap.OnCameraChangeListener()
    {
        @Override
        public void onCameraChange(CameraPosition camera)
        {
            Persist.get().pMapLatLng = camera.target;
            Persist.get().pMapZoom = camera.zoom;

            final boolean show = camera.zoom > SHOW_VEHICLES_AT_ZOOM;
            if (show != mShowVehicles)
            {
                mShowVehicles = show;
                showVehicles();
            }
            final StopType show_stops = calculateStopType(camera);
            if (show_stops != mShowStopDots)
            {
                mShowStopDots = show_stops;
                showStops(show_stops);
            }
        }
    };

    /**
     * Otto delivers this only between the register in onResume and the unregister in onPause. The
     * flag takes the warning's return value, so a false result lets a later event try again.
     */
    @Subscribe
    public void handleAsteriskEvent(AsteriskEvent event)
    {
        if (mShowAsterisk <= 2 && !mAlreadyShowedAsterisk)
        {
            mAlreadyShowedAsterisk = event.showAsteriskWarning(mQuickMuni);
        }
    }

    /**
     * A null title does nothing. Adding needs lookupCorner to find the corner in the current
     * agency, otherwise nothing changes. The star image is updated later by the favoriteAdded or
     * favoriteRemoved callback, not here.
     */
    private void toggleFavorite(String title)
    {
        if (title != null)
        {
            if (mModel.isFavorite(title))
            {
                mModel.removeFavorite(title);
            }
            else
            {
                StreetCorner corner = mModel.lookupCorner(mAgency, title);
                if (corner != null)
                {
                    mModel.addFavorite(title, corner);
                }
            }
        }
    }

    /**
     * Expects mCorner to be set, since its title is read at once. The click handler reads mCorner
     * when tapped, so after a marker click it toggles the newly selected corner.
     */
    public void setupFavorite()
    {
        boolean faved = mModel.isFavorite(mCorner.title);

        TextView faveIcon = (TextView) mQuickMuni.findViewById(R.id.faveIcon);
        faveIcon.setBackgroundResource(faved ? R.drawable.star_yellow : R.drawable.star_grey);
        faveIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleFavorite(mCorner.title);
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // mModel is still null if the view is destroyed before onActivityCreated ran.
        if (mModel != null) mModel.removeFavoriteListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The map's own view gets the route header inflated on top of it, laid out full width at
        // Gravity.TOP so it overlays the map's top edge.
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup vg = (ViewGroup) layout;
        vg.addView(inflater.inflate(R.layout.mapview_header, vg, false),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        LLog.i("QuickMuni", "FragmentRouteMap onActivityCreated");

        // Expects the model fragment to be registered under the tag "modelFragment" and the
        // fragment arguments to be set, since both are dereferenced without checks.
        mQuickMuni = (MainActivity) getActivity();

        mModel = (FragmentModel) getFragmentManager().findFragmentByTag("modelFragment");

        mModel.addFavoriteListener(this);
        mShowAsterisk = mQuickMuni.mPrefsManager.getShowAsterisk();

        mCorner = Persist.get().pStreetCorner;
        mFaveIcon = (TextView) mQuickMuni.findViewById(R.id.faveIcon);

        Bundle args = getArguments();
        mClickedRoute = args.getBoolean("clicked_route", false);
        final String agencyStr = args.getString("agency");

        // A null bundle means first creation, so route and agency come from the arguments; on
        // re-creation they come from the values onSaveInstanceState wrote.
        if (bundle == null)
        {
            mRoute = args.getString("route");
            mRouteName = args.getString("route_name");
            mRouteDesc = args.getString("route_desc");
            // An unknown agency name yields null here; the vehicle and stop tasks then return
            // empty lists and getPaths returns no paths.
            mAgency = MainActivity.sAgencyByName.get(agencyStr);

            // on muni it must be the cable car
            if (MuniAgency.INSTANCE == mAgency && ("59".equals(mRouteName) || "60".equals(mRouteName) || "61".equals(mRouteName)))
                mRouteName = "CC";
        }
        else
        {
            mRoute = bundle.getString("route");
            mRouteName = bundle.getString("route_name");
            mRouteDesc = bundle.getString("route_desc");
            final String name = bundle.getString("agency");
            mAgency = MainActivity.sAgencyByName.get(name);
        }
        LLog.w("Quicky", "** Route from bundle: " + mRoute);
    }

    /**
     * getMap runs on a worker thread and the rest runs back on the UI thread. isAdded is checked
     * because the fragment may be detached in between. Settings restore the saved camera before
     * clearAndZoomMap, which needs a non-null map, and addAllTheBling then schedules the queries.
     */
    void lazySetupMap()
    {
        new MultiAsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                mGoogleMap = getMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                if (isAdded())
                {
                    if (mGoogleMap != null)
                    {
                        mGoogleMap.setOnCameraChangeListener(mCameraChangeListener);
                        initMapSettings();
                        clearAndZoomMap(true);
                        addAllTheBling();
                    }
                    else Log.w("QuickMuni", "****** googlemap is NULL!");
                }
            }
        }.threadedExecute();
    }

    /**
     * A saved zoom of 0.0 means no camera was ever stored, so the map keeps its default view.
     */
    void initMapSettings()
    {
        mGoogleMap.setInfoWindowAdapter(new MapWindowAdapter(getActivity()));
        // The location layer is turned on here and off in onPause.
        mGoogleMap.setMyLocationEnabled(true);
        UiSettings ui = mGoogleMap.getUiSettings();
        ui.setCompassEnabled(false);
        ui.setRotateGesturesEnabled(false);
        ui.setTiltGesturesEnabled(false);
        ui.setMyLocationButtonEnabled(false);

        final Persist persist = Persist.get();
        if (persist.pMapZoom != 0.0f)
        {
            CameraPosition camera = new CameraPosition.Builder().target(persist.pMapLatLng)
                .zoom(persist.pMapZoom).build();
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }

        mGoogleMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onPause()
    {
        // Tasks are cancelled and the periodic runnables removed so nothing re-posts itself while
        // paused. The route polyline task is left running.
        OttoBus.get().unregister(this);
        if (mAddVehicleLocationsTask != null)
            mAddVehicleLocationsTask.cancel(true);
        if (mUpdateArrivalsTask != null)
            mUpdateArrivalsTask.cancel(true);
        if (mAllStopsTask != null)
            mAllStopsTask.cancel(true);
        if (mGoogleMap != null)
            mGoogleMap.setMyLocationEnabled(false);
        mHandler.removeCallbacks(mQueryVehicles);
        mHandler.removeCallbacks(mQueryArrivals);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putString("route", mRoute);
        bundle.putString("route_name", mRouteName);
        bundle.putString("route_desc", mRouteDesc);
        // The corner goes to Persist rather than the bundle; onActivityCreated reads it back from
        // there.
        Persist.get().pStreetCorner = mCorner;

        // With no agency, the corner's agency name is stored so a restore can still find an
        // agency.
        if (mAgency != null)
        {
            bundle.putString("agency", mAgency.getName());
        }
        else if (mCorner != null)
        {
            bundle.putString("agency", mCorner.agencyName);
        }

        // The camera is saved as well, covering the case where it has not moved since the last
        // camera-change callback.
        if (mGoogleMap != null)
        {
            CameraPosition camera = mGoogleMap.getCameraPosition();
            Persist.get().pMapZoom = camera.zoom;
            Persist.get().pMapLatLng = camera.target;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (isAdded())
        {
            LLog.i("QuickMuni", "ROUTEMAP -  RESUME");
            OttoBus.get().register(this);
            mQuickMuni.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The navigation drawer is enabled only when the map was not opened from a clicked
            // route.
            mQuickMuni.setNavDrawerEnabled(!mClickedRoute);

            if (mPredictionsExpire + MainActivity.BORDERLINE_STALE < System.currentTimeMillis())
            {
                hideEntireHeader();
            }

            // The first resume builds the map, which schedules all queries; later resumes restart
            // arrivals and vehicles, whose runnables onPause removed, and a stops load it cancelled.
            if (mGoogleMap == null)
            {
                lazySetupMap();
            }
            else
            {
                mHandler.postDelayed(mQueryArrivals, 300);
                mHandler.postDelayed(mQueryVehicles, 500);
                if (mAllStopsTask != null && mAllStopsTask.isCancelled())
                    mHandler.post(mQueryAllStops);
            }
        }
    }

    /**
     * Queries are staggered at 300, 500 and 700 ms after the map is ready. Passing true lets the
     * route task fit the camera to the route's bounds when no corner is selected.
     */
    void addAllTheBling()
    {
        updateRouteDescription(mRoute);
        mGenerateRouteTask = new GenerateRouteTask(mCorner, true);
        mGenerateRouteTask.threadedExecute();
        mHandler.postDelayed(mQueryArrivals, 300);
        mHandler.postDelayed(mQueryVehicles, 500);
        mHandler.postDelayed(mQueryAllStops, 700);
    }

    void hidePredictionRow()
    {
        // Hides only the predictions row and leaves the rest of the header as it is.
        View v = mQuickMuni.findViewById(R.id.headerPredictions);
        if (v != null) v.setVisibility(View.GONE);
    }

    void hideEntireHeader()
    {
        View v = mQuickMuni.findViewById(R.id.mapviewheader);
        if (v != null) v.setVisibility(View.GONE);
    }

    void setTitle()
    {
        // Expects mAgency to be set; the title joins the route name and the description loaded by
        // updateRouteDescription.
        String title = mAgency.cleanRouteDescription(mRouteName, mRouteDesc);
        mQuickMuni.getSupportActionBar().setTitle(title);
    }

    /**
     * A null map means the request failed and shows the failure text. An empty map shows the
     * loading text, which onMarkerClick relies on while new arrivals load. Otherwise one row for
     * mRouteName is built with alarm listeners on both columns.
     */
    void setupPredictionHeader(CornerPredictionMap predictions)
    {
        if (!isAdded()) return;
        TextView failed = null;
        PredictedRowView row = null;
        View view;
        if (predictions == null || predictions.size() == 0)
        {
            failed = new TextView(mQuickMuni);
            failed.setPadding(10, 0, 10, 0);
            int stringToUse = R.string.m_loading_predictions;
            if (predictions == null)
            {
                stringToUse = R.string.m_prediction_request_failed;
            }
            failed.setText(stringToUse);
            view = failed;
        }
        else
        {
            // If this route has no entry at the corner, the null result goes to PredictedRowView
            // as it is.
            RouteDirectionMap map = predictions.get(mRouteName);
            row = new PredictedRowView(mQuickMuni, StopCard.CardType.ROUTEMAP, mAgency, map, mRouteName);
            addClickListener(row.getInboundView(), Column.LEFT);
            addClickListener(row.getOutboundView(), Column.RIGHT);
            view = row;
        }
        // The header is filled only if its views exist in the current layout, so every lookup is
        // null-checked.
        TextView txtMapCorner = (TextView) mQuickMuni.findViewById(R.id.txtMapCorner);
        if (txtMapCorner != null)
        {
            txtMapCorner.setText(mCorner.title);

            LinearLayout headerLayout = (LinearLayout) mQuickMuni.findViewById(R.id.mapviewheader);
            LinearLayout headerContent = (LinearLayout) mQuickMuni.findViewById(R.id.headerPredictions);
            if (headerLayout != null && headerContent != null)
            {
                // Old content is removed first so repeated updates do not stack rows.
                headerContent.removeAllViews();
                headerContent.addView(view);
                // unhide the full header
                headerLayout.setVisibility(View.VISIBLE);

                // Newer platforms fade the content in through fadeIn with no delay; older ones
                // just make it visible.
                if (MainActivity.api > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                {
                    // Just in case the view is under the notification area, make it invisible
                    // for a split second so it does not jump after we hide the notification area
                    headerContent.setVisibility(View.INVISIBLE);
                    fadeIn(headerContent, 0);
                }
                else
                {
                    headerContent.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // This must occur after the container view has been drawn, as it will animate the view.
    void fadeIn(final View v, int delay_in_rows)
    {
        v.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    v.setVisibility(View.VISIBLE);
                    final Animation anim = AnimationUtils.loadAnimation(mQuickMuni, R.anim.row_appear);
                    v.startAnimation(anim);
                }
                catch (NullPointerException e)
                {
                    // Ignore error if fragment is destroyed before this invocation
                }
            }
        }, delay_in_rows * 40);
    }

    /**
     * Does nothing without a layout or a corner. A column with no children is hidden. A tap opens
     * SetAlarmActivity with the corner, its title, the route, the side and the corner's agency
     * name, all read when tapped.
     */
    void addClickListener(LinearLayout layout, final Column side)
    {
        if (layout == null || mCorner == null) return;
        layout.setVisibility(layout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mQuickMuni, SetAlarmActivity.class);
                // The Parcelable cast picks the matching putExtra overload.
                intent.putExtra("corner", (Parcelable) mCorner);
                intent.putExtra("title", mCorner.title);
                intent.putExtra("route", mRoute);
                intent.putExtra("dir", side);
                intent.putExtra("agency", mCorner.agency.getName());
                startActivity(intent);
            }
        });
    }

    /**
     * Fetches predictions for mCorner off the UI thread, then refreshes the header, star,
     * other-routes strip and bullseye together.
     */
    private class UpdateArrivalsTask extends
            MultiAsyncTask<Void, Void, CornerPredictionMap>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Without a corner there is nothing to predict, and cancelling makes onPostExecute
            // skip its updates.
            if (mCorner == null) cancel(true);
        }

        @Override
        protected CornerPredictionMap doInBackground(Void... params)
        {
            return MainActivity.getPredictionsAtCorner(
                    mQuickMuni.getApplicationContext(), mCorner);
        }

        @Override
        protected void onPostExecute(CornerPredictionMap predictions)
        {
            if (!isCancelled() && isAdded())
            {
                setupPredictionHeader(predictions);
                setupFavorite();
                showOtherRoutes(predictions);
                addStopBug();
                // Marks the predictions stale 2 seconds after the re-predict interval, measured
                // from now.
                mPredictionsExpire = System.currentTimeMillis() + MainActivity.REPREDICT_INTERVAL + 2 * 1000;
            }
        }

        /**
         * One route or fewer hides the strip. Otherwise it is rebuilt with a spacer before each
         * route icon. A tap calls showRoute with track false, so the current corner is kept and
         * the camera is not refit.
         */
        void showOtherRoutes(CornerPredictionMap predictions)
        {
            if (predictions != null)
            {
                LinearLayout layout = (LinearLayout) mQuickMuni.findViewById(R.id.otherRoutes);
                if (layout != null)
                {
                    if (predictions.size() <= 1)
                    {
                        layout.setVisibility(View.GONE);
                    }
                    else
                    {
                        layout.removeAllViews();
                        for (String key : predictions.keySet())
                        {
                            RouteDirectionMap routeDirs = predictions.get(key);
                            RouteTextView route = new RouteTextView(mQuickMuni);
                            MainActivity.buildRouteIcon(mAgency, route, routeDirs.route_name, MainActivity.ICON_SMALL, true);
                            route.route = routeDirs.route_tag;
                            route.name = mAgency.trimRoute(routeDirs.route_name);
                            route.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            route.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    RouteTextView routeText = (RouteTextView) v;
                                    showRoute(mAgency, routeText.route, routeText.name, false);
                                }
                            });
                            TextView spacer = new TextView(mQuickMuni);
                            spacer.setPadding(8, 0, 0, 0);
                            layout.addView(spacer);
                            layout.addView(route);
                        }
                        layout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Carries the route tag and trimmed name that the other-routes click handler passes to
     * showRoute.
     */
    class RouteTextView extends TextView
    {
        String route, name;

        public RouteTextView(Context c)
        {
            super(c);
        }
    }

    /**
     * removeCallbacks before postDelayed keeps a single pending copy, even when run was started by
     * an extra post while another was queued. This repeats every 12 seconds until onPause removes
     * it.
     */
    private final Runnable mQueryVehicles = new Runnable()
    {
        @Override
        public void run()
        {
            LLog.i("QuickMuni", "About to requery Vehicles");
            mAddVehicleLocationsTask = new AddVehicleLocationsTask();
            mAddVehicleLocationsTask.threadedExecute();
            mHandler.removeCallbacks(mQueryVehicles);
            mHandler.postDelayed(mQueryVehicles, QUERY_VEHICLES_SECONDS * 1000);
        }
    };

    private final Runnable mQueryArrivals = new Runnable()
    {
        @Override
        public void run()
        {
            LLog.i("QuickMuni", "About to requery Map Arrivals");
            mUpdateArrivalsTask = new UpdateArrivalsTask();
            mUpdateArrivalsTask.threadedExecute();
            mHandler.removeCallbacks(mQueryArrivals);
            // Arrivals repeat every 31 seconds until onPause or another removeCallbacks drops the
            // runnable.
            mHandler.postDelayed(mQueryArrivals, 31000);
        }
    };

    /**
     * Unlike the other two runnables, this one loads stops once and does not reschedule itself.
     */
    private final Runnable mQueryAllStops = new Runnable()
    {
        @Override
        public void run()
        {
            LLog.i("QuickMuni", "About to pull All Stops");
            mAllStopsTask = new AllStopsTask();
            mAllStopsTask.threadedExecute();
        }
    };

    /**
     * Loads vehicle positions for the route and turns each into a rotated chevron marker option;
     * an optional first argument replaces mRoute.
     */
    private class AddVehicleLocationsTask extends
            MultiAsyncTask<String, Void, ArrayList<MarkerOptions>>
    {
        @Override
        protected ArrayList<MarkerOptions> doInBackground(String... vs)
        {
            ArrayList<MarkerOptions> vehicles = new ArrayList<MarkerOptions>();
            if (mAgency != null)
            {
                try
                {
                    String route = mRoute;

                    if (vs != null && vs.length != 0) route = vs[0];

                    // The route is followed by "/0" in the vehicles URI.
                    Uri vehicleUri = Uri.withAppendedPath(
                            mAgency.getUri(Constants.VEHICLES_URI),
                            route + "/0");
                    Cursor cursor = mQuickMuni.getContentResolver().query(
                            vehicleUri, null, null, null, null);

                    if (cursor == null)
                    {
                        // do nothing
                    }
                    else if (cursor.getCount() == 0)
                    {
                        cursor.close();
                        // do nothing
                    }
                    else
                    {
                        ArrayList<Db.Vehicle> vehicleInfos = new ArrayList<Db.Vehicle>();
                        cursor.moveToFirst();
                        // Only rows whose column 7 reads exactly "true" become vehicles; columns 0
                        // to 6 go into the Db.Vehicle constructor in order.
                        while (!cursor.isAfterLast())
                        {
                            boolean predictable;
                            // column 7 holds the predictable flag
                            String predictableStr = cursor.getString(7);
                            predictable = "true".equals(predictableStr);

                            if (predictable)
                            {
                                Db.Vehicle v = new Db.Vehicle(
                                        cursor.getString(0),
                                        cursor.getString(1),
                                        cursor.getString(2),
                                        cursor.getInt(3),
                                        cursor.getInt(4),
                                        cursor.getInt(5),
                                        cursor.getInt(6),
                                        predictable);
                                vehicleInfos.add(v);
                            }
                            cursor.moveToNext();
                        }
                        cursor.close();

                        // Both chevrons are decoded once per query; the width and height come from
                        // the inbound image and are used for both.
                        Bitmap bmpi = BitmapFactory.decodeResource(getResources(), R.drawable.chevron_in);
                        Bitmap bmpo = BitmapFactory.decodeResource(getResources(), R.drawable.chevron_out);
                        int w = bmpi.getWidth();
                        int h = bmpi.getHeight();
                        Bitmap bmp;
                        for (Db.Vehicle v : vehicleInfos)
                        {
                            Matrix rot = new android.graphics.Matrix();
                            // Each bitmap is rotated by the vehicle's heading in degrees, and the
                            // chevron is picked by whether the agency treats the direction as
                            // outbound.
                            rot.postRotate(v.heading);
                            bmp = mAgency.isDirectionOutbound(v.dir) ? bmpo : bmpi;
                            BitmapDescriptor descr = BitmapDescriptorFactory.fromBitmap(
                                    Bitmap.createBitmap(bmp, 0, 0, w, h, rot, true));
                            MarkerOptions m = new MarkerOptions().icon(descr).position(
                                    new LatLng(v.lat * 1.e-6f, v.lon * 1.e-6f)).anchor(.5f, .5f);
                            vehicles.add(m);
                        }
                    }
                }
                catch (NullPointerException ignore)
                {
                    // This can happen if the user switches fragments before the task is finished
                }
                catch (IllegalStateException ignore)
                {
                    // cursor is already closed.
                }
            }
            // If an exception is caught, the options built so far are returned, which is often an
            // empty list.
            return vehicles;
        }

        @Override
        protected void onPostExecute(ArrayList<MarkerOptions> vehicles)
        {
            if (!isCancelled() && isAdded())
            {
                // The vehicle flag is recomputed from the current camera so a change in zoom since
                // the last callback is respected.
                mAllVehicles = vehicles;
                CameraPosition camera = mGoogleMap.getCameraPosition();
                mShowVehicles = camera.zoom > SHOW_VEHICLES_AT_ZOOM;
                showVehicles();

                // Stop markers re-show their info windows and the bullseye is re-added after the
                // vehicle markers.
                for (Marker m : mAllStopMarkers)
                    m.showInfoWindow();

                addStopBug();
            }
        }
    }

    /**
     * Loads every corner on the route; an optional first argument replaces mRoute.
     */
    private class AllStopsTask extends
            MultiAsyncTask<String, Void, ArrayList<StreetCorner>>
    {
        @Override
        protected ArrayList<StreetCorner> doInBackground(String... vs)
        {
            ArrayList<StreetCorner> corners = new ArrayList<StreetCorner>();
            if (mAgency != null)
            {
                String route = mRoute;
                if (vs != null && vs.length != 0) route = vs[0];
                Uri stopsUri = Uri.withAppendedPath(
                        mAgency.getUri(Constants.ROUTE_CORNERS_URI), route);
                Cursor cursor = null;
                try
                {
                    cursor = mQuickMuni.getContentResolver().query(
                            stopsUri, null, null, null, null);
                }
                catch (NullPointerException ignore)
                {
                    if (cursor != null) cursor.close();
                    return corners;
                }
                if (cursor == null)
                {
                    // do nothing
                }
                else if (cursor.getCount() == 0)
                {
                    cursor.close();
                    // do nothing
                }
                else
                {
                    // Columns are looked up by name, so a missing column throws instead of reading
                    // the wrong field.
                    int titleIdx = cursor.getColumnIndexOrThrow("title");
                    int latIdx = cursor.getColumnIndexOrThrow("latitude");
                    int lonIdx = cursor.getColumnIndexOrThrow("longitude");
                    int stopsIdx = cursor.getColumnIndexOrThrow("stops");
                    int multiIdx = cursor.getColumnIndexOrThrow("multistop");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        StreetCorner corner = new StreetCorner(
                                mAgency,
                                cursor.getString(titleIdx),
                                cursor.getDouble(latIdx),
                                cursor.getDouble(lonIdx),
                                Arrays.asList(cursor.getString(stopsIdx).split(":")),
                                cursor.getString(multiIdx));
                        corners.add(corner);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            return corners;
        }

        @Override
        protected void onPostExecute(ArrayList<StreetCorner> result)
        {
            // Null or empty results are ignored by addAllStops, so the previous stops stay on the
            // map.
            super.onPostExecute(result);
            if (!isCancelled() && isAdded())
            {
                addAllStops(result);
            }
        }
    }

    /**
     * NONE draws no dots, and TINY and SMALL choose the dot image.
     */
    enum StopType
    {
        NONE, TINY, SMALL
    }

    /**
     * The later check overrides the earlier one: zoom 11 gives NONE, 12 gives TINY and 14 gives
     * SMALL.
     */
    StopType calculateStopType(final CameraPosition camera)
    {
        StopType show_stops = StopType.NONE;
        if (camera.zoom > SHOW_TINY_STOPS_AT_ZOOM)
            show_stops = StopType.TINY;
        if (camera.zoom > SHOW_STOPS_AT_ZOOM)
            show_stops = StopType.SMALL;
        return show_stops;
    }

    /**
     * Existing dots and their lookup entries are always removed first. NONE matches no case, which
     * leaves the map without dots. The dot image is chosen even for NONE but not used then.
     */
    void showStops(StopType type)
    {
        BitmapDescriptor bmp = BitmapDescriptorFactory.fromResource(type == StopType.SMALL ? R.drawable.small_stop : R.drawable.stop_tiny);
        for (Marker m : mAllStopMarkers)
        {
            m.remove();
            mMarkerLookup.remove(m);
        }
        mAllStopMarkers.clear();
        switch (type)
        {
            case SMALL:
            case TINY:
                for (StreetCorner corner : mAllStops)
                {
                    MarkerOptions m = new MarkerOptions().icon(bmp)
                                                         .position(new LatLng(corner.lat, corner.lon)).anchor(.5f, .5f);
                    Marker marker = mGoogleMap.addMarker(m);
                    mMarkerLookup.put(marker, corner);
                    mAllStopMarkers.add(marker);
                    marker.showInfoWindow();
                }
                // The bullseye is re-added after the dots.
                addStopBug();
                break;
        }
    }

    /**
     * Returns early on an empty or null list, keeping the old stops. The whole lookup is cleared,
     * including the bullseye's entry, which addStopBug restores at the end.
     */
    void addAllStops(final List<StreetCorner> corners)
    {
        if (corners == null || corners.size() == 0 || !isAdded()) return;
        mAllStops.clear();
        mMarkerLookup.clear();
        for (StreetCorner corner : corners)
        {
            mAllStops.add(corner);
        }
        // The style is stored before drawing so the next camera callback does not redraw the same
        // style again.
        mShowStopDots = calculateStopType(mGoogleMap.getCameraPosition());
        showStops(mShowStopDots);
        addStopBug();
    }

    /**
     * Returns null with no corner or no map. Registering the bullseye in the lookup lets a tap on
     * it re-select the current corner.
     */
    Marker addStopBug()
    {
        if (mCorner == null || mGoogleMap == null) return null;

        mCurrentStop = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.bullseye))
            .position(new LatLng(mCorner.lat, mCorner.lon)).anchor(.5f, .5f);
        if (mStopMarker != null)
            mStopMarker.remove();
        mStopMarker = mGoogleMap.addMarker(mCurrentStop);
        if (mStopMarker != null)
        {
            mMarkerLookup.put(mStopMarker, mCorner);
        }
        mStopMarker.showInfoWindow();
        return mStopMarker;
    }

    /**
     * Builds the route's polylines off the UI thread. The corner and zoom flag are fixed when the
     * task is created.
     */
    private class GenerateRouteTask extends MultiAsyncTask<Void, Void, ArrayList<PolylineOptions>>
    {
        StreetCorner routeCorner;
        boolean zoom;

        public GenerateRouteTask(StreetCorner corner, boolean zoom)
        {
            routeCorner = corner;
            this.zoom = zoom;
        }

        @Override
        protected ArrayList<PolylineOptions> doInBackground(Void... params)
        {
            LLog.w("QuickMuni", "** Generating route");
            String route = mRoute;
            ArrayList<PolylineOptions> rtn = new ArrayList<PolylineOptions>();
            ArrayList<ArrayList<LatLng>> paths = getPaths(route);
            if (paths != null)
            {
                for (ArrayList<LatLng> points : paths)
                {
                    PolylineOptions lineOptions = new PolylineOptions().width(10).color(0xFF6060FF);
                    lineOptions.addAll(points);
                    rtn.add(lineOptions);
                }
            }
            return rtn;
        }

        @Override
        protected void onPostExecute(ArrayList<PolylineOptions> result)
        {
            super.onPostExecute(result);
            if (mGoogleMap != null && !isCancelled() && isAdded())
            {
                try
                {
                    // The camera fits the route only when zooming was asked for and no corner is
                    // set; clearAndZoomMap already centred on the corner otherwise.
                    if (zoom && routeCorner == null)
                    {
                        LatLng sw = new LatLng(m_min_lat, m_min_lon);
                        LatLng ne = new LatLng(m_max_lat, m_max_lon);
                        LatLngBounds bounds = new LatLngBounds.Builder().include(sw).include(ne).build();
                        // The padding is 32 scaled by MainActivity.scale.
                        final int pad = (int) (32 * MainActivity.scale);
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, pad);
                        mGoogleMap.animateCamera(cu);
                    }
                }
                catch (Exception unexpected)
                {
                    Log.w("QuickMuni", "Can't fit the map to the route: " + unexpected);
                }

                for (PolylineOptions options : result)
                {
                    mGoogleMap.addPolyline(options);
                }
            }
        }
    }

    /**
     * Runs off the UI thread and widens the m_min/m_max bounds as a side effect, until its task is
     * cancelled. Returns an empty list with no agency and null when the route query finds nothing;
     * callers treat both as no polylines.
     */
    ArrayList<ArrayList<LatLng>> getPaths(String route)
    {
        // Runs two query rounds: first the path ids for the route, then the points of each path.
        ArrayList<ArrayList<LatLng>> paths = new ArrayList<ArrayList<LatLng>>();
        if (mAgency == null) return paths;

        Uri pathsUri = Uri.withAppendedPath(mAgency.getUri(Constants.PATHS_URI), route);
        Cursor cursor = mQuickMuni.getContentResolver().query(pathsUri, null, null, null, null);

        // Null here and an empty list for a missing agency both leave the route task with no
        // polylines.
        if (cursor == null) return null;
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        int idx = cursor.getColumnIndexOrThrow("_id");
        ArrayList<String> ids = new ArrayList<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            ids.add(cursor.getString(idx));
            cursor.moveToNext();
        }
        cursor.close();

        for (String id : ids)
        {
            pathsUri = Uri.withAppendedPath(mAgency.getUri(Constants.PATHPOINTS_URI), id);
            ArrayList<LatLng> points = new ArrayList<LatLng>();
            cursor = mQuickMuni.getContentResolver().query(pathsUri, null, null, null, null);
            // A path whose query returns no cursor or no rows is skipped rather than added empty.
            if (cursor == null) continue;
            if (cursor.getCount() == 0)
            {
                cursor.close();
                continue;
            }
            int lat_idx = cursor.getColumnIndexOrThrow("latitude");
            int lon_idx = cursor.getColumnIndexOrThrow("longitude");
            cursor.moveToFirst();
            // An interrupt, such as a cancel with interruption, stops reading points, and the
            // partial path read so far is still added.
            while (!cursor.isAfterLast() && !Thread.currentThread().isInterrupted())
            {

                int lati = cursor.getInt(lat_idx);
                int loni = cursor.getInt(lon_idx);
                // Points are integers in millionths of a degree, so 37774900 becomes 37.7749.
                final double lat = lati * 1.e-6;
                final double lon = loni * 1.e-6;
                points.add(new LatLng(lat, lon));
                m_min_lat = Math.min(lat, m_min_lat);
                m_min_lon = Math.min(lon, m_min_lon);
                m_max_lat = Math.max(lat, m_max_lat);
                m_max_lon = Math.max(lon, m_max_lon);
                cursor.moveToNext();
            }
            paths.add(points);
            cursor.close();
        }
        return paths;
    }

    /**
     * Returning true consumes the click. An unadded fragment does so without acting. Markers not
     * in the lookup, such as vehicles, return false and get the map's default handling.
     */
    @Override
    public boolean onMarkerClick(Marker m)
    {
        if (!isAdded())
        {
            return true;
        }

        if (mMarkerLookup == null) return true;
        if (!mMarkerLookup.containsKey(m))
        {
            return false;
        }
        // The tapped corner becomes current, and its bullseye replaces the old one.
        mCorner = mMarkerLookup.get(m);
        addStopBug();

        View otherRoutes;
        if (mQuickMuni != null && (otherRoutes = mQuickMuni.findViewById(R.id.otherRoutes)) != null)
        {
            // The other-routes strip belonged to the previous corner, so it is hidden until fresh
            // arrivals rebuild it.
            otherRoutes.setVisibility(View.GONE);
        }

        // A fresh CornerPredictionMap shows the loading text when it has no entries, until the
        // posted query returns.
        setupPredictionHeader(new CornerPredictionMap(mCorner.title));
        setupFavorite();
        // Posted at once; the runnable removes any queued copy and reschedules itself 31 seconds
        // later.
        mHandler.post(mQueryArrivals);
        return true;
    }

    /**
     * Pending vehicle, arrival, stop and route tasks are cancelled first so results for the old
     * route are dropped in onPostExecute.
     */
    void showRoute(Agency route_agency, String route_tag, String route_name, boolean track)
    {
        if (!isAdded()) return;
        if (mGenerateRouteTask != null)
            mGenerateRouteTask.cancel(true);
        if (mAddVehicleLocationsTask != null)
            mAddVehicleLocationsTask.cancel(true);
        if (mUpdateArrivalsTask != null)
            mUpdateArrivalsTask.cancel(true);
        if (mAllStopsTask != null)
            mAllStopsTask.cancel(true);

        // Only change the agency with an explicit value.
        if (route_agency != null) mAgency = route_agency;
        mRoute = route_tag;
        mRouteName = route_name;
        mRouteDesc = "";
        updateRouteDescription(mRoute);

        // Tracking a route clears the corner and hides the header, so clearAndZoomMap skips
        // centring and the route task fits the route's bounds instead.
        if (track)
        {
            mCorner = null;
            hideEntireHeader();
        }
        hidePredictionRow();
        clearAndZoomMap(track);
        mQuickMuni.highlightRoute(route_agency, route_tag);
        // The bounds are reset before the route task starts so getPaths widens them only with this
        // route's points.
        m_min_lat = 9e7;
        m_max_lat = -9e7;
        m_min_lon = 1.8e8;
        m_max_lon = -1.8e8;
        mGenerateRouteTask = new GenerateRouteTask(mCorner, track);
        mGenerateRouteTask.threadedExecute();
        // Queries are staggered at 250, 500 and 1000 ms.
        mHandler.postDelayed(mQueryArrivals, 250);
        mHandler.postDelayed(mQueryAllStops, 500);
        mHandler.postDelayed(mQueryVehicles, 1000);
    }

    /**
     * Clears every marker and polyline, and the lookup with them, then re-adds the bullseye.
     */
    void clearAndZoomMap(boolean animate)
    {
        mMarkerLookup.clear();

        mGoogleMap.clear();

        if (mCorner != null)
        {
            addStopBug();
        }

        Persist persist = Persist.get();

        // Without animation, a corner, or when the corner's latitude equals 90.0, the camera moves
        // only if no zoom was ever saved, to the saved position at zoom 12.
        if (!animate || mCorner == null || mGoogleMap == null || mCorner.lat == 90.0)
        {
            if (persist.pMapZoom == 0.0f)
            {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(persist.pMapLatLng, 12));
            }
        }
        else
        {
            final LatLng target = new LatLng(mCorner.lat, mCorner.lon);
            // Otherwise the camera centres on the corner at zoom 14: it jumps when no zoom was
            // saved and animates otherwise, and that view is recorded in Persist.
            CameraPosition camera = new CameraPosition.Builder().target(target).zoom(14f).build();
            if (persist.pMapZoom == 0.0f)
            {
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
            }
            else
            {
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
            }

            persist.pMapLatLng = target;
            persist.pMapZoom = 14f;
        }
    }

    /**
     * Looks up the route by tag; with no matching row the description becomes null. The title is
     * reset only if the fragment is still added.
     */
    void updateRouteDescription(final String route)
    {
        new MultiAsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                String routeDesc = null;
                Uri routeUri = mAgency.getUri(Constants.ROUTES_URI);
                if (isAdded())
                {
                    Cursor c = mQuickMuni.getContentResolver().query(routeUri, null,
                            "tag == ?", new String[]{ route }, null);
                    if (c != null)
                    {
                        if (c.getCount() == 0)
                        {
                            c.close();
                        }
                        else
                        {
                            int index = c.getColumnIndexOrThrow("description");
                            c.moveToFirst();
                            routeDesc = c.getString(index);
                            c.close();
                        }
                    }
                }
                return routeDesc;
            }

            @Override
            protected void onPostExecute(String desc)
            {
                if (isAdded())
                {
                    mRouteDesc = desc;
                    LLog.w("QuickMuni", "** RouteDesc: " + mRouteDesc);
                    setTitle();
                }
            }
        }.execute();
    }

    /**
     * show or hide all vehicle markers
     */
    void showVehicles()
    {
        // Every call removes all vehicle markers and, when the flag is set, adds new ones from the
        // latest options, so no marker is reused between calls.
        if (!isAdded()) return;

        for (Marker m : mVehicleMarkers)
        {
            m.remove();
        }
        mVehicleMarkers.clear();
        if (mShowVehicles)
        {
            for (MarkerOptions m : mAllVehicles)
            {
                Marker marker = mGoogleMap.addMarker(m);
                mVehicleMarkers.add(marker);
            }
        }
    }

    /**
     * Nothing is refreshed here; the star is set each time arrivals update.
     */
    @Override
    public void favoritesAreReady()
    {
    }

    @Override
    public void favoriteAdded(StreetCorner favorite)
    {
        updateLookupStar(favorite);
    }

    @Override
    public void favoriteRemoved(StreetCorner favorite)
    {
        updateLookupStar(favorite);
    }

    /**
     * Only the star of the current corner changes, matched by title, and the icon cached in
     * onActivityCreated is used.
     */
    void updateLookupStar(StreetCorner corner)
    {
        if (corner.title.equals(mCorner.title))
        {
            if (mModel.isFavorite(mCorner.title))
            {
                mFaveIcon.setBackgroundResource(R.drawable.star_yellow);
            }
            else
            {
                mFaveIcon.setBackgroundResource(R.drawable.star_grey);
            }
        }
    }

    /**
     * getInfoWindow returns the same inflated layout for every marker, so the map uses it in place
     * of its default frame, and getInfoContents is left returning null.
     */
    class MapWindowAdapter implements GoogleMap.InfoWindowAdapter
    {

        private Context context = null;

        public MapWindowAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public android.view.View getInfoWindow(Marker marker)
        {
            return ((Activity) context).getLayoutInflater().inflate(
                R.layout.fake_info_window, null);
        }

        @Override
        public android.view.View getInfoContents(Marker marker)
        {
            return null;
        }
    }

}
