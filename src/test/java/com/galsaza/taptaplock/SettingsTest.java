/*
 * Robolectric tests of the Settings and Everywhere pages. openPage builds MainActivity on a given
 * pager page through the "pageLocation" extra (2 is Settings, 3 is Everywhere) and keeps it in
 * main for button and select. Each test changes a control and checks the preference it writes at
 * once, along with the side effects: which boxes become enabled, the notification-access prompt,
 * the device admin request, and the EverywhereLauncher window and fields.
 */
package com.galsaza.taptaplock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    final Host host = new Host();
    final SharedPreferences prefs = host.app.getSharedPreferences("knockrsettings", 0);
    /**
     * The shadowed DevicePolicyManager lets tests mark MyAdmin active or check that it was
     * removed.
     */
    final DevicePolicyManager admin =
            (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    final ComponentName myAdmin = new ComponentName(host.app, MyAdmin.class);
    MainActivity main;

    MainActivity openPage(int page) {
        // Marks the tutorial done, so the only started intents are the ones under test.
        prefs.edit().putBoolean("tutorial", true).commit();
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(host.app, MainActivity.class).putExtra("pageLocation", page)).setup().get();
        // Lets work the pager posts on creation run before any view is touched.
        idle();
        return main;
    }

    /**
     * Advances the main looper 100 ms so posted callbacks, such as spinner selections, run.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    CompoundButton button(int id) {
        return (CompoundButton) main.findViewById(id);
    }

    void select(int spinner, int position) {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        // Spinner selection listeners are notified through a posted message, so the looper has to
        // run before any check.
        idle();
    }

    @Test
    public void settingsPageSavesEachControlAtOnce() {
        openPage(2);
        // The service switch starts on; one click turns it off, which is checked below as
        // "service" false.
        assertTrue(button(R.id.sOnOff).isChecked());
        button(R.id.sOnOff).performClick();
        int[] boxes = {R.id.cbUnlock, R.id.cbCapacitive, R.id.cbScreenLock, R.id.cbPortraitLock,
                R.id.cbCameraButton, R.id.cbGestureLines, R.id.cbKnockCorners, R.id.cbTouchFeedback,
                R.id.cbMediaArt};
        String[] keys = {"battery", "capactiveButtons", "screenLock", "portraitLock", "camerabutton",
                "gestureLines", "knockCorners", "touchfeedback", "mediaart"};
        // Each box is flipped from its current state. The key is read with the old value as
        // default, so a key that was not written fails the assertion, with the key name as the
        // failure message.
        for (int i = 0; i < boxes.length; i++) {
            boolean was = button(boxes[i]).isChecked();
            button(boxes[i]).setChecked(!was);
            assertEquals(keys[i], !was, prefs.getBoolean(keys[i], was));
        }
        // Action 1 is expected to disable the gesture-lines box while the knock-corners and
        // touch-feedback boxes stay enabled.
        select(R.id.spAction, 1);

        assertFalse(prefs.getBoolean("service", true));
        assertEquals(1, prefs.getInt("action", 0));
        assertFalse(button(R.id.cbGestureLines).isEnabled());
        assertTrue(button(R.id.cbKnockCorners).isEnabled());
        assertTrue(button(R.id.cbTouchFeedback).isEnabled());
    }

    @Test
    public void lockscreenAsksForNotificationAccessAndSwapsTheBoxes() {
        openPage(2);
        // The camera-button box stays disabled until the lockscreen is chosen.
        assertFalse(button(R.id.cbCameraButton).isEnabled());

        // Choosing the lockscreen sets "screen", disables the unlock and capacitive boxes, enables
        // camera and media art, and asks for notification access.
        select(R.id.spScreen, 1);

        assertTrue(prefs.getBoolean("screen", false));
        assertFalse(button(R.id.cbUnlock).isEnabled());
        assertFalse(button(R.id.cbCapacitive).isEnabled());
        assertTrue(button(R.id.cbCameraButton).isEnabled());
        assertTrue(button(R.id.cbMediaArt).isEnabled());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting stores "notify" and opens the notification listener settings.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("notify", false));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void everywhereSwitchAsksForAdminAndShowsTheButton() {
        openPage(3);

        // No admin is active here, so turning Everywhere on stores the flag, asks the system to
        // add MyAdmin and shows EverywhereLauncher window 0.
        button(R.id.sEverywhere).performClick();
        host.run();

        assertTrue(prefs.getBoolean("everywhere", false));
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(myAdmin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(host.service(EverywhereLauncher.class).isExistingId(0));

        // Turning it off again closes the window.
        button(R.id.sEverywhere).performClick();
        host.run();
        assertFalse(host.service(EverywhereLauncher.class).isExistingId(0));
    }

    @Test
    public void activeAdminIsNotAskedForAgainAndMayBeRemoved() {
        shadowOf(admin).setActiveAdmin(myAdmin);
        openPage(3);

        // With MyAdmin already active, switching on asks for nothing.
        button(R.id.sEverywhere).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Switching off asks in a dialog, and accepting removes the admin.
        button(R.id.sEverywhere).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(admin.isAdminActive(myAdmin));
    }

    @Test
    public void everywhereSettingsReachTheRunningButton() {
        // With "everywhere" already set, opening the page starts the launcher.
        prefs.edit().putBoolean("everywhere", true).commit();
        openPage(3);
        host.run();
        EverywhereLauncher launcher = host.service(EverywhereLauncher.class);

        ((SeekBar) main.findViewById(R.id.sbEveryOpacity)).setProgress(100);
        // Opacity 100 is saved and applied as the button image's alpha, and the lock and landscape
        // boxes set the launcher's lock and land fields.
        button(R.id.cbEveryLock).performClick();
        button(R.id.cbEveryLand).performClick();
        // Action position 1 is stored as "everywhereaction" 1.
        select(R.id.spKEAction, 1);
        host.run();

        assertEquals(100, prefs.getInt("everywhereopacity", 255));
        assertEquals(100, ((ImageView) launcher.getWindow(0).findViewById(R.id.ivEverywhere)).getImageAlpha());
        assertTrue(launcher.lock);
        assertTrue(launcher.land);
        assertEquals(1, prefs.getInt("everywhereaction", 0));
    }
}
