/*
 * A started service that posts one notification inviting the player back; tapping it opens
 * MainActivity and dismisses the notification.
 */
package com.dorvito.armedwarriors;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.nordanix.armedheroes.MainActivity;
import com.nordanix.armedheroes.R;

/**
 * Invites the player back with a status-bar notification that opens the game.
 */
public class MessageService extends Service {

    static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.infoicon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.message_invite))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        // The system does not recreate the service after killing it. Reusing NOTIFICATION_ID
        // replaces an earlier invitation instead of adding a second one.
        return START_NOT_STICKY;
    }
}
