package com.alsanix.android.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of an in-app product, read from the billing service's JSON.
 */
public class Purchase {

    private final String mSku;

    public Purchase(String json) throws JSONException {
        // A missing productId gives an empty sku; only JSON that cannot be parsed throws.
        mSku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return mSku;
    }
}
