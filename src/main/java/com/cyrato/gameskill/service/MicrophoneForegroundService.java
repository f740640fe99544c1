/*
 * Keeps a foreground service of microphone type running with a low-importance notification,
 * controlled through the static start and stop helpers. Both helpers send an intent to the same
 * service that differs only in its action, and onStartCommand either tears the service down or
 * posts the notification and enters the foreground. The static running flag is set once
 * startForeground succeeds and cleared on stop or destroy, and it turns repeated start intents
 * into no-ops.
 */
package com.cyrato.gameskill.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.cyrato.gameskill.App;

import unnamed.AppLogger;
import unnamed.MipmapIds;

public class MicrophoneForegroundService extends Service {
    private static final String TAG = "MicForegroundSvc";
    private static final String EXTRA_STOP = "com.cyrato.gameskill.MIC_FG_STOP";
    private static final String EXTRA_START = "com.cyrato.gameskill.MIC_FG_START";

    private static final int FOREGROUND_ID = 2;

    public static volatile boolean running;

    /**
     * On O and later startForegroundService is needed, and it obliges onStartCommand to call
     * startForeground soon after; any failure to launch is only logged.
     */
    public static void start(Context context) {
        if (context == null) return;
        try {
            Intent i = new Intent(context, MicrophoneForegroundService.class)
                    .setAction(EXTRA_START);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        } catch (Throwable t) {
            AppLogger.warning(TAG, "start failed: " + t.getMessage());
        }
    }

    /**
     * Stopping goes through startService with the stop action rather than stopService, so
     * onStartCommand clears running and removes the notification itself.
     */
    public static void stop(Context context) {
        if (context == null) return;
        try {
            Intent i = new Intent(context, MicrophoneForegroundService.class)
                    .setAction(EXTRA_STOP);
            context.startService(i);
        } catch (Throwable t) {
            AppLogger.warning(TAG, "stop failed: " + t.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action and is handled as a start request.
        String action = intent == null ? null : intent.getAction();
        if (EXTRA_STOP.equals(action)) {
            AppLogger.info(TAG, "stop requested");
            running = false;
            // STOP_FOREGROUND_REMOVE also dismisses the notification before the service stops
            // itself.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Already in the foreground, so the notification is not rebuilt or posted again.
        if (running) {
            return START_NOT_STICKY;
        }
        Notification notification = buildNotification();
        try {
            // From Q the service type is passed explicitly, and it must match the foreground
            // service type declared for this service in the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FOREGROUND_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(FOREGROUND_ID, notification);
            }
            running = true;
            AppLogger.info(TAG, "microphone foreground service started");
        } catch (Throwable t) {
            // If entering the foreground throws, running stays false and the service stops itself.
            AppLogger.error(TAG, "startForeground failed", t);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag even when the service ends without a stop intent.
        running = false;
    }

    /**
     * Uses the application context rather than the service. The channel is created only while the
     * lookup returns null, so later calls reuse it, and the channel id is set only on O and later,
     * where channels exist.
     */
    public final Notification buildNotification() {
        Context appContext = App.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null
                    && manager.getNotificationChannel("CHANNEL_ID_VOICE_INPUT") == null) {
                NotificationChannel channel = new NotificationChannel(
                        "CHANNEL_ID_VOICE_INPUT",
                        "语音对讲",
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("AI 对讲麦克风录音");
                manager.createNotificationChannel(channel);
            }
        }

        Notification.Builder builder = new Notification.Builder(appContext)
                .setSmallIcon(MipmapIds.resourceId)
                .setContentTitle("AI 对讲")
                .setContentText("正在听你说话");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("CHANNEL_ID_VOICE_INPUT");
        }
        return builder.build();
    }
}
