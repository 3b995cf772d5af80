/*
 * Checks MainActivity's toolbar, its four pager pages and the receiver it starts. Also checks that
 * a first run without the "tutorial" flag opens the LockBlack tutorial and records the flag.
 */
package com.galsaza.taptaplock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.galsaza.taptaplock.tutorial.LockBlack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Host host = new Host();
    final SharedPreferences prefs = host.app.getSharedPreferences("knockrsettings", 0);

    @Test
    public void mainScreenShowsFourPagesAndStartsTheReceiverUnlocked() {
        prefs.edit().putBoolean("tutorial", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals("Knock Lock", toolbar.getTitle().toString());
        assertEquals(1, toolbar.getMenu().size());
        ViewPager pager = (ViewPager) main.findViewById(R.id.swipe_pager);
        String[] titles = {"Gestures", "Knocks", "Settings", "Everywhere"};
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        // Processes the receiver service start before its locked flag is checked.
        host.run();
        assertFalse(host.service(KnockrReceiver.class).locked);
        // With the tutorial already marked done, nothing is launched on start.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void firstRunOpensTheTutorialOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(LockBlack.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The flag is stored so later launches skip the tutorial.
        assertTrue(prefs.getBoolean("tutorial", false));
    }
}
