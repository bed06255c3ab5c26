/*
 * Reads a string resource through the given activity's resources.
 */
package com.branotra.natyengine.util;

import android.app.Activity;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static String getString(Activity activity, int id) {
        return activity.getResources().getString(id);
    }
}
