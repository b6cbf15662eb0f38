// Stand-in for the Fabric crash-reporting service, which no registry serves: it sends no report and
// only logs each kit it is asked to start.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Returns nothing here, unlike Fabric, whose with returns the instance.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Stand-in started " + kit.getClass().getSimpleName());
        }
    }
}
