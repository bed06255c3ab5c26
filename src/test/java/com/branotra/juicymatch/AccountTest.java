/*
 * Robolectric tests of signed-in accounts against the server at server.url(). They cover
 * registering and signing in through AccountActivity, moving guest items into the account wallet,
 * buying and using boosters, the daily reward, retried actions and the encrypted session token.
 * Each test drives real activities and dialogs, then checks AccountSession, AccountWallet's cached
 * counts and the guest items. Server replies arrive asynchronously, so assertions come after
 * waitFor, settle or Reply.await.
 */
package com.branotra.juicymatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.branotra.juicymatch.account.AccountSession;
import com.branotra.juicymatch.account.AccountWallet;
import com.branotra.juicymatch.ui.AccountActivity;
import com.branotra.juicymatch.ui.CoinPurchaseActivity;
import com.branotra.juicymatch.ui.dialog.ConfirmDialog;
import com.branotra.juicymatch.ui.dialog.NewBoosterDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppHarness {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * This preference file holds the cached wallets under "wallet:" plus the user and pending
     * request ids under "action:" keys, as the tests below read and edit them.
     */
    private static SharedPreferences wallets(Context context) {
        return context.getSharedPreferences("account_wallet_v2", Context.MODE_PRIVATE);
    }

    private static String status(Activity account) {
        return text(account.findViewById(R.id.account_status));
    }

    /**
     * All three fields are filled and submit is tapped; sign-in forms get an empty confirmation.
     */
    private static void fill(Activity account, String email, String password, String confirmation) {
        ((EditText) account.findViewById(R.id.account_email)).setText(email);
        ((EditText) account.findViewById(R.id.account_password)).setText(password);
        ((EditText) account.findViewById(R.id.account_password_confirm)).setText(confirmation);
        account.findViewById(R.id.account_submit).performClick();
    }

    @Test
    public void registerFromTheCoinStoreBringsTheGuestItemsIntoTheAccount() throws Exception {
        setGuestItem("Coin", 200);
        setGuestItem("Bomb", 2);
        // The chain below follows the real screens: the coin store is built from the intent that
        // main started, then the account screen from the intent the store started for a result.
        MainActivity main = startMain();
        main.openCoinStore(() -> { });
        CoinPurchaseActivity store = Robolectric.buildActivity(CoinPurchaseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        store.findViewById(R.id.coin_store_sign_in).performClick();
        Intent intent = shadowOf(store).getNextStartedActivityForResult().intent;
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();

        // The toggle switches to the registration form, which uses the confirmation field.
        account.findViewById(R.id.account_toggle).performClick();
        fill(account, "player@example.com", "secret-pass", "secret-pass");
        // Registering finishes with RESULT_OK, moves the 200 coins and 2 bombs into the wallet,
        // and sets the guest counts to 0.
        waitFor(account::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertEquals("player@example.com", new AccountSession(app).email());
        assertEquals(200, AccountWallet.count(app, "Coin"));
        assertEquals(2, AccountWallet.count(app, "Bomb"));
        assertEquals(0, guestItem("Coin"));
        assertEquals(0, guestItem("Bomb"));

        // Signed in: email, coins, Refresh items and Sign out.
        account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertNotNull(find(account, "player@example.com", TextView.class));
        android.view.View refresh = find(account, "Refresh items", TextView.class);
        refresh.performClick();
        // A copy for the lambda below, since account is reassigned and so cannot be captured.
        Activity screen = account;
        // Refresh is disabled while its request runs, so being enabled again marks the reply's
        // arrival.
        waitFor(refresh::isEnabled);
        assertNotNull(find(screen, "Your coins: 200", TextView.class));
        account.findViewById(R.id.account_logout).performClick();
        // The form's submit button reappearing shows the sign-out went through.
        waitFor(() -> screen.findViewById(R.id.account_submit) != null);
        assertFalse(new AccountSession(app).isSignedIn());
    }

    @Test
    public void badInputSendsNothingAndAWrongPasswordIsRefused() throws Exception {
        register("known@example.com");
        signOut();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        fill(account, "not-an-email", "secret-pass", "");
        assertEquals("Enter a valid email address.", status(account));
        fill(account, "known@example.com", "short", "");
        assertEquals("Use a password between 8 and 128 characters.", status(account));
        // Switches to registration for the mismatch check, and the next toggle switches back to
        // sign-in.
        account.findViewById(R.id.account_toggle).performClick();
        fill(account, "new@example.com", "secret-pass", "other-pass");
        assertEquals("Passwords do not match.", status(account));
        assertTrue(account.findViewById(R.id.account_submit).isEnabled());

        account.findViewById(R.id.account_toggle).performClick();
        fill(account, "known@example.com", "wrong-pass", "");
        // Submit is enabled again once the refusal has come back.
        waitFor(() -> account.findViewById(R.id.account_submit).isEnabled());
        assertEquals("Wrong email or password.", status(account));
        assertFalse(new AccountSession(app).isSignedIn());
    }

    @Test
    public void afterRegisteringWithAFailedSyncASignOutShowsASignInFormThatSignsIn() throws Exception {
        register("back@example.com");
        signOut();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.account_toggle).performClick();
        fill(account, "new-player@example.com", "secret-pass", "secret-pass");
        // The account is made, then the item sync meets an unknown path and fails.
        for (int i = 0; i < 1000 && !new AccountSession(app).isSignedIn(); i++) Thread.sleep(10);
        // PlayerApi reads this property on each request, so from here the sync goes to paths the
        // server does not know.
        System.setProperty("juicymatch.playerApiBaseUrl", server.url() + "/gone");
        waitFor(() -> account.findViewById(R.id.account_logout) != null);
        account.findViewById(R.id.account_logout).performClick();
        waitFor(() -> account.findViewById(R.id.account_submit) != null);
        // Restored before signing in, so the sign-in reaches the server.
        System.setProperty("juicymatch.playerApiBaseUrl", server.url());

        assertEquals("Sign in", text(account.findViewById(R.id.account_submit)));
        fill(account, "back@example.com", "secret-pass", "");
        // The status is set before the reply arrives.
        assertEquals("Signing in…", status(account));
        waitFor(account::isFinishing);
        assertEquals("back@example.com", new AccountSession(app).email());
    }

    @Test
    public void guestItemsAreImportedByTheFirstBindOnlyAndClearedOnce() throws Exception {
        setGuestItem("Coin", 120);
        register("first@example.com");
        assertTrue(AccountWallet.initialized(app));
        assertEquals(120, AccountWallet.count(app, "Coin"));
        assertEquals(0, guestItem("Coin"));

        // A new installation signed in to the same account: its bind imports nothing.
        setGuestItem("Coin", 50);
        // Removing the cached wallet makes the app act like a new installation; the server already
        // holds the account's 120 coins.
        wallets(app).edit().remove("wallet:" + AccountWallet.user(app)).commit();
        // imported is false, the account keeps 120 coins, and the guest's 50 coins stay local.
        assertFalse(sync().response.getBoolean("imported"));
        assertEquals(120, AccountWallet.count(app, "Coin"));
        assertEquals(50, guestItem("Coin"));

        // Another account's first bind imports, but the guest items were already cleared once.
        signOut();
        setGuestItem("Coin", 30);
        register("second@example.com");
        assertEquals(30, AccountWallet.count(app, "Coin"));
        // This first bind imports 30 coins yet leaves the guest's 30, and the assertion after it
        // expects wallet revision 1.
        assertEquals(30, guestItem("Coin"));
        assertEquals(1, sync().response.getJSONObject("wallet").getLong("revision"));
    }

    @Test
    public void signedInBoosterPurchaseGoesToTheServerAndARefusalKeepsTheDialog() throws Exception {
        setGuestItem("Coin", 120);
        register("buyer@example.com");
        MainActivity main = startMain();
        assertEquals("120", text(main.findViewById(R.id.txt_coin)));
        // Works because MainActivity tags each shop button with its product name.
        main.getWindow().getDecorView().findViewWithTag("Bomb").performClick();
        settle();
        Dialog confirm = dialog();
        confirm.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> dialog() instanceof NewBoosterDialog);
        // 120 coins minus 60 shows the Bomb costs 60 here.
        assertEquals(60, AccountWallet.count(app, "Coin"));
        assertEquals(1, AccountWallet.count(app, "Bomb"));
        assertEquals("60", text(main.findViewById(R.id.txt_coin)));
        dialog().dismiss();
        settle();

        // The cached wallet shows more coins than the server has: the server refuses.
        SharedPreferences wallets = wallets(app);
        String key = "wallet:" + AccountWallet.user(app);
        // Edits the cached wallet's JSON text to show 500 coins while the server still holds 60.
        wallets.edit().putString(key, wallets.getString(key, "").replace("\"coins\":60", "\"coins\":500")).commit();
        main.getWindow().getDecorView().findViewWithTag("Hammer").performClick();
        settle();
        Dialog hammer = dialog();
        assertTrue(hammer instanceof ConfirmDialog);
        hammer.findViewById(R.id.btn_confirm).performClick();
        // Waits until the wallet is set back to the server's 60 and the confirm button is enabled
        // again.
        waitFor(() -> AccountWallet.count(app, "Coin") == 60 && hammer.findViewById(R.id.btn_confirm).isEnabled());
        assertEquals("You don't have enough coins for this booster.", ShadowToast.getTextOfLatestToast());
        assertTrue(hammer.isShowing());
        // The refused dialog stays open and now shows the not-enough-coins text.
        assertEquals(main.getString(R.string.txt_not_enough_coins), text(hammer.findViewById(R.id.txt_confirm)));
        assertEquals(0, AccountWallet.count(app, "Hammer"));
    }

    @Test
    public void dailyRewardOnceAndUsingABoosterUntilNoneIsLeft() throws Exception {
        setGuestItem("Gloves", 1);
        register("daily@example.com");
        Reply reward = new Reply();
        // The first claim gives 100 coins to a wallet with none and sets the next reward time in
        // the future.
        AccountWallet.daily(app, reward);
        assertEquals(100, reward.await().response.getJSONObject("wallet").getInt("coins"));
        assertEquals(100, AccountWallet.count(app, "Coin"));
        assertTrue(AccountWallet.nextRewardAt(app) > System.currentTimeMillis());
        Reply again = new Reply();
        AccountWallet.daily(app, again);
        // A second claim is refused with DAILY_REWARD_NOT_READY and leaves the coins at 100.
        assertEquals("DAILY_REWARD_NOT_READY", again.await().code);
        assertEquals(100, AccountWallet.count(app, "Coin"));

        Reply use = new Reply();
        // Called with true, this takes the single Gloves down to 0; the next call with none left
        // fails with NO_BOOSTER.
        AccountWallet.inventory(app, "Gloves", true, use);
        assertNotNull(use.await().response);
        assertEquals(0, AccountWallet.count(app, "Gloves"));
        Reply none = new Reply();
        AccountWallet.inventory(app, "Gloves", true, none);
        assertEquals("NO_BOOSTER", none.await().code);
    }

    @Test
    public void anActionRetriedWithItsRequestIdIsAppliedOnce() throws Exception {
        setGuestItem("Coin", 100);
        register("retry@example.com");
        // Key under which the Bomb purchase's request id waits until its reply arrives.
        String key = "action:" + AccountWallet.user(app) + ":purchase:Bomb";
        Reply first = new Reply();
        AccountWallet.inventory(app, "Bomb", false, first);
        // Read straight after the call is issued, before the reply clears it.
        String requestId = wallets(app).getString(key, null);
        first.await();
        // The reply was lost before the app could drop the request id: the retry sends it again.
        wallets(app).edit().putString(key, requestId).commit();
        Reply retry = new Reply();
        AccountWallet.inventory(app, "Bomb", false, retry);
        assertNotNull(retry.await().response);
        // 100 coins minus one Bomb at 60 gives 40, so the server charged only once; the id is then
        // removed.
        assertEquals(40, AccountWallet.count(app, "Coin"));
        assertEquals(1, AccountWallet.count(app, "Bomb"));
        assertNull(wallets(app).getString(key, null));
    }

    @Test
    public void theSessionTokenIsKeptEncryptedAndAnUnreadableOneClearsTheSession() throws Exception {
        AccountSession session = new AccountSession(app);
        session.save("token-123", "user-1", "me@example.com");
        String stored = app.getSharedPreferences("account_session", Context.MODE_PRIVATE).getString("token", "");
        // The stored value starts with "aes:" and does not contain the plain token, yet a new
        // AccountSession reads the token back.
        assertTrue(stored.startsWith("aes:") && !stored.contains("token-123"));
        assertEquals("token-123", new AccountSession(app).token());

        // Replacing the last four characters makes the stored value unreadable; the session then
        // has no token, is signed out and reports an empty email.
        app.getSharedPreferences("account_session", Context.MODE_PRIVATE).edit()
                .putString("token", stored.substring(0, stored.length() - 4) + "AAA=").commit();
        assertNull(session.token());
        assertFalse(session.isSignedIn());
        assertEquals("", session.email());
    }
}
