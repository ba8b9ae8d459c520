// Stand-in for Google Analytics' logger: logs nothing, so the level is not kept.
package com.google.android.gms.analytics;

public final class Logger
{
    public static final class LogLevel
    {
        public static final int VERBOSE = 0;
    }

    Logger()
    {
    }

    public void setLogLevel(int level)
    {
    }
}
