/*
 * Robolectric tests that drive MainActivity through Host's Bluetooth shadow, simulated discovery
 * broadcasts, clicks and touch gestures. They check the listed card names, each card's light
 * drawable, snackbar texts and the addresses kept in the activity's preferences. Each test starts
 * a new activity. Connections run on the SDK's own thread, so tests call settle() to join that
 * thread before asserting on the result.
 */
package com.norvilio.togglit.proto;

import static com.norvilio.togglit.proto.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.norvilio.onesheeld.sdk.OneSheeldConnectionCallback;
import com.norvilio.onesheeld.sdk.OneSheeldDevice;
import com.norvilio.onesheeld.sdk.OneSheeldSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The test expects both names to be listed as boards, although their case differs, while a
     * device named Headset is left out.
     */
    private static final String BOARD = "1Sheeld #1", OTHER_BOARD = "my 1SHEELD";
    private static final String ADDRESS = "00:11:22:33:44:01", OTHER_ADDRESS = "00:11:22:33:44:02";
    private MainActivity activity;

    /**
     * The announce order fixes the card order: card 0 is BOARD and card 1 is OTHER_BOARD.
     */
    private ActivityController<MainActivity> startWithTwoBoards() {
        ActivityController<MainActivity> controller = start(true);
        activity = controller.get();
        announce(BOARD, ADDRESS);
        announce(OTHER_BOARD, OTHER_ADDRESS);
        finishScan();
        return controller;
    }

    private RecyclerView cards() {
        return (RecyclerView) activity.findViewById(R.id.deviceCardsRecyclerView);
    }

    private void tap(int card) {
        // The click reaches CardViewHolder.onClick; idle() then runs whatever that posted to the
        // main thread.
        cards().getChildAt(card).performClick();
        idle();
    }

    private int light(int card) {
        View led = cards().getChildAt(card).findViewById(R.id.connection_led);
        // Returns the drawable resource the light's background was built from, or 0 while the
        // light is hidden. A found board that was never connected gives 0.
        return led.getVisibility() == View.VISIBLE ? shadowOf(led.getBackground()).getCreatedFromResId() : 0;
    }

    private String snackbar() {
        // Gives the snackbar time to be shown before its text is read.
        idle(1000);
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Robolectric hands every board the same socket. */
    private static BluetoothSocket socket() throws IOException {
        // A socket built for ADDRESS therefore also controls OTHER_ADDRESS; the failing-board test
        // closes it and then taps card 1.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private boolean stored(String address) {
        // Connected boards are kept in the activity's own preferences under their address.
        return activity.getPreferences(Context.MODE_PRIVATE).contains(address);
    }

    @Test
    public void startShowsEmptyScreenWithToolbarAndScanButton() {
        activity = start(false).get();
        assertEquals("Togglit", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, visibility(R.id.empty_view));
        assertEquals(View.VISIBLE, visibility(R.id.fab));
        assertEquals(0, cards().getAdapter().getItemCount());
    }

    @Test
    public void scanListsEachBoardOnceAndIgnoresOtherDevices() {
        activity = start(true).get();
        assertEquals(View.VISIBLE, visibility(R.id.scanningProgressBar));
        assertFalse(activity.findViewById(R.id.swipeToRefreshLayout).isEnabled());
        announce(BOARD, ADDRESS);
        announce("Headset", "00:11:22:33:44:09");
        finishScan();
        // A second scan announces BOARD again; it must still appear only once, ahead of
        // OTHER_BOARD.
        activity.findViewById(R.id.fab).performClick();
        announce(BOARD, ADDRESS);
        announce(OTHER_BOARD, OTHER_ADDRESS);
        finishScan();
        assertEquals(Arrays.asList(BOARD, OTHER_BOARD), cardNames(activity));
        assertEquals(View.INVISIBLE, visibility(R.id.scanningProgressBar));
        assertEquals(View.GONE, visibility(R.id.empty_view));
        assertTrue(activity.findViewById(R.id.swipeToRefreshLayout).isEnabled());
        // The light stays hidden for a board that was only found.
        assertEquals(0, light(0));
    }

    @Test
    public void scanThatFindsNothingSaysSo() {
        activity = start(true).get();
        finishScan();
        assertEquals("No devices found!", snackbar());
        assertEquals(View.VISIBLE, visibility(R.id.empty_view));
    }

    @Test
    public void cancelButtonEndsRunningScan() {
        activity = start(true).get();
        // Pressing the button during a running scan cancels the scan. The receiver is then gone,
        // so the later announce adds no card.
        activity.findViewById(R.id.fab).performClick();
        idle();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(View.INVISIBLE, visibility(R.id.scanningProgressBar));
        announce(BOARD, ADDRESS);
        assertEquals(Collections.emptyList(), cardNames(activity));
    }

    @Test
    public void scanWithBluetoothOffOffersToEnableIt() {
        activity = start(false).get();
        assertEquals("Bluetooth is not enabled!", snackbar());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void tappedCardConnectsItsBoardAndStoresIt() throws Exception {
        startWithTwoBoards();
        // Blocking connect holds the SDK thread inside the attempt, so the yellow connecting light
        // can be seen; unblocking it and calling settle() lets the attempt finish.
        shadowOf(socket()).blockConnect();
        tap(0);
        assertEquals(R.drawable.yellow_circle, light(0));
        shadowOf(socket()).unblockConnect();
        settle();
        assertEquals(R.drawable.green_circle, light(0));
        assertTrue(stored(ADDRESS));
        assertFalse(stored(OTHER_ADDRESS));
    }

    @Test
    public void failingBoardIsTriedTwiceMoreThenReported() throws Exception {
        startWithTwoBoards();
        // An array lets the anonymous callback record the last retry number.
        final int[] retries = {0};
        OneSheeldSdk.getManager().addConnectionCallback(new OneSheeldConnectionCallback() {
            @Override
            public void onConnectionRetry(OneSheeldDevice device, int retryNumber) {
                retries[0] = retryNumber;
            }
        });
        // With the shared socket closed, every attempt fails. With two retries set, the callback
        // sees 1 and then 2 after three failed attempts, and only then is the failure reported.
        socket().close();
        tap(1);
        settle();
        assertEquals(2, retries[0]);
        assertEquals("Connection to " + OTHER_BOARD + " failed!", snackbar());
        assertEquals(R.drawable.red_circle, light(1));
    }

    @Test
    public void refusedTapsSayWhy() throws Exception {
        startWithTwoBoards();
        shadowOf(socket()).blockConnect();
        tap(0);
        // Card 0 is still connecting, so the tap on card 1 is refused, and its light, hidden until
        // then, turns red.
        tap(1);
        assertEquals("Pending connection in progress!", snackbar());
        assertEquals(R.drawable.yellow_circle, light(0));
        assertEquals(R.drawable.red_circle, light(1));
        shadowOf(socket()).unblockConnect();
        settle();
        tap(0);
        assertEquals("Already connected to " + BOARD + "!", snackbar());
        assertEquals(R.drawable.green_circle, light(0));
        // This starts a scan, so the next tap is refused as a scanning conflict.
        activity.findViewById(R.id.fab).performClick();
        tap(1);
        assertEquals("Pending scanning in progress!", snackbar());
        assertEquals(R.drawable.red_circle, light(1));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void eighthBoardIsRefusedAtTheConnectionLimit() throws Exception {
        activity = start(true).get();
        // The addresses run from 00:11:22:33:55:00 to 00:11:22:33:55:07.
        for (int i = 0; i < 8; i++) announce("1Sheeld " + i, "00:11:22:33:55:0" + i);
        finishScan();
        for (int i = 0; i < 8; i++) {
            tap(i);
            settle();
        }
        // The first seven taps connect (cards 0 to 6), and the eighth is refused at the limit.
        assertEquals("Maximum number of connections reached!", snackbar());
        assertEquals(R.drawable.green_circle, light(6));
        assertEquals(R.drawable.red_circle, light(7));
    }

    @Test
    public void disconnectAllFromMenuDisconnectsEveryBoard() throws Exception {
        startWithTwoBoards();
        tap(0);
        settle();
        tap(1);
        settle();
        shadowOf(activity).clickMenuItem(R.id.disconnect_all);
        idle();
        assertEquals(R.drawable.red_circle, light(0));
        assertEquals(R.drawable.red_circle, light(1));
        // A new OneSheeldDevice with the same address asks the manager by address, so this shows
        // that no connection to that board remains.
        assertFalse(new OneSheeldDevice(BOARD, ADDRESS).isConnected());
    }

    @Test
    public void swipedCardDisconnectsAndForgetsItsBoard() throws Exception {
        startWithTwoBoards();
        tap(0);
        settle();
        // A 250-pixel move to the right with no hold is a swipe, which removes card 0.
        gesture(cards(), 0, 250, 0, 0);
        assertEquals(Collections.singletonList(OTHER_BOARD), cardNames(activity));
        assertFalse(new OneSheeldDevice(BOARD, ADDRESS).isConnected());
        assertFalse(stored(ADDRESS));
        gesture(cards(), 0, 250, 0, 0);
        assertEquals(View.VISIBLE, visibility(R.id.empty_view));
    }

    @Test
    public void longPressDragMovesCard() {
        startWithTwoBoards();
        // Holding for 1000 ms starts a long-press drag, and moving down one and a half card
        // heights carries card 0 past card 1.
        gesture(cards(), 0, 0, 3 * cards().getChildAt(0).getHeight() / 2, 1000);
        assertEquals(Arrays.asList(OTHER_BOARD, BOARD), cardNames(activity));
    }

    @Test
    public void connectedBoardIsListedAgainAfterRestart() throws Exception {
        ActivityController<MainActivity> first = startWithTwoBoards();
        tap(0);
        settle();
        activity.findViewById(R.id.fab).performClick();
        // A scan is running and BOARD is connected when the activity is destroyed; the next two
        // asserts expect both to have ended.
        first.pause().stop().destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertFalse(new OneSheeldDevice(BOARD, ADDRESS).isConnected());
        ActivityController<MainActivity> second = start(true);
        activity = second.get();
        // After the restart only the stored BOARD is listed, and it is red because a restored
        // board starts as not connected.
        second.stop().start();
        idle();
        assertEquals(Collections.singletonList(BOARD), cardNames(activity));
        assertEquals(R.drawable.red_circle, light(0));
    }
}
