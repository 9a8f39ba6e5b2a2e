/*
 * A plain mutable holder with no checks; every field stays null until its setter runs.
 */
package com.nordanix.armedheroes;

/**
 * A Google Play order kept until the pay server confirms it: the purchase JSON, its signature, the order id and the time.
 */
public class googleiapOrderListEntity {
    private String orgin;
    private String sign;
    private String order;
    private String time;

    public String getorgin() {
        return orgin;
    }

    public void setorgin(String orgin) {
        this.orgin = orgin;
    }

    public String getsign() {
        return sign;
    }

    public void setsign(String sign) {
        this.sign = sign;
    }

    public String getorder() {
        return order;
    }

    public void setorder(String order) {
        this.order = order;
    }

    public String gettime() {
        return time;
    }

    /**
     * The time's setter is named setiaptime, while its getter is gettime.
     */
    public void setiaptime(String time) {
        this.time = time;
    }
}
