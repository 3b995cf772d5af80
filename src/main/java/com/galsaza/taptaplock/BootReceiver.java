/*
 * Starts the StartUp service on every broadcast it receives, without checking the intent's action
 * or extras.
 */
package com.galsaza.taptaplock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts StartUp once the device has booted.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, StartUp.class));
    }
}
