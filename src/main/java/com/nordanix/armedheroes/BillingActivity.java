/*
 * Runs one in-app purchase for each launch. onCreate reads the sku and orderid extras and starts
 * IabHelper setup. Once setup succeeds, it resends every order still held in the local database
 * and then queries the inventory. If a listed SKU is already owned, that purchase is consumed;
 * otherwise the purchase flow for the requested sku starts, and its result arrives through
 * onActivityResult and is then consumed. A consumed purchase is stored locally and posted to the
 * server, and the activity then finishes. The static billmain, kunlunDBmgr and mProgress are
 * shared between the instance callbacks and the static upload code.
 */
package com.nordanix.armedheroes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dorvito.armedwarriors.Bridge;
import com.dorvito.armedwarriors.alipay.BaseHelper;
import com.nordanix.armedheroes.iap.IabHelper;
import com.nordanix.armedheroes.iap.IabResult;
import com.nordanix.armedheroes.iap.Inventory;
import com.nordanix.armedheroes.iap.Purchase;
import com.kontagent.Kontagent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Google Play in-app billing activity.
 */
public class BillingActivity extends Activity {
    
    // The helper object
    IabHelper mHelper;
    /**
     * Set in onCreate, and sendOrderToServer uses it as the context for its progress dialog, so an
     * upload needs an activity that has already been created.
     */
    public static BillingActivity billmain;
    
 // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    // Product name
    private String sku;
    private String orderid;
    private String serverCode;
    
    private static boolean supportGooglePlay=true;
    static final String TAG = "BillingActivity";

    private static final String secretKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    
    /**
     * Static and appended to on every onCreate, so a later launch adds the same eight SKUs again
     * and the inventory loop checks each SKU more than once.
     */
    public static List<String> skuList  = new ArrayList<String>();
    /**
     * Holds at most one dialog; closeProgress dismisses it and resets the field to null.
     */
    private static ProgressDialog mProgress = null;
    /**
     * Created lazily by the setup and consume callbacks; doUnFinishOrder does nothing while it is
     * null.
     */
    public static GoogleIApDBManager kunlunDBmgr=null;
    
    public static String RES_PATH_NAME="herogameca";
    /** 
     * Shows an alert dailog with a given text message.
     * 
     * @param message
     *            The text message.
     */
    protected void alert(String message) {
        // Any exception from building or showing the dialog is swallowed, so a failure here never
        // reaches the caller.
        try {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            bld.create().show();
        } catch (Exception e) {
        }
    }
    
    /** 
     * Shows an error alert dialog with a given error message.
     * 
     * @param message
     *            The error text.
     */
    protected void complain(String message) {
        alert("Error: " + message);
    }
    
