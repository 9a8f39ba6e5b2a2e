/*
 * Parses a purchase JSON string once, in the constructor, reading productId, developerPayload,
 * purchaseState and purchaseToken. It also keeps the exact original string and its signature, so a
 * signature check can later run over the unchanged text rather than over re-serialized JSON.
 */
package com.nordanix.armedheroes.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, parsed from Google Play's purchase JSON; it keeps the JSON and its signature.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;
    private final int purchaseState;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Text that is not a JSON object throws JSONException here, so a malformed string never
        // yields a Purchase.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // The opt getters return default values for missing keys instead of throwing, so a JSON
        // object lacking a field still parses.
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        purchaseState = o.optInt("purchaseState");
        token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
