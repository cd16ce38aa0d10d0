package com.huawei.mrs.common;

import java.util.Map;

/**
 * Map helpers.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Puts the value only when the key is absent, then runs the action; the first entry stays.
     */
    public static <K, V> void computeIfAbsent(Map<K, V> map, K key, V value, Runnable action) {
        // A key mapped to null counts as present, so its value stays and action is not run.
        if (!map.containsKey(key)) {
            map.put(key, value);
            action.run();
        }
    }
}
