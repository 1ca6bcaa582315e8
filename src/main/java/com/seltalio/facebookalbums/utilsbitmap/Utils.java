/*
 * Small static helpers that read the platform's API level and the per-app memory class.
 */
package com.seltalio.facebookalbums.utilsbitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class Utils {

    /** The action bar came with level 11. */
    public static boolean hasActionBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** The app's memory limit in megabytes. */
    public static int getMemoryClass(Context context) {
        // Read from ActivityManager through the given Context; each call asks the system again.
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
}
