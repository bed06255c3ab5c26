/*
 * Mirrors a server-held wallet of coins and boosters for the signed-in user and sends wallet
 * requests through PlayerApi. sync either binds this install, posting a snapshot of the local
 * guest items, or fetches the wallet once the cached copy is marked initialized. Each success
 * payload passes through applying, which validates the wallet, caches it under the user id and
 * clears guest items after an import. Purchases, consumption and daily rewards go through action,
 * which refuses to run before a synced wallet exists and keeps one request id per pending action.
 * Counts and reward times are read back from the cached JSON.
 */
package com.branotra.juicymatch.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.branotra.juicymatch.R;
import com.branotra.juicymatch.asset.Preferences;
import com.branotra.juicymatch.database.DatabaseHelper;

import java.util.UUID;

import org.json.JSONObject;

public final class AccountWallet {
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                "account_wallet_v2", Context.MODE_PRIVATE);
    }

    public static boolean signedIn(Context context) {
        return new AccountSession(context).isSignedIn();
    }

    public static String user(Context context) {
        return new AccountSession(context).userId();
    }

    /**
     * Reads the wallet cached for whichever user is signed in now, falling back to an empty object
     * when none is cached or the text is not valid JSON, so every reader gets its default.
     */
    public static JSONObject cached(Context context) {
        try {
            return new JSONObject(prefs(context).getString("wallet:" + user(context), "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Coin reads "coins"; other names are mapped first, so "Gloves" reads boosters.glove. Missing
     * entries give 0 and negative stored values are clamped to 0.
     */
    public static int count(Context context, String item) {
        JSONObject wallet = cached(context);
        if ("Coin".equals(item)) {
            return Math.max(0, wallet.optInt("coins", 0));
        }
        JSONObject boosters = wallet.optJSONObject("boosters");
        return boosters == null ? 0 : Math.max(0, boosters.optInt(serverItem(item), 0));
    }

    public static long nextRewardAt(Context context) {
        return cached(context).optLong("nextRewardAt", 0);
    }

    public static boolean initialized(Context context) {
        return cached(context).optBoolean("initialized", false);
    }

    public static String serverItem(String item) {
        if ("Hammer".equals(item)) return "hammer";
        if ("Bomb".equals(item)) return "bomb";
        if ("Gloves".equals(item)) return "glove";
        return item;
    }

    /**
     * Synchronized so concurrent calls cannot create two ids; the id is committed before use, so
     * every bind from this install sends the same value, and a failed commit throws, which sync
     * reports as WALLET_STORAGE_FAILED.
     */
    private static synchronized String installation(Context context) {
        SharedPreferences values = prefs(context);
        String id = values.getString("installation", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            if (!values.edit().putString("installation", id).commit()) throw new IllegalStateException();
        }
        return id;
    }
    /**
     * Builds the legacyWallet body from guest item counts with negatives clamped to 0, and sends
     * lastRewardAt as 0 when the settings preferences are not loaded.
     */
    private static JSONObject snapshot(Context context) throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        JSONObject boosters = new JSONObject();
        boosters.put("hammer", Math.max(0, db.getGuestItemCount("Hammer")));
        boosters.put("bomb", Math.max(0, db.getGuestItemCount("Bomb")));
        boosters.put("glove", Math.max(0, db.getGuestItemCount("Gloves")));
        JSONObject value = new JSONObject();
        value.put("coins", Math.max(0, db.getGuestItemCount("Coin")));
        value.put("boosters", boosters);
        value.put("lastRewardAt", Preferences.PREF_SETTING != null ? Preferences.PREF_SETTING
                .getLong("last_play_time", 0) : 0L);
        return value;
    }

    /**
     * Fails with AUTH_REQUIRED before any request when signed out. The callback is bound to the
     * user id read now, so a reply that arrives after the account changes is rejected by apply.
     */
    public static void sync(Context context, PlayerApi.Callback callback) {
        PlayerApi api = new PlayerApi(context);
        if (!api.session().isSignedIn()) { callback.failure("AUTH_REQUIRED", "Please sign in."); return; }
        PlayerApi.Callback applied = applying(context, api.session().userId(), callback);
        if (initialized(context)) { api.get("/v1/wallet", applied); return; }
        try {
            JSONObject body = new JSONObject();
            body.put("installationId", installation(context));
            body.put("legacyWallet", snapshot(context));
            api.post("/v1/wallet/bind", body, applied);
        } catch (Exception ignored) {
            callback.failure("WALLET_STORAGE_FAILED", "Unable to restore your items. Please try again.");
        }
    }

    /**
     * Validates the whole payload before writing: a missing wallet, boosters object or key makes
     * getJSONObject, get or getLong throw, as does a count rejected by checkCount or a negative
     * revision, and the cache is then left untouched.
     */
    public static void apply(Context context, String owner, JSONObject payload) throws Exception {
        if (!signedIn(context) || !owner.equals(user(context))) throw new IllegalStateException("Account changed");
        JSONObject wallet = payload.getJSONObject("wallet"); JSONObject boosters = wallet.getJSONObject("boosters");
        checkCount(wallet.get("coins"));
        for (String key : new String[] { "hammer", "bomb", "glove" }) checkCount(boosters.get(key));
        long revision = wallet.getLong("revision"); if (revision < 0) throw new IllegalStateException();
        // Only store the wallet if it is not older than the cached one.
        long current = cached(context).optLong("revision", -1);
        // Equal revisions still overwrite; with nothing cached current is -1, so even revision 0
        // is stored.
        if (current <= revision) {
            if (!prefs(context).edit().putString("wallet:" + owner, wallet.toString()).commit())
                throw new IllegalStateException();
        }
        // The flag is committed only after the clear, so guest items are dropped when the server
        // first reports an import and not again on later syncs.
        if (payload.optBoolean("imported", false) && !prefs(context).getBoolean("guest-migrated", false)) {
            DatabaseHelper.getInstance(context).clearGuestItems();
            if (!prefs(context).edit().putBoolean("guest-migrated", true).commit()) throw new IllegalStateException();
        }
        refreshLabels(context);
    }
    /**
     * Accepts only whole numbers from 0 to Integer.MAX_VALUE: 3 and 3.0 pass, while 2.5, -1 or a
     * string throw.
     */
    private static void checkCount(Object value) {
        if (!(value instanceof Number)) throw new IllegalStateException();
        double n = ((Number) value).doubleValue();
        if (n < 0 || n > Integer.MAX_VALUE || Math.floor(n) != n) throw new IllegalStateException();
    }

    /**
     * Wraps a callback so that success first applies the payload; if apply throws, the caller gets
     * WALLET_SYNC_FAILED instead of success, and failures pass through unchanged.
     */
    public static PlayerApi.Callback applying(Context context, String owner, PlayerApi.Callback callback) {
        return new PlayerApi.Callback() {
            public void success(JSONObject payload) {
                try { AccountWallet.apply(context, owner, payload); callback.success(payload); }
                catch (Exception ignored) { callback.failure("WALLET_SYNC_FAILED",
                        "Your account changed or items could not be saved. Please refresh."); }
            }
            public void failure(String code, String message) { callback.failure(code, message); }
        };
    }


    /**
     * Does nothing unless the context is an Activity; the coin label is set on the UI thread and
     * skipped when the layout has no such view.
     */
    public static void refreshLabels(Context context) {
        if (context instanceof Activity) ((Activity) context).runOnUiThread(() -> {
            TextView text = ((Activity) context).findViewById(R.id.txt_coin);
            if (text != null) text.setText(String.valueOf(DatabaseHelper
                    .getInstance(context).getItemCount("Coin")));
        });
    }

    public static void inventory(Context context, String item, boolean use, PlayerApi.Callback callback) {
        action(context, use ? "consume" : "purchase", item,
                "/v1/inventory/" + (use ? "consume" : "purchase"), callback);
    }

    public static void daily(Context context, PlayerApi.Callback callback) {
        action(context, "daily", "wheel", "/v1/rewards/daily", callback);
    }
    /**
     * Synchronized so that two quick calls for the same action read and store one request id
     * instead of each making their own.
     */
    private static synchronized void action(Context context, String type, String item,
            String path, PlayerApi.Callback callback) {
        PlayerApi api = new PlayerApi(context);
        if (!api.session().isSignedIn()) { callback.failure("AUTH_REQUIRED", "Please sign in."); return; }
        if (!initialized(context)) { callback.failure("WALLET_SYNC_REQUIRED", "Please refresh your account items first."); return; }
        String owner = api.session().userId();
        // A pending request id is reused so that retries of the same action are not applied twice.
        final String key = "action:" + owner + ":" + type + ":" + item;
        // For example, user u1 consuming Hammer uses "action:u1:consume:Hammer", and the daily
        // reward uses "action:u1:daily:wheel".
        String requestId = prefs(context).getString(key, null);
        if (requestId == null) requestId = UUID.randomUUID().toString();
        if (!prefs(context).edit().putString(key, requestId).commit()) { callback.failure("WALLET_STORAGE_FAILED", "Unable to save this request."); return; }
        final String stableRequest = requestId;
        try {
            JSONObject body = new JSONObject(); body.put("item", serverItem(item)); body.put("requestId", stableRequest);
            api.post(path, body, applying(context, owner, new PlayerApi.Callback() {
                // The id is dropped once the server accepts the request and the wallet is applied,
                // so the next action of this kind gets a new id.
                public void success(JSONObject payload) { prefs(context).edit().remove(key).commit(); callback.success(payload); }
                public void failure(String code, String message) {
                    // These codes are final answers, so the id is dropped; any other code, such as
                    // WALLET_SYNC_FAILED from applying, keeps it so that a retry resends the same
                    // id.
                    if (code.equals("INSUFFICIENT_COINS") || code.equals("NO_BOOSTER")
                            || code.equals("DAILY_REWARD_NOT_READY") || code.equals("WALLET_REVIEW_REQUIRED")
                            || code.equals("INVALID_ITEM")) prefs(context).edit().remove(key).commit();
                    callback.failure(code, message);
                }
            }));
        } catch (Exception ignored) { callback.failure("REQUEST_FAILED", "Unable to save this request. Please try again."); }
    }

    private AccountWallet() {}
}
