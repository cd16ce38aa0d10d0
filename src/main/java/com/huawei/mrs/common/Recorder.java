package com.huawei.mrs.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the operations recorded since the last reset.
 *
 * @param <T> the operation type
 */
public class Recorder<T> {
    private final List<T> operations = new ArrayList<>();

    public synchronized boolean isEmpty() {
        return operations.isEmpty();
    }

    public synchronized void addMetric(T metric) {
        operations.add(metric);
    }

    /**
     * Replaces all recorded operations with this one.
     */
    public synchronized void setMetric(T metric) {
        // Clear and add run under one lock, so no reader sees the list empty in between.
        operations.clear();
        operations.add(metric);
    }

    public synchronized List<T> getOperation() {
        // Returns a copy, so callers can iterate while other threads keep recording.
        return new ArrayList<>(operations);
    }

    public synchronized void reset() {
        operations.clear();
    }
}
