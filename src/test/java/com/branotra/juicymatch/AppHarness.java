package com.branotra.juicymatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.branotra.juicymatch.account.AccountWallet;
import com.branotra.juicymatch.account.PlayerApi;
import com.branotra.juicymatch.database.DatabaseHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import playerapi.PlayerApiServer;

/**
 * Shared set-up: the player API stand-in on loopback with PlayerApi pointed at it, the keystore
 * stand-in, a fresh local database each test, and ways to wait for the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected PlayerApiServer server;

    @Before
    public void startStandIns() throws Exception {
        AndroidKeyStoreProvider.install();
        server = PlayerApiServer.start();
        System.setProperty("juicymatch.playerApiBaseUrl", server.url());
    }

    @After
    public void cleanUp() throws Exception {
        server.stop();
        // Each test has a new application; the helper must not keep this one's.
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((DatabaseHelper) instance.get(null)).close();
        instance.set(null, null);
    }

    protected static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    protected static void setGuestItem(String item, int count) {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("UPDATE items SET count = ? WHERE name = ?", new Object[]{count, item});
    }

    protected static int guestItem(String item) {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getGuestItemCount(item);
    }

    /** Lets animations and posted work finish. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Runs the main looper until the condition holds: replies come from another thread. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Records what the player API answered. */
    protected static final class Reply implements PlayerApi.Callback {
        JSONObject response;
        String code;

        @Override public void success(JSONObject response) { this.response = response; }
        @Override public void failure(String code, String message) { this.code = code; }

        Reply await() throws InterruptedException {
            waitFor(() -> response != null || code != null);
            return this;
        }
    }

    /** Registers a new account and syncs its wallet, as AccountActivity does. */
    protected static void register(String email) throws InterruptedException {
        Reply reply = new Reply();
        new PlayerApi(RuntimeEnvironment.getApplication()).authenticate(true, email, "secret-pass", reply);
        reply.await();
        sync();
    }

    protected static void signOut() throws InterruptedException {
        Reply reply = new Reply();
        new PlayerApi(RuntimeEnvironment.getApplication()).logout(reply);
        reply.await();
    }

    protected static Reply sync() throws InterruptedException {
        Reply reply = new Reply();
        AccountWallet.sync(RuntimeEnvironment.getApplication(), reply);
        return reply.await();
    }

    /** The first view of the type on the screen that shows or describes this text, or null. */
    protected static <T extends android.view.View> T find(android.app.Activity activity, String text, Class<T> type) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                android.view.View.FIND_VIEWS_WITH_TEXT | android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (android.view.View view : found) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    protected static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
