// Replaces the board SDK, which no registry serves: a working version over Android's Bluetooth API.
package com.norvilio.onesheeld.sdk;

public abstract class OneSheeldErrorCallback {
    /** The device is null when the error belongs to no device, as a scan with Bluetooth off. */
    public void onError(OneSheeldDevice device, OneSheeldError error) {
    }
}
