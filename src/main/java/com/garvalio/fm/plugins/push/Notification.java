package com.garvalio.fm.plugins.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Posts push messages as system notifications and passes push events on inside the app. */
public final class Notification {
    /** The in-app broadcast that PushApi listens to, with the extras "event" and "data". */
    public static final String ACTION = "com.garvalio.fm.plugins.push.EVENT";
    private static final String CHANNEL = "push";

    private Notification() {
    }

    /**
     * Posts a notification: title, description as its text, text when expanded. Tapping it starts
     * open, or the app's launcher when open is null.
     */
    public static void notification(Context context, String title, String description, String text, Intent open) {
        if (open == null) {
            open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new android.app.Notification.Builder(context, CHANNEL);
        } else {
            builder = new android.app.Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(description)
                .setStyle(new android.app.Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    public static void sendBroadcast(Context context, String event, String data) {
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName())
                .putExtra("event", event).putExtra("data", data));
    }
}
