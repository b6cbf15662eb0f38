// Replaces the board SDK, which no registry serves: a working version over Android's Bluetooth API.
package com.norvilio.onesheeld.sdk;

import java.util.List;

public abstract class OneSheeldScanningCallback {
    public void onScanStart() {
    }

    public void onDeviceFind(OneSheeldDevice device) {
    }

    public void onScanFinish(List<OneSheeldDevice> foundDevices) {
    }
}
