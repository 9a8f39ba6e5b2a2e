/*
 * Tests the Google Play purchase path. GoogleIApDBManager keeps pending orders, and adding the
 * same purchase twice leaves one row. buy() sends the engine's pay message and drives the started
 * BillingActivity until it finishes. Pending orders are posted to a PayServer, whose address is
 * written into game.prop before buying. IabHelper keeps only purchases whose signature verifies
 * against the given public key. The steps share state through the order store, the property files
 * under resDir(), and the service routed by bindPlayStore().
 */
package com.nordanix.armedheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.dorvito.armedwarriors.Bridge;
import com.dorvito.armedwarriors.DemoGLSurfaceView;
import com.nordanix.armedheroes.iap.IabHelper;
import com.nordanix.armedheroes.iap.Inventory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import paycenter.PayServer;

public class BillingTest extends GameTestSupport {

    static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String SKU = "com.nordanix.armedheroes.300diamonds";
    /**
     * Its keys match the fields Purchase reads. The signature test signs these exact bytes and
     * derives a second sku from them by replacing "300".
     */
    static final String PURCHASE = "{\"productId\":\"" + SKU
            + "\",\"developerPayload\":\"order-1\",\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds one store row from the purchase JSON, its signature and the order id, with a fixed
     * iap time of "1" that the store test reads back.
     */
    static googleiapOrderListEntity order(String orgin, String sign, String order) {
        googleiapOrderListEntity entity = new googleiapOrderListEntity();
        entity.setorgin(orgin);
        entity.setsign(sign);
        entity.setorder(order);
        entity.setiaptime("1");
        return entity;
    }

    /**
     * Collects the iap_order column of every row in cursor order, then closes the cursor.
     */
    static List<String> storedOrders(GoogleIApDBManager store) {
        List<String> orders = new ArrayList<String>();
        Cursor c = store.queryOrderList();
        while (c.moveToNext()) {
            orders.add(c.getString(c.getColumnIndex("iap_order")));
        }
        c.close();
        return orders;
    }

