// Replaces the board SDK, which no registry serves: a working version over Android's Bluetooth API.
package com.norvilio.onesheeld.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans for boards, connects to them over RFCOMM and reports to its callbacks, on any thread.
 */
public class OneSheeldManager {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** As many links as classic Bluetooth allows at once. */
    private static final int MAXIMUM_CONNECTIONS = 7;
    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final List<OneSheeldScanningCallback> scanningCallbacks = new CopyOnWriteArrayList<>();
    private final List<OneSheeldConnectionCallback> connectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<OneSheeldErrorCallback> errorCallbacks = new CopyOnWriteArrayList<>();
    private final Map<String, OneSheeldDevice> connectedDevices = new ConcurrentHashMap<>();
    private final List<OneSheeldDevice> foundDevices = new ArrayList<>();
    private volatile OneSheeldDevice connectingDevice;
    private boolean scanning;
    private int connectionRetryCount;
    private boolean automaticRetries;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                finishScan();
                return;
            }
            BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            for (OneSheeldDevice device : foundDevices) {
                if (device.getAddress().equals(found.getAddress())) return;
            }
            OneSheeldDevice device = new OneSheeldDevice(
                    found.getName() == null ? "" : found.getName(), found.getAddress());
            foundDevices.add(device);
            OneSheeldSdk.log("Found " + device.getName() + " at " + device.getAddress());
            for (OneSheeldScanningCallback callback : scanningCallbacks) callback.onDeviceFind(device);
        }
    };

    OneSheeldManager(Context context) {
        this.context = context;
    }

    public boolean isReady() {
        return adapter != null;
    }

    public boolean isConnecting() {
        return connectingDevice != null;
    }

    boolean isConnected(OneSheeldDevice device) {
        return connectedDevices.containsKey(device.getAddress());
    }

    public void setConnectionRetryCount(int connectionRetryCount) {
        this.connectionRetryCount = connectionRetryCount;
    }

    public void setAutomaticConnectingRetriesForClassicConnections(boolean automaticRetries) {
        this.automaticRetries = automaticRetries;
    }

    public void addScanningCallback(OneSheeldScanningCallback callback) {
        scanningCallbacks.add(callback);
    }

    public void addConnectionCallback(OneSheeldConnectionCallback callback) {
        connectionCallbacks.add(callback);
    }

    public void addErrorCallback(OneSheeldErrorCallback callback) {
        errorCallbacks.add(callback);
    }

    public void removeAllCallbacks() {
        scanningCallbacks.clear();
        connectionCallbacks.clear();
        errorCallbacks.clear();
    }

    public synchronized void scan() {
        if (!adapter.isEnabled()) {
            reportError(null, OneSheeldError.BLUETOOTH_NOT_ENABLED);
            return;
        }
        if (scanning) return;
        scanning = true;
        foundDevices.clear();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(scanReceiver, filter);
        for (OneSheeldScanningCallback callback : scanningCallbacks) callback.onScanStart();
        if (!adapter.startDiscovery()) finishScan();
    }

    public synchronized void cancelScanning() {
        if (!scanning) return;
        adapter.cancelDiscovery();
        finishScan();
    }

    private synchronized void finishScan() {
        if (!scanning) return;
        scanning = false;
        context.unregisterReceiver(scanReceiver);
        List<OneSheeldDevice> devices = new ArrayList<>(foundDevices);
        for (OneSheeldScanningCallback callback : scanningCallbacks) callback.onScanFinish(devices);
    }

    synchronized void connect(final OneSheeldDevice device) {
        OneSheeldError refusal = !adapter.isEnabled() ? OneSheeldError.BLUETOOTH_NOT_ENABLED
                : isConnected(device) ? OneSheeldError.ALREADY_CONNECTED_TO_DEVICE
                : isConnecting() ? OneSheeldError.PENDING_CONNECTION_IN_PROGRESS
                : scanning ? OneSheeldError.SCANNING_IN_PROGRESS
                : connectedDevices.size() >= MAXIMUM_CONNECTIONS
                ? OneSheeldError.MAXIMUM_BLUETOOTH_CONNECTIONS_REACHED : null;
        if (refusal != null) {
            reportError(device, refusal);
            return;
        }
        connectingDevice = device;
        new Thread(new Runnable() {
            @Override
            public void run() {
                attemptConnection(device);
            }
        }, "OneSheeld connection").start();
    }

    /** One attempt, then as many retries as are set when automatic retries are on. */
    private void attemptConnection(OneSheeldDevice device) {
        BluetoothDevice remote = adapter.getRemoteDevice(device.getAddress());
        for (int attempt = 0; ; attempt++) {
            try {
                device.socket = remote.createRfcommSocketToServiceRecord(SERIAL_PORT);
                device.socket.connect();
                connectedDevices.put(device.getAddress(), device);
                connectingDevice = null;
                OneSheeldSdk.log("Connected to " + device.getAddress());
                for (OneSheeldConnectionCallback callback : connectionCallbacks) callback.onConnect(device);
                return;
            } catch (IOException e) {
                OneSheeldSdk.log("Connection to " + device.getAddress() + " failed: " + e.getMessage());
            }
            if (!automaticRetries || attempt >= connectionRetryCount) break;
            for (OneSheeldConnectionCallback callback : connectionCallbacks) {
                callback.onConnectionRetry(device, attempt + 1);
            }
        }
        connectingDevice = null;
        reportError(device, OneSheeldError.BLUETOOTH_CONNECTION_FAILED);
    }

    void disconnect(OneSheeldDevice device) {
        OneSheeldDevice connected = connectedDevices.remove(device.getAddress());
        if (connected == null) return;
        try {
            connected.socket.close();
        } catch (IOException e) {
            OneSheeldSdk.log("Closing " + device.getAddress() + " failed: " + e.getMessage());
        }
        for (OneSheeldConnectionCallback callback : connectionCallbacks) callback.onDisconnect(connected);
    }

    public void disconnectAll() {
        for (OneSheeldDevice device : connectedDevices.values()) disconnect(device);
    }

    private void reportError(OneSheeldDevice device, OneSheeldError error) {
        OneSheeldSdk.log("Error " + error);
        for (OneSheeldErrorCallback callback : errorCallbacks) callback.onError(device, error);
    }
}
