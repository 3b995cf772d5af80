/*
 * Robolectric tests of two StandOutWindow services run through Host: the floating button
 * (EverywhereLauncher) and the gesture and knock overlay (EverywhereListener). showButton and
 * showListener write the preferences each service reads before showing window 0 and running the
 * host. drag, tap, draw and knock synthesize input on the windows' views. The main looper is
 * advanced with idleFor wherever the app acts after a delay.
 */
package com.galsaza.taptaplock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.GestureOverlayView;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class EverywhereTest {

    final Host host = new Host();
    final SharedPreferences prefs = host.app.getSharedPreferences("knockrsettings", 0);
    final KeyguardManager keyguard = (KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE);

    EverywhereLauncher showButton() {
        // The position is stored as a fraction of the screen size, kept as raw Double bits under a
        // long key. 0.25 and 0.5 place the button at a quarter of the width and half the height,
        // as the first test asserts.
        prefs.edit().putBoolean("everywhere", true).putInt("everywhereopacity", 120)
                .putLong("xPercent", Double.doubleToRawLongBits(0.25))
                .putLong("yPercent", Double.doubleToRawLongBits(0.5)).commit();
        StandOutWindow.show(host.app, EverywhereLauncher.class, 0);
        host.run();
        return host.service(EverywhereLauncher.class);
    }

    Point screen() {
        Point size = new Point();
        ((WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * One press at (20, 20) that moves via the halfway point to (x, y) and lifts there, all within
     * 150 ms.
     */
    static void drag(Window button, float x, float y) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y / 2, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void floatingButtonShowsWhereItWasLeftMovesAndOpensTheListener() {
        EverywhereLauncher launcher = showButton();
        Window button = launcher.getWindow(0);
        Point size = screen();
        assertEquals(size.x / 4, button.getLayoutParams().x);
        assertEquals(size.y / 2, button.getLayoutParams().y);
        assertEquals(120, ((ImageView) button.findViewById(R.id.ivEverywhere)).getImageAlpha());
        assertTrue(shadowOf(launcher).getLastForegroundNotification() != null);

        // Dragging to half the width and a quarter of the height must save 0.5 and 0.25 and move
        // the window. The tolerances absorb rounding between pixels and fractions.
        drag(button, size.x / 2f, size.y / 4f);
        assertEquals(0.5, Double.longBitsToDouble(prefs.getLong("xPercent", 0)), 0.01);
        assertEquals(0.25, Double.longBitsToDouble(prefs.getLong("yPercent", 0)), 0.01);
        assertEquals(size.x / 2, button.getLayoutParams().x, 1);

        Host.tap(button, 20, 20, SystemClock.uptimeMillis(), 0);
        // Advances the looper 400 ms so delayed tap handling runs; host.run then starts whatever
        // service that handling requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        host.run();
        assertTrue(host.service(EverywhereListener.class).isExistingId(0));
    }

    @Test
    public void lockedButtonIgnoresDrags() {
        prefs.edit().putBoolean("everywherelock", true).commit();
        Window button = showButton().getWindow(0);

        drag(button, 200, 300);

        // Zero tolerance: with everywherelock set, the saved fraction must stay exactly 0.25.
        assertEquals(0.25, Double.longBitsToDouble(prefs.getLong("xPercent", 0)), 0);
        assertEquals(screen().x / 4, button.getLayoutParams().x);
    }

    @Test
    public void doubleTapLocksOnlyWithAnActiveAdmin() {
        Window button = showButton().getWindow(0);
        Host.doubleTap(button);
        assertFalse(keyguard.isKeyguardLocked());

        DevicePolicyManager admin = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(admin).setActiveAdmin(new ComponentName(host.app, MyAdmin.class));
        // Moves the clock 1 s on, so the second double tap is timed well apart from the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.doubleTap(button);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void landSettingHidesTheButtonInLandscape() {
        EverywhereLauncher launcher = showButton();
        Bundle land = new Bundle();
        land.putBoolean("everywhereland", true);
        // Delivers the everywhereland flag to the running launcher through
        // StandOutWindow.sendData, not through preferences.
        StandOutWindow.sendData(host.app, EverywhereLauncher.class, 0, 4, land,
                EverywhereLauncher.class, StandOutWindow.DISREGARD_ID);
        host.run();

        // Changing qualifiers and calling onConfigurationChanged directly stands in for rotation.
        // With the flag set, landscape must close window 0, and portrait must bring it back at its
        // saved position.
        RuntimeEnvironment.setQualifiers("+land");
        launcher.onConfigurationChanged(host.app.getResources().getConfiguration());
        host.run();
        assertFalse(launcher.isExistingId(0));

        RuntimeEnvironment.setQualifiers("+port");
        launcher.onConfigurationChanged(host.app.getResources().getConfiguration());
        host.run();
        assertTrue(launcher.isExistingId(0));
        assertEquals(screen().x / 4, launcher.getWindow(0).getLayoutParams().x);
    }

    EverywhereListener showListener(int action) {
        prefs.edit().putInt("everywhereaction", action).commit();
        StandOutWindow.show(host.app, EverywhereListener.class, 0);
        host.run();
        return host.service(EverywhereListener.class);
    }

    @Test
    public void listenerGesturesRunTheirActionAndCloseIt() throws Exception {
        EverywhereListener listener = showListener(0);

        Host.doubleTap(listener.getWindow(0).findViewById(R.id.llETouchArea));

        host.waitFor(() -> !listener.isExistingId(0));
    }

    @Test
    public void listenerRunsOneActionForEachGestureOrDoubleTap() throws Exception {
        prefs.edit().putString("uparrow", LockTest.NOTES).putString("doubletap", LockTest.NOTES).commit();
        EverywhereListener listener = showListener(0);
        View overlay = listener.getWindow(0).findViewById(R.id.llETouchArea);
        // Climbs from the touch area to its GestureOverlayView ancestor, because strokes have to
        // reach the overlay to be recognized.
        while (!(overlay instanceof GestureOverlayView)) {
            overlay = (View) overlay.getParent();
        }
        Host.draw(overlay, LockTest.arrow(false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The stroke from arrow(false) must leave the listener open. Only the arrow(true) stroke
        // runs the bound action and closes it.
        assertTrue(listener.isExistingId(0));
        Host.draw(overlay, LockTest.arrow(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.waitFor(() -> !listener.isExistingId(0));
        assertEquals(LockTest.NOTES, shadowOf(host.app).getNextStartedActivity().toUri(0));

        EverywhereListener tapped = showListener(0);
        Host.doubleTap(tapped.getWindow(0).findViewById(R.id.llETouchArea));
        host.waitFor(() -> !tapped.isExistingId(0));
        // Gives a late second action time to appear, so the null check below shows the double tap
        // started exactly one activity.
        Thread.sleep(300);
        assertEquals(LockTest.NOTES, shadowOf(host.app).getNextStartedActivity().toUri(0));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    void knock(EverywhereListener listener, int... areas) {
        // Maps area numbers 1 to 4 onto the knock pad's views; any other number throws on the
        // array index.
        int[] ids = {R.id.llEverywhereKnock1, R.id.llEverywhereKnock2, R.id.llEverywhereKnock3,
                R.id.llEverywhereKnock4};
        for (int area : areas) {
            listener.getWindow(0).findViewById(ids[area - 1]).performClick();
        }
        // Advances the looper 1.5 s after the taps, so timed work the pad scheduled can run before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void listenerKnockPadRunsAStoredCodeOrShowsTheInvalidToast() throws Exception {
        // Stores code 1, 4, 2 with the NOTES intent, so knocking 4, 4, 4 matches nothing and must
        // show the invalid toast.
        new KnockDB(host.app).open().insertKnock("notes", "1, 4, 2", LockTest.NOTES);
        EverywhereListener listener = showListener(1);

        knock(listener, 4, 4, 4);
        assertEquals("Invalid knock code 4, 4, 4", ShadowToast.getTextOfLatestToast());

        knock(listener, 1, 4, 2);
        host.waitFor(() -> !listener.isExistingId(0));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(LockTest.NOTES, started.toUri(0));
    }

    @Test
    public void closeIconClosesTheListener() {
        EverywhereListener listener = showListener(1);

        listener.getWindow(0).findViewById(R.id.ivEverywhereClose).performClick();

        assertFalse(listener.isExistingId(0));
    }
}
