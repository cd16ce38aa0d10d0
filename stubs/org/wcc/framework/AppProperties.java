/*
 * Stand-in for the management platform's application properties: read from Java system
 * properties.
 */
package org.wcc.framework;

public final class AppProperties {
    private AppProperties() {
    }

    public static String get(String key) {
        return System.getProperty(key);
    }

    public static int getAsInt(String key) {
        return Integer.parseInt(System.getProperty(key));
    }
}
