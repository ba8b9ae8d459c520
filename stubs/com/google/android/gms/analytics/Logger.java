// Stand-in for Google Analytics' logger: keeps the level, logs nothing.
package com.google.android.gms.analytics;

public final class Logger
{
    public static final class LogLevel
    {
        public static final int VERBOSE = 0;
    }

    private int mLogLevel;

    Logger()
    {
    }

    public void setLogLevel(int level)
    {
        mLogLevel = level;
    }
}
