/*
 * Stand-in for the mobile operator's pay (MO pay) SDK, a billing service that this project can't have:
 * it keeps and logs each order and answers that nothing was paid.
 */
package com.operatorpay;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OperatorPay {

    public interface PayListener {
        void onPayResult(boolean paid, String message);
    }

    public static final List<String> orders = Collections.synchronizedList(new ArrayList<String>());

    public static void pay(Activity activity, String order, PayListener listener) {
        orders.add(order);
        System.out.println("Operator pay: " + order);
        listener.onPayResult(false, "operator pay is not available");
    }
}
