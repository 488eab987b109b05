/*
 * Runs a challenge-response exchange with a TWN4 reader and holds the app-wide authentication
 * state. When the reader reports a connection, 16 random bytes are written and the expected reply
 * is computed by XOR. The reply is read back with retries and compared, and on a match the
 * device's ANDROID_ID is written; success or failure is then reported to a single listener. While
 * enabled, each disconnect schedules a new scan, and background, screen and settings changes
 * switch scanning on or off. The "Mobile Badge" preferences hold the background-mode flag and the
 * rssi threshold.
 */
package com.evdevio.twn4mobilebadge3.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evdevio.twn4mobilebadge3.MainActivity;
import com.evdevio.twn4mobilebadge3.R;

import java.security.SecureRandom;

public class AuthManager implements TWN4Reader.TWN4ReaderListener{
    private static final int DATA_SIZE = 16;
    private boolean connected = false;
    private boolean enabled = true;
    /**
     * Set by the lifecycle calls below; succeed() reads it to decide whether to post a
     * notification.
     */
    private boolean foreground = true;

    public boolean isForeground() {
        return foreground;
    }

    /**
     * Leaving the foreground stops scanning unless background mode is stored as on. Coming back to
     * the foreground does not turn scanning on again by itself.
     */
    public void onGoingToBackground(){
        foreground = false;
        if (!getBackgroundMode()){
            disable();
        }

    }

    public void onGoingToForeground(){
        foreground = true;
    }

    public interface AuthManagerListener{
        void onSucceed();
        void onFail();
        void onRestart();
        void onRegFail();
    }
    private AuthManagerListener listener;
    private static AuthManager authManager;
    Context context;
    private TWN4Reader twn4Reader = new TWN4Reader(this);
    private static final int RETRY_COUNT = 100;
    private static final int DELAY_BETWEEN_SCANS_IN_MS = 10;
    /**
     * Creates the singleton on first use. Every call re-initialises the reader with the given
     * context and replaces the stored context, so the last caller's context is used for
     * preferences, ANDROID_ID and notifications.
     */
    public static AuthManager getInstance(Context context){
        if (authManager == null){
            authManager = new AuthManager();
        }
        authManager.twn4Reader.init(context);
        authManager.context = context;
        return authManager;
    }

