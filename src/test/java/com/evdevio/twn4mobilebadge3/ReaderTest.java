package com.evdevio.twn4mobilebadge3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private static final String SUCCESS = "Reader / Found / Authentication / successfull!";

    private AndroidHost host;
    private Activity activity;

    @Before
    public void launch() throws ReflectiveOperationException {
        host = new AndroidHost();
        activity = host.launch().get();
    }

    private TWN4ReaderStandIn advertise(String name, int rssi, boolean knowsRule) {
        TWN4ReaderStandIn reader = new TWN4ReaderStandIn(name, rssi, knowsRule);
        reader.advertise();
        host.settle();
        return reader;
    }

    @Test
    public void connectsOnlyToTheNamedReaderWithinTheThreshold() {
        assertFalse(advertise("TWN4 BLE ", -50, true).isConnected());
        assertFalse(advertise("TWN4 BLE", -81, true).isConnected());
        assertFalse(AndroidHost.scans().isEmpty());

        TWN4ReaderStandIn reader = advertise("TWN4 BLE", -80, true);
        assertTrue(reader.isConnected());
        assertTrue(AndroidHost.scans().isEmpty());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, reader.indicationSetting());
        assertEquals(16, reader.received().length);
    }

    @Test
    public void readerThatAnswersTheChallengeGetsThePhoneId() {
        TWN4ReaderStandIn reader = advertise("TWN4 BLE", -65, true);
        host.advance(1000);
        assertEquals(SUCCESS, AndroidHost.screen(activity));
        assertEquals(AndroidHost.ANDROID_ID, new String(reader.received()));
    }

    @Test
    public void readerThatAnswersWronglyFails() {
        TWN4ReaderStandIn reader = advertise("TWN4 BLE", -65, false);
        host.advance(1000);
        assertEquals("Reader / Found / Authentication / failed!", AndroidHost.screen(activity));
        assertEquals(16, reader.received().length);
    }

    @Test
    public void connectionIsDroppedAfterTenSecondsAndTheScanRestartsSixSecondsLater() {
        TWN4ReaderStandIn reader = advertise("TWN4 BLE", -65, true);
        host.advance(1000);
        host.advance(10000);
        assertEquals(MainActivityTest.IN_PROGRESS, AndroidHost.screen(activity));
        assertTrue(AndroidHost.scans().isEmpty());
        host.advance(6000);
        assertFalse(AndroidHost.scans().isEmpty());
        reader.advertise();
        host.advance(1000);
        assertEquals(SUCCESS, AndroidHost.screen(activity));
    }
}
