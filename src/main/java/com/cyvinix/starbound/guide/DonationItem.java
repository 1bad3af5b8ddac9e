/*
 * Holds one donation tier as a value object. The SKU, name, description and price are set once in
 * the constructor and never change, while the owned flag can be flipped later through setIsOwned.
 */
package com.cyvinix.starbound.guide;

/**
 * One donation tier: the store's SKU details and whether the user owns it.
 */
public class DonationItem {

    private final String productSKU;
    private final String productName;
    private final String productDescription;
    private final String productPrice;
    /**
     * This is the only field that is not final, so ownership can change without building a new
     * item.
     */
    private boolean isOwned;

    public DonationItem(String sku, String name, String description, String price, boolean isOwned) {
        this.productSKU = sku;
        this.productName = name;
        this.productDescription = description;
        this.productPrice = price;
        this.isOwned = isOwned;
    }

    public String getProductSKU() {
        return productSKU;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public boolean getIsOwned() {
        return isOwned;
    }

    public void setIsOwned(boolean isOwned) {
        this.isOwned = isOwned;
    }
}
