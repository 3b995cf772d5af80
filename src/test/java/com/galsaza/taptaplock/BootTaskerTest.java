/*
 * Robolectric tests that send a boot broadcast or run the plug-in edit and fire flow through Host,
 * then check which services and activities the app brought up. boot and fire each send a broadcast
 * and then call host.run, so every service started in response is created and run before the
 * assertions. edit builds EditActivity, clicks a radio button and rebuilds the result with only
 * the bundle and blurb extras. Its output is passed to fire or to another edit, replaying a saved
 * setting the way the host later does.
 */
package com.galsaza.taptaplock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioButton;

import com.galsaza.taptaplock.tasker.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootTaskerTest {

    /**
     * View ids of EditActivity's radio buttons. edit clicks one by id, and that id comes back as
     * the bundle's knockrtasker int.
     */
    static final int ON = 11234, OFF = 21234, TOGGLE = 31234;

    final Host host = new Host();
    /**
     * Preferences file the tests seed before acting and read back afterwards.
     */
    final SharedPreferences prefs = host.app.getSharedPreferences("knockrsettings", 0);

    void boot() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run();
    }

    @Test
    public void bootStartsTheReceiverAndTheFloatingButton() {
        prefs.edit().putBoolean("everywhere", true).commit();
        boot();

        assertFalse(host.service(KnockrReceiver.class).locked);
        assertTrue(host.service(EverywhereLauncher.class).isExistingId(0));
        // Null means Host no longer tracks StartUp: during host.run it was stopped, either by
        // itself or by a stopService call.
        assertNull(host.service(StartUp.class));
    }

    @Test
    public void bootWithEverywhereOffShowsNoButton() {
        boot();

        assertFalse(host.service(KnockrReceiver.class).locked);
        assertNull(host.service(EverywhereLauncher.class));
    }

    static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    /**
     * Tasker's part: edits the setting, handing back the Bundle it kept (none for a new setting),
     * and keeps only the BUNDLE and BLURB extras of the result, as a Locale or Tasker host does.
     */
    Intent edit(Intent kept, int choice) {
        Intent editSetting = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
        // 0 marks a new setting. When re-editing, the kept bundle's knockrtasker id is the button
        // the activity must show checked.
        int saved = 0;
        if (kept != null) {
            Bundle bundle = kept.getBundleExtra(BUNDLE);
            saved = bundle.getInt("knockrtasker");
            editSetting.putExtra(BUNDLE, bundle);
        }
        ActivityController<EditActivity> controller =
                Robolectric.buildActivity(EditActivity.class, editSetting).setup();
        EditActivity edit = controller.get();
        if (saved != 0) {
            assertTrue(((RadioButton) edit.findViewById(saved)).isChecked());
        }
        // Re-editing with the already saved choice clicks nothing, so the result has to come from
        // the restored selection alone.
        if (choice != saved) {
            edit.findViewById(choice).performClick();
        }
        edit.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        // Every other extra of the result is dropped, so the setting has to survive on the bundle
        // and the blurb alone.
        return new Intent().putExtra(BUNDLE, result.getBundleExtra(BUNDLE))
                .putExtra(BLURB, result.getStringExtra(BLURB));
    }

    /** Tasker fires with only the Bundle it kept. */
    void fire(Intent setting) {
        host.app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra(BUNDLE, setting.getBundleExtra(BUNDLE)));
        host.run();
    }

    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void taskerToggleShowsTheKnockrWindow() throws Exception {
        Intent setting = edit(null, TOGGLE);
        assertEquals(TOGGLE, setting.getBundleExtra(BUNDLE).getInt("knockrtasker"));
        assertEquals("Success", setting.getStringExtra(BLURB));

        fire(setting);

        assertTrue(host.service(Knockr.class).isExistingId(0));
        assertEquals("KnockrPocketed", lastBroadcast().getAction());
        assertFalse(lastBroadcast().getBooleanExtra("pocketed", true));
        // The Knockr window is expected to close on its own after being shown; waitFor polls until
        // Host no longer tracks the service.
        host.waitFor(() -> host.service(Knockr.class) == null);
    }

    @Test
    public void taskerToggleWhileShownOnlyBroadcastsPocketed() {
        prefs.edit().putBoolean("tasker_toggle", true).commit();

        // With tasker_toggle already true, firing the re-edited toggle must show no window and
        // broadcast pocketed as true.
        fire(edit(edit(null, TOGGLE), TOGGLE));

        assertNull(host.service(Knockr.class));
        assertTrue(lastBroadcast().getBooleanExtra("pocketed", false));
    }

    @Test
    public void taskerOnOpensAndOffClosesTheKnockScreen() {
        Intent setting = edit(null, ON);
        fire(setting);
        Intent on = shadowOf(host.app).getNextStartedActivity();
        assertEquals(KnockrActivity.class.getName(), on.getComponent().getClassName());
        KnockrActivity knockr = Robolectric.buildActivity(KnockrActivity.class, on).setup().get();

        // Re-editing the ON setting to OFF and firing it must make the KnockrActivity opened above
        // finish.
        fire(edit(setting, OFF));

        assertTrue(knockr.isFinishing());
    }
}
