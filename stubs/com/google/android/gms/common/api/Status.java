// Stand-in for Google Play services' call status; the stand-in calls always succeed.
package com.google.android.gms.common.api;

public final class Status implements Result
{
}
