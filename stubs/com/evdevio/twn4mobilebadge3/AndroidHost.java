/*
 * Plays Android's part for the app under Robolectric, which records started and stopped
 * services but runs none: Bluetooth LE on, an ANDROID_ID set, started services run, the
 * reader scan's AsyncTask work waited for, and time passing on the main looper.
 */
package com.evdevio.twn4mobilebadge3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.evdevio.twn4mobilebadge3.services.AuthManager;
import com.evdevio.twn4mobilebadge3.services.BLEScanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AndroidHost {

    public static final String ANDROID_ID = "5f3a9c0e7d1b2468";
    public static final long STEP_MS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BLEScanService> service;
    private int startId;

    public AndroidHost() throws ReflectiveOperationException {
        // AuthManager is a process-wide singleton: a new Application gets a new one
        Field instance = AuthManager.class.getDeclaredField("authManager");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    public ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** The running BLEScanService, null when none runs. */
    public BLEScanService service() {
        return service == null ? null : service.get();
    }

    /** Runs all that is due now: main looper posts, AsyncTask work, service stops and starts. */
    public void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (runServices());
    }

    /** Lets time pass in steps of STEP_MS, settling after each. */
    public void advance(long millis) {
        for (long passed = 0; passed < millis; passed += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            settle();
        }
    }

    private boolean runServices() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean ran = false;
        while (shadowApp.getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
            ran = true;
        }
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(BLEScanService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            ran = true;
        }
        return ran;
    }

    /** The callbacks of the reader scans that are running. */
    public static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** The main screen's four status lines, joined by " / ". */
    public static String screen(Activity activity) {
        int[] ids = {R.id.status_line_1, R.id.status_line_2, R.id.status_line_3, R.id.status_line_4};
        StringBuilder lines = new StringBuilder();
        for (int id : ids) {
            lines.append(lines.length() == 0 ? "" : " / ").append(((TextView) activity.findViewById(id)).getText());
        }
        return lines.toString();
    }
}
