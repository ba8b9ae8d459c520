// Stand-in for Google Play services' map UI settings: nothing is drawn, so the switches are not kept.
package com.google.android.gms.maps;

public class UiSettings
{
    UiSettings()
    {
    }

    public void setCompassEnabled(boolean enabled)
    {
    }

    public void setRotateGesturesEnabled(boolean enabled)
    {
    }

    public void setTiltGesturesEnabled(boolean enabled)
    {
    }

    public void setMyLocationButtonEnabled(boolean enabled)
    {
    }
}
