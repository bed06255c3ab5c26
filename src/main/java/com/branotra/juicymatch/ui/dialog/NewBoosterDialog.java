/*
 * Builds the dialog for a booster just bought, showing the product's image and description, each
 * scaling in from nothing. The content is set before the container, as BaseDialog needs, and the
 * views are looked up after that.
 */
package com.branotra.juicymatch.ui.dialog;

import com.branotra.juicymatch.R;
import com.branotra.juicymatch.asset.Sounds;
import com.branotra.juicymatch.item.product.Product;
import com.branotra.natyengine.ui.GameActivity;
import com.branotra.natyengine.ui.GameImage;
import com.branotra.natyengine.ui.GameText;

/**
 * Shows the booster just bought; a tap closes it.
 */
public class NewBoosterDialog extends BaseDialog {

    public NewBoosterDialog(GameActivity activity, Product product) {
        super(activity);
        setContentView(R.layout.dialog_new_booster);
        setContainerView(R.layout.dialog_container);
        setEnterAnimationId(R.anim.enter_from_center);
        setExitAnimationId(R.anim.exit_to_center);

        GameImage image = findViewById(R.id.image_booster);
        image.setImageResource(product.getDrawableId());
        // Grows over 200 ms after a 300 ms delay; the description follows at 500 ms.
        image.popUp(200, 300);

        GameText description = findViewById(R.id.txt_description);
        description.setText(product.getDescription());
        description.popUp(200, 500);

        // A tap anywhere on the layout plays the click and runs the animated dismiss.
        findViewById(R.id.layout_new_booster).setOnClickListener(v -> {
            Sounds.BUTTON_CLICK.play();
            dismiss();
        });
    }
}
