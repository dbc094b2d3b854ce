/*
 * Closes any Closeable, doing nothing for null and discarding whatever exception close throws.
 */
package com.obratix.android.api;

import java.io.Closeable;

public final class IOUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
        }
    }
}
