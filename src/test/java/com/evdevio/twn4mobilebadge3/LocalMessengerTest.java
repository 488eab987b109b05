/*
 * Checks that a LocalMessenger callback receives only the names it registered, with an Intent
 * whose action is that name, and nothing after unregister.
 */
package com.evdevio.twn4mobilebadge3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evdevio.twn4mobilebadge3.services.LocalMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalMessengerTest {

    @Test
    public void registeredNameIsDeliveredUntilUnregister() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        // The callback records the name together with the Intent's action, so each delivery must
        // carry the name as its action.
        LocalMessenger messenger = new LocalMessenger((message, data) -> received.add(message + "=" + data.getAction()));
        messenger.register(context, "AUTH_OK");
        LocalMessenger.sendMessage(context, "AUTH_OK");
        LocalMessenger.sendMessage(context, "OTHER");
        // Delivery is posted to the main looper, so it is run before asserting; "OTHER" was never
        // registered and must not appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("AUTH_OK=AUTH_OK"), received);

        messenger.unregister(context);
        LocalMessenger.sendMessage(context, "AUTH_OK");
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at one, so the send after unregister reached nobody.
        assertEquals(1, received.size());
    }
}
