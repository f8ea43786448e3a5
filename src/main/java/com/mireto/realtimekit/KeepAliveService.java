/*
 * Keeps a meeting process running in the background by promoting a service to the foreground with
 * an ongoing notification. launch stores the notification text and channel in static volatile
 * fields, then starts the service with ACTION_START; onStartCommand reads those fields to create
 * the channel, build the notification and call startForeground. Because the fields are static, the
 * latest launch call decides what the notification shows. Every path through onStartCommand
 * returns START_NOT_STICKY, so the system is never asked to restart the service after it is
 * killed.
 */
package com.mireto.realtimekit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps an ongoing meeting alive with a
 * persistent notification.
 *
 *  - Launch / stop via {@link #launch(Context, String, String, String, String)} and
 *    {@link #stop(Context)} only
 *  - Stops itself on task removal
 */
public class KeepAliveService extends Service {

    private static final String TAG = "KeepAliveService";
    /**
     * A fixed id means a repeated startForeground replaces the same notification rather than
     * adding a second one.
     */
    private static final int NOTIFICATION_ID = 42002;

    /** Action that triggers the foreground start. */
    static final String ACTION_START = "com.mireto.realtimekit.KEEP_ALIVE_START";

    /**
     * Written by launch on the caller's thread and read in onStartCommand on the main thread;
     * volatile makes those writes visible there.
     */
    static volatile String sTitle  = "In a call";
    static volatile String sText   = "Tap to return to your meeting";
    static volatile String sChannelId   = "rtk_meeting";
    static volatile String sChannelName = "Ongoing Meeting";

    /** Starts the foreground service; null arguments fall back to defaults. */
    public static void launch(Context ctx, String title, String text,
                              String channelId, String channelName) {
        // The defaults match the field initialisers, so a null argument resets a value left by an
        // earlier launch instead of keeping it.
        sTitle       = title       != null ? title       : "In a call";
        sText        = text        != null ? text        : "Tap to return to your meeting";
        sChannelId   = channelId   != null ? channelId   : "rtk_meeting";
        sChannelName = channelName != null ? channelName : "Ongoing Meeting";
        Intent i = new Intent(ctx, KeepAliveService.class);
        i.setAction(ACTION_START);
        // From Android O a background start must use startForegroundService, which obliges the
        // service to call startForeground shortly after; older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    /** Stops the foreground service. */
    public static void stop(Context ctx) {
        // Stopping also removes the foreground notification; if the service is not running the
        // call has no effect.
        ctx.stopService(new Intent(ctx, KeepAliveService.class));
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Fire when the user swipes us out of the Recents card.
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No intent means nothing to start; do not ask to be restarted.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // Only ACTION_START promotes the service; an intent with any other action is accepted and
        // otherwise ignored.
        if (ACTION_START.equals(intent.getAction())) {
            // On Android O and above the channel must exist before a notification is posted on it;
            // creating a channel whose id already exists does not reset its importance.
            createNotificationChannel();
            Notification n = buildNotification();
            try {
                // From Q the foreground service types must be passed here; the three flags cover
                // the media playback, camera and microphone use of a call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, n,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } else {
                    startForeground(NOTIFICATION_ID, n);
                }
            } catch (RuntimeException e) {
                // startForegroundService() was already called in launch(), so
                // stopping cleanly is better than letting the OS crash the process.
                Log.e(TAG, "startForeground failed, stopping service: " + e.getMessage());
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound: bind requests get no interface.
        return null;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default importance shows the notification in the shade and status bar; vibration is
            // turned off for the channel.
            NotificationChannel ch = new NotificationChannel(
                    sChannelId,
                    sChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.enableVibration(false);
            NotificationManager nm = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            // If the notification service is unavailable, no channel is created.
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        // Tap-to-return launch intent
        Intent launch = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        // When the package has no launch activity, an empty intent is used so the notification
        // still gets a content intent.
        if (launch == null) launch = new Intent();
        PendingIntent pi;
        // From S a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used; older
        // versions use FLAG_UPDATE_CURRENT, which updates any existing PendingIntent for request
        // code 0 with this intent's extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Use the app's launcher icon as small icon and, if it is a bitmap,
        // as large icon.
        int appIconRes = android.R.mipmap.sym_def_app_icon;
        Bitmap appIconBitmap = null;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo =
                    pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The app's icon resource id becomes the small icon; if the lookup throws, the system
            // default icon set above is kept.
            appIconRes = appInfo.icon;
            Drawable d = appInfo.loadIcon(pm);
            // Only a BitmapDrawable gives a large icon; an adaptive or vector launcher icon leaves
            // it unset.
            if (d instanceof BitmapDrawable) {
                appIconBitmap = ((BitmapDrawable) d).getBitmap();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to load app icon: " + e.getMessage());
        }

        // Uses the channel id created just before; ongoing with auto-cancel off keeps the
        // notification from being swiped away or dismissed on tap, and
        // FOREGROUND_SERVICE_IMMEDIATE shows it at once instead of after the platform's short
        // delay for foreground notifications.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, sChannelId)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentTitle(sTitle)
                .setContentText(sText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pi)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setUsesChronometer(false)
                .setSmallIcon(appIconRes)
                .setForegroundServiceBehavior(
                        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        if (appIconBitmap != null) {
            b.setLargeIcon(appIconBitmap);
        }

        return b.build();
    }
}