    public void setListener(AuthManagerListener listener){
        this.listener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    private AuthManager(){

    }




    /**
     * Each reader connection starts a new challenge.
     */
    @Override
    public void onConnected() {
        Log.d("onConnected", "called");
        sendRandomNumber();
    }

    @Override
    public void onDisconnected() {
        Log.d("onDisconnected", "called");
        connected = false;

        if (enabled){
            Log.d("onDisconnected", "Restart scan");
            if (listener != null){
                listener.onRestart();
            }
            // Waits 1000 ms before rescanning, or 6000 ms on API 23 and later. enabled is checked
            // again when the timer fires, so a disable() in the meantime cancels the restart.
            int delay = 1000;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                delay = 6000;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (enabled){
                        startScan();
                    }
                }
            }, delay);// time in milisec
        }else{
            Log.d("onDisconnected", "Block restart scan because disabled ");
        }


    }

    /**
     * Reported as onRegFail, which MainFragment turns into a new start of the scan service.
     */
    @Override
    public void onScanFailed() {
        if (listener != null){
            listener.onRegFail();
        }
    }

    public void startScan(){
        twn4Reader.startScanning();
    }

    public void stopScan(){
        twn4Reader.stopScanning();
    }

    /**
     * onDisconnected reads enabled to decide whether to restart scanning.
     */
    public void disable(){
        Log.d("disable", "called");
        stopScan();
        enabled = false;
    }

    public void enable(){
        Log.d("enable", "called");
        enabled = true;
        startScan();
    }

    public void close(){
        twn4Reader.close();
    }

    /**
     * Only stores the flag, which takes effect the next time onGoingToBackground or the scan
     * service reads getBackgroundMode.
     */
    public void setBackgroundMode(boolean enabled){
        Log.d("setBackgroundMode", "to: "+(enabled?"ENABLED":"DISABLED"));
        SharedPreferences pref = context.getSharedPreferences("Mobile Badge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("BACKGROUNDMODE", enabled);
        editor.apply();
    }

    /**
     * Defaults to false, so when no choice is stored, scanning stops in the background.
     */
    public boolean getBackgroundMode(){
        SharedPreferences pref = context.getSharedPreferences("Mobile Badge", Context.MODE_PRIVATE);
        return pref.getBoolean("BACKGROUNDMODE", false);
    }

    /**
     * Saves the threshold and passes it to the reader at once; getRssi asks the reader, not the
     * preferences.
     */
    public void setRssi(Context context, int rssi){
        SharedPreferences pref = context.getSharedPreferences("Mobile Badge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("rssi", rssi);
        editor.apply();
        twn4Reader.setRssi(rssi);
    }

    public int getRssi(){
        return twn4Reader.getRssi();
    }


    /**
     * Expected reply to the latest challenge; each calculateWallet call overwrites it and
     * compareWallet reads it.
     */
    private byte[] wallet = new byte[DATA_SIZE];

    private byte[] generateRandom(){
        SecureRandom random = new SecureRandom();
        byte[] data = new byte[DATA_SIZE];
        random.nextBytes(data);
        return data;
    }
    private void calculateWallet(byte[] data){
        StringBuilder dataHex = new StringBuilder();
        for (int i=0;i<data.length;i++){
            dataHex.append(String.format("%02X", data[i]));
        }
        Log.d("calculateWallet", "Data: "+dataHex.toString());
        // expected reader response: each byte XORed with a position-dependent factor
        for (int i=0;i<data.length;i++){
            // The factor is 16 + 8*i, cast to a byte: i=0 gives 0x10, i=1 gives 0x18, and i=15
            // gives 136 = 0x88. A data byte 0x00 at i=1 therefore expects 0x18.
            int factor = 16-i + 9*i;
            byte factorByte = (byte)factor;
            wallet[i] = (byte)(data[i] ^ factorByte);
        }
        StringBuilder walletHex = new StringBuilder();
        for (int i=0;i<wallet.length;i++){
            walletHex.append(String.format("%02X", wallet[i]));
        }
        Log.d("calculateWallet", "Wallet: "+walletHex.toString());
    }

    /**
     * True only when the first 16 bytes of data equal the stored wallet; any extra bytes are
     * ignored. readWallet checks that data holds at least 16 bytes before calling, which the
     * logging loop relies on.
     */
    private boolean compareWallet(byte[] data){
        boolean ret = false;
        StringBuilder receivedHex = new StringBuilder();
        for (int i=0;i<wallet.length;i++){
            receivedHex.append(String.format("%02X", data[i]));
        }
        Log.d("Received Wallet", "Wallet: "+receivedHex.toString());
        StringBuilder walletHex = new StringBuilder();
        for (int i=0;i<wallet.length;i++){
            walletHex.append(String.format("%02X", wallet[i]));
        }
        Log.d("Stored Wallet", "Wallet: "+walletHex.toString());
        if (data.length >= DATA_SIZE){
            for (int i=0;i<wallet.length;i++){
                if (wallet[i] != data[i]){
                    return ret;
                }
            }
            ret = true;
        }
        return ret;
    }

    /**
     * The wallet is computed before the write, so the expected reply exists before any read. After
     * a successful write, reading starts 100 ms later on the main thread.
     */
    private void sendRandomNumber(){
        byte[] data = generateRandom();
        calculateWallet(data);
        twn4Reader.write(data, new TWN4Reader.TWN4OperationListener() {
            @Override
            public void onSuccess(byte[] data) {
                Log.d("sendRandomNumber", "Random number written");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readWallet(RETRY_COUNT);
                    }
                }, 100);
            }

            @Override
            public void onFail() {
                Log.d("sendRandomNumber", "Writing random number failed");
                fail();
            }
        });
    }

    private static final String MSG_AUTH_OK = "AUTH_OK";

    /**
     * Every failed, short or mismatching read retries at once with the count lowered by one.
     * Starting from RETRY_COUNT = 100, that allows 101 reads before fail(). A matching reply moves
     * on to sendVendorID.
     */
    private void readWallet(int retryCount){
        twn4Reader.read( new TWN4Reader.TWN4OperationListener() {
            @Override
            public void onSuccess(@Nullable byte[] data) {
                if (data != null && data.length >= DATA_SIZE){
                    Log.d("readWallet", "Received valid wallet. ");
                    if (compareWallet(data)){
                        sendVendorID();
                    }else{
                        Log.d("readWallet", "Wallet check failed");
                        if (retryCount > 0){
                            Log.d("readWallet", "Retry read");
                            readWallet(retryCount-1);
                        }else{
                            fail();
                        }
                    }
                }else{
                    Log.d("readWallet", "Retrying read. Data size: "+(data==null?"0":data.length));
                    if (retryCount > 0){
                        readWallet(retryCount-1);
                    }else{
                        fail();
                    }
                }
            }

            @Override
            public void onFail() {
                Log.d("readWallet", "Receiving wallet failed");
                if (retryCount > 0){
                    readWallet(retryCount-1);
                }else{
                    fail();
                }
            }
        });
    }

    private void sendVendorID(){
        // The ID string is written as bytes in the platform default charset. If it is null,
        // neither succeed() nor fail() runs.
        String myAndroidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (myAndroidDeviceId != null){
            byte[] data = myAndroidDeviceId.getBytes();
            twn4Reader.write(data, new TWN4Reader.TWN4OperationListener() {
                @Override
                public void onSuccess(byte[] data) {
                    Log.d("sendVendorID", "VendorID  written");
                    succeed();
                }

                @Override
                public void onFail() {
                    Log.d("sendVendorID", "VendorID writing failed");
                    fail();
                }
            });

        }
    }

    /**
     * Marks the reader as connected again and reconnects it before setting connected and notifying
     * the listener. A notification is posted only while the app is in the background.
     */
    private void succeed(){
        Log.d("succeed", "Authentication successfull");
        twn4Reader.setDisconnected(false);
        twn4Reader.reconnect();
        connected = true;
        if (listener != null){
            listener.onSucceed();
        }
        if (!isForeground()){
            notifyUser();
        }
    }

    /**
     * connected is cleared only when a listener is set, together with the onFail callback.
     */
    private void fail(){
        Log.d("fail", "Authentication failed");
        if (listener != null){
            connected = false;
            listener.onFail();
        }
    }


    /**
     * Posts the "Badge verified" notification under the fixed id 0, so a later one replaces it,
     * and schedules its removal. Tapping it opens MainActivity.
     */
    public void notifyUser() {
        Log.d("notifyUser", "called");
        int notifyID = 0;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent mainIntent = new Intent(context,MainActivity.class);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context,
                (int)System.currentTimeMillis(),mainIntent , 0);

        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_24)
                        .setLargeIcon(iconBitmap)
                        .setContentText("Badge verified");

        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(context, MainActivity.class);

        // Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(notifyPendingIntent);
        notificationManager.notify(notifyID, mBuilder.build()); //to show notification
        removeNotification(notifyID);
    }

    /**
     * Cancels by id, so it removes whatever notification holds that id when the 5000 ms timer
     * fires on the main thread.
     */
    private void removeNotification(int id){
        Log.d("removeNotification", "called");
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Handler handler = new Handler(Looper.getMainLooper());


        long delayInMilliseconds = 5000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Log.d("removeNotification", "removing");
                notificationManager.cancel(id);
            }
        }, delayInMilliseconds);
    }

}
