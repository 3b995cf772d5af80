/*
 * Robolectric tests of MainActivity's donate menu item against a billing binder registered through
 * Host. PaidBilling swaps in its own list of owned items and records the token passed to
 * consumePurchase, so a test can pose as a paying user and then check what the app consumed. Each
 * test opens MainActivity with the tutorial flag set and triggers the donate action. It then reads
 * the IntentSender request that was issued and feeds a result back into onActivityResult.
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
import android.support.v7.widget.Toolbar;

import com.android.vending.billing.BillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DonateTest {

    /** Test-only billing that says the user owns the given items and records consumed tokens. */
    static class PaidBilling extends BillingStandIn {
        final ArrayList<String> owned;
        /**
         * Volatile because consumePurchase may run off the test thread, while waitFor polls this
         * field for the expected token.
         */
        volatile String consumed;

        PaidBilling(String... owned) {
            super(org.robolectric.RuntimeEnvironment.getApplication());
            this.owned = new ArrayList<>(Arrays.asList(owned));
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle purchases = super.getPurchases(apiVersion, packageName, type, token);
            // Keeps everything else in the base bundle and replaces only the owned item list.
            purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned);
            return purchases;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed = purchaseToken;
            return 0;
        }
    }

    final Host host = new Host();
    final SharedPreferences prefs = host.app.getSharedPreferences("knockrsettings", 0);

    MainActivity openMain() {
        // Seeded before the activity is built, so the flag is already present during setup.
        prefs.edit().putBoolean("tutorial", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets billing binding and any service work started during setup finish before the test
        // reads state.
        host.run();
        return main;
    }

    ShadowActivity.IntentSenderRequest donate(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.donate, 0);
        return shadowOf(main).getLastIntentSenderRequest();
    }

    @Test
    public void unpaidBuyLeavesTheDonationUnset() {
        MainActivity main = openMain();
        assertFalse(prefs.getBoolean("donated", true));

        ShadowActivity.IntentSenderRequest buy = donate(main);
        // The first buy request carries 12308. A donation made after a paid one uses 1230, as the
        // third test checks.
        assertEquals(12308, buy.requestCode);
        // With the result BillingStandIn reports for a buy, neither the thank-you toast nor the
        // donated flag may follow.
        main.onActivityResult(buy.requestCode, BillingStandIn.buyResultCode(), BillingStandIn.buyResult());

        assertNull(ShadowToast.getLatestToast());
        assertFalse(prefs.getBoolean("donated", true));
    }

    @Test
    public void anOwnedItemSetsDonatedOnStart() {
        prefs.edit().putInt("FIX", 1).commit();
        host.bindBilling(new PaidBilling("knocks"));

        openMain();

        assertTrue(prefs.getBoolean("donated", false));
    }

    @Test
    public void paidBuysSetDonatedAndTheRepeatableDonationIsConsumed() throws Exception {
        PaidBilling billing = new PaidBilling();
        host.bindBilling(billing);
        MainActivity main = openMain();
        Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"purchaseToken\":\"tok-1\"}");

        ShadowActivity.IntentSenderRequest first = donate(main);
        main.onActivityResult(first.requestCode, Activity.RESULT_OK, paid);
        assertEquals("Thank you for your donation!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("donated", false));

        ShadowActivity.IntentSenderRequest again = donate(main);
        assertEquals(1230, again.requestCode);
        // The same purchase token comes back again, and the app must consume it off the main
        // thread, which waitFor polls for.
        main.onActivityResult(again.requestCode, Activity.RESULT_OK, paid);
        host.waitFor(() -> "tok-1".equals(billing.consumed));
    }
}