    /**
     * Posts one stored purchase to the server and then deletes the local row. Both property files
     * are read from the folder that getPackagePath returns. The response body is passed to delete
     * as the iap_order value, so the row goes only if the body equals that order's id. On any
     * other status or a network failure the row stays, and doUnFinishOrder sends it again at the
     * next setup.
     */
    public static void sendOrderToServer(googleiapOrderListEntity order)
    {
        String sdpath=BillingActivity.getPackagePath(MainActivity.RES_PATH_NAME)+"game.prop";
        HashMap<String,String>prop=new HashMap<String,String>();
        Bridge.loadProperties(sdpath, prop);
        String mac = null;
        
        String userpath=BillingActivity.getPackagePath(MainActivity.RES_PATH_NAME)+"user.prop";
        HashMap<String,String>user=new HashMap<String,String>();
        Bridge.loadProperties(userpath, user);
        mac=user.get("MacAddr");
        
        String passportURL = new StringBuilder("http://").append(prop.get("passporturl")).append("/").toString();
        String codever=prop.get("codeUSVer");
        
        passportURL+="paycenter/google/notify";
        
    
        if (passportURL != null && passportURL.length() > 0){
            mProgress = BaseHelper.showProgress(billmain, null, "Buy Success,Sending data to server...", false, true);
            
            HttpPost httpRequest = new HttpPost(passportURL);
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The form carries the stored purchase JSON and its signature, plus MacAddr from
            // user.prop and codeUSVer from game.prop as CodeVersion; a missing key gives a null
            // value.
            params.add(new BasicNameValuePair("data", order.getorgin()));
            params.add(new BasicNameValuePair("signature", order.getsign()));
            params.add(new BasicNameValuePair("mac", mac));
            params.add(new BasicNameValuePair("CodeVersion",codever));
            
            Log.d("iap","in to sendOrderToServer"+params);
            HttpResponse httpResponse = null;

            // An encoding failure is only logged, and the request is then sent without a form
            // body.
            try {
                httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e1) {

                e1.printStackTrace();
            }
            try {
                 httpResponse = new DefaultHttpClient().execute(httpRequest);
            } catch (ClientProtocolException e) {
    
                e.printStackTrace();
            } catch (IOException e) {
    
                e.printStackTrace();
            }
            
            // A null response (after a network exception) or any status other than 200 skips the
            // delete and keeps the order for a later resend.
            if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                String orderdele=null;
                try {
                    orderdele = EntityUtils.toString(httpResponse.getEntity());
                
                    
                } catch (ParseException e) {
                    e.printStackTrace();
    
                } catch (IOException e) {
    
                    e.printStackTrace();
                }
                // the server answers with the order to remove from the local store
                kunlunDBmgr.delete(orderdele);
                
            }
            // Reached on every path that made the post, so the dialog closes whether or not the
            // upload succeeded.
            closeProgress();
        }
        
    }
    
    /**
     * Does nothing when no dialog is shown; errors from dismissing are only logged.
     */
    static void closeProgress() {
        try {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
    /**
     * Returns a folder path that ends in the separator, or an empty string when external storage
     * is not mounted or an exception occurs. It uses eglsgame/<path> under external storage if
     * that folder already exists, and otherwise falls back to Android/data/<package>/files. For
     * example, an existing herogameca folder gives .../eglsgame/herogameca/. It reads
     * MainActivity.main, so that must be set first.
     */
    public static String getPackagePath(String path) {
        String defaultPath = "";
        String packagename = MainActivity.main.getPackageName();
        
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File SDFile = Environment.getExternalStorageDirectory();
                File myFile = new File(SDFile.getAbsolutePath() + File.separator + "eglsgame" + File.separator + path);
                if (myFile.exists()) {
                    createPath(myFile);
                    System.out.println(myFile.getAbsolutePath());
                    defaultPath = myFile.getAbsolutePath() + File.separator;
                }
                else {
                    File myDataFile = new File(SDFile.getAbsolutePath() + File.separator + "Android" +File.separator + "data" + File.separator
                            + packagename + File.separator + File.separator + "files");
                    // createPath makes only the missing parents, up to the package folder, and not
                    // the files folder itself.
                    createPath(myDataFile);
                    System.out.println(myDataFile.getAbsolutePath());
                    defaultPath = myDataFile.getAbsolutePath() + File.separator;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return defaultPath;
    }
    /**
     * Creates every missing ancestor of file, outermost first, by recursing before it calls mkdir
     * on the direct parent. The file itself is never created, and mkdir results are ignored.
     */
    public static void createPath(File file) throws IOException {
        if (file != null && file.getParentFile() != null && (!file.getParentFile().exists() || !file.getParentFile().isDirectory())) {
            // 如果文件夹不存在
            createPath(file.getParentFile());
            file.getParentFile().mkdir();
        }
    }
    
    void saveData(String sku, String order){
    }
    
    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    
 // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On failure it only shows an error dialog and leaves the activity open without
            // purchasing.
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            // consume an owned item first; otherwise start the purchase
            for(int i= 0;i<skuList.size();i++)
            {
                // Only the first owned SKU in list order is consumed per query, and the requested
                // sku is not launched on that pass.
                if(inventory.hasPurchase(skuList.get(i))) {
                    Log.d(TAG, "We have gas. Consuming it.");
                    mHelper.consumeAsync(inventory.getPurchase(skuList.get(i)), mConsumeFinishedListener);
                    return;
                }
            }
            // orderid is passed as the developer payload, which the consume callback later stores
            // as iap_order.
            mHelper.launchPurchaseFlow(BillingActivity.this, sku, RC_REQUEST, mPurchaseFinishedListener, orderid );
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Only purchase state 0 is recorded; any other state, or a null purchase, leaves the
            // activity open and stores nothing.
            if (purchase != null && purchase.getPurchaseState() == 0) {
                
                if(kunlunDBmgr==null){
                    kunlunDBmgr=new GoogleIApDBManager(BillingActivity.this);                
                }
                
                // ivalue is chosen from the requested sku, not from the consumed purchase's SKU,
                // and the other four listed SKUs pass 0. For example,
                // com.nordanix.armedheroes.3400diamonds gives 999.
                int ivalue=0;
                if(sku.equals("com.nordanix.armedheroes.300diamonds"))
                    ivalue=99;
                if(sku.equals("com.nordanix.armedheroes.3400diamonds"))
                    ivalue=999;
                if(sku.equals("com.nordanix.armedheroes.18500diamonds"))
                    ivalue=4999;
                if(sku.equals("com.nordanix.armedheroes.37500diamonds"))
                    ivalue=9999;
                Kontagent.revenueTracking(ivalue, null);
                
                googleiapOrderListEntity orderlist=new googleiapOrderListEntity();
                orderlist.setsign(purchase.getSignature());
                orderlist.setorder(purchase.getDeveloperPayload());
                orderlist.setorgin(purchase.getOriginalJson());
                orderlist.setiaptime(String.valueOf(System.currentTimeMillis()));
            
                // Stored before the upload, so a failed upload leaves it for doUnFinishOrder.
                // REPLACE keys on the unique purchase JSON, so adding the same purchase again
                // replaces its row instead of making a second one.
                kunlunDBmgr.add(orderlist);
            
                sendOrderToServer(orderlist);
            
                finish();               
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            // Any failed result shows a toast and closes the activity.
            if (result.isFailure()) {
                Toast.makeText(BillingActivity.this.getApplicationContext(), 
                        "Error purchasing: " + result, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            
            // Only a purchase of the requested sku is consumed; any other SKU returns with the
            // activity still open.
            if (!purchase.getSku().equals(sku)) {
                return;
            }
            
            if (purchase.getSku().equals(sku)) {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
            
            return;
        }
    };
    /**
     * Resends every row of the order table in cursor order, making one upload per row. On an empty
     * table moveToFirst fails and isAfterLast is true, so the loop does not run.
     */
    private void doUnFinishOrder()
    {
        if(kunlunDBmgr!=null){
            
            Cursor cursor = kunlunDBmgr.queryOrderList();
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                String order_order=cursor.getString(cursor.getColumnIndex("iap_order"));
                String order_sign=cursor.getString(cursor.getColumnIndex("iap_sign"));
                String order_time=cursor.getString(cursor.getColumnIndex("iap_time"));
                String order_orgin=cursor.getString(cursor.getColumnIndex("iap_orgin"));
                
                googleiapOrderListEntity orderlist =new googleiapOrderListEntity();
                orderlist.setorder(order_order);
                orderlist.setiaptime(order_time);
                orderlist.setorgin(order_orgin);
                orderlist.setsign(order_sign);
                Log.d("iap","doUnFinishOrder");
                sendOrderToServer(orderlist);
                cursor.moveToNext();
            }
        }
        
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The launching intent must carry extras with sku and orderid, as BillingService supplies
        // them; without extras b is null and the next line throws.
        Bundle b = this.getIntent().getExtras();
        sku=b.getString("sku");
        orderid = b.getString("orderid");

        skuList.add("com.nordanix.armedheroes.300diamonds");
        skuList.add("com.nordanix.armedheroes.600diamonds");
        skuList.add("com.nordanix.armedheroes.950diamonds");
        skuList.add("com.nordanix.armedheroes.1600diamonds");
        skuList.add("com.nordanix.armedheroes.3400diamonds");
        skuList.add("com.nordanix.armedheroes.7000diamonds");
        skuList.add("com.nordanix.armedheroes.18500diamonds");
        skuList.add("com.nordanix.armedheroes.37500diamonds");
        
        // Must be set before any upload, since sendOrderToServer shows its dialog on billmain.
        billmain=this;
        
        // The app-specific public key used to verify purchase signatures.
        String base64EncodedPublicKey = secretKey;

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Toast.makeText(BillingActivity.this.getApplicationContext(), 
                                "Problem setting up in-app billing: " + result, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    // IAB is set up: resend pending orders, then query the inventory.
                    if(kunlunDBmgr==null){
                        kunlunDBmgr=new GoogleIApDBManager(BillingActivity.this);                
                    }
                    // Pending orders are resent before the inventory query, so earlier purchases
                    // reach the server before a new flow starts.
                    doUnFinishOrder();
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
    }

    /**
     * The helper gets the result first, and only requests it does not handle go on to the base
     * class.
     */
    @Override
    protected void
             onActivityResult(int requestCode, int resultCode, Intent data) {

            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
