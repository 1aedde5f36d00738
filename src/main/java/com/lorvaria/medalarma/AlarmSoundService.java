/*
 * Rings a medication alarm as a started foreground service. Each start shows or refreshes one
 * notification, built from the start intent's medication extras, and begins a looping alarm-stream
 * sound only if none is playing. A start carrying the stop action releases the player, removes the
 * notification and ends the service, and onDestroy releases the player as well.
 */
package com.lorvaria.medalarma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

/**
 * Rings a medication alarm: a foreground service with a full-screen notification that loops
 * R.raw.alarm until it is started with ACTION_STOP_ALARM or destroyed.
 */
public class AlarmSoundService extends Service {

    public static final String ACTION_STOP_ALARM = "com.lorvaria.medalarma.ACTION_STOP_ALARM";
    private static final String CHANNEL_ID = "med_alarm_channel";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Null whenever nothing rings. startPlayer sets it and stopPlayer clears it, which is how
     * repeated starts avoid a second sound.
     */
    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop branch returns before startForeground, so a stop never posts a notification.
        if (intent != null && ACTION_STOP_ALARM.equals(intent.getAction())) {
            stopPlayer();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs on every start with a fixed notification ID, so a later start replaces the shown
        // text with the newer intent's. START_NOT_STICKY means the service is not restarted after
        // its process is killed.
        startForeground(NOTIFICATION_ID, buildNotification(intent));
        if (player == null) {
            startPlayer();
        }
        return START_NOT_STICKY;
    }

    private Notification buildNotification(Intent intent) {
        String name = extra(intent, "med_name", "Medicamento");
        // Example: "500 mg", "08:00" and "Con agua" give "500 mg 08:00 Con agua". trim removes the
        // spaces left by empty end fields, but an empty middle field leaves a double space.
        String details = (extra(intent, "med_dosage", "") + " " + extra(intent, "med_time", "")
                + " " + extra(intent, "med_instructions", "")).trim();

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.putExtra("from_native_alarm", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every alarm; both
        // a tap and the full-screen launch open MainActivity flagged from_native_alarm.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        // Channels exist from API 26, and creating one that already exists is allowed, so this
        // runs on each start. Older versions take the priority from the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Alarmas de medicación",
                    NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX);
        }
        return builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(name)
                .setContentText(details)
                .setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setFullScreenIntent(contentIntent, true)
                .build();
    }

    private void startPlayer() {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // The URI names the raw resource by its numeric ID within this package.
            player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm));
            player.setLooping(true);
            // A synchronous prepare of a local resource. Any failure here or earlier releases the
            // half-built player, so player is null again and the next start retries.
            player.prepare();
            player.start();
        } catch (Exception e) {
            stopPlayer();
        }
    }

    private void stopPlayer() {
        if (player != null) {
            try {
                // stop can throw in some player states; that is ignored so release still runs.
                player.stop();
            } catch (Exception ignored) {}
            player.release();
            player = null;
        }
    }

    /**
     * Tolerates a null intent as well as a missing extra.
     */
    private static String extra(Intent intent, String key, String fallback) {
        String value = intent != null ? intent.getStringExtra(key) : null;
        return value != null ? value : fallback;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
