// Stand-in for Google Play services' map UI settings: plain switches that nothing reads.
package com.google.android.gms.maps;

public class UiSettings
{
    private boolean mCompass = true;
    private boolean mRotateGestures = true;
    private boolean mTiltGestures = true;
    private boolean mMyLocationButton = true;

    UiSettings()
    {
    }

    public void setCompassEnabled(boolean enabled)
    {
        mCompass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled)
    {
        mRotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled)
    {
        mTiltGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled)
    {
        mMyLocationButton = enabled;
    }
}