    /**
     * Routes the billing bind, pinned to the com.android.vending package, to a new
     * PlayStoreBillingStandIn. It must run before the code under test binds, or that bind is not
     * routed to this instance.
     */
    PlayStoreBillingStandIn bindPlayStore() {
        PlayStoreBillingStandIn playStore = new PlayStoreBillingStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), playStore);
        return playStore;
    }

    // the engine asks to buy; the BillingActivity that the game starts runs until it finishes
    BillingActivity buy() {
        // This is the message code and pay@order@sku layout that MessagesTest shows opening
        // BillingActivity with orderid and sku extras.
        DemoGLSurfaceView.nativeMessage(580, "pay@order-5@" + SKU);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Robolectric only records started activities, so the captured intent is built into a real
        // BillingActivity here. getNextStartedActivity also removes that intent from the queue.
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Blocks until the activity finishes. The toast and server assertions that follow rely on
        // this, and the wait fails after waitUntil's 20-second limit.
        waitUntil(billing::isFinishing);
        return billing;
    }

    @Test
    public void orderStoreReplacesTheSamePurchaseAndDeletesByOrder() {
        GoogleIApDBManager store = new GoogleIApDBManager(app);
        store.add(order(PURCHASE, "sig-1", "order-1"));
        // An identical second add must still leave one row, as the count of 1 below checks.
        store.add(order(PURCHASE, "sig-1", "order-1"));
        Cursor c = store.queryOrderList();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(PURCHASE, c.getString(c.getColumnIndex("iap_orgin")));
        assertEquals("sig-1", c.getString(c.getColumnIndex("iap_sign")));
        assertEquals("1", c.getString(c.getColumnIndex("iap_time")));
        c.close();
        // Rows are deleted by order id, not by purchase JSON.
        store.delete("order-1");
        assertEquals(0, storedOrders(store).size());
    }

    @Test
    public void pendingOrdersGoToThePayServerAndTheUnpaidBuyIsRefused() throws Exception {
        startGame();
        // address() gives the URL written into game.prop as passporturl. The finally block stops
        // the server even when an assertion fails.
        PayServer payServer = new PayServer(0);
        try {
            HashMap<String, String> game = new HashMap<String, String>();
            // Loading, changing and saving keeps every other key in game.prop, including
            // codeUSVer, which the posted CodeVersion is checked against.
            Bridge.loadProperties(new File(resDir(), "game.prop").getPath(), game);
            game.put("passporturl", payServer.address());
            Bridge.saveProperties(new File(resDir(), "game.prop").getPath(), game);
            HashMap<String, String> user = new HashMap<String, String>();
            // This MacAddr is expected back as the mac field of the posted notification.
            user.put("MacAddr", "mac-1");
            Bridge.saveProperties(new File(resDir(), "user.prop").getPath(), user);
            GoogleIApDBManager store = new GoogleIApDBManager(app);
            store.add(order(PURCHASE, "sig-1", "order-1"));
            // A pending order whose JSON does not parse. It is still posted, but unlike order-1 it
            // stays in the store afterwards.
            store.add(order("not a purchase", "sig-2", "order-2"));
            bindPlayStore();

            buy();

            Map<String, String> sent = payServer.notifications.get(0);
            assertEquals(PURCHASE, sent.get("data"));
            assertEquals("sig-1", sent.get("signature"));
            assertEquals("mac-1", sent.get("mac"));
            assertEquals(game.get("codeUSVer"), sent.get("CodeVersion"));
            // Both stored orders reached the server, yet only order-1 was removed from the store.
            assertEquals(2, payServer.notifications.size());
            assertEquals("[order-2]", storedOrders(store).toString());
            // This buy was never paid for, so it ends with an "Error purchasing" toast.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        } finally {
            payServer.stop();
        }
    }

    @Test
    public void withoutBillingServiceTheSetUpFails() {
        startGame();
        // Makes the billing bind fail, so the buy ends with the set-up problem toast instead of a
        // purchase.
        shadowOf(app).declareActionUnbindable(BILLING_ACTION);
        buy();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem setting up in-app billing"));
    }

    /**
     * Runs IabHelper setup and then an inventory query, both through callbacks, and polls until
     * the query callback stores its inventory. The one-element array lets the lambda write the
     * result.
     */
    Inventory inventory(String publicKey) {
        final IabHelper helper = new IabHelper(app, publicKey);
        final Inventory[] owned = new Inventory[1];
        helper.startSetup(result -> helper.queryInventoryAsync((queried, inventory) -> owned[0] = inventory));
        waitUntil(() -> owned[0] != null);
        return owned[0];
    }

    @Test
    public void onlyPurchasesSignedForTheAppKeyAreKept() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit RSA pair is made on every run. The app receives only the Base64 of the
        // encoded public key.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // SHA1withRSA over the UTF-8 bytes of PURCHASE, Base64-encoded without line breaks; the
        // verifier must accept this form.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(PURCHASE.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        PlayStoreBillingStandIn playStore = bindPlayStore();
        playStore.addOwnedPurchase(PURCHASE, signature);
        // Attaches the same signature to JSON altered to the 3400diamonds sku, so that purchase
        // fails verification and must be dropped.
        playStore.addOwnedPurchase(PURCHASE.replace("300", "3400"), signature);

        Inventory inventory = inventory(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        assertEquals("order-1", inventory.getPurchase(SKU).getDeveloperPayload());
        assertFalse(inventory.hasPurchase("com.nordanix.armedheroes.3400diamonds"));
        // With a key string that did not sign the purchase, even the correctly signed purchase is
        // not kept.
        assertFalse(inventory("YOUR_BASE64_ENCODED_PUBLIC_KEY").hasPurchase(SKU));
    }
}
