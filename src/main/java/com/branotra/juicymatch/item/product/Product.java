/*
 * Holds one shop product: its name, coin price and two drawable ids, fixed at construction, plus a
 * description that can be set later and stays null until then. MainActivity builds shop buttons
 * from it, and NewBoosterDialog shows its image and description.
 */
package com.branotra.juicymatch.item.product;

public class Product {

    private final String mName;
    private final int mPrice;
    private final int mDrawableId;
    private final int mButtonDrawableId;
    private String mDescription;

    public Product(String name, int price, int drawableId, int buttonDrawableId) {
        mName = name;
        mPrice = price;
        mDrawableId = drawableId;
        mButtonDrawableId = buttonDrawableId;
    }

    public String getName() {
        return mName;
    }

    public int getPrice() {
        return mPrice;
    }

    public int getDrawableId() {
        return mDrawableId;
    }

    public int getButtonDrawableId() {
        return mButtonDrawableId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
