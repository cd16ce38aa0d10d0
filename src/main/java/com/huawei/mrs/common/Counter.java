/*
 * A count held in an AtomicLong, so threads can update it without locking.
 */
package com.huawei.mrs.common;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A count that can be reset.
 */
public class Counter {
    private final AtomicLong count = new AtomicLong();

    public void increment() {
        count.incrementAndGet();
    }

    public long getCount() {
        return count.get();
    }

    /**
     * An increment that races with reset may be lost.
     */
    public void reset() {
        count.set(0);
    }
}
