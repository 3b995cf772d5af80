/*
 * Drives the tutorial screens under Robolectric by clicking views and advancing the main looper's
 * clock, then checks the preferences each choice writes and the activity each screen starts next.
 * Each test builds its first activity directly. The next helper takes the intent a screen started
 * last, checks its target class and builds that activity from the same intent, so the extras carry
 * over. The knock helper taps numbered areas with pauses between them.
 */
package com.galsaza.taptaplock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.galsaza.taptaplock.tutorial.GestKnock;
import com.galsaza.taptaplock.tutorial.Gesture;
import com.galsaza.taptaplock.tutorial.Knock;
import com.galsaza.taptaplock.tutorial.LockBlack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    final Host host = new Host();
    /**
     * Reads the same preference file, "knockrsettings" in private mode (0), so the assertions see
     * the choices the screens store.
     */
    final SharedPreferences prefs = host.app.getSharedPreferences("knockrsettings", 0);

    /** Starts the activity that the given one started last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so a second call for the same
        // start gives null; a null here fails at intent.getComponent().
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps its extras, such as screentype, which the first
        // test reads back.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void knock(Activity activity, int... areas) {
        int[] ids = {R.id.llTutKnock1, R.id.llTutKnock2, R.id.llTutKnock3, R.id.llTutKnock4};
        for (int area : areas) {
            // Areas are numbered from 1: area 1 clicks llTutKnock1, and 0 or 5 throws
            // ArrayIndexOutOfBoundsException.
            activity.findViewById(ids[area - 1]).performClick();
            // Moves the looper clock 100 ms after each tap, so delayed work posted by a tap runs
            // before the next tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The closing two seconds let any callbacks posted within that time run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void firstRunReachesTheMainScreenByTheKnockDemo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LockBlack lockBlack = next(main, LockBlack.class);
        lockBlack.findViewById(R.id.ivTutBlack).performClick();
        // The default true makes a missing write fail, since the black-screen choice must store
        // false.
        assertFalse(prefs.getBoolean("screen", true));
        GestKnock gestKnock = next(lockBlack, GestKnock.class);
        // The default -1 makes a missing extra fail instead of passing as 0.
        assertEquals(0, gestKnock.getIntent().getIntExtra("screentype", -1));
        gestKnock.findViewById(R.id.ivTutLock).performClick();
        assertEquals(1, prefs.getInt("action", -1));
        Knock knock = next(gestKnock, Knock.class);

        // This test expects 1, 2, 3, 4 to be accepted, while the next test expects the reverse
        // order to be rejected.
        knock(knock, 1, 2, 3, 4);

        next(knock, MainActivity.class);
    }

    @Test
    public void wrongKnockCodeShowsTheToastAndOpensNothing() {
        Knock knock = Robolectric.buildActivity(Knock.class).setup().get();

        knock(knock, 4, 3, 2, 1);

        assertEquals("Invalid knock code", ShadowToast.getTextOfLatestToast());
        // Null means Knock started no activity after the rejected code.
        assertNull(shadowOf(knock).getNextStartedActivity());
    }

    @Test
    public void lockscreenChoiceStoresScreenAndAsksForNotificationAccess() {
        LockBlack lockBlack = Robolectric.buildActivity(LockBlack.class).setup().get();
        lockBlack.findViewById(R.id.ivTutLock).performClick();
        assertTrue(prefs.getBoolean("screen", false));
        GestKnock gestKnock = next(lockBlack, GestKnock.class);

        // The prompt must already be open once GestKnock is set up; getLatestDialog returns the
        // most recently shown dialog.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Media controls", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the preference and intent are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("notify", false));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(gestKnock).getNextStartedActivity().getAction());
    }

    @Test
    public void gestureDemoOpensTheMainScreenOnlyForALongUpwardFling() {
        ActivityController<Gesture> demo = Robolectric.buildActivity(Gesture.class).setup();
        Gesture gesture = demo.get();
        View area = gesture.findViewById(R.id.rlTutGest);

        // From (150,300) to (150,220) is upward but only 80 px, and the next fling moves 200 px
        // sideways; neither may start an activity.
        Host.fling(area, 150, 300, 150, 220);
        Host.fling(area, 50, 300, 250, 300);
        assertNull(shadowOf(gesture).getNextStartedActivity());

        // From y 380 to 100 is an upward move of 280 px, which must open MainActivity.
        Host.fling(area, 150, 380, 150, 100);
        next(gesture, MainActivity.class);

        // Once the demo is gone, its finger animation stops replaying.
        demo.pause().stop().destroy();
        View finger = gesture.findViewById(R.id.ivTutFinger);
        // Clears the animations recorded so far, so only an animation started after destruction
        // would appear during the three idle seconds.
        shadowOf(finger).clearAnimations();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(finger).getAnimations().isEmpty());
    }
}
