/*
 * Builds a fixed, ordered catalogue of four products on construction: a coin entry with the number
 * 0, then three boosters with 50, 60 and 70. Each carries an icon, a button drawable and a
 * description read from the activity's string resources.
 */
package com.branotra.juicymatch.item.product;

import android.app.Activity;

import com.branotra.juicymatch.R;
import com.branotra.natyengine.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductManager {

    private final List<Product> mProducts;

    public ProductManager(Activity activity) {
        mProducts = new ArrayList<>();
        // The add calls below set the list order: coin first, then the boosters in ascending
        // number.
        Product pCoin = new Product("Coin", 0, R.drawable.ui_coin, R.drawable.ui_btn_pay);
        Product pBooster50 = new Product("Gloves", 50, R.drawable.ui_booster_glove, R.drawable.ui_btn_price_50);
        Product pBooster60 = new Product("Bomb", 60, R.drawable.ui_booster_bomb, R.drawable.ui_btn_price_60);
        Product pBooster70 = new Product("Hammer", 70, R.drawable.ui_booster_hammer, R.drawable.ui_btn_price_70);
        pCoin.setDescription(ResourceUtils.getString(activity, R.string.txt_coin));
        pBooster50.setDescription(ResourceUtils.getString(activity, R.string.txt_glove));
        pBooster60.setDescription(ResourceUtils.getString(activity, R.string.txt_bomb));
        pBooster70.setDescription(ResourceUtils.getString(activity, R.string.txt_hammer));

        mProducts.add(pCoin);
        mProducts.add(pBooster50);
        mProducts.add(pBooster60);
        mProducts.add(pBooster70);
    }

    /**
     * Returns the internal list itself, so any caller that adds or removes entries changes what
     * every later caller sees.
     */
    public List<Product> getAllProducts() {
        return mProducts;
    }
}
