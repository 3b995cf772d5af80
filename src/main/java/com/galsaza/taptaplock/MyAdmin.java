package com.galsaza.taptaplock;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin whose force-lock policy (res/xml/device_admin) lets the app lock the screen.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
