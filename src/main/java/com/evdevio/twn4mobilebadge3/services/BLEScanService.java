/*
 * A foreground service that ties scanning to the screen state. On creation it registers a
 * ScreenReceiver for screen on and off broadcasts, and that receiver starts this service again
 * with the new state. Each start posts the foreground notification and then enables or disables
 * the AuthManager. Destruction closes the reader and unregisters the receiver.
 */
package com.evdevio.twn4mobilebadge3.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.evdevio.twn4mobilebadge3.R;

public class BLEScanService extends Service{
    public BLEScanService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("BLEScanService", "onCreate");
        final IntentFilter theFilter = new IntentFilter();
    /* System Defined Broadcast */
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mReceiver = new ScreenReceiver();
        // Screen on and off broadcasts reach only receivers registered in code, so the receiver is
        // registered here and unregistered in onDestroy.
        registerReceiver(mReceiver, theFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BLEScanService", "onStartCommand");
        // build the service notification
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
        NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_24)
                .setLargeIcon(iconBitmap)
                .setContentText("Mobile Badge");
        Notification notification = mBuilder.build();
// start the service in the foreground
        startForeground(101, notification);

        // The "SCREEN" extra marks a start from ScreenReceiver. Screen off always disables
        // scanning; screen on enables it when the app is in the foreground or background mode is
        // on. Any other start enables scanning unconditionally.
        if (intent.getStringExtra("SCREEN") != null){
            Log.d("BLEScanService", "Notified screen status change");
            boolean screenOn = intent.getBooleanExtra("SCREEN_STATE", false);
            if (!screenOn){
                AuthManager.getInstance(this).disable();
            }else{
                if (AuthManager.getInstance(this).isForeground()){
                    AuthManager.getInstance(this).enable();
                }else{
                    if (AuthManager.getInstance(this).getBackgroundMode()){
                        AuthManager.getInstance(this).enable();
                    }
                }
            }
        }else{
            AuthManager.getInstance(this).enable();
        }


        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    BroadcastReceiver mReceiver;

    @Override
    public void onDestroy() {
        Log.d("BLEScanService", "onDestroy");
        AuthManager.getInstance(this).close();
        unregisterReceiver(mReceiver);
    }


}
