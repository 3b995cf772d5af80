/*
 * Robolectric tests of what happens when the screen goes off and while the knock lock is showing.
 * KnockrReceiver, run as a service, answers ACTION_SCREEN_OFF by starting KnockrActivity or, with
 * "screen" set, LockscreenOpener plus the Lockscreen window. What it does depends on its "locked"
 * extra and on the "service" and "screenLock" preferences. Inside KnockrActivity the tests drive
 * gestures, double taps, knock codes, pocket broadcasts and the camera key, and compare the
 * intents it starts with NOTES. KnockrProximity turns proximity readings into "KnockrPocketed"
 * broadcasts and a short-lived Knockr window. host.run() follows each broadcast or service start
 * so queued work is processed before the checks.
 */
package com.galsaza.taptaplock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * A launch intent for a notes app, stored as a URI string the way actions are saved. Tests
     * compare started intents' toUri(0) with it, so both the component and the NEW_TASK flag are
     * part of the match.
     */
    static final String NOTES = new Intent(Intent.ACTION_MAIN)
            .setComponent(new ComponentName("com.example.notes", "com.example.notes.Main"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).toUri(0);

    final Host host = new Host();
    /**
     * The same preferences file the app reads; each test writes its settings here before starting
     * the component under test.
     */
    final SharedPreferences prefs = host.app.getSharedPreferences("knockrsettings", 0);

    void screenOff() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run();
    }

    void startReceiver() {
        // Starts the receiver service with "locked" false. lockedOrSwitchedOffReceiverOpensNothing
        // shows that a receiver started with true opens nothing on screen-off.
        host.app.startService(new Intent(host.app, KnockrReceiver.class).putExtra("locked", false));
        host.run();
    }

    /**
     * Returns the class name of the next activity the app started, or null, and removes that
     * intent from the queue.
     */
    String nextStarted() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void screenOffOpensTheChosenLockScreen() {
        startReceiver();
        screenOff();
        // With no preferences set, a screen-off opens KnockrActivity.
        assertEquals(KnockrActivity.class.getName(), nextStarted());

        // "screen" true switches the screen-off to LockscreenOpener plus a Lockscreen window with
        // id 0.
        prefs.edit().putBoolean("screen", true).commit();
        startReceiver();
        screenOff();
        assertEquals(LockscreenOpener.class.getName(), nextStarted());
        assertTrue(host.service(Lockscreen.class).isExistingId(0));
    }

    @Test
    public void screenLockWaitsForTheKeyguard() {
        // With "screenLock" set, a screen-off is ignored while the keyguard is not in restricted
        // input mode. Once the shadow KeyguardManager reports that mode, the same broadcast opens
        // KnockrActivity.
        prefs.edit().putBoolean("screenLock", true).commit();
        startReceiver();
        screenOff();
        assertNull(nextStarted());

        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE))
                .setinRestrictedInputMode(true);
        screenOff();
        assertEquals(KnockrActivity.class.getName(), nextStarted());
    }

    @Test
    public void lockedOrSwitchedOffReceiverOpensNothing() {
        host.app.startService(new Intent(host.app, KnockrReceiver.class).putExtra("locked", true));
        host.run();
        screenOff();
        assertNull(nextStarted());

        // With "service" false, starting the receiver leaves no KnockrReceiver running, and later
        // screen-offs still open nothing.
        prefs.edit().putBoolean("service", false).commit();
        startReceiver();
        screenOff();
        assertNull(nextStarted());
        assertNull(host.service(KnockrReceiver.class));
        screenOff();
        assertNull(nextStarted());
    }

    /**
     * host.run() after setup processes the services the activity starts, so the receiver's locked
     * flag and KnockrProximity can be checked.
     */
    KnockrActivity openKnockr() {
        KnockrActivity knockr = Robolectric.buildActivity(KnockrActivity.class).setup().get();
        host.run();
        return knockr;
    }

    @Test
    public void gesturesRunTheirActions() throws Exception {
        // Binds only the left swipe and the up arrow to NOTES.
        prefs.edit().putString("left", NOTES).putString("uparrow", NOTES).commit();
        KnockrActivity swiped = openKnockr();
        // Opening KnockrActivity marks the receiver locked and starts KnockrProximity.
        assertTrue(host.service(KnockrReceiver.class).locked);
        assertTrue(host.service(KnockrProximity.class) != null);

        // A fling across the touch area, expected to count as the bound left swipe.
        Host.fling(swiped.findViewById(R.id.llTouchArea), 250, 200, 40, 200);
        host.waitFor(() -> NOTES.equals(started(swiped)));

        KnockrActivity drawn = openKnockr();
        // The down arrow has no action, so after a second of looper time nothing has started.
        Host.draw(drawn.getWindow().getDecorView(), arrow(false));
        // idleFor advances the main looper's clock a full second, so any delayed gesture handling
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(started(drawn));
        Host.draw(drawn.getWindow().getDecorView(), arrow(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.waitFor(() -> NOTES.equals(started(drawn)));

        // With no "doubletap" action set, a double tap is expected to close the activity.
        KnockrActivity tapped = openKnockr();
        Host.doubleTap(tapped.findViewById(R.id.llTouchArea));
        host.waitFor(tapped::isFinishing);
    }

    /** An up arrow, or a down arrow (which does nothing unless set), drawn as the README says. */
    static float[][] arrow(boolean up) {
        // Builds 21 points. f rises from 0 to 1 over i 0 to 10 and falls back over i 10 to 20,
        // making a peak. Up: x runs from 40 to 282 while y goes from 420 to 200 at i 10 (point
        // 161, 200) and back to 420, an inverted V because screen y grows downward. Down mirrors
        // it: x runs from 280 to 38 and y goes from 200 to 420 at i 10 (point 159, 420). The i % 3
        // and (i % 2) * 3 terms add a few pixels of jitter.
        float[][] points = new float[21][];
        for (int i = 0; i <= 20; i++) {
            float f = i <= 10 ? i / 10f : (20 - i) / 10f;
            points[i] = up ? new float[]{40 + 12 * i + (i % 3), 420 - 220 * f + (i % 2) * 3}
                    : new float[]{280 - 12 * i - (i % 3), 200 + 220 * f + (i % 2) * 3};
        }
        return points;
    }

    @Test
    public void doubleTapRunsItsActionOnce() throws Exception {
        // A bound double tap must launch its action exactly once.
        prefs.edit().putString("doubletap", NOTES).commit();
        KnockrActivity tapped = openKnockr();

        Host.doubleTap(tapped.findViewById(R.id.llTouchArea));

        host.waitFor(() -> NOTES.equals(started(tapped)));
        // Real time passes here, so a second launch from the same double tap would arrive before
        // the null check.
        Thread.sleep(300);
        assertNull(started(tapped));
    }

    /**
     * Returns the next intent KnockrActivity started as a toUri(0) string, for exact comparison
     * with NOTES, or null. The intent is consumed.
     */
    static String started(KnockrActivity knockr) {
        Intent intent = shadowOf(knockr).getNextStartedActivity();
        return intent == null ? null : intent.toUri(0);
    }

    /**
     * Area n clicks child n - 1 of the knock box. The two-second idle afterward lets any timed
     * handling of the entered code run.
     */
    void knock(KnockrActivity knockr, int... areas) {
        for (int area : areas) {
            knockr.rlKB.getChildAt(area - 1).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void knockCodesRunTheirActionOrShowTheInvalidToast() throws Exception {
        // The tests pair "action" 1 with knock codes and 0 with gestures.
        prefs.edit().putInt("action", 1).commit();
        new KnockDB(host.app).open().insertKnock("notes", "1, 4, 2", NOTES);
        KnockrActivity knockr = openKnockr();

        knock(knockr, 4, 4, 4);
        // 4, 4, 4 is not stored, so the toast names the rejected code in its joined form.
        assertEquals("Invalid knock code 4, 4, 4", ShadowToast.getTextOfLatestToast());

        knock(knockr, 1, 4, 2);
        host.waitFor(() -> NOTES.equals(started(knockr)));

        // Two taps beside the knock box, then the code: each tap's timer gives way to the next.
        View screen = knockr.getWindow().getDecorView();
        Host.tap(screen, 5, 5, SystemClock.uptimeMillis(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Host.tap(screen, 5, 5, SystemClock.uptimeMillis(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Knocks 250 ms apart, with a further second afterward, are expected to read as one code
        // despite the stray taps before them.
        for (int area : new int[]{1, 4, 2}) {
            knockr.rlKB.getChildAt(area - 1).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.waitFor(() -> NOTES.equals(started(knockr)));
    }

    @Test
    public void pocketBroadcastsSetTheScreenTimeoutAndCloseFinishes() throws Exception {
        // The stored timeout that the system setting must return to when the phone leaves the
        // pocket.
        prefs.edit().putLong("timeout", 30000).commit();
        ActivityController<KnockrActivity> controller = Robolectric.buildActivity(KnockrActivity.class).setup();
        KnockrActivity knockr = controller.get();
        // Masking with keepOn reduces each flags check to this one bit: 0 when cleared, keepOn
        // when set.
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // Pocketed: the window stops keeping the screen on and the system screen-off timeout drops
        // to 1000 ms.
        host.app.sendBroadcast(new Intent("KnockrPocketed").putExtra("pocketed", true));
        host.run();
        assertEquals(0, knockr.getWindow().getAttributes().flags & keepOn);
        assertEquals(1000, Settings.System.getLong(host.app.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT));

        // Out of the pocket: keep-on returns and the timeout goes back to the stored 30000 ms.
        host.app.sendBroadcast(new Intent("KnockrPocketed").putExtra("pocketed", false));
        host.run();
        assertEquals(keepOn, knockr.getWindow().getAttributes().flags & keepOn);
        assertEquals(30000, Settings.System.getLong(host.app.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT));

        // "knockrClosed" finishes the activity.
        host.app.sendBroadcast(new Intent("knockrClosed"));
        host.run();
        assertTrue(knockr.isFinishing());
        // Running the rest of the lifecycle is what clears the receiver's locked flag, checked
        // below.
        controller.pause().stop().destroy();
        host.run();
        assertFalse(host.service(KnockrReceiver.class).locked);
    }

    @Test
    @Config(qualifiers = "land")
    public void volumeUpInLandscapeOpensTheCamera() throws Exception {
        KnockrActivity knockr = openKnockr();
        // Confirms the "land" qualifier took effect before pressing the key.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, knockr.getResources().getConfiguration().orientation);

        knockr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

        host.waitFor(() -> {
            Intent intent = shadowOf(knockr).getNextStartedActivity();
            // The camera is expected to open through the still-image camera action.
            return intent != null && "android.media.action.STILL_IMAGE_CAMERA".equals(intent.getAction());
        });
    }

    @Test
    public void proximityReadingsBroadcastPocketedAndShowTheKnockrWindow() throws Exception {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With maximum range 5, the reading 0.5 below is expected to mean pocketed and the reading
        // 5 to mean not pocketed.
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        host.app.startService(new Intent(host.app, KnockrProximity.class));
        host.run();

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0.5f}).build());
        host.run();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Checks the latest broadcast sent so far. Defaulting to false makes a missing extra fail.
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("pocketed", false));
        // While pocketed, no Knockr window is shown.
        assertNull(host.service(Knockr.class));

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());
        host.run();
        sent = shadowOf(host.app).getBroadcastIntents();
        // The default true makes a missing extra fail the assertFalse.
        assertFalse(sent.get(sent.size() - 1).getBooleanExtra("pocketed", true));
        // Leaving the pocket shows Knockr window 0, which then has to close itself.
        assertTrue(host.service(Knockr.class).isExistingId(0));
        host.waitFor(() -> host.service(Knockr.class) == null);
    }

    @Test
    public void withoutAProximitySensorNothingListens() {
        host.app.startService(new Intent(host.app, KnockrProximity.class));
        host.run();
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(sensors).hasListener(host.service(KnockrProximity.class)));
    }

    @Test
    public void knockrWindowClosesItselfAfterHalfASecond() throws Exception {
        // Shows Knockr window 0 directly through the StandOut library, without the proximity
        // service.
        wei.mark.standout.StandOutWindow.show(host.app, Knockr.class, 0);
        host.run();
        assertTrue(host.service(Knockr.class).isExistingId(0));

        // Passes once host.service no longer finds a Knockr service, that is, once the window has
        // closed itself.
        host.waitFor(() -> host.service(Knockr.class) == null);
    }
}
