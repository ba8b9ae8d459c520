// Stand-in for Google Play services' API client: connecting succeeds at once; the services it names are local stand-ins.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks)
    {
        mContext = context;
        mCallbacks = callbacks;
    }

    public Context getContext()
    {
        return mContext;
    }

    /**
     * Calls onConnected on every callback before returning.
     */
    public void connect()
    {
        for (ConnectionCallbacks cb : mCallbacks)
        {
            cb.onConnected(null);
        }
    }

    /**
     * Nothing is held open, so there is nothing to close.
     */
    public void disconnect()
    {
    }

    public static final class Builder
    {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context)
        {
            mContext = context;
        }

        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            mCallbacks.add(callbacks);
            return this;
        }

        /**
         * Connecting never fails here, so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }
}
