/*
 * Covers the guest shop on the main screen, using coin and booster counts written directly into
 * the local items table with setGuestItem. Products are found by view tag, and each click leads to
 * a ConfirmDialog for boosters or a MoreCoinDialog for coins, then a NewBoosterDialog after a
 * purchase or the coin store when coins fall short. The last test calls
 * DatabaseHelper.purchaseBooster directly to check its coin limit.
 */
package com.branotra.juicymatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.branotra.juicymatch.database.DatabaseHelper;
import com.branotra.juicymatch.ui.CoinPurchaseActivity;
import com.branotra.juicymatch.ui.dialog.ConfirmDialog;
import com.branotra.juicymatch.ui.dialog.MoreCoinDialog;
import com.branotra.juicymatch.ui.dialog.NewBoosterDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppHarness {

    /**
     * The tag is the item name, the same name the items table uses.
     */
    private static View product(Activity main, String name) {
        return main.getWindow().getDecorView().findViewWithTag(name);
    }

    @Test
    public void mainScreenShowsCoinsLivesAndTheFourProducts() {
        setGuestItem("Coin", 120);
        MainActivity main = startMain();
        assertEquals("120", text(main.findViewById(R.id.txt_coin)));
        // A fresh state shows 5 lives and "Full".
        assertEquals("5", text(main.findViewById(R.id.txt_lives)));
        assertEquals("Full", text(main.findViewById(R.id.txt_lives_time)));
        // Boosters show their price on the button and the coin product shows "Pay"; each image
        // sits in the button's parent.
        String[][] shop = {{"Coin", "Pay"}, {"Gloves", "50"}, {"Bomb", "60"}, {"Hammer", "70"}};
        int[] images = {R.drawable.ui_coin, R.drawable.ui_booster_glove, R.drawable.ui_booster_bomb, R.drawable.ui_booster_hammer};
        for (int i = 0; i < shop.length; i++) {
            View button = product(main, shop[i][0]);
            assertEquals(shop[i][1], text(button));
            ImageView image = ((View) button.getParent()).findViewById(R.id.image_item);
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void guestBuysABoosterWithLocalCoins() {
        setGuestItem("Coin", 100);
        MainActivity main = startMain();
        product(main, "Bomb").performClick();
        settle();
        Dialog confirm = dialog();
        assertTrue(confirm instanceof ConfirmDialog);
        assertEquals(main.getString(R.string.txt_confirm), text(confirm.findViewById(R.id.txt_confirm)));
        confirm.findViewById(R.id.btn_confirm).performClick();
        settle();
        assertFalse(confirm.isShowing());
        // The Bomb costs 60: 100 - 60 leaves 40 coins, one Bomb is added and the label shows the
        // new count.
        assertEquals(40, guestItem("Coin"));
        assertEquals(1, guestItem("Bomb"));
        assertEquals("40", text(main.findViewById(R.id.txt_coin)));
        Dialog booster = dialog();
        assertTrue(booster instanceof NewBoosterDialog && booster.isShowing());
        assertEquals(main.getString(R.string.txt_bomb), text(booster.findViewById(R.id.txt_description)));
        assertEquals(R.drawable.ui_booster_bomb,
                shadowOf(((ImageView) booster.findViewById(R.id.image_booster)).getDrawable()).getCreatedFromResId());
        // Tapping anywhere on the booster layout closes the dialog.
        booster.findViewById(R.id.layout_new_booster).performClick();
        settle();
        assertFalse(booster.isShowing());
    }

    @Test
    public void tooFewCoinsTurnsConfirmIntoPayAndOpensTheCoinStore() {
        // 69 is one short of the Hammer's 70, so the confirm dialog switches to its
        // not-enough-coins text and pay label.
        setGuestItem("Coin", 69);
        MainActivity main = startMain();
        product(main, "Hammer").performClick();
        settle();
        Dialog confirm = dialog();
        assertEquals(main.getString(R.string.txt_not_enough_coins), text(confirm.findViewById(R.id.txt_confirm)));
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.txt_confirm_pay).getVisibility());
        confirm.findViewById(R.id.btn_confirm).performClick();
        settle();
        assertFalse(confirm.isShowing());
        // Confirming then opens the store and changes no counts.
        assertEquals(69, guestItem("Coin"));
        assertEquals(0, guestItem("Hammer"));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(CoinPurchaseActivity.class.getName(), store.getComponent().getClassName());
    }

    @Test
    public void cancelClosesEitherDialogAndActsOnNothing() {
        setGuestItem("Coin", 100);
        MainActivity main = startMain();
        for (String name : new String[]{"Gloves", "Coin"}) {
            product(main, name).performClick();
            settle();
            Dialog shown = dialog();
            shown.findViewById(R.id.btn_cancel).performClick();
            settle();
            assertFalse(shown.isShowing());
            // The same dialog is still the latest, so cancel opened nothing further.
            assertSame(shown, dialog());
        }
        assertEquals(100, guestItem("Coin"));
        assertEquals(0, guestItem("Gloves"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void payForMoreCoinsOpensTheStoreAndRefreshesTheLabelWhenItCloses() {
        MainActivity main = startMain();
        product(main, "Coin").performClick();
        settle();
        Dialog more = dialog();
        assertTrue(more instanceof MoreCoinDialog);
        more.findViewById(R.id.btn_pay).performClick();
        settle();
        assertFalse(more.isShowing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(CoinPurchaseActivity.class.getName(), store.getComponent().getClassName());
        // The database now holds 500 while the label still shows 0; it refreshes only when the
        // store returns, even with RESULT_CANCELED.
        setGuestItem("Coin", 500);
        assertEquals("0", text(main.findViewById(R.id.txt_coin)));
        shadowOf(main).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals("500", text(main.findViewById(R.id.txt_coin)));
    }

    @Test
    public void purchaseBoosterRefusesWhenCoinsFallShort() {
        setGuestItem("Coin", 59);
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // purchaseBooster refuses when coins are below the price and changes nothing; coins
        // exactly equal to the price succeed and leave 0.
        assertFalse(db.purchaseBooster("Bomb", 60));
        assertEquals(59, guestItem("Coin"));
        assertEquals(0, guestItem("Bomb"));
        assertTrue(db.purchaseBooster("Bomb", 59));
        assertEquals(0, guestItem("Coin"));
        assertEquals(1, guestItem("Bomb"));
    }
}
