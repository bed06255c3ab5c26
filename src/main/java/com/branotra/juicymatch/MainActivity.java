/*
 * Builds the main screen: after setting up preferences and sounds it adds one shop row per
 * product, and each row's button opens a coin dialog or a booster confirmation. The lives timer
 * runs only while the screen is resumed, and the wallet labels are refreshed on every resume.
 * openCoinStore keeps a callback, and onActivityResult runs it once when the coin store returns,
 * whatever the result code.
 */
package com.branotra.juicymatch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.branotra.juicymatch.account.AccountWallet;
import com.branotra.juicymatch.asset.Preferences;
import com.branotra.juicymatch.asset.Sounds;
import com.branotra.juicymatch.item.product.Product;
import com.branotra.juicymatch.item.product.ProductManager;
import com.branotra.juicymatch.timer.LivesTimer;
import com.branotra.juicymatch.ui.CoinPurchaseActivity;
import com.branotra.juicymatch.ui.dialog.ConfirmDialog;
import com.branotra.juicymatch.ui.dialog.MoreCoinDialog;
import com.branotra.natyengine.ui.GameActivity;
import com.branotra.natyengine.ui.GameButton;
import com.branotra.natyengine.ui.GameImage;

/**
 * The main screen: coins, lives and the shop's products.
 */
public class MainActivity extends GameActivity {

    /**
     * Request code that lets onActivityResult tell the coin store's return apart from other
     * results.
     */
    private static final int REQUEST_COIN_STORE = 401;

    private LivesTimer mLivesTimer;
    /**
     * Callback for the open coin store; null when none is waiting.
     */
    private Runnable mCoinStoreClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These run first, since the Preferences fields stay null until setUp runs and Sounds.play
        // is silent until load.
        Preferences.setUp(this);
        Sounds.load(this);
        setContentView(R.layout.activity_main);
        mLivesTimer = new LivesTimer(this);

        ViewGroup shop = findViewById(R.id.layout_shop);
        for (Product product : new ProductManager(this).getAllProducts()) {
            View item = getLayoutInflater().inflate(R.layout.item_product, shop, false);
            ((GameImage) item.findViewById(R.id.image_item)).setImageResource(product.getDrawableId());
            GameButton button = item.findViewById(R.id.btn_item);
            button.setBackgroundResource(product.getButtonDrawableId());
            // A price of 0 or less shows the pay label instead of a coin amount.
            button.setText(product.getPrice() > 0 ? String.valueOf(product.getPrice()) : getString(R.string.txt_pay));
            // The product name as tag lets a button be found with findViewWithTag, as the tests
            // do.
            button.setTag(product.getName());
            // Coins are bought in the coin store; a booster is bought with coins.
            button.setOnClickListener(v -> {
                Sounds.BUTTON_CLICK.play();
                showDialog("Coin".equals(product.getName()) ? new MoreCoinDialog(this) : new ConfirmDialog(this, product));
            });
            shop.addView(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // It starts on every resume and stops in onPause, so the timer runs only while this screen
        // is in front.
        mLivesTimer.startTimer();
        AccountWallet.refreshLabels(this);
    }

    @Override
    protected void onPause() {
        mLivesTimer.stopTimer();
        super.onPause();
    }

    /**
     * Opens the coin store; onClosed runs when it closes.
     */
    public void openCoinStore(Runnable onClosed) {
        // A later call replaces an earlier callback that has not run yet.
        mCoinStoreClosed = onClosed;
        startActivityForResult(new Intent(this, CoinPurchaseActivity.class), REQUEST_COIN_STORE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COIN_STORE && mCoinStoreClosed != null) {
            // Cleared before running, so a callback that opens the store again keeps its new
            // callback, and a repeated result runs nothing.
            Runnable onClosed = mCoinStoreClosed;
            mCoinStoreClosed = null;
            onClosed.run();
        }
    }
}
