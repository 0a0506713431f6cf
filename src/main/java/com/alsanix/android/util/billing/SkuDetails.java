package com.alsanix.android.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of an in-app product (a tour's sku), read from the billing service's JSON.
 */
public class SkuDetails {

    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        // Only JSON that cannot be parsed throws.
        JSONObject object = new JSONObject(json);
        // Each of the three fields is an empty string when its key is absent.
        mSku = object.optString("productId");
        mTitle = object.optString("title");
        mPrice = object.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The formatted price, including its currency, e.g. "$2.99".
     */
    public String getPrice() {
        return mPrice;
    }
}
