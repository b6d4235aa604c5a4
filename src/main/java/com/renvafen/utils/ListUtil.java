/*
 * Treats a null collection the same as an empty one in a single check.
 */
package com.renvafen.utils;

import java.util.Collection;

public final class ListUtil {

    private ListUtil() {
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
