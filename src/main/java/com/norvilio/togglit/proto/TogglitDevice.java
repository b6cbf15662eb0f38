package com.norvilio.togglit.proto;

import com.google.gson.annotations.Expose;
import com.norvilio.onesheeld.sdk.OneSheeldDevice;

/**
 * One board on one card. Only its name and address are stored; init() rebuilds the rest after
 * loading. Equal devices have the same address.
 */
public class TogglitDevice {
    @Expose
    private String name;
    @Expose
    private String address;
    /**
     * Must be set, by the constructor or by init(), before connect, disconnect or getStatus is
     * called.
     */
    private OneSheeldDevice device;
    private ConnectionLed.LedStatus status = ConnectionLed.LedStatus.FOUND;

    public TogglitDevice(OneSheeldDevice device) {
        this.device = device;
        name = device.getName();
        address = device.getAddress();
    }

    /**
     * A restored board shows a red light until it connects.
     */
    public void init() {
        device = new OneSheeldDevice(name, address);
        status = ConnectionLed.LedStatus.NOT_CONNECTED;
    }

    public void connect() {
        // CONNECTING is set before the call, because the attempt runs on another thread and may
        // not have ended when the card is redrawn.
        status = ConnectionLed.LedStatus.CONNECTING;
        device.connect();
    }

    public void disconnect() {
        device.disconnect();
    }

    public OneSheeldDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    /**
     * Green while the board is connected, red once it was. A light left CONNECTING by a failed or
     * refused attempt is reset by MainActivity's error handler.
     */
    public ConnectionLed.LedStatus getStatus() {
        // A live connection wins over any stored status. Only CONNECTED falls back to
        // NOT_CONNECTED, so FOUND and CONNECTING stay while unconnected.
        if (device.isConnected()) {
            status = ConnectionLed.LedStatus.CONNECTED;
        } else if (status == ConnectionLed.LedStatus.CONNECTED) {
            status = ConnectionLed.LedStatus.NOT_CONNECTED;
        }
        return status;
    }

    public void setStatus(ConnectionLed.LedStatus status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object other) {
        // The name is ignored: two devices at one address are equal even with different names.
        // hashCode agrees.
        return other instanceof TogglitDevice && address.equals(((TogglitDevice) other).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
