package com.norvilio.togglit.proto;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone around MainActivity: its Bluetooth radio, the devices nearby and a finger.
 */
class Host {
    static ActivityController<MainActivity> start(boolean bluetoothOn) {
        // Set before setup, because the activity checks Bluetooth while it starts, and the tests
        // expect a scan or its error right away.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** A nearby device answers the running scan. */
    static void announce(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Delivered on the main looper, so idle() is needed before the card can show.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    static void finishScan() {
        // Ends the scan as the radio would. After this, the scan's receiver hears no more devices.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
    }

    /** Waits for the board SDK's connection attempts, then runs what they posted. */
    static void settle() throws InterruptedException {
        // The list of threads is taken once, so a connection started after it is not waited for.
        // Each thread gets up to 10 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("OneSheeld connection")) thread.join(10000);
        }
        // Callbacks the connection thread posted to the main thread run only here.
        idle();
    }

    /** Runs what is due on the main thread and lays out the screen. */
    static void idle() {
        idle(50);
    }

    /** Lets millis pass on the main thread, running what falls due. */
    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<String> cardNames(MainActivity activity) {
        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.deviceCardsRecyclerView);
        List<String> names = new ArrayList<>();
        // Only attached children are read, so cards scrolled out of view are missing. That is why
        // the eight-board test uses a tall screen.
        for (int i = 0; i < cards.getChildCount(); i++) {
            names.add(((TextView) cards.getChildAt(i).findViewById(R.id.device_name)).getText().toString());
        }
        return names;
    }

    /** A finger goes down on the list, stays there holdMillis, moves by (dx, dy) and lifts. */
    static void gesture(RecyclerView list, int card, float dx, float dy, long holdMillis) {
        // 20 px inside the card's top-left corner, so the touch lands on that card.
        float x = list.getChildAt(card).getX() + 20, y = list.getChildAt(card).getY() + 20;
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // 1000 ms is longer than the usual 500 ms long-press timeout and starts a drag. With 0 the
        // move is taken as a swipe.
        idle(holdMillis);
        for (int step = 1; step <= 10; step++) {
            // Ten even steps: dx = 250 moves 25 px each time, with a frame run after every step.
            list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10));
            idle();
        }
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + dx, y + dy));
        // Two seconds lets the swipe or drop animation finish before the list is read.
        idle(2000);
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
