// Stand-in for the Kevin crop library's IoUtils (com.kevin.crop.utils).
package com.kevin.crop.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
