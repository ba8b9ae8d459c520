package com.brarenor.quickmuni;

import android.os.AsyncTask;

/**
 * An AsyncTask whose threadedExecute runs on the thread pool, so several tasks run in parallel.
 */
abstract class MultiAsyncTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
    @SafeVarargs
    public final AsyncTask<P, Pr, R> threadedExecute(P... p) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, p);
    }
}
