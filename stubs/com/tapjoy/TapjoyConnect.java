/*
 * Stand-in for Tapjoy's SDK, the ad network's pay-per-engagement actions (outside code that this project
 * can't have): it keeps and logs each completed action; nothing is sent.
 */
package com.tapjoy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TapjoyConnect {

    public static final List<String> completed = Collections.synchronizedList(new ArrayList<String>());

    public static void actionComplete(String actionId) {
        completed.add(actionId);
        System.out.println("Tapjoy: action complete " + actionId);
    }
}
