/*
 * Robolectric tests of the Lockscreen window shown when "screen" is set. lockScreen drives a real
 * screen-off through KnockrReceiver, then builds LockscreenOpener from the intent that was
 * started. Tests knock on the window's rlKB or draw on its touch area. They then check the
 * opener's started intents, the invalid-code window with id 12, the dim and lock timers, the media
 * controls fed by MediaSessionManager and NotifyListener, and the "KnockrAppLaunch" broadcasts
 * counted by launches().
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
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockscreenTest {

    final Host host = new Host();
    final SharedPreferences prefs = host.app.getSharedPreferences("knockrsettings", 0);

    /** A screen-off with the lockscreen chosen: the Lockscreen window and its opener. */
    LockscreenOpener lockScreen(int action) throws Exception {
        // Chooses the lockscreen and the input mode; the tests use 1 for knock codes and 0 for
        // gestures.
        prefs.edit().putBoolean("screen", true).putInt("action", action).commit();
        host.app.startService(new Intent(host.app, KnockrReceiver.class).putExtra("locked", false));
        host.run();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run();
        // The opener intent is taken here so the activity can be built from exactly what the
        // receiver started.
        Intent opener = shadowOf(host.app).getNextStartedActivity();
        Lockscreen lockscreen = host.service(Lockscreen.class);
        // In knock mode, waits until the knock box has its background; gesture mode skips the wait
        // through action == 0.
        host.waitFor(() -> action == 0 || lockscreen.rlKB.getBackground() != null);
        return Robolectric.buildActivity(LockscreenOpener.class, opener).setup().get();
    }

    void knock(int... areas) {
        for (int area : areas) {
            // Area n clicks child n - 1 of the window's knock box. The 1.5 s of looper time that
            // follows lets the entered code be handled.
            host.service(Lockscreen.class).rlKB.getChildAt(area - 1).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void storedKnockOpensItsAppFromTheLockscreen() throws Exception {
        new KnockDB(host.app).open().insertKnock("notes", "1, 4, 2", LockTest.NOTES);
        LockscreenOpener opener = lockScreen(1);
        // Window id 0 is the main lockscreen window.
        assertTrue(host.service(Lockscreen.class).isExistingId(0));

        knock(1, 4, 2);

        host.waitFor(() -> {
            Intent started = shadowOf(opener).getNextStartedActivity();
            return started != null && LockTest.NOTES.equals(started.toUri(0));
        });
        // After launching the app, the opener finishes and the Lockscreen service stops.
        host.waitFor(opener::isFinishing);
        host.waitFor(() -> host.service(Lockscreen.class) == null);
    }

    @Test
    public void unknownKnockShowsTheInvalidWindowForTwoSeconds() throws Exception {
        lockScreen(1);
        Lockscreen lockscreen = host.service(Lockscreen.class);

        knock(4, 4, 4);

        // Id 12 is a separate window that shows the invalid-code message alongside window 0.
        assertTrue(lockscreen.isExistingId(12));
        TextView toast = (TextView) lockscreen.getWindow(12).findViewById(R.id.tvKnockToast);
        assertEquals("Invalid knock code 4, 4, 4", toast.getText().toString());
        // After two seconds the message window closes while window 0 stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(lockscreen.isExistingId(12));
        assertTrue(lockscreen.isExistingId(0));
    }

    @Test
    public void openerDimsAfterFifteenSecondsAndLocksTenSecondsLater() throws Exception {
        DevicePolicyManager admin = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An active device admin lets the device be locked when the timer runs out.
        shadowOf(admin).setActiveAdmin(new ComponentName(host.app, MyAdmin.class));
        KeyguardManager keyguard = (KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE);
        LockscreenOpener opener = lockScreen(1);

        // Timeline: 14 s pass, then "KnockrTouched" restarts the count, then 14 s more pass, so
        // the screen is still lit. 2 s later, 16 s after the touch, brightness is 0. 10 s after
        // that, 26 s after the touch, the keyguard is locked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        host.app.sendBroadcast(new Intent("KnockrTouched"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(opener.getWindow().getAttributes().screenBrightness != 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The 0 delta demands a brightness of exactly 0.
        assertEquals(0, opener.getWindow().getAttributes().screenBrightness, 0);
        assertFalse(keyguard.isKeyguardLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(keyguard.isKeyguardLocked());
    }

    /**
     * Wraps a new MediaSession's token in a MediaController whose shadow reports playing at
     * position 0 and speed 1.
     */
    MediaController player(String name) {
        MediaController player = new MediaController(host.app,
                new MediaSession(host.app, name).getSessionToken());
        shadowOf(player).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        return player;
    }

    @Test
    public void mediaControlsAppearWhenANotificationIsPosted() throws Exception {
        NotifyListener listener = Robolectric.buildService(NotifyListener.class).create().get();
        listener.onListenerConnected();
        MediaSessionManager sessions =
                (MediaSessionManager) host.app.getSystemService(Context.MEDIA_SESSION_SERVICE);
        // A session that has reported no metadata yet, under the gesture lockscreen.
        MediaController first = player("first");
        shadowOf(sessions).addController(first);
        lockScreen(0);
        Lockscreen lockscreen = host.service(Lockscreen.class);
        // Keeps this view so the test can check later that it has left the window.
        View firstControls = lockscreen.vMediaControls;
        assertTrue(firstControls.getParent() != null);
        // A destroyed session must take its controls off the lockscreen.
        shadowOf(first).executeOnSessionDestroyed();
        host.run();
        assertNull(firstControls.getParent());
        // Emptying the session list leaves only the player added next.
        shadowOf(sessions).clearControllers();

        MediaController player = player("player");
        shadowOf(player).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Blue Song").build());
        shadowOf(sessions).addController(player);
        // A null notification is passed, so refreshing the controls must not depend on the
        // notification's contents.
        listener.onNotificationPosted(null);
        host.run();
        listener.onListenerDisconnected();

        // vMediaControls is read again because the old view was detached; the title comes from the
        // session's metadata.
        TextView title = (TextView) lockscreen.vMediaControls.findViewById(R.id.tvAlbumTitle);
        assertEquals("Blue Song", title.getText().toString());
    }

    /**
     * Counts every "KnockrAppLaunch" broadcast sent in the test so far.
     */
    long launches() {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(sent -> "KnockrAppLaunch".equals(sent.getAction())).count();
    }

    @Test
    public void gestureLockscreenRunsOneActionForEachGestureOrDoubleTap() throws Exception {
        prefs.edit().putString("uparrow", LockTest.NOTES).commit();
        LockscreenOpener drawn = lockScreen(0);
        // Draws go to the parent of touchArea, the overlay holding it.
        View overlay = (View) host.service(Lockscreen.class).touchArea.getParent();
        Host.draw(overlay, LockTest.arrow(false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The unbound down arrow sends no launch broadcast.
        assertEquals(0, launches());
        Host.draw(overlay, LockTest.arrow(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.waitFor(() -> {
            Intent started = shadowOf(drawn).getNextStartedActivity();
            return started != null && LockTest.NOTES.equals(started.toUri(0));
        });
        host.waitFor(() -> host.service(Lockscreen.class) == null);

        LockscreenOpener tapped = lockScreen(0);
        Host.doubleTap(host.service(Lockscreen.class).touchArea);
        host.waitFor(tapped::isFinishing);
        // Two launches: one for the up arrow and one for the double tap, even though no double-tap
        // action is set.
        assertEquals(2, launches());
    }
}
