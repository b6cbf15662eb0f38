/*
 * Hosts the list of device cards and drives the 1Sheeld manager's scanning and connecting, so the
 * cards reflect each device's state. The instance initializer blocks build the three manager
 * callbacks before onCreate runs, so initOneSheeldSdk can register them, and each callback hops to
 * the main thread through uiThreadHandler before it touches views or foundTogglitDevices. Scans
 * add cards whose name contains "1sheeld", a card click connects, and a swipe disconnects the
 * device and forgets it. Connected devices are stored as JSON in the activity's preferences on
 * connect and in onPause, and restored into the list in onStart.
 */
package com.norvilio.togglit.proto;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norvilio.onesheeld.sdk.OneSheeldConnectionCallback;
import com.norvilio.onesheeld.sdk.OneSheeldDevice;
import com.norvilio.onesheeld.sdk.OneSheeldError;
import com.norvilio.onesheeld.sdk.OneSheeldErrorCallback;
import com.norvilio.onesheeld.sdk.OneSheeldManager;
import com.norvilio.onesheeld.sdk.OneSheeldScanningCallback;
import com.norvilio.onesheeld.sdk.OneSheeldSdk;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    private RecyclerListAdapter adapter;
    private FloatingActionButton floatingScanButton;
    /**
     * Handed to the adapter in onCreate. Each later change here is followed by
     * notifyDataSetChanged, and membership checks rely on TogglitDevice equality.
     */
    private ArrayList<TogglitDevice> foundTogglitDevices;
    /**
     * Request code passed to startActivityForResult when the Bluetooth-enable prompt is launched
     * from the error snackbar.
     */
    private final int REQUEST_ENABLE_BLUETOOTH = 1;
    private OneSheeldManager oneSheeldManager;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run where
     * views may be touched.
     */
    private Handler uiThreadHandler = new Handler();
    private OneSheeldScanningCallback scanningCallback;
    private OneSheeldConnectionCallback connectionCallback;
    private OneSheeldErrorCallback errorCallback;
    /**
     * The card whose connect was started while no other attempt was running. onError uses it to
     * spare that card's CONNECTING state, and onConnect and most error cases clear it.
     */
    private TogglitDevice pendingConnectingDevice;
    private RecyclerListAdapter.TogglitCardClickAndDismissCallback cardClickAndDismissCallback = new RecyclerListAdapter.TogglitCardClickAndDismissCallback() {

        @Override
        public void onClick(TogglitDevice device) {
            // If an attempt is already running, the earlier pending card is kept, but connect is
            // still called on the new one.
            if (!oneSheeldManager.isConnecting()) {
                pendingConnectingDevice = device;
            }
            device.connect();
        }

        @Override
        public void onDismiss(TogglitDevice device) {
            device.disconnect();
            toggleEmptyViewVisibility();
            // Forgetting the device here keeps onStart from restoring a dismissed card on the next
            // start.
            removeSavedDevice(device);
        }
    };
    private RecyclerView deviceCardsRecyclerView;
    private ProgressBar scanningProgressBar;
    private SwipeRefreshLayout swipeToRefreshLayout;
    private CoordinatorLayout coordinatorLayout;
    private SharedPreferences mPrefs;
    private LinearLayout emptyView;
    private ItemTouchHelper mItemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must come before any listener below can reach oneSheeldManager.
        initOneSheeldSdk();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.root_view);
        floatingScanButton = (FloatingActionButton) findViewById(R.id.fab);
        floatingScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (oneSheeldManager.isReady()) {
                    oneSheeldManager.scan();
                }
            }
        });
        scanningProgressBar = (ProgressBar) findViewById(R.id.scanningProgressBar);
        swipeToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeToRefreshLayout);
        // Starts the button in scan mode. onScanStart and onScanFinish then switch it between scan
        // and cancel modes.
        initScanButtonAsScan();
        adapter = new RecyclerListAdapter(cardClickAndDismissCallback);
        deviceCardsRecyclerView = (RecyclerView) findViewById(R.id.deviceCardsRecyclerView);
        emptyView = (LinearLayout) findViewById(R.id.empty_view);
        deviceCardsRecyclerView.setHasFixedSize(true);
        deviceCardsRecyclerView.setAdapter(adapter);

        deviceCardsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Swipe and drag gestures on cards are routed through SimpleItemTouchHelperCallback to the
        // adapter.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(deviceCardsRecyclerView);

        // Starts empty and is filled by onStart from saved devices and by scan results.
        foundTogglitDevices = new ArrayList<>();
        adapter.setDevices(foundTogglitDevices);
        swipeToRefreshLayout.setColorSchemeResources(R.color.orange, R.color.blue, R.color.green);
        swipeToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (oneSheeldManager.isReady()) {
                    oneSheeldManager.scan();
                    // The spinner is hidden after 2000 ms even if the scan is still running, and
                    // onScanFinish also hides it.
                    uiThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeToRefreshLayout.setRefreshing(false);
                        }
                    }, 2000);
                }
            }
        });
        // getPreferences is private to this activity. onStart reads mPrefs, and it runs after
        // onCreate, so the field is set by then.
        mPrefs = getPreferences(MODE_PRIVATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Saved devices are merged in without duplicates, relying on TogglitDevice equality, so a
        // card already in the list keeps its existing object.
        List<TogglitDevice> savedDevices = getSavedDevices();
        for (TogglitDevice device : savedDevices) {
            if (!foundTogglitDevices.contains(device)) foundTogglitDevices.add(device);
        }
        adapter.notifyDataSetChanged();
        toggleEmptyViewVisibility();
        if (oneSheeldManager.isReady()) {
            oneSheeldManager.scan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only connected devices are rewritten, which refreshes their stored JSON. Disconnected
        // ones keep whatever entry they already had.
        for (TogglitDevice togglitDevice : foundTogglitDevices) {
            if (togglitDevice.getDevice().isConnected()) {
                saveDevice(togglitDevice);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Scan mode: search icon, progress hidden, and a click starts a scan. Unlike the
     * pull-to-refresh path, this click does not check isReady.
     */
    private void initScanButtonAsScan() {
        floatingScanButton.setImageResource(R.drawable.ic_bluetooth_searching_white_24dp);
        scanningProgressBar.setVisibility(View.INVISIBLE);
        floatingScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                oneSheeldManager.scan();
            }
        });
    }

    /**
     * Cancel mode is shown while a scan runs, until onScanFinish or a Bluetooth-not-enabled error
     * switches the button back.
     */
    private void initScanButtonAsCancel() {
        floatingScanButton.setImageResource(R.drawable.ic_cancel_white_24dp);
        scanningProgressBar.setVisibility(View.VISIBLE);
        floatingScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                oneSheeldManager.cancelScanning();
            }
        });
    }

    private void initOneSheeldSdk() {
        OneSheeldSdk.setDebugging(true);
        OneSheeldSdk.init(this);
        oneSheeldManager = OneSheeldSdk.getManager();
        oneSheeldManager.setConnectionRetryCount(2);
        oneSheeldManager.setAutomaticConnectingRetriesForClassicConnections(true);
        // These callbacks were built by the instance initializers, which run before onCreate, so
        // real objects are registered here.
        oneSheeldManager.addScanningCallback(scanningCallback);
        oneSheeldManager.addConnectionCallback(connectionCallback);
        oneSheeldManager.addErrorCallback(errorCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == R.id.disconnect_all) {
            oneSheeldManager.disconnectAll();
            consumed = true;
        } else
            consumed = super.onOptionsItemSelected(item);
        return consumed;
    }

    /**
     * The empty branch disables pull-to-refresh, the other branch leaves it as it is, and
     * onScanFinish re-enables it.
     */
    private void toggleEmptyViewVisibility() {
        if (foundTogglitDevices.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            deviceCardsRecyclerView.setVisibility(View.GONE);
            swipeToRefreshLayout.setEnabled(false);
        } else {
            emptyView.setVisibility(View.GONE);
            deviceCardsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void saveDevice(TogglitDevice device) {
        if (device != null) {
            Set<String> savedDevices = mPrefs.getStringSet("SavedDevices", null);
            if (savedDevices == null)
                savedDevices = new HashSet<>();
            else
                savedDevices = new HashSet<>(savedDevices);
            if (!savedDevices.contains(device.getDevice().getAddress()))
                savedDevices.add(device.getDevice().getAddress());
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String json = gson.toJson(device);
            prefsEditor.putStringSet("SavedDevices", savedDevices);
            prefsEditor.putString(device.getDevice().getAddress(), json);
            prefsEditor.apply();
        }
    }

    /**
     * Mirror of saveDevice: it drops the address from the set and deletes the JSON entry. For a
     * device that was never saved, the set is written back unchanged.
     */
    private void removeSavedDevice(TogglitDevice device) {
        if (device != null) {
            Set<String> savedDevices = mPrefs.getStringSet("SavedDevices", null);
            if (savedDevices == null)
                savedDevices = new HashSet<>();
            else
                savedDevices = new HashSet<>(savedDevices);
            if (savedDevices.contains(device.getDevice().getAddress()))
                savedDevices.remove(device.getDevice().getAddress());
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            prefsEditor.putStringSet("SavedDevices", savedDevices);
            prefsEditor.remove(device.getDevice().getAddress());
            prefsEditor.apply();
        }
    }

    private List<TogglitDevice> getSavedDevices() {
        List<TogglitDevice> devices = new ArrayList<>();
        Set<String> savedDevices = mPrefs.getStringSet("SavedDevices", null);
        if (savedDevices != null && !savedDevices.isEmpty()) {
            for (String address : savedDevices) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String json = mPrefs.getString(address, null);
                if (json != null) {
                    TogglitDevice device = gson.fromJson(json, TogglitDevice.class);
                    device.init();
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    @Override
    protected void onDestroy() {
        oneSheeldManager.cancelScanning();
        oneSheeldManager.disconnectAll();
        // Callbacks are removed last, after scanning is cancelled and every connection is dropped.
        oneSheeldManager.removeAllCallbacks();
        super.onDestroy();
    }

    {
        scanningCallback = new OneSheeldScanningCallback() {
            @Override
            public void onScanStart() {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initScanButtonAsCancel();
                        swipeToRefreshLayout.setEnabled(false);
                    }
                });
            }

            @Override
            public void onDeviceFind(final OneSheeldDevice device) {
                // The name match ignores case, and toLowerCase uses the default locale.
                if (device.getName().toLowerCase().contains("1sheeld")) {
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh wrapper is built only for the contains check, so an equal
                            // card already in the list keeps its own object.
                            if (!foundTogglitDevices.contains(new TogglitDevice(device))) {
                                foundTogglitDevices.add(new TogglitDevice(device));
                            }
                            toggleEmptyViewVisibility();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

            }

            @Override
            public void onScanFinish(final List<OneSheeldDevice> foundDevices) {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result only adds a message. The list, button, spinner and
                        // pull-to-refresh are reset in every case.
                        if (foundDevices.size() <= 0) {
                            Snackbar.make(coordinatorLayout, "No devices found!", Snackbar.LENGTH_SHORT).show();
                        }
                        adapter.notifyDataSetChanged();
                        initScanButtonAsScan();
                        swipeToRefreshLayout.setRefreshing(false);
                        swipeToRefreshLayout.setEnabled(true);
                        toggleEmptyViewVisibility();
                    }
                });
            }
        };
    }

    {
        connectionCallback = new OneSheeldConnectionCallback() {

            @Override
            public void onConnect(final OneSheeldDevice device) {
                uiThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        // Any finished connection clears the pending device, even when a different
                        // device connected.
                        pendingConnectingDevice = null;
                        for (TogglitDevice togglitDevice : foundTogglitDevices) {
                            // Matching is by address, and only the first matching card is saved.
                            if (device.getAddress().equals(togglitDevice.getDevice().getAddress())) {
                                saveDevice(togglitDevice);
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onDisconnect(OneSheeldDevice device) {
                uiThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Disconnects only redraw the list. Saved entries stay, so a disconnected
                        // device still returns on the next start.
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onConnectionRetry(OneSheeldDevice device, int retryNumber) {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
    }

    {
        errorCallback = new OneSheeldErrorCallback() {
            @Override
            public void onError(final OneSheeldDevice device, final OneSheeldError error) {
                uiThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // One pass does two jobs: it finds the card for the reporting device,
                        // which may be null, and it resets every other CONNECTING card to
                        // NOT_CONNECTED. The pending device keeps its state only while its
                        // attempt is still running.
                        TogglitDevice reportingDevice = null;
                        for (TogglitDevice togglitDevice : foundTogglitDevices) {
                            if (device != null
                                    && togglitDevice.equals(new TogglitDevice(device))) {
                                reportingDevice = togglitDevice;
                            }
                            // Example: cards A and B are both CONNECTING, A is pending, and the
                            // manager is still connecting, so B is reset to NOT_CONNECTED and A is
                            // kept. Once the manager stops connecting, A is reset too.
                            if (togglitDevice.getStatus() == ConnectionLed.LedStatus.CONNECTING
                                    && !(togglitDevice.equals(pendingConnectingDevice)
                                    && oneSheeldManager.isConnecting())) {
                                togglitDevice.setStatus(ConnectionLed.LedStatus.NOT_CONNECTED);
                            }
                        }
                        // Every case except PENDING_CONNECTION_IN_PROGRESS clears the pending
                        // device. That case leaves it, so the running attempt's card stays
                        // protected on later errors.
                        switch (error) {
                            case ALREADY_CONNECTED_TO_DEVICE:
                                // reportingDevice is null when the error carries no device or no
                                // card matches it, and then no message is shown.
                                if (reportingDevice != null)
                                    Snackbar.make(coordinatorLayout, "Already connected to " + reportingDevice.getName() + "!", Snackbar.LENGTH_SHORT).show();
                                pendingConnectingDevice = null;
                                break;
                            case BLUETOOTH_NOT_ENABLED:
                                // The button returns to scan mode, and the snackbar's Enable
                                // action asks the system to turn Bluetooth on.
                                initScanButtonAsScan();
                                Snackbar.make(coordinatorLayout, "Bluetooth is not enabled!", Snackbar.LENGTH_SHORT).setAction("Enable", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);

                                    }
                                }).show();
                                pendingConnectingDevice = null;
                                break;
                            case BLUETOOTH_CONNECTION_FAILED:
                                if (reportingDevice != null)
                                    Snackbar.make(coordinatorLayout, "Connection to " + reportingDevice.getName() + " failed!", Snackbar.LENGTH_SHORT).show();
                                pendingConnectingDevice = null;
                                break;
                            case MAXIMUM_BLUETOOTH_CONNECTIONS_REACHED:
                                Snackbar.make(coordinatorLayout, "Maximum number of connections reached!", Snackbar.LENGTH_SHORT).show();
                                pendingConnectingDevice = null;
                                break;
                            case PENDING_CONNECTION_IN_PROGRESS:
                                Snackbar.make(coordinatorLayout, "Pending connection in progress!", Snackbar.LENGTH_SHORT).show();
                                break;
                            case SCANNING_IN_PROGRESS:
                                Snackbar.make(coordinatorLayout, "Pending scanning in progress!", Snackbar.LENGTH_SHORT).show();
                                pendingConnectingDevice = null;
                                break;
                        }
                        // Status changes made above show once the list redraws.
                        adapter.notifyDataSetChanged();
                    }
                });
            }

        };
    }
}
