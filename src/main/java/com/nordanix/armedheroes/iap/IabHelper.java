/*
 * Wraps the Play Store's billing service. startSetup binds the service and checks in-app support.
 * After that, queryInventoryAsync pages through owned purchases, launchPurchaseFlow starts the
 * store's buy screen and consumeAsync consumes a purchase. Query and consume run their blocking
 * calls on new threads and post their listeners to the main looper. The purchase result comes back
 * through the activity, which must pass it to handleActivityResult.
 */
package com.nordanix.armedheroes.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing (API 3) client: binds the Play Store's billing service and verifies what it answers
 * against the app's public key. Listeners are called on the UI thread.
 */
public class IabHelper {

    /**
     * Codes 0 to 3 come from the billing service; the negative codes are this helper's own, for
     * failures on the client side.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String TAG = "IabHelper";

    private final Context context;
    private final String publicKey;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose. The query,
     * purchase and consume calls use it without a check, so setup must have succeeded first.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean debugLog;
    /**
     * Together with purchaseListener, marks the one purchase that is waiting for its activity
     * result; a new launch replaces both.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        // The application context outlives the activity that created the helper, and binding and
        // unbinding must use the same context.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void log(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // onServiceConnected runs on the main thread, so the setup listener gets its result there,
        // including the isBillingSupported code (0 when supported).
        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                log("billing supported: " + response);
                listener.onIabSetupFinished(new IabResult(response, "Setting up in-app billing"));
            }

            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails, no connection callback follows. The listener is therefore called at
        // once with code 3, and dispose has nothing to unbind.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    public void dispose() {
        // A second call finds connection null and only clears the fields again.
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        purchaseListener = null;
    }

    // the response code of a service answer: missing means OK, and it may come as an int or a long
    static int getResponseCode(Bundle b) {
        // A null bundle boxes IABHELPER_BAD_RESPONSE, so it reads back as -1002. A bundle without
        // the key gives 0, and either a Long 7L or an Integer 7 gives 7.
        Object o = b == null ? IABHELPER_BAD_RESPONSE : b.get("RESPONSE_CODE");
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    // true when signature (base64) is data's SHA1withRSA signature by the base64 X.509 RSA key
    public static boolean verify(String base64PublicKey, String data, String signature) {
        try {
            // Any failure, such as bad base64, a key that is not RSA or a malformed signature,
            // ends in the catch and returns false instead of throwing.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "signature not verified: " + e);
            return false;
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Runs the paging loop on a new thread, since each getPurchases call blocks. The listener
        // always gets the inventory collected so far, posted to the main thread.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
                try {
                    String token = null;
                    do {
                        // The first page is requested with a null token; each later page uses the
                        // token returned with the page before it.
                        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, token);
                        int response = getResponseCode(owned);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Error refreshing inventory");
                            break;
                        }
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists are parallel: signature i signs data entry i. Purchases
                        // that fail verification are left out, and the result code is not changed.
                        for (int i = 0; i < data.size(); i++) {
                            if (verify(publicKey, data.get(i), signatures.get(i))) {
                                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                            }
                        }
                        token = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (token != null);
                } catch (Exception e) {
                    // Every exception here, whether from the binder or from building a Purchase,
                    // is reported as IABHELPER_REMOTE_EXCEPTION.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                uiHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and blocks during getBuyIntent; extraData is sent as the
     * developer payload. On failure the listener is called directly; otherwise it is called later
     * from handleActivityResult once the store's screen returns.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buy);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the screen starts, so handleActivityResult can match the result to
            // this listener.
            this.requestCode = requestCode;
            purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or that arrive when no purchase is pending, are left
        // for the caller to handle.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result with the same code is not handled
        // twice.
        purchaseListener = null;
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        Purchase purchase = null;
        IabResult result;
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // Any resultCode other than RESULT_OK is reported as user canceled (1), whatever the
            // bundle said. With RESULT_OK and missing data, the code is -1002.
            result = new IabResult(resultCode == Activity.RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "Purchase not completed");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null || !verify(publicKey, purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            } else {
                try {
                    // Purchase parses the JSON and may throw JSONException, which becomes
                    // IABHELPER_BAD_RESPONSE.
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchased");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Consumes on a new thread because the call blocks, then posts the result to the main
        // thread; code 0 means the purchase was consumed.
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, "Consuming " + purchase.getSku());
                uiHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }
}
