package com.alsanix.android.util.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the billing service knows about the app's products: their store listings and the user's
 * purchases, by sku. Nothing here queries the store, so an inventory holds only what was added.
 */
public class Inventory {

    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    public void addSkuDetails(SkuDetails skuDetails) {
        // A second listing with the same sku replaces the first.
        mSkuDetails.put(skuDetails.getSku(), skuDetails);
    }

    public void addPurchase(Purchase purchase) {
        // Only one purchase is kept per sku; a later one replaces the earlier.
        mPurchases.put(purchase.getSku(), purchase);
    }

    /**
     * Null when the store has no listing for the sku.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        // True only for a purchase added to this inventory.
        return mPurchases.containsKey(sku);
    }

    public List<SkuDetails> getAllSkuDetails() {
        // A new list on each call, so callers may change it; its order is not defined.
        return new ArrayList<>(mSkuDetails.values());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases.values());
    }
}
