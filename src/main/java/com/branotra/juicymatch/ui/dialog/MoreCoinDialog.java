/*
 * Asks the player whether to get more coins: the pay button sets openStore and dismisses, and the
 * cancel button only dismisses. Once the dialog has hidden, onHide opens the coin store if the
 * flag is set, passing updateCoin so the wallet labels refresh when the store calls back.
 */
package com.branotra.juicymatch.ui.dialog;

import android.view.View;

import com.branotra.juicymatch.MainActivity;
import com.branotra.juicymatch.R;
import com.branotra.juicymatch.account.AccountWallet;
import com.branotra.juicymatch.asset.Sounds;
import com.branotra.natyengine.ui.GameActivity;
import com.branotra.natyengine.ui.GameButton;
import com.branotra.natyengine.ui.GameImage;
import com.branotra.natyengine.ui.GameText;

public class MoreCoinDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Set only by the pay button and consumed by onHide.
     */
    private boolean openStore;

    public MoreCoinDialog(GameActivity activity) {
        super(activity);
        setContentView(R.layout.dialog_more_coin);
        setContainerView(R.layout.dialog_container);
        setEnterAnimationId(R.anim.enter_from_center);
        setExitAnimationId(R.anim.exit_to_center);

        GameImage image = findViewById(R.id.image_coin);
        image.popUp(200, 300);

        GameText message = findViewById(R.id.txt_coin);
        message.popUp(200, 500);

        GameButton pay = findViewById(R.id.btn_pay);
        pay.popUp(200, 700);
        pay.setOnClickListener(this);

        GameText payLabel = findViewById(R.id.txt_pay_label);
        payLabel.popUp(200, 700);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    protected void onHide() {
        // Open the coin store only after the dialog has hidden
        if (openStore) {
            // Cleared before opening so a later hide cannot open the store a second time.
            openStore = false;
            ((MainActivity) mParent).openCoinStore(this::updateCoin);
        }
    }

    @Override
    public void onClick(View v) {
        Sounds.BUTTON_CLICK.play();
        if (v.getId() == R.id.btn_pay) {
            openStore = true;
        }
        // Every click closes the dialog, whichever button it came from.
        dismiss();
    }

    /**
     * Used as a method reference for the coin store callback.
     */
    public void updateCoin() {
        AccountWallet.refreshLabels(mParent);
    }
}
