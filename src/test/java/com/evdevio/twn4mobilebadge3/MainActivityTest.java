/*
 * Drives MainActivity under Robolectric with AndroidHost running the started BLEScanService and
 * settling main-looper and AsyncTask work. The tests cover the first screen and foreground
 * notification, scan-failure restarts, the settings for range and background mode, pausing, the
 * background "Badge verified" notification and screen on/off broadcasts. Scans are counted by the
 * ScanCallbacks registered with the shadowed LE scanner.
 */
package com.evdevio.twn4mobilebadge3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdevio.twn4mobilebadge3.services.AuthManager;
import com.evdevio.twn4mobilebadge3.services.BLEScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The four status lines joined by " / ", as AndroidHost.screen builds them; the second line
     * break is part of the fourth line's text.
     */
    static final String IN_PROGRESS = "Authentication / in progress ... / \"Authenticating\" / (Please put your phone\nclose to reader)";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() throws ReflectiveOperationException {
        host = new AndroidHost();
        controller = host.launch();
    }

    @Test
    public void startShowsMainScreenAndScansFromForegroundService() {
        assertEquals(IN_PROGRESS, AndroidHost.screen(controller.get()));
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        assertEquals("Mobile Badge", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, AndroidHost.scans().size());
    }

    @Test
    public void scanFailureTwoRestartsTheService() {
        BLEScanService first = host.service();
        ScanCallback callback = AndroidHost.scans().iterator().next();
        callback.onScanFailed(1);
        host.settle();
        assertSame(first, host.service());

        // a scan that failed to start is not running
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(callback);
        callback.onScanFailed(2);
        host.settle();
        assertNotSame(first, host.service());
        // Only one receiver is registered after the restart, so the destroyed service and the new
        // one did not leave two behind.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        // Because the callback was removed above, finding it again shows that the restarted
        // service began scanning with this same callback.
        assertTrue(AndroidHost.scans().contains(callback));
    }

    @Test
    public void settingsSetRangeAndBackgroundMode() {
        MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        host.settle();
        SeekBar seek = (SeekBar) activity.findViewById(R.id.seekRssi);
        // The bar holds 90 minus the threshold's magnitude: the default of -80 dBm gives 10, and
        // progress 40 gives -50 dBm, labelled "Short" and stored as 50.
        assertEquals(90 - 80, seek.getProgress());
        seek.setProgress(40);
        activity.findViewById(R.id.checkService).performClick();
        assertEquals("Short\n(-50dBm)", ((TextView) activity.findViewById(R.id.textRssi)).getText().toString());
        assertEquals(50, app.getSharedPreferences("Mobile Badge", Context.MODE_PRIVATE).getInt("rssi", 0));
        // Clicking the box turns background mode on in AuthManager itself, not only in the view.
        assertTrue(AuthManager.getInstance(activity).getBackgroundMode());

        activity.onBackPressed();
        host.settle();
        assertEquals(IN_PROGRESS, AndroidHost.screen(activity));
        TWN4ReaderStandIn reader = new TWN4ReaderStandIn("TWN4 BLE", -65, true);
        reader.advertise();
        host.settle();
        // A reader at -65 dBm is weaker than the new -50 dBm threshold, so no connection is made.
        assertEquals(0, reader.connections());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        host.settle();
        // Reopening the settings shows the saved threshold and background mode again.
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.seekRssi)).getProgress());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkService)).isChecked());
    }

    @Test
    public void leavingTheScreenStopsScanningAndComingBackScansAgain() {
        controller.pause();
        host.settle();
        // Background mode is off by default, so pausing leaves no scan running.
        assertTrue(AndroidHost.scans().isEmpty());
        controller.resume();
        host.settle();
        assertEquals(1, AndroidHost.scans().size());
    }

    @Test
    public void successInBackgroundPostsBadgeVerifiedForFiveSeconds() {
        // Set before the pause, so that the scan keeps running with the activity in the
        // background.
        AuthManager.getInstance(app).setBackgroundMode(true);
        controller.pause();
        host.settle();
        new TWN4ReaderStandIn("TWN4 BLE", -65, true).advertise();
        // A second of steps is enough for the connection and the challenge exchange to finish.
        host.advance(1000);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Badge verified", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon_24, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        host.advance(5000);
        // After five more seconds the notification with id 0 is gone.
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void screenOffStopsScanningAndScreenOnResumesItInFrontOrInBackgroundMode() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertTrue(AndroidHost.scans().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.settle();
        assertEquals(1, AndroidHost.scans().size());

        controller.pause();
        // Paused without background mode, screen on starts no scan.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.settle();
        assertTrue(AndroidHost.scans().isEmpty());
        AuthManager.getInstance(app).setBackgroundMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.settle();
        // With background mode on, screen on brings the service and one scan back even though the
        // activity is paused.
        assertNotNull(host.service());
        assertEquals(1, AndroidHost.scans().size());
    }
}
