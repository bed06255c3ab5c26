/*
 * Shows the signed-in player's coin orders and lets them re-check an unfinished order or resume
 * its checkout in a browser. onResume clears all per-account state when the session user changes,
 * then loads the catalog for checkout hosts and either re-checks the last selected order or
 * reloads the list. checkOrder fetches or resumes one order, swaps it into purchases and
 * re-renders. The busy flag allows only one orders or single-order request at a time. Every
 * callback compares the user id captured at request time with the current session before touching
 * the screen. The id of an order left unfinished after a checkout attempt is kept per user in
 * shared preferences.
 */
package com.branotra.juicymatch.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.branotra.juicymatch.R;
import com.branotra.juicymatch.account.AccountWallet;
import com.branotra.juicymatch.account.PlayerApi;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lightweight purchase-history view for recovering paid or pending orders. */
public class PurchaseHistoryActivity extends AppCompatActivity {
    private PlayerApi api;
    private TextView account, status;
    private Button refresh;
    private LinearLayout orders;
    /**
     * Rebuilt on each renderOrders so setBusy only enables or disables buttons that are still on
     * screen.
     */
    private final List<Button> orderActions = new ArrayList<>();

    /**
     * Replaced as a whole by loadOrders; single entries are replaced by checkOrder; findOrder and
     * renderOrders read it.
     */
    private JSONArray purchases = new JSONArray();
    /**
     * Host names from the catalog; openCheckout accepts a URL only if its host matches one of
     * them, ignoring case.
     */
    private JSONArray checkoutHosts = new JSONArray();
    /**
     * onResume compares currentOwner with the session user id to detect an account change.
     * selectedOrderId is the last order passed to checkOrder, which onResume re-checks while it is
     * unfinished.
     */
    private String currentOwner = "", selectedOrderId = "";
    /**
     * busy makes loadOrders and checkOrder return early; the catalog request never sets it.
     * foreground is true only between onResume and onPause.
     */
    private boolean busy, foreground, checkoutEnabled;

