/*
 * Drives the game's Alipay path end to end. The engine sends message 0xDC with an "alipay@"
 * prefix. If the Alipay package is installed, the app binds its service, passes it the order text
 * that follows the prefix, and shows a progress dialog that the result closes. Without the
 * package, the player gets an alert naming Alipay and nothing is bound. ResultChecker is tested on
 * its own with two results: one with nothing to check, and one whose RSA sign does not verify.
 */
package com.nordanix.armedheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alipay.android.app.AlixPayStandIn;
import com.dorvito.armedwarriors.DemoGLSurfaceView;
import com.dorvito.armedwarriors.alipay.ResultChecker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AlipayTest extends GameTestSupport {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void orderGoesToAlipayWhoseResultClosesTheProgress() {
        PackageInfo alipayApp = new PackageInfo();
        alipayApp.packageName = "com.alipay.android.app";
        // Installing the package is what sends the game down the bind path; the second test leaves
        // it out.
        shadowOf(app.getPackageManager()).installPackage(alipayApp);
        AlixPayStandIn alipay = new AlixPayStandIn();
        // Routes the bind for the IAlixPay action to this AlixPayStandIn instance, whose orders
        // list the test then reads.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.alipay.android.app.IAlixPay").setPackage("com.alipay.android.app"),
                new ComponentName("com.alipay.android.app", "AlixPay"), alipay);
        startGame();
        // Remembered so the assertions can tell the new progress dialog apart from whatever
        // startGame left behind.
        Dialog before = ShadowDialog.getLatestDialog();

        DemoGLSurfaceView.nativeMessage(0xDC, "alipay@partner=\"1\"&out_trade_no=\"order-3\"");
        // Waits for two things: the order reaching the bound service, and the latest dialog
        // closing. Neither has happened when nativeMessage returns.
        waitUntil(() -> alipay.orders.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        // Only the text after "alipay@" is passed on, with its quotes intact.
        assertEquals("[partner=\"1\"&out_trade_no=\"order-3\"]", alipay.orders.toString());
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void withoutTheAlipayAppThePlayerIsTold() {
        startGame();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        DemoGLSurfaceView.nativeMessage(0xDC, "alipay@order-4");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Alipay"));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void resultSignatureIsChecked() {
        // Status 6001 with an empty result gives RESULT_NOTHING_TO_CHECK. Status 9000 with an RSA
        // sign that does not verify gives RESULT_CHECK_SIGN_FAILED.
        assertEquals(ResultChecker.RESULT_NOTHING_TO_CHECK,
                new ResultChecker("resultStatus={6001};memo={};result={}").checkSign());
        assertEquals(ResultChecker.RESULT_CHECK_SIGN_FAILED, new ResultChecker(
                "resultStatus={9000};memo={};result={partner=\"1\"&success=\"true\"&sign_type=\"RSA\"&sign=\"c2lnbg==\"}")
                .checkSign());
    }
}
