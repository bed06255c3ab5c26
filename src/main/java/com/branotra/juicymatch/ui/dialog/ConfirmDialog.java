/*
 * Shows a product with a buy prompt and, on confirm, either sends the player to the coin store
 * when the local coin count is below the price, buys through the account wallet when signed in, or
 * buys from the local database otherwise. Each click path records its outcome in selectedId and
 * then dismisses, and onHide, which runs once the dialog has hidden, reads and clears that value
 * to open the coin store or show the new booster dialog. updateOffer recomputes needsCoins and the
 * prompt before each decision, and the buying flag with the disabled button blocks repeat taps
 * while a wallet request is pending.
 */
package com.branotra.juicymatch.ui.dialog;

import android.view.View;
import android.widget.Toast;

import com.branotra.juicymatch.MainActivity;
import com.branotra.juicymatch.R;
import com.branotra.juicymatch.account.AccountWallet;
import com.branotra.juicymatch.account.PlayerApi;
import com.branotra.juicymatch.asset.Sounds;
import com.branotra.juicymatch.database.DatabaseHelper;
import com.branotra.juicymatch.item.product.Product;
import com.branotra.natyengine.ui.GameActivity;
import com.branotra.natyengine.ui.GameButton;
import com.branotra.natyengine.ui.GameImage;
import com.branotra.natyengine.ui.GameText;

import org.json.JSONObject;

public class ConfirmDialog extends BaseDialog implements View.OnClickListener {
    private final Product product;
    private final GameText message;
    private final GameButton confirm;
    private final GameText payLabel;
    /**
     * Zero means a plain dismissal; onClick sets it to R.id.btn_pay or R.id.btn_confirm just
     * before dismiss so onHide knows what follows.
     */
    private int selectedId;
    /**
     * Cached by updateOffer and read right after it, never on its own.
     */
    private boolean needsCoins;
    private boolean buying;

    public ConfirmDialog(GameActivity activity, Product product) {
        super(activity);
        this.product = product;
        setContentView(R.layout.dialog_confirm);
        setContainerView(R.layout.dialog_container);
        setEnterAnimationId(R.anim.enter_from_center);
        setExitAnimationId(R.anim.exit_to_center);

        GameImage image = findViewById(R.id.image_product);
        image.setImageResource(product.getDrawableId());
        image.popUp(200, 300);

        message = findViewById(R.id.txt_confirm);
        message.popUp(200, 500);

        confirm = findViewById(R.id.btn_confirm);
        confirm.popUp(200, 700);
        confirm.setOnClickListener(this);

        payLabel = findViewById(R.id.txt_confirm_pay);
        payLabel.popUp(200, 700);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Run at construction so the first prompt already matches the current balance.
        updateOffer();
    }

    private void updateOffer() {
        // Strictly less than: 40 coins against a price of 50 gives true, while 50 against 50 gives
        // false and allows the purchase.
        needsCoins = DatabaseHelper.getInstance(mParent).getItemCount("Coin") < product.getPrice();
        message.setText(needsCoins ? R.string.txt_not_enough_coins : R.string.txt_confirm);
        confirm.setBackgroundResource(needsCoins ? R.drawable.ui_btn_pay : R.drawable.ui_btn_yes);
        confirm.setContentDescription(needsCoins ? "Pay to buy coins" : "Buy this item");
        payLabel.setVisibility(needsCoins ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onHide() {
        // Act on the button that closed the dialog once it has hidden
        int id = selectedId;
        // Cleared before acting so a later hide without a new click does nothing.
        selectedId = 0;
        // R.id.btn_pay only arrives here as the marker onClick sets when coins are short.
        if (id == R.id.btn_pay) {
            ((MainActivity) mParent).openCoinStore(this::updateCoin);
        } else if (id == R.id.btn_confirm) {
            mParent.showDialog(new NewBoosterDialog(mParent, product));
            updateCoin();
        }
    }

    @Override
    public void onClick(View v) {
        Sounds.BUTTON_CLICK.play();
        if (v.getId() == R.id.btn_cancel) {
            dismiss();
        } else if (v.getId() == R.id.btn_confirm) {
            // Ignores taps while a wallet purchase is still waiting for its callback.
            if (buying) return;

            // Re-reads the balance at tap time, since coins may have changed while the dialog was
            // open.
            updateOffer();
            if (needsCoins) {
                selectedId = R.id.btn_pay;
                dismiss();
            } else if (AccountWallet.signedIn(mParent)) {
                buying = true;
                confirm.setEnabled(false);
                AccountWallet.inventory(mParent, product.getName(), false, new PlayerApi.Callback() {
                    @Override
                    public void success(JSONObject data) {
                        buying = false;
                        // Only a successful wallet call closes with the confirm outcome, so the
                        // booster dialog appears in onHide.
                        selectedId = R.id.btn_confirm;
                        dismiss();
                    }

                    @Override
                    public void failure(String code, String message) {
                        buying = false;
                        // Re-enabled so the player can try again after the error toast.
                        confirm.setEnabled(true);
                        Toast.makeText(mParent, message, Toast.LENGTH_LONG).show();
                        // Refresh the wallet so the offer shows the current balance
                        AccountWallet.sync(mParent, new PlayerApi.Callback() {
                            @Override
                            public void success(JSONObject data) {
                                updateOffer();
                                updateCoin();
                            }

                            @Override
                            public void failure(String code, String message) {
                            }
                        });
                    }
                });
            } else try {
                if (DatabaseHelper.getInstance(mParent).purchaseBooster(product.getName(), product.getPrice())) {
                    selectedId = R.id.btn_confirm;
                    dismiss();
                } else {
                    // A false result re-reads the balance; the toast appears only if coins still
                    // suffice, because otherwise the prompt itself switches to the
                    // not-enough-coins message.
                    updateOffer();
                    if (!needsCoins) {
                        Toast.makeText(mParent, "Unable to complete this purchase. Please try again.", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                // Any exception leaves the dialog open with nothing selected.
                Toast.makeText(mParent, "Unable to complete this purchase. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Also passed to openCoinStore as its callback, so wallet labels refresh when the store
     * returns.
     */
    public void updateCoin() {
        AccountWallet.refreshLabels(mParent);
    }
}
