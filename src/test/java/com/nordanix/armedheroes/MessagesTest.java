/*
 * Sends engine messages through DemoGLSurfaceView.nativeMessage and checks where each one lands.
 * The pay message starts BillingActivity; other messages report a level to Kontagent, open the
 * market page, ask PlayGames to sign in, or place an OperatorPay order. A record and stop pair
 * hands the recorded clip to the engine exactly once. MessageService is checked to post an
 * invitation that opens MainActivity, and to be started by the game when the "share" preferences
 * allow messages.
 */
package com.nordanix.armedheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorvito.armedwarriors.DemoGLSurfaceView;
import com.dorvito.armedwarriors.MessageService;
import com.google.playgames.PlayGames;
import com.kontagent.Kontagent;
import com.operatorpay.OperatorPay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class MessagesTest extends GameTestSupport {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the main looper after the message, so handling posted to the UI thread is done before
     * any assertion.
     */
    static void engineSays(int what, String message) {
        DemoGLSurfaceView.nativeMessage(what, message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googlePayMessageOpensTheBilling() {
        startGame();
        engineSays(580, "pay@order-7@com.nordanix.armedheroes.300diamonds");
        // Robolectric only records the started activity, so the test inspects its intent rather
        // than a running screen.
        Intent billing = shadowOf(app).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        // The pay text splits on '@' into the orderid and sku extras.
        assertEquals("com.nordanix.armedheroes.300diamonds", billing.getStringExtra("sku"));
        assertEquals("order-7", billing.getStringExtra("orderid"));
    }

    @Test
    public void engineMessagesReachTheServices() {
        startGame();
        // "levelup@12" is reported as the event level_up with level 12.
        engineSays(0x1771, "levelup@12");
        assertTrue(Kontagent.reported.contains("level_up {level=12}"));

        engineSays(998, "star");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.nordanix.armedheroes", market.getDataString());

        // PlayGames.asked is static and outlives earlier tests, so it is cleared to compare the
        // whole list.
        PlayGames.asked.clear();
        engineSays(996, "leaders");
        assertEquals("[sign-in]", PlayGames.asked.toString());
        // The sign-in fails here, and the player sees that failure as a toast.
        assertEquals("Google Play Games sign-in failed", ShadowToast.getTextOfLatestToast());

        engineSays(0xDD, "mo@order-9@10");
        // Everything after "mo@" is passed on as the order; the payment does not go through, hence
        // the "Not paid" toast.
        assertTrue(OperatorPay.orders.contains("order-9@10"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not paid"));
    }

    @Test
    public void recordingHandsTheClipToTheEngine() throws Exception {
        startGame();
        // Between record and stop the test writes temp.amr itself. On stop, the engine receives
        // those bytes, logged as a byte count and hex.
        engineSays(2, "record");
        FileOutputStream clip = new FileOutputStream(new File(resDir(), "temp.amr"));
        clip.write(new byte[] {1, 2, 3});
        clip.close();
        engineSays(3, "stop");
        assertTrue(engineLog().contains("nativeSendRecordData(3 bytes: 010203)"));

        // A second record and stop must not send another clip, so exactly one nativeSendRecordData
        // appears in this test's log.
        engineSays(2, "record");
        engineSays(3, "stop");
        assertEquals(1, engineLog().split("nativeSendRecordData").length - 1);
    }

    @Test
    public void messageServiceInvitesThePlayerBack() {
        // Creates the service directly and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.message_invite), shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // commit writes the preference before the game reads it. With isAlowMessage true, starting
        // the game must start MessageService.
        app.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isAlowMessage", true).commit();
        startGame();
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
