// Replaces the board SDK, which no registry serves: a working version over Android's Bluetooth API.
package com.norvilio.onesheeld.sdk;

import android.content.Context;
import android.util.Log;

public class OneSheeldSdk {
    private static boolean debugging;
    private static OneSheeldManager manager;

    public static void setDebugging(boolean debugging) {
        OneSheeldSdk.debugging = debugging;
    }

    /** Starts a new manager on the device's Bluetooth adapter; connections are per manager. */
    public static void init(Context context) {
        manager = new OneSheeldManager(context.getApplicationContext());
    }

    public static OneSheeldManager getManager() {
        return manager;
    }

    static void log(String message) {
        if (debugging) Log.d("OneSheeldSdk", message);
    }
}
