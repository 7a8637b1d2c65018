package ru.calnorio.app.net;

import android.net.TrafficStats;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric counts no bytes per app, so the test sets this app's counters here. */
@Implements(TrafficStats.class)
public class UidTrafficShadow {
    public static volatile long rx;
    public static volatile long tx;
    /** How often the app has read its sent-bytes counter. */
    public static volatile int txReads;

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return rx;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        txReads++;
        return tx;
    }
}
