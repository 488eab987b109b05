/*
 * Turns screen on and off broadcasts into a start of BLEScanService that carries the screen state.
 */
package com.evdevio.twn4mobilebadge3.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver {

    public ScreenReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than screen off counts as screen on.
        boolean screenOn = true;
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Log.d("ScreenReceiver", "Screen OFF");
            screenOn = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Log.d("ScreenReceiver", "Screen ON");
            screenOn = true;
        }

        // forward the screen state to the scan service
        Intent i = new Intent(context, BLEScanService.class);
        i.putExtra("SCREEN_STATE", screenOn);
        // BLEScanService checks the "SCREEN" extra to tell these starts apart from others.
        i.putExtra("SCREEN", "SCREEN");
        context.startService(i);

    }
}
