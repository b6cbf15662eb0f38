// Replaces the board SDK, which no registry serves: a working version over Android's Bluetooth API.
package com.norvilio.onesheeld.sdk;

public abstract class OneSheeldConnectionCallback {
    public void onConnect(OneSheeldDevice device) {
    }

    public void onDisconnect(OneSheeldDevice device) {
    }

    public void onConnectionRetry(OneSheeldDevice device, int retryNumber) {
    }
}
