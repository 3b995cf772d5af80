package com.galsaza.taptaplock;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Notification access: while connected, the media sessions can be read for the lockscreen, and
 * each posted notification tells the lockscreen to look for new media controls.
 */
public class NotifyListener extends NotificationListenerService {

    static boolean isListenerConnected;

    @Override
    public void onListenerConnected() {
        isListenerConnected = true;
    }

    @Override
    public void onListenerDisconnected() {
        isListenerConnected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        sendBroadcast(new Intent("KnockrMediaAdded"));
    }
}
