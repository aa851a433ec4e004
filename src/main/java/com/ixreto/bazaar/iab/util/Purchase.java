/*
 * Parses Bazaar's purchase JSON once, keeping the raw text for toString and the productId and
 * purchaseToken values for the helper.
 */
package com.ixreto.bazaar.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Bazaar sent it, in JSON.
 */
public class Purchase {

    private final String json;
    private final String sku;
    private final String token;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.json = json;
        // optString gives an empty string for a missing field, so only malformed JSON throws here.
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + IabHelper.ITEM_TYPE_INAPP + "):" + json;
    }
}
