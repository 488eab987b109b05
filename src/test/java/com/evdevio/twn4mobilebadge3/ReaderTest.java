/*
 * Exercises the reader flow against the simulated TWN4 reader: which advertisements lead to a
 * connection, the GATT setup, the 16-byte challenge and its answer, and the timers. A reader built
 * with knowsRule answers the challenge correctly; without it, the reader echoes the challenge
 * back. After a connection ends or fails, scanning stops and restarts six seconds later unless the
 * screen went off.
 */
package com.evdevio.twn4mobilebadge3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The screen after a correct answer, with the status lines joined by " / "; the spelling
     * matches the app's text.
     */
    private static final String SUCCESS = "Reader / Found / Authentication / successfull!";

    private AndroidHost host;
    private Activity activity;

    @Before
    public void launch() throws ReflectiveOperationException {
        host = new AndroidHost();
        activity = host.launch().get();
    }

    /**
     * Advertises once to every running scan and settles, so any connection and setup have happened
     * by the time the reader is returned.
     */
    private TWN4ReaderStandIn advertise(String name, int rssi, boolean knowsRule) {
        TWN4ReaderStandIn reader = new TWN4ReaderStandIn(name, rssi, knowsRule);
        reader.advertise();
        host.settle();
        return reader;
    }

    @Test
    public void connectsOnlyToTheNamedReaderWithinTheThreshold() {
        // The name must match exactly: a trailing space is enough to be ignored.
        assertEquals(0, advertise("TWN4 BLE ", -50, true).connections());
        // -81 dBm is just below the default -80 dBm threshold; -80 itself is accepted next.
        assertEquals(0, advertise("TWN4 BLE", -81, true).connections());
        assertFalse(AndroidHost.scans().isEmpty());

        TWN4ReaderStandIn reader = advertise("TWN4 BLE", -80, true);
        assertEquals(1, reader.connections());
        // Connecting stops the scan, so further advertisements cannot open a second connection.
        assertTrue(AndroidHost.scans().isEmpty());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, reader.indicationSetting());
        // The phone wrote a 16-byte challenge to SP1Data after enabling the indication on SP2Data.
        assertEquals(16, reader.received().length);
    }

    @Test
    public void advertisementsQueuedBeforeTheScanStopsLeaveOneConnection() {
        ScanCallback scan = AndroidHost.scans().iterator().next();
        TWN4ReaderStandIn reader = new TWN4ReaderStandIn("TWN4 BLE", -65, true);
        // Two results delivered to the same callback before settling model results already queued
        // when the scan stops; only the first may connect.
        reader.advertiseTo(scan);
        reader.advertiseTo(scan);
        host.settle();
        reader.advertiseTo(scan);
        host.settle();
        assertEquals(1, reader.connections());
    }

    @Test
    public void readerThatFailsTheSetupIsLetGoAndScannedForAgain() {
        TWN4ReaderStandIn withoutService = new TWN4ReaderStandIn("TWN4 BLE", -65, true);
        withoutService.hideSppService();
        assertLetGoAndScannedForAgain(withoutService);

        TWN4ReaderStandIn refusing = new TWN4ReaderStandIn("TWN4 BLE", -65, true);
        refusing.refuseIndications();
        assertLetGoAndScannedForAgain(refusing);
    }

    private void assertLetGoAndScannedForAgain(TWN4ReaderStandIn reader) {
        reader.advertise();
        host.settle();
        assertEquals(0, reader.connections());
        // Six seconds after the failed setup, the scan is running again.
        host.advance(6000);
        assertFalse(AndroidHost.scans().isEmpty());
    }

    @Test
    public void readerThatAnswersTheChallengeGetsThePhoneId() {
        TWN4ReaderStandIn reader = advertise("TWN4 BLE", -65, true);
        host.advance(1000);
        assertEquals(SUCCESS, AndroidHost.screen(activity));
        // After a correct answer the phone writes its ANDROID_ID to SP1Data, replacing the
        // challenge.
        assertEquals(AndroidHost.ANDROID_ID, new String(reader.received()));
    }

    @Test
    public void readerThatAnswersWronglyFails() {
        TWN4ReaderStandIn reader = advertise("TWN4 BLE", -65, false);
        host.advance(1000);
        assertEquals("Reader / Found / Authentication / failed!", AndroidHost.screen(activity));
        // On a wrong answer SP1Data still holds only the 16-byte challenge, so the ID was never
        // sent.
        assertEquals(16, reader.received().length);
    }

    @Test
    public void connectionIsDroppedAfterTenSecondsAndTheScanRestartsSixSecondsLater() {
        TWN4ReaderStandIn reader = advertise("TWN4 BLE", -65, true);
        host.advance(1000);
        // The connection is dropped ten seconds after authenticating, and the screen goes back to
        // the in-progress text.
        host.advance(10000);
        assertEquals(MainActivityTest.IN_PROGRESS, AndroidHost.screen(activity));
        assertTrue(AndroidHost.scans().isEmpty());
        host.advance(6000);
        assertFalse(AndroidHost.scans().isEmpty());
        reader.advertise();
        host.advance(1000);
        assertEquals(SUCCESS, AndroidHost.screen(activity));
    }

    @Test
    public void connectionLostBeforeTheAnswerIsReadLeavesTheNextOneFreeToAuthenticate() {
        TWN4ReaderStandIn reader = advertise("TWN4 BLE", -65, true);
        // The reader disconnects before the answer is read; the next connection must not be
        // blocked by this unfinished attempt.
        reader.dropConnections();
        host.advance(6000);
        reader.advertise();
        host.advance(1000);
        assertEquals(SUCCESS, AndroidHost.screen(activity));
    }

    @Test
    public void screenOffBeforeTheScanRestartsKeepsItOff() {
        advertise("TWN4 BLE", -65, true);
        host.advance(11000);
        // Screen off comes inside the six-second wait, so the pending restart must not switch
        // scanning back on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.advance(6000);
        assertTrue(AndroidHost.scans().isEmpty());
    }
}
