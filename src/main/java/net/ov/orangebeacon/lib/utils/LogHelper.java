/*
 * Writes an Android warning log tagged with the given class's simple name.
 */
package net.ov.orangebeacon.lib.utils;

import android.util.Log;

public final class LogHelper {
    public static void warn(final Class clazz, final String msg) {
        Log.w(clazz.getSimpleName(), msg);
    }
}
