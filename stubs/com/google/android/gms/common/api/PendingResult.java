// Stand-in for Google Play services' pending result: the result is already there and is handed on at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result>
{
    private final R mResult;

    public PendingResult(R result)
    {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<R> callback)
    {
        callback.onResult(mResult);
    }
}
