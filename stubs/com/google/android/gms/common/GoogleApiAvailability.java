// Stand-in for Google Play services' availability helper: there is no Play services app to repair.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return INSTANCE;
    }

    /**
     * No dialog can help, so none is given.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        return null;
    }
}
