// Replaces the board SDK, which no registry serves: a working version over Android's Bluetooth API.
package com.norvilio.onesheeld.sdk;

public enum OneSheeldError {
    BLUETOOTH_NOT_ENABLED,
    ALREADY_CONNECTED_TO_DEVICE,
    PENDING_CONNECTION_IN_PROGRESS,
    SCANNING_IN_PROGRESS,
    MAXIMUM_BLUETOOTH_CONNECTIONS_REACHED,
    BLUETOOTH_CONNECTION_FAILED
}
