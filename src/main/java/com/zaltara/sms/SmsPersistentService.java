package com.zaltara.sms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started service that runs in the foreground with an ongoing notification, so that the system
 * keeps it alive, and is restarted by the system (START_STICKY) if it is killed.
 */
public class SmsPersistentService extends Service {
    private static final String TAG = "PW_SmsPersistentService";

    private static final String CHANNEL_ID = "pw_persistent";
    private static final int NOTIFICATION_ID = 1;

    public static void start(Context context) {
        // A foreground start lets the boot and alarm receivers start it from the background.
        context.startForegroundService(new Intent(context, SmsPersistentService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "SMS service", NotificationManager.IMPORTANCE_LOW));

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("SMS service")
                .setContentText("Running")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        Log.d(TAG, "Service running in the foreground");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
