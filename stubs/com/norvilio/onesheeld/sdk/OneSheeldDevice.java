// Replaces the board SDK, which no registry serves: a working version over Android's Bluetooth API.
package com.norvilio.onesheeld.sdk;

import android.bluetooth.BluetoothSocket;

/** A board, known by its address: its connection is kept by the manager under that address. */
public class OneSheeldDevice {
    private final String name;
    private final String address;
    BluetoothSocket socket;

    public OneSheeldDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void connect() {
        OneSheeldSdk.getManager().connect(this);
    }

    public void disconnect() {
        OneSheeldSdk.getManager().disconnect(this);
    }

    public boolean isConnected() {
        return OneSheeldSdk.getManager().isConnected(this);
    }
}
