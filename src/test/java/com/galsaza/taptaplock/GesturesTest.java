/*
 * Robolectric tests of MainActivity's gestures list, where each row shows a gesture and the action
 * bound to it. Clicking a row opens a dialog to pick an app or a built-in action, and the choice
 * is saved in knockrsettings. row creates and binds a view holder directly through the adapter, so
 * rows can be read without layout or scrolling. shownDialog idles the main looper before fetching
 * the latest dialog. registerApp adds a launchable activity to the shadow package manager so that
 * it can be offered in the selector.
 */
package com.galsaza.taptaplock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest {

    final Host host = new Host();
    final SharedPreferences prefs = host.app.getSharedPreferences("knockrsettings", 0);

    MainActivity openMain() {
        prefs.edit().putBoolean("tutorial", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Binds a row of the list, as the list does when it scrolls there. */
    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Each call makes a fresh holder, so after a preference changes a row is bound again to
        // see the new text.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    static AlertDialog shownDialog() {
        // Idling first lets a dialog posted by a click handler appear before getLatestDialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void registerApp(String pkg, String label) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        // The label goes on both the activity and its application info; the selector row is later
        // matched by its text.
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        // MAIN with CATEGORY_LAUNCHER is the standard filter for activities that a launcher lists.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, launcher);
    }


    @Test
    public void choosingAnAppForASwipeSavesAndShowsIt() throws Exception {
        registerApp("com.example.notes", "Notes");
        MainActivity main = openMain();
        RecyclerView gestures = (RecyclerView) main.findViewById(R.id.lvGestures);
        // Sixteen rows; position 1 is swipe left and position 6 the up arrow in the tests below.
        assertEquals(16, gestures.getAdapter().getItemCount());
        RecyclerView.ViewHolder swipeLeft = row(gestures, 1);
        assertEquals("Swipe left", text(swipeLeft, R.id.tvGestureName));

        swipeLeft.itemView.performClick();
        RecyclerView apps = (RecyclerView) shownDialog().findViewById(R.id.lvSelector);
        RecyclerView.ViewHolder notes = null;
        // Binds every selector row and keeps the one labelled Notes. If none matches, notes stays
        // null and the click below throws.
        for (int i = 0; i < apps.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder app = row(apps, i);
            if (text(app, R.id.tvAppListText).equals("Notes")) {
                notes = app;
            }
        }
        notes.itemView.performClick();

        // The choice is saved as an Intent URI string under the key left and is parsed back here
        // to check its package.
        Intent saved = Intent.parseUri(prefs.getString("left", null), 0);
        assertEquals("com.example.notes", saved.getComponent().getPackageName());
        assertEquals("Notes", text(row(gestures, 1), R.id.tvGestureApp));
    }

    @Test
    public void drawnGestureShowsItsPreviewBeforeTheSelector() {
        MainActivity main = openMain();
        RecyclerView gestures = (RecyclerView) main.findViewById(R.id.lvGestures);

        row(gestures, 6).itemView.performClick();
        AlertDialog preview = shownDialog();
        assertEquals("Up arrow", shadowOf(preview).getTitle().toString());
        ImageView gif = (ImageView) preview.findViewById(R.id.gif);
        assertTrue(((AnimationDrawable) gif.getBackground()).isRunning());

        // Confirming the preview opens the selector, and picking its screen-on entry must save
        // screenOn under uparrow.
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog selector = shownDialog();
        selector.findViewById(R.id.rlSOn).performClick();
        assertEquals("screenOn", prefs.getString("uparrow", null));
        assertEquals("Screen on", text(row(gestures, 6), R.id.tvGestureApp));
    }

    @Test
    public void anAppThatNoLongerResolvesShowsTheErrorString() {
        // An Intent URI naming a package the package manager does not know, so it cannot resolve.
        prefs.edit().putString("uparrow",
                new Intent(Intent.ACTION_MAIN).setPackage("com.example.gone").toUri(0)).commit();
        RecyclerView gestures = (RecyclerView) openMain().findViewById(R.id.lvGestures);

        assertEquals("App not found", text(row(gestures, 6), R.id.tvGestureApp));
    }

    @Test
    public void defaultsShownMatchWhatTheBlackScreenActsOn() {
        RecyclerView gestures = (RecyclerView) openMain().findViewById(R.id.lvGestures);
        // Built with no gesture preferences, the black screen's DT and Up fields must hold the
        // defaults the list shows as Unlock and Nothing.
        KnockrActivity knockr = Robolectric.buildActivity(KnockrActivity.class).setup().get();

        assertEquals("Unlock", text(row(gestures, 0), R.id.tvGestureApp));
        assertEquals("unlock", knockr.DT);
        assertEquals("Nothing", text(row(gestures, 3), R.id.tvGestureApp));
        assertEquals("nothing", knockr.Up);
    }
}
