/*
 * The game's activity, with entry points for payments, Google Play Games, Tapjoy actions,
 * Kontagent events and store rating. Static members reach the running activity through main.
 * onCreate sets main before calling the base class, so code run during the base setup already
 * finds it.
 */
package com.nordanix.armedheroes;

import android.os.Bundle;
import android.widget.Toast;

import com.dorvito.armedwarriors.AlipayMessageHandler;
import com.dorvito.armedwarriors.BaseActivity;
import com.dorvito.armedwarriors.Bridge;
import com.google.playgames.PlayGames;
import com.kontagent.Kontagent;
import com.operatorpay.OperatorPay;
import com.tapjoy.TapjoyConnect;

import java.util.HashMap;

public class MainActivity extends BaseActivity {

    public static MainActivity main;

    // Tapjoy's pay-per-engagement actions
    static final String TAPJOY_ACTION_PPE = "ppe";
    static final String TAPJOY_ACTION_MISSION2 = "mission2";
    static final String TAPJOY_ACTION_KINGCITY = "kingcity";
    static final String TAPJOY_ACTION_QUICKLOGIN = "quicklogin";

    @Override
    public void onCreate(Bundle icicle) {
        main = this;
        super.onCreate(icicle);
        initBase(new AlipayMessageHandler());
    }

    public static void googleIap(String sku, String orderid) {
        // Uses the static main, so it needs onCreate to have run first.
        BillingService.getInstance().egGooglePlay(main, sku, orderid);
    }

    // operator (MO) pay of the order
    public void startSDKPayFlow(String order) {
        OperatorPay.pay(this, order, new OperatorPay.PayListener() {
            public void onPayResult(boolean paid, String message) {
                // Shows the pay result as a toast that starts with "Paid" or "Not paid", followed
                // by the SDK's message.
                Toast.makeText(MainActivity.this, (paid ? "Paid: " : "Not paid: ") + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void GooglePlayLogin() {
        PlayGames.signIn(main, new PlayGames.SignInListener() {
            public void onSignInFinished(boolean signedIn) {
                if (!signedIn) {
                    Toast.makeText(main, "Google Play Games sign-in failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void loadLeaderboard() {
        // When not signed in, this starts sign-in instead of showing anything; the player must ask
        // again after signing in.
        if (PlayGames.isSignedIn()) {
            PlayGames.showLeaderboards(main);
        } else {
            GooglePlayLogin();
        }
    }

    public static void loadAchievement() {
        if (PlayGames.isSignedIn()) {
            PlayGames.showAchievements(main);
        } else {
            GooglePlayLogin();
        }
    }

    public void tapjoyppeid() {
        // Each Tapjoy method reports one fixed action name as completed.
        TapjoyConnect.actionComplete(TAPJOY_ACTION_PPE);
    }

    public void mission2() {
        TapjoyConnect.actionComplete(TAPJOY_ACTION_MISSION2);
    }

    public void kingcity() {
        TapjoyConnect.actionComplete(TAPJOY_ACTION_KINGCITY);
    }

    public void quicklogin() {
        TapjoyConnect.actionComplete(TAPJOY_ACTION_QUICKLOGIN);
    }

    public void levelup(int level) {
        // Sends a level_up event with the level as a string; for example, level 5 becomes
        // {level=5}.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("level", String.valueOf(level));
        Kontagent.customEvent("level_up", params);
    }

    public void starRating() {
        // Opens this app's store page through its market URI, built from the package name.
        Bridge.openURL("market://details?id=" + getPackageName());
    }
}
