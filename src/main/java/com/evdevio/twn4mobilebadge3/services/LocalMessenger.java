/*
 * Wraps LocalBroadcastManager so that a message is just an intent action string. sendMessage
 * broadcasts an intent whose action is the message. register listens for one action on a shared
 * receiver, which passes the action and the intent to the current listener.
 */
package com.evdevio.twn4mobilebadge3.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class LocalMessenger {

    public interface LocalMessengerListener{
        void onLocalMessageReceived(String message, Intent data);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getAction();
            Log.d("LocalMessenger", "Got message: " + message);
            // Messages that arrive with no listener set are dropped after logging.
            if (listener != null){
                listener.onLocalMessageReceived(message, intent);
            }
        }
    };

    private LocalMessengerListener listener;

    public LocalMessenger(){
        listener = null;
    }

    public LocalMessenger(LocalMessengerListener listener){
        setListener(listener);
    }

    public void setListener(LocalMessengerListener listener){
        this.listener = listener;
    }

    /**
     * Each call adds another filter for the same receiver; unregister removes all of them at once.
     */
    public void register(Context context, String message){
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter(message));
    }

    public void unregister(Context context){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
    }

    public static void sendMessage(Context context, String message){
        Log.d("LocalMessenger", "Broadcasting message: "+message);
        Intent intent = new Intent(message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
