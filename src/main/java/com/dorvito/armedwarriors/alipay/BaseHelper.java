/*
 * Builds and shows the payment flow's dialogs: a progress dialog whose cancel goes to
 * BaseActivity.AlixOnCancelListener, and an alert with a single button.
 */
package com.dorvito.armedwarriors.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.dorvito.armedwarriors.BaseActivity;
import com.nordanix.armedheroes.R;

/**
 * The dialogs that the payments show.
 */
public class BaseHelper {

    public static ProgressDialog showProgress(Context context, String title, String message, boolean indeterminate,
            boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        // context must be an Activity, since it is cast here for the cancel listener.
        dialog.setOnCancelListener(new BaseActivity.AlixOnCancelListener((Activity) context));
        dialog.show();
        return dialog;
    }

    public static void showDialog(Activity context, String title, String message, int iconId) {
        // Must run on the UI thread. The confirm button has no listener, so it only dismisses the
        // dialog.
        new AlertDialog.Builder(context)
                .setIcon(iconId)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.newsure, null)
                .show();
    }
}
