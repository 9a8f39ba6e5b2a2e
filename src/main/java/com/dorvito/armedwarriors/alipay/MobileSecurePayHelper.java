/*
 * Checks whether Alipay's secure payment app is installed. When it is not, shows a dialog asking
 * the player to install it and returns false.
 */
package com.dorvito.armedwarriors.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.nordanix.armedheroes.R;

/**
 * Detects Alipay's secure payment app, which the payment needs.
 */
public class MobileSecurePayHelper {

    static final String ALIPAY_PACKAGE = "com.alipay.android.app";

    private final Context context;

    public MobileSecurePayHelper(Context context) {
        this.context = context;
    }

    public boolean detectMobile_sp() {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed; the
            // returned info itself is not used.
            context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // context must be an Activity; the dialog is posted to its UI thread, so this check
            // can run on any thread.
            final Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    BaseHelper.showDialog(activity, activity.getString(R.string.newtip),
                            "Paying with Alipay needs Alipay's secure payment app. Please install it first.",
                            R.drawable.infoicon);
                }
            });
            return false;
        }
    }
}
