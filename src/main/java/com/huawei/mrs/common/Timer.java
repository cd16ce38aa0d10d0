/*
 * A millisecond total in an AtomicLong that threads can add to, overwrite, read and clear without
 * locking.
 */
package com.huawei.mrs.common;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A time in milliseconds, added to or set.
 */
public class Timer {
    private final AtomicLong millis = new AtomicLong();

    public void addMillis(long time) {
        millis.addAndGet(time);
    }

    /**
     * Overwrites whatever total addMillis has built up.
     */
    public void updateMillis(long time) {
        millis.set(time);
    }

    public long getTime() {
        return millis.get();
    }

    public void reset() {
        millis.set(0);
    }
}
