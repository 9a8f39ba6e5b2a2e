/*
 * Stand-in for Alipay's pay service (a billing service that this project can't have), bound as the phone would
 * bind it: it keeps and logs each order and answers unpaid.
 */
package com.alipay.android.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlixPayStandIn extends IAlixPay.Stub {

    public final List<String> orders = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Returns the same unpaid result for every order, where the real Alipay service takes the user
     * through payment.
     */
    public String Pay(String orderInfo) {
        orders.add(orderInfo);
        System.out.println("Alipay: order " + orderInfo + " not paid");
        return "resultStatus={6001};memo={The payment was not made.};result={}";
    }
}
