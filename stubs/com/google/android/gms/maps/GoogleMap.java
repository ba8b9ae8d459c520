// Stand-in for Google Play services' map: nothing is drawn; markers, polylines, camera and camera listener are kept.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
    public interface OnCameraChangeListener
    {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private OnCameraChangeListener mCameraChangeListener;

    GoogleMap()
    {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener)
    {
        mCameraChangeListener = listener;
    }

    /**
     * Nothing is drawn to tap, so the listener is not kept.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
    }

    /**
     * No info window is drawn, so the adapter is not kept.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
    }

    public void setMyLocationEnabled(boolean enabled)
    {
    }

    public UiSettings getUiSettings()
    {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition()
    {
        return mCamera;
    }

    /**
     * The camera jumps at once and the camera listener hears of it right away.
     */
    public void moveCamera(CameraUpdate update)
    {
        mCamera = update.position;
        if (mCameraChangeListener != null) mCameraChangeListener.onCameraChange(mCamera);
    }

    /**
     * Nothing is animated here, so this is the same as moveCamera.
     */
    public void animateCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options)
    {
        mPolylines.add(options);
    }

    public void clear()
    {
        mMarkers.clear();
        mPolylines.clear();
    }

    /**
     * Markers now on the map, oldest first (for tests).
     */
    public List<Marker> getMarkers()
    {
        return mMarkers;
    }

    /**
     * Polylines now on the map, oldest first (for tests).
     */
    public List<PolylineOptions> getPolylines()
    {
        return mPolylines;
    }
}
