// Stand-in for Google Play services' map fragment: an empty view and a GoogleMap that only keeps what is put on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment
{
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Safe to call from any thread; the same map is returned for the life of the fragment.
     */
    public GoogleMap getMap()
    {
        return mMap;
    }
}
