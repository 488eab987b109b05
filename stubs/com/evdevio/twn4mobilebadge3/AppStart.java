/*
 * The start command: the app as a user runs it, MainActivity launched under Robolectric with
 * AndroidHost playing Android's part and TWN4ReaderStandIn advertising nearby. It prints the
 * main screen's lines each time they change, with the simulated time, then ends. No test:
 *   mvn -B test -Dtest=AppStart [-Dreader.name="TWN4 BLE"] [-Dreader.rssi=-65] [-Dseconds=40]
 */
package com.evdevio.twn4mobilebadge3;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws ReflectiveOperationException {
        AndroidHost host = new AndroidHost();
        TWN4ReaderStandIn reader = new TWN4ReaderStandIn(System.getProperty("reader.name", "TWN4 BLE"),
                Integer.getInteger("reader.rssi", -65), true);
        Activity activity = host.launch().get();
        String shown = "";
        for (long millis = 0; millis <= Integer.getInteger("seconds", 40) * 1000L; millis += AndroidHost.STEP_MS) {
            String screen = AndroidHost.screen(activity).replace("\n", " ");
            if (!screen.equals(shown)) {
                System.out.printf("%6.1f s  %s%n", millis / 1000.0, screen);
                shown = screen;
            }
            reader.advertise();
            host.advance(AndroidHost.STEP_MS);
        }
    }
}
