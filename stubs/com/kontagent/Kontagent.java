/*
 * Stand-in for the Kontagent analytics SDK (outside code that this project can't have): it keeps and logs
 * what the game reports; nothing is sent.
 */
package com.kontagent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Kontagent {

    public static final List<String> reported = Collections.synchronizedList(new ArrayList<String>());

    public static void revenueTracking(int value, Map<String, String> optionalParams) {
        report("revenue " + value + " " + optionalParams);
    }

    public static void customEvent(String eventName, Map<String, String> optionalParams) {
        report(eventName + " " + optionalParams);
    }

    private static void report(String event) {
        reported.add(event);
        System.out.println("Kontagent: " + event);
    }
}
