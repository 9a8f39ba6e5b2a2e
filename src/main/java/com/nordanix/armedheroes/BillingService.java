/*
 * Holds a single eager instance whose egGooglePlay starts BillingActivity, putting the sku and
 * orderid into the intent extras that its onCreate reads.
 */
package com.nordanix.armedheroes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BillingService {
    private static BillingService billingService = new BillingService();

    public static BillingService getInstance(){
        return billingService;
    }

    public void egGooglePlay(Context ctx,String sku,String orderid){
        Intent intent =new Intent(ctx,BillingActivity.class);
        Bundle b = new Bundle();
        b.putString("sku",sku);
        b.putString("orderid",orderid);
        intent.putExtras(b);
        ctx.startActivity(intent);
    }
}
