/*
 * Exercises the coin store against the player API server that AppHarness starts on loopback,
 * covering catalog loading, billing checks, checkout opening, recovery of lost replies and the
 * purchase history screen. The helpers reach the store the way a player does, fill the billing
 * form, tap the $1.99 pack and wait for the browser intent it starts. Pending checkout state is
 * read straight from the "checkout_pending_v2" preferences, where each account has "order:",
 * "request:" and "billing_country:" keys suffixed with AccountWallet.user. Replies arrive on
 * another thread, so every step after a request polls with waitFor rather than idling the looper
 * once.
 */
package com.branotra.juicymatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branotra.juicymatch.account.AccountWallet;
import com.branotra.juicymatch.account.PlayerApi;
import com.branotra.juicymatch.ui.AccountActivity;
import com.branotra.juicymatch.ui.CoinPurchaseActivity;
import com.branotra.juicymatch.ui.PurchaseHistoryActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class CoinStoreTest extends AppHarness {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The store's per-account checkout bookkeeping; tests check the keys directly to see which
     * stage an order has reached.
     */
    private SharedPreferences pending() {
        return app.getSharedPreferences("checkout_pending_v2", Context.MODE_PRIVATE);
    }

    /**
     * The status line is the tests' main signal for each state of the store, compared by exact
     * text.
     */
    private static String status(Activity store) {
        return text(store.findViewById(R.id.coin_store_status));
    }

    /** Coin → Pay from the main screen. */
    private static CoinPurchaseActivity openStore() {
        // The store is reached through the main screen: the Coin product's dialog, then Pay.
        MainActivity main = startMain();
        main.getWindow().getDecorView().findViewWithTag("Coin").performClick();
        settle();
        dialog().findViewById(R.id.btn_pay).performClick();
        settle();
        // Robolectric records the started intent but does not launch it, so the store is built
        // from that intent to receive the same extras the app sends.
        return Robolectric.buildActivity(CoinPurchaseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The server's catalog has come and no request is running. */
    private static boolean ready(Activity store) {
        // Both checks are needed: the status text shows the catalog has arrived, and the $1.99
        // button is enabled again only once no request is running (see the wait after Check
        // payment below).
        return status(store).equals("Choose your coin pack") && find(store, "$1.99", Button.class).isEnabled();
    }

    private static void buy(Activity store, String first, String last, String country) {
        ((EditText) store.findViewById(R.id.coin_store_first_name)).setText(first);
        ((EditText) store.findViewById(R.id.coin_store_last_name)).setText(last);
        // The country field is found by its text or content description, since find matches both.
        find(store, "Billing country", AutoCompleteTextView.class).setText(country);
        find(store, "$1.99", Button.class).performClick();
    }

    /**
     * A one-slot array carries the intent out of the lambda, which may only capture effectively
     * final variables; waitFor keeps idling until the app starts an activity.
     */
    private static Intent nextBrowser(Activity activity) throws InterruptedException {
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        return opened[0];
    }

    @Test
    public void bundledPacksShowAtOnceAndTheServerCatalogEnablesThem() throws Exception {
        // Only onCreate has run, so the bundled packs are on screen but disabled before any
        // catalog reply; start and resume then let the reply enable them.
        ActivityController<CoinPurchaseActivity> controller = Robolectric.buildActivity(CoinPurchaseActivity.class).create();
        CoinPurchaseActivity store = controller.get();
        assertEquals("Loading coin packs…", status(store));
        for (String price : new String[]{"$1.99", "$4.99", "$9.99"}) assertFalse(find(store, price, Button.class).isEnabled());
        controller.start().resume();
        waitFor(() -> status(store).equals("Choose your coin pack"));
        assertTrue(find(store, "$4.99", Button.class).isEnabled());
    }

    @Test
    public void buyOpensCheckoutAndAPaidOrderCreditsItsCoinsOnce() throws Exception {
        // Registering first gives the order an owner, so AccountWallet.user yields the key suffix
        // used below.
        register("buyer@example.com");
        CoinPurchaseActivity store = openStore();
        waitFor(() -> ready(store));
        buy(store, "Ada", "Lovelace", "de");
        String url = nextBrowser(store).getData().toString();
        assertTrue(url.startsWith("https://localhost/checkout/"));
        // The order id is the URL's last path segment, everything after the final slash.
        String orderId = url.substring(url.lastIndexOf('/') + 1);
        String owner = AccountWallet.user(app);
        // Once the order exists, its id is saved, the request record is gone and the country typed
        // as "de" is stored uppercased as "DE".
        assertEquals(orderId, pending().getString("order:" + owner, ""));
        assertFalse(pending().contains("request:" + owner));
        assertEquals("DE", pending().getString("billing_country:" + owner, ""));

        // Checking an unpaid order leaves it pending; the re-enabled pack button marks the end of
        // that request, and Continue checkout reopens the same URL instead of making a new order.
        find(store, "Check payment", Button.class).performClick();
        waitFor(() -> find(store, "$1.99", Button.class).isEnabled());
        find(store, "Continue checkout", Button.class).performClick();
        assertEquals(url, nextBrowser(store).getData().toString());

        server.markOrder(orderId, "PAID");
        // Advancing five seconds of main-looper time lets delayed work the store posted run before
        // polling for the new balance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The $1.99 pack is worth 500 coins.
        waitFor(() -> text(store.findViewById(R.id.coin_store_balance)).equals("Your coins: 500"));
        assertFalse(pending().contains("order:" + owner));
        assertNull(find(store, "Check payment", Button.class));
        // Marking the order PAID a second time and syncing still reports 500, so a paid order is
        // credited once.
        server.markOrder(orderId, "PAID");
        assertEquals(500, sync().response.getJSONObject("wallet").getInt("coins"));
    }

    @Test
    public void billingChecksSendNothing() throws Exception {
        register("billing@example.com");
        CoinPurchaseActivity store = openStore();
        waitFor(() -> ready(store));
        String request = "request:" + AccountWallet.user(app);
        // A name of only spaces counts as missing, so the first name is trimmed before the check.
        buy(store, " ", "Lovelace", "DE");
        assertEquals("Enter your first name for billing.", status(store));
        buy(store, "Ada", "", "DE");
        assertEquals("Enter your last name for billing.", status(store));
        // The country must be a known code alone or in the "DE — Germany" form; "DE Germany" and
        // the unknown "XX" are refused.
        buy(store, "Ada", "Lovelace", "DE Germany");
        assertEquals("Choose your billing country before continuing.", status(store));
        buy(store, "Ada", "Lovelace", "XX");
        assertEquals("Choose your billing country before continuing.", status(store));
        // While any check fails, no request record is saved, so nothing is sent.
        assertFalse(pending().contains(request));
        buy(store, "Ada", "Lovelace", "DE — Germany");
        assertTrue(nextBrowser(store).getData().getHost().equals("localhost"));
    }

    @Test
    public void aLostReplyIsRecoveredByRequestIdAndAnUnknownOneIsDropped() throws Exception {
        register("lost@example.com");
        String owner = AccountWallet.user(app);
        // expectedAmountMinor 199 is $1.99 in cents, the price of coins_500.
        JSONObject body = new JSONObject().put("packageId", "coins_500").put("requestId", "req-1")
                .put("billingCountry", "FR").put("expectedAmountMinor", 199)
                .put("buyerFirstName", "Ada").put("buyerLastName", "Lovelace");
        // The order was created but its reply never reached the app: only the saved request is left.
        Reply created = new Reply();
        // Posting directly through PlayerApi creates the order on the server without the store
        // seeing the reply.
        new PlayerApi(app).post("/v1/coin-orders", body, created);
        String orderId = created.await().response.getJSONObject("order").getString("id");
        pending().edit().putString("request:" + owner, body.toString()).commit();
        CoinPurchaseActivity store = openStore();
        // On opening, the store looks the order up by its saved requestId, adopts the order id and
        // drops the request record.
        waitFor(() -> pending().getString("order:" + owner, "").equals(orderId) && ready(store));
        assertFalse(pending().contains("request:" + owner));
        assertNotNull(find(store, "Check payment", Button.class));

        // put changes the same JSONObject, so only the requestId differs; the server has no order
        // for it, and the store drops the record and reports the purchase as not created.
        pending().edit().putString("request:" + owner, body.put("requestId", "req-never-sent").toString()).commit();
        CoinPurchaseActivity again = openStore();
        waitFor(() -> status(again).equals("This purchase was not created. Choose a coin pack to try again."));
        assertFalse(pending().contains("request:" + owner));
    }

    @Test
    public void checkoutOpensOnlyHttpsPagesOnListedHosts() throws Exception {
        register("safe@example.com");
        CoinPurchaseActivity store = openStore();
        waitFor(() -> ready(store));
        String refused = "Unable to open checkout. Make sure a web browser is available, then try Continue checkout.";
        for (String base : new String[]{"http://localhost/checkout/", "https://elsewhere.example/checkout/"}) {
            // The server now returns checkout URLs on plain http or on another host; the store
            // must refuse each and show the refusal text.
            server.checkoutBase = base;
            buy(store, "Ada", "Lovelace", "DE");
            waitFor(() -> status(store).equals(refused));
        }
        // Neither refused URL started any activity.
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void historyAsksToSignInThenListsChecksAndResumesOrders() throws Exception {
        // A guest sees the sign-in message, and refresh sends them to AccountActivity instead of
        // loading.
        PurchaseHistoryActivity guest = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup().get();
        assertEquals("Your purchase history will appear after you sign in.", text(guest.findViewById(R.id.purchase_history_status)));
        guest.findViewById(R.id.purchase_history_refresh).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        register("history@example.com");
        CoinPurchaseActivity store = openStore();
        waitFor(() -> ready(store));
        buy(store, "Ada", "Lovelace", "DE");
        String paid = nextBrowser(store).getData().getLastPathSegment();
        // The second buy waits for the pack buttons to be enabled again after the first order's
        // request.
        waitFor(() -> find(store, "$4.99", Button.class).isEnabled());
        find(store, "$4.99", Button.class).performClick();
        String open = nextBrowser(store).getData().toString();
        server.markOrder(paid, "PAID");

        store.findViewById(R.id.coin_store_history).performClick();
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                shadowOf(store).getNextStartedActivity()).setup().get();
        TextView status = history.findViewById(R.id.purchase_history_status);
        waitFor(() -> text(status).equals("Your purchases") && find(history, "Continue checkout", Button.class).isEnabled());
        // The paid $1.99 order shows as 500 coins, Completed; the open $4.99 one as 1,500 coins,
        // Pending.
        for (String shown : new String[]{"500 coins", "$1.99", "Completed", "1,500 coins", "$4.99", "Pending"}) {
            assertNotNull(shown, find(history, shown, TextView.class));
        }
        find(history, "Check payment", Button.class).performClick();
        waitFor(() -> text(status).equals("Purchase status updated."));
        find(history, "Continue checkout", Button.class).performClick();
        // Continue checkout in the history reopens the pending order's own checkout URL.
        assertEquals(open, nextBrowser(history).getData().toString());
    }
}
