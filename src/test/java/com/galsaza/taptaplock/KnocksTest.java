/*
 * Robolectric tests of the knock code screens: the knock list on MainActivity, KnockCreator, which
 * turns taps on four areas into a comma-separated code, and KnockSetup, which names a code, picks
 * its action and saves it. Each test builds an activity, acts on its views, then follows the
 * Intent it starts through shadowOf(...).getNextStartedActivity() or reads rows back through
 * KnockDB. openMain marks the tutorial as done first, so MainActivity starts no tutorial activity
 * in front of the intents under test.
 */
package com.galsaza.taptaplock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KnocksTest {

    /**
     * Each test gets its own Host; host.app is the Context used here for preferences and the
     * database.
     */
    final Host host = new Host();

    MainActivity openMain() {
        // Without "tutorial" set, MainActivity starts the LockBlack tutorial on launch (see
        // MainActivityTest), which would get in the way of the intents these tests read. commit()
        // writes the flag synchronously before the activity is built.
        host.app.getSharedPreferences("knockrsettings", 0).edit().putBoolean("tutorial", true).commit();
        // setup() drives create, start and resume, so the pager and its knock list exist when the
        // test looks them up.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the stored knocks as a Cursor. Tests read columns by index, and index 1 holds the
     * name (see the editing test).
     */
    Cursor knocks() throws Exception {
        return new KnockDB(host.app).open().getKnocks();
    }

    /**
     * Opens a fresh KnockCreator and clicks one knock area per argument. Area n clicks ids[n - 1],
     * so knock(1, 4, 2) clicks areas 1, 4 and 2 in that order. An area outside 1 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    static KnockCreator knock(int... areas) {
        KnockCreator creator = Robolectric.buildActivity(KnockCreator.class).setup().get();
        int[] ids = {R.id.llKnockSetup1, R.id.llKnockSetup2, R.id.llKnockSetup3, R.id.llKnockSetup4};
        for (int area : areas) {
            creator.findViewById(ids[area - 1]).performClick();
        }
        return creator;
    }

    @Test
    public void knocksPageListsTheSeededKnockAndOpensItsEditor() {
        MainActivity main = openMain();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvKnockList);
        RecyclerView.ViewHolder row = GesturesTest.row(list, 0);
        // The row shows the name "1234", while the edit intent below carries the code in its
        // joined "1, 2, 3, 4" form.
        assertEquals("1234", GesturesTest.text(row, R.id.tvGestureName));
        assertEquals("Unlock", GesturesTest.text(row, R.id.tvGestureApp));

        row.itemView.performClick();
        // getNextStartedActivity removes the intent it returns, so the later call after the add
        // button sees only that button's intent.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(KnockSetup.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("knockEdit", false));
        assertEquals("1, 2, 3, 4", edit.getStringExtra("knockCode"));

        main.findViewById(R.id.ibAddKnock).performClick();
        assertEquals(KnockCreator.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressDeletesTheKnock() throws Exception {
        RecyclerView list = (RecyclerView) openMain().findViewById(R.id.rvKnockList);

        // A long click asks for confirmation in a dialog titled with the knock's name; only the
        // positive button deletes.
        GesturesTest.row(list, 0).itemView.performLongClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 1234?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the adapter count below reflects
        // the delete.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getItemCount());
        // Opening the database file read-only checks that the row has left storage, not just the
        // on-screen list.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(
                host.app.getDatabasePath("KnockDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Polls every 50 ms for at most 100 rounds, about 5 s, and stops early once the table is
        // empty. The assertion after it fails if the row is still there.
        for (int i = 0; i < 100 && DatabaseUtils.queryNumEntries(file, "knockstable") > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, DatabaseUtils.queryNumEntries(file, "knockstable"));
    }

    @Test
    public void creatorHandsANewCodeToTheSetup() {
        KnockCreator creator = knock(1, 4, 2);
        // Knocks are joined with ", " behind a "Knock code: " label, so areas 1, 4, 2 read "Knock
        // code: 1, 4, 2".
        assertEquals("Knock code: 1, 4, 2",
                ((TextView) creator.findViewById(R.id.tvKnockCode)).getText().toString());

        creator.findViewById(R.id.bKnockNext).performClick();

        Intent setup = shadowOf(creator).getNextStartedActivity();
        assertEquals(KnockSetup.class.getName(), setup.getComponent().getClassName());
        // KnockSetup receives the code under "knockCode" in the same joined form.
        assertEquals("1, 4, 2", setup.getStringExtra("knockCode"));
    }

    @Test
    public void creatorRefusesShortRepeatedAndLongCodes() throws Exception {
        // Stores "1, 2, 3" first, so knocking 1, 2, 3 below collides with an existing code. The
        // arguments are name, code and action.
        new KnockDB(host.app).open().insertKnock("home", "1, 2, 3", "unlock");

        // Two knocks are one short of the three-knock minimum, so Next only raises a toast.
        KnockCreator creator = knock(1, 2);
        creator.findViewById(R.id.bKnockNext).performClick();
        assertEquals("A knock code needs at least 3 knocks", ShadowToast.getTextOfLatestToast());

        creator = knock(1, 2, 3);
        creator.findViewById(R.id.bKnockNext).performClick();
        assertEquals("That knock code is already in use", ShadowToast.getTextOfLatestToast());
        // A refused code starts no KnockSetup.
        assertNull(shadowOf(creator).getNextStartedActivity());

        // Nine knocks. The limit is checked as each knock is added, without pressing Next, so the
        // ninth knock (area 2) raises the toast and is dropped, leaving eight 1s on screen.
        creator = knock(1, 1, 1, 1, 1, 1, 1, 1, 2);
        assertEquals("A knock code can have at most 8 knocks", ShadowToast.getTextOfLatestToast());
        assertEquals("Knock code: 1, 1, 1, 1, 1, 1, 1, 1",
                ((TextView) creator.findViewById(R.id.tvKnockCode)).getText().toString());
    }

    @Test
    public void setupSavesTheKnockAndTheKnocksPageShowsIt() throws Exception {
        // With only a "knockCode" extra and no "knockEdit", KnockSetup works on a new knock.
        KnockSetup setup = Robolectric.buildActivity(KnockSetup.class,
                new Intent().putExtra("knockCode", "1, 4, 2")).setup().get();
        ((EditText) setup.findViewById(R.id.etKnockName)).setText("Home");
        setup.findViewById(R.id.incKnockApp).performClick();
        // Lets the selector dialog opened by the click appear before the test reaches into it.
        shadowOf(Looper.getMainLooper()).idle();
        // rlSOn is the selector entry that the list below shows as "Screen on".
        ShadowDialog.getLatestDialog().findViewById(R.id.rlSOn).performClick();
        setup.findViewById(R.id.bKnockDone).performClick();

        Intent home = shadowOf(setup).getNextStartedActivity();
        // Done returns to MainActivity with "pageLocation" 1, the Knocks page in
        // MainActivityTest's title order.
        assertEquals(1, home.getIntExtra("pageLocation", 0));
        // Building MainActivity from that same intent shows the list the user would land on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvKnockList);
        RecyclerView.ViewHolder row = GesturesTest.row(list, 0);
        assertEquals("Home", GesturesTest.text(row, R.id.tvGestureName));
        assertEquals("Screen on", GesturesTest.text(row, R.id.tvGestureApp));
    }

    @Test
    public void selectorDialogOutlivesARotation() throws Exception {
        ActivityController<KnockSetup> controller = Robolectric.buildActivity(KnockSetup.class,
                new Intent().putExtra("knockCode", "1, 4, 2")).setup();
        controller.get().findViewById(R.id.incKnockApp).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() tears the activity down and builds a new one, as a configuration change
        // would. get() now returns the new instance, and the still-open dialog must write its
        // choice into that instance's views.
        KnockSetup setup = controller.recreate().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlSUnlock).performClick();
        assertEquals("Unlock",
                ((TextView) setup.findViewById(R.id.tvGestureApp)).getText().toString());
    }

    @Test
    public void editingChangesTheRowInsteadOfAddingOne() throws Exception {
        // insertKnock returns the new row id as a long; the edit intent carries it as an int under
        // "knockID".
        long id = new KnockDB(host.app).open().insertKnock("home", "1, 2, 3", "unlock");
        KnockSetup setup = Robolectric.buildActivity(KnockSetup.class, new Intent()
                .putExtra("knockEdit", true).putExtra("knockID", (int) id)
                .putExtra("knockCode", "1, 2, 3").putExtra("knockName", "home")
                .putExtra("knockApp", LockTest.NOTES)).setup().get();
        // No installed app matches LockTest.NOTES, so the action label reads "App not found".
        assertEquals("App not found",
                ((TextView) setup.findViewById(R.id.tvGestureApp)).getText().toString());
        ((EditText) setup.findViewById(R.id.etKnockName)).setText("work");
        setup.findViewById(R.id.bKnockDone).performClick();

        Cursor knocks = knocks();
        // Editing must update the one row in place: there is still one row, now named "work".
        assertEquals(1, knocks.getCount());
        knocks.moveToFirst();
        assertEquals("work", knocks.getString(1));
    }
}
