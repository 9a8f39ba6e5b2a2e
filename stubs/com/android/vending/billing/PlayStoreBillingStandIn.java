/*
 * Stand-in for the Play Store's in-app billing service (a billing service that this project can't have), bound
 * as the phone would bind it. It answers unpaid: billing is supported, nothing is owned, every buy is refused as
 * cancelled by the user, and consuming a token that isn't owned is refused. Only a test's own call adds an owned
 * purchase.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final ArrayList<String> ownedData = new ArrayList<String>();
    private final ArrayList<String> ownedSignatures = new ArrayList<String>();

    public synchronized void addOwnedPurchase(String purchaseJson, String signature) {
        ownedData.add(purchaseJson);
        ownedSignatures.add(signature);
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * The real service answers RESULT_OK with a BUY_INTENT PendingIntent to launch; this stub
     * never includes BUY_INTENT and always answers user-cancelled, whatever the sku.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        System.out.println("Play Store: buy " + sku + " refused (unpaid)");
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return answer;
    }

    /**
     * Unlike the real service, this stub omits INAPP_PURCHASE_ITEM_LIST and any continuation
     * token, and ignores type and continuationToken.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
        return answer;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < ownedData.size(); i++) {
            if (purchaseToken.equals(tokenOf(ownedData.get(i)))) {
                ownedData.remove(i);
                ownedSignatures.remove(i);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static String tokenOf(String purchaseJson) {
        try {
            return new JSONObject(purchaseJson).getString("purchaseToken");
        } catch (JSONException e) {
            return null;
        }
    }
}
