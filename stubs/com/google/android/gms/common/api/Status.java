// Stand-in for Google Play services' call status: a status code, 0 for success.
package com.google.android.gms.common.api;

public final class Status implements Result
{
    public final int statusCode;

    public Status(int statusCode)
    {
        this.statusCode = statusCode;
    }

    @Override
    public Status getStatus()
    {
        return this;
    }
}
