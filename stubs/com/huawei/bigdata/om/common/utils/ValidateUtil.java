/*
 * Stand-in for the management platform's validation helper.
 */
package com.huawei.bigdata.om.common.utils;

import java.util.Collection;
import java.util.Map;

public final class ValidateUtil {
    private ValidateUtil() {
    }

    /**
     * @return true when an argument is null, an empty string or an empty collection or map
     */
    public static boolean isNull(Object... objects) {
        if (objects == null) {
            return true;
        }
        for (Object o : objects) {
            if (o == null || (o instanceof String && ((String) o).isEmpty())
                || (o instanceof Collection && ((Collection<?>) o).isEmpty())
                || (o instanceof Map && ((Map<?, ?>) o).isEmpty())) {
                return true;
            }
        }
        return false;
    }
}