    @Override protected void onCreate(Bundle state) {
        setTheme(R.style.Theme_JuicyMatch); super.onCreate(state); api = new PlayerApi(this);
        LinearLayout page = CommerceUi.screen(this, "Purchase History");
        page.addView(CommerceUi.text(this, "View your coin purchases and check their payment status.", 14, false));
        CommerceUi.gap(this, page, 14);
        LinearLayout header = CommerceUi.panel(this);
        header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        account = CommerceUi.text(this, "", 14, false);
        header.addView(account, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        refresh = CommerceUi.button(this, "Refresh"); refresh.setId(R.id.purchase_history_refresh);
        refresh.setOnClickListener(v -> {
            // When signed out this button acts as sign-in; onResume changes its label to match.
            if (api.session().isSignedIn()) { loadCatalog(); loadOrders(); }
            else startActivity(new Intent(this, AccountActivity.class));
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(CommerceUi.dp(this,105), CommerceUi.dp(this,48));
        rp.leftMargin = CommerceUi.dp(this,10); header.addView(refresh, rp);
        page.addView(header);
        CommerceUi.gap(this, page, 16);
        status = CommerceUi.text(this, "Loading purchases…", 17, true); status.setId(R.id.purchase_history_status);
        page.addView(status); CommerceUi.gap(this, page, 12);
        orders = new LinearLayout(this); orders.setOrientation(LinearLayout.VERTICAL); orders.setId(R.id.purchase_history_orders);
        page.addView(orders);
    }

    @Override protected void onResume() {
        super.onResume(); foreground = true;
        String owner = api.session().userId();
        // Callbacks for a previous user return early without clearing busy, so the reset here also
        // keeps the screen from staying locked.
        if (!owner.equals(currentOwner)) {
            currentOwner = owner; selectedOrderId = ""; purchases = new JSONArray(); checkoutHosts = new JSONArray();
            checkoutEnabled = false;
            setBusy(false); renderOrders();
        }
        account.setText(api.session().isSignedIn() ? api.session().email() : "Sign in to view your purchases.");
        refresh.setText(api.session().isSignedIn() ? "Refresh" : "Sign in");
        if (!api.session().isSignedIn()) { status.setText("Your purchase history will appear after you sign in."); return; }
        // If the remembered order is in the list and still unfinished, only it is checked, for
        // example on return from the browser; otherwise the whole list is reloaded.
        loadCatalog(); JSONObject selected = findOrder(selectedOrderId);
        if (selected != null && unfinished(selected)) checkOrder(selected, false); else loadOrders();
    }
    @Override protected void onPause() { foreground = false; super.onPause(); }

    /**
     * A response is dropped if the activity is finishing or destroyed, or if the session user
     * differs from the owner captured when the request began.
     */
    private boolean current(String owner) { return !isFinishing() && !isDestroyed() && owner.equals(api.session().userId()); }

    /**
     * Continue-checkout buttons also need checkoutEnabled: with busy false and checkoutEnabled
     * false, Check payment is enabled but Continue checkout is not.
     */
    private void setBusy(boolean value) {
        busy = value; refresh.setEnabled(!value);
        for (Button action : orderActions) {
            action.setEnabled(!value && (!"resume".equals(action.getTag()) || checkoutEnabled));
        }
    }

    /**
     * Checkout is enabled only when paymentsEnabled is true and at least one host is listed, and
     * any failure disables it. setBusy(busy) reapplies the button states without changing the
     * flag.
     */
    private void loadCatalog() {
        String owner = api.session().userId();
        api.catalog(new PlayerApi.Callback() {
            @Override public void success(JSONObject response) {
                if (!current(owner)) return;
                JSONArray hosts = response.optJSONArray("checkoutHosts");
                checkoutHosts = hosts == null ? new JSONArray() : hosts;
                checkoutEnabled = response.optBoolean("paymentsEnabled", false) && checkoutHosts.length() > 0;
                setBusy(busy);
            }
            @Override public void failure(String code, String message) {
                if (!current(owner)) return;
                checkoutEnabled = false; setBusy(busy);
            }
        });
    }

    private void loadOrders() {
        if (busy || !api.session().isSignedIn()) return;
        setBusy(true); status.setText("Loading purchases…");
        final String owner = api.session().userId();
        api.get("/v1/coin-orders", new PlayerApi.Callback() {
            @Override public void success(JSONObject response) {
                if (!current(owner)) return;
                try {
                    AccountWallet.apply(PurchaseHistoryActivity.this, owner, response);
                    JSONArray loaded = response.optJSONArray("orders");
                    // A missing orders array goes to the catch, which keeps the previous list and
                    // shows an error.
                    if (loaded == null) throw new IllegalStateException();
                    purchases = loaded;
                    // If the stored pending order is in the fresh list, passing false can only
                    // remove the stored id once that order is final; it never stores one.
                    SharedPreferences pending = getSharedPreferences("checkout_pending_v2", MODE_PRIVATE);
                    JSONObject remembered = findOrder(pending.getString("order:" + owner, ""));
                    if (remembered != null) rememberSelection(owner, remembered, false);
                    setBusy(false); renderOrders();
                    // 0 orders gives "No purchases yet."; 20 or more gives the "latest 20"
                    // heading.
                    status.setText(loaded.length() == 0 ? "No purchases yet." :
                            loaded.length() >= 20 ? "Your latest 20 purchases" : "Your purchases");
                } catch (Exception ignored) {
                    setBusy(false); status.setText("Unable to refresh your purchases. Please try again.");
                }
            }
            @Override public void failure(String code, String message) {
                if (!current(owner)) return;
                setBusy(false); status.setText(message);
            }
        });
    }

    /**
     * Linear scan that returns the first match, skips entries that are not objects, and returns
     * null when nothing matches.
     */
    private JSONObject findOrder(String id) {
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject order = purchases.optJSONObject(i);
            if (order != null && id.equals(order.optString("id"))) return order;
        }
        return null;
    }

    /**
     * Only orders in these three states get action buttons and can be re-checked from onResume.
     */
    private boolean unfinished(JSONObject order) {
        String state = order.optString("state");
        return state.equals("CREATING") || state.equals("UNKNOWN") || state.equals("PENDING");
    }

    /**
     * For PAID, FAILED or REFUND the stored id is removed only if it is this order. An unfinished
     * order is stored only after a checkout attempt. Any other state leaves preferences unchanged.
     */
    private void rememberSelection(String owner, JSONObject order, boolean attemptedCheckout) {
        SharedPreferences prefs = getSharedPreferences("checkout_pending_v2", MODE_PRIVATE);
        String key = "order:" + owner, id = order.optString("id"), state = order.optString("state");
        if (state.equals("PAID") || state.equals("FAILED") || state.equals("REFUND")) {
            if (id.equals(prefs.getString(key, ""))) prefs.edit().remove(key).apply();
        } else if (attemptedCheckout && unfinished(order)) {
            prefs.edit().putString(key, id).apply();
        }
    }

    /**
     * CREATING, UNKNOWN and any unrecognised state all show "Checking payment".
     */
    private String stateLabel(JSONObject order) {
        switch (order.optString("state")) {
            case "PAID": return "Completed";
            case "FAILED": return "Not completed";
            case "REFUND": return "Refunded";
            case "PENDING": return "Pending";
            default: return "Checking payment";
        }
    }

    /**
     * amountMinor is divided by 100, so 499 in USD formats as "$4.99". An unknown currency code
     * makes Currency.getInstance throw, and the fallback then prints the code and "4.99".
     */
    private String price(JSONObject order) {
        try {
            NumberFormat money = NumberFormat.getCurrencyInstance(Locale.US);
            money.setCurrency(Currency.getInstance(order.optString("currency", "USD")));
            return money.format(order.optLong("amountMinor") / 100.0);
        } catch (Exception unsupportedCurrency) {
            return order.optString("currency") + " " +
                    String.format(Locale.US, "%.2f", order.optLong("amountMinor") / 100.0);
        }
    }

    private void renderOrders() {
        orders.removeAllViews(); orderActions.clear();
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject order = purchases.optJSONObject(i);
            if (order == null) continue;
            LinearLayout card = CommerceUi.panel(this);
            LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
            String coins = NumberFormat.getIntegerInstance(Locale.US).format(order.optInt("coins")) + " coins";
            top.addView(CommerceUi.text(this, coins, 21, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            top.addView(CommerceUi.text(this, price(order), 18, true),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            card.addView(top); CommerceUi.gap(this, card, 7);
            card.addView(CommerceUi.text(this, stateLabel(order), 16, true));
            TextView id = CommerceUi.text(this, "Order " + order.optString("id"), 12, false);
            id.setTextIsSelectable(true); card.addView(id);
            // Only unfinished orders get the Check payment and Continue checkout buttons.
            if (unfinished(order)) {
                CommerceUi.gap(this, card, 12);
                Button check = CommerceUi.button(this, "Check payment");
                check.setEnabled(!busy); check.setOnClickListener(v -> checkOrder(order, false));
                orderActions.add(check);
                card.addView(check, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommerceUi.dp(this,48)));
                CommerceUi.gap(this, card, 7);
                Button resume = CommerceUi.button(this, "Continue checkout");
                // setBusy tells Continue checkout apart from Check payment by this tag.
                resume.setTag("resume");
                resume.setEnabled(!busy && checkoutEnabled);
                // The listener captures this order object; after checkOrder replaces the entry,
                // re-rendering builds new buttons bound to the new object.
                resume.setOnClickListener(v -> checkOrder(order, true));
                orderActions.add(resume);
                card.addView(resume, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommerceUi.dp(this,48)));
            }
            orders.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            CommerceUi.gap(this, orders, 12);
        }
    }

    private void checkOrder(JSONObject summary, boolean resume) {
        if (busy || !api.session().isSignedIn()) return;
        // A resume is refused before any request while checkout is disabled.
        if (resume && !checkoutEnabled) {
            status.setText("Unable to reach checkout. Tap Refresh and try again.");
            return;
        }
        final String id = summary.optString("id"); final String owner = api.session().userId();
        if (id.isEmpty()) return;
        // The id is saved before the request so onResume can re-check this order after the user
        // returns from the browser.
        selectedOrderId = id; setBusy(true);
        status.setText(resume ? "Preparing your secure checkout…" : "Checking payment…");
        PlayerApi.Callback complete = new PlayerApi.Callback() {
            @Override public void success(JSONObject response) {
                if (!current(owner)) return;
                try {
                    AccountWallet.apply(PurchaseHistoryActivity.this, owner, response);
                    // A missing order object throws, and the catch keeps the old list and shows an
                    // error.
                    JSONObject order = response.getJSONObject("order");
                    for (int i = 0; i < purchases.length(); i++) {
                        // Matching entries are replaced in place, which keeps the list order. A
                        // non-object entry makes getJSONObject throw into the catch.
                        if (id.equals(purchases.getJSONObject(i).optString("id"))) purchases.put(i, order);
                    }
                    // Passing the resume flag means the id is stored only when a checkout attempt
                    // leaves the order unfinished.
                    rememberSelection(owner, order, resume); setBusy(false); renderOrders();
                    String message = response.optString("message", "");
                    status.setText(message.isEmpty() ? "Purchase status updated." : message);
                    // The browser opens only for a resume while the screen is in the foreground,
                    // the order is PENDING and checkoutUrl is present and not null.
                    if (resume && foreground && "PENDING".equals(order.optString("state")) && !order.isNull("checkoutUrl")) {
                        openCheckout(order.optString("checkoutUrl"));
                    }
                } catch (Exception ignored) {
                    setBusy(false); status.setText("Unable to refresh this payment. Please try again.");
                }
            }
            @Override public void failure(String code, String message) {
                if (!current(owner)) return;
                setBusy(false); status.setText(message);
            }
        };
        // Resume sends an empty JSON body by POST; a plain check uses GET on the same order path.
        if (resume) api.post("/v1/coin-orders/" + id + "/resume", new JSONObject(), complete);
        else api.get("/v1/coin-orders/" + id, complete);
    }

    /**
     * Any failure here, including a rejected URL or no app able to open it, ends with the same
     * status message.
     */
    private void openCheckout(String checkoutUrl) {
        try {
            // Only https pages on hosts listed by the catalog, without user info, are opened.
            Uri target = Uri.parse(checkoutUrl); boolean allowed = false;
            for (int i = 0; i < checkoutHosts.length(); i++) {
                // A URL without a host never matches, because equalsIgnoreCase returns false for
                // null.
                if (checkoutHosts.optString(i).equalsIgnoreCase(target.getHost())) allowed = true;
            }
            if (!"https".equalsIgnoreCase(target.getScheme()) || target.getUserInfo() != null || !allowed) {
                throw new IllegalArgumentException();
            }
            startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (Exception ignored) {
            status.setText("Unable to open checkout. Make sure a web browser is available, then try Continue checkout.");
        }
    }
}
