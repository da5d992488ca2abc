/*
 * Runs each save request on the IntentService worker thread, writing the map that
 * AudioCacheService holds under the request's file name back to that file. On Android O and later,
 * each start enters the foreground with a "saving" notification, which onDestroy removes. A
 * volatile CancelSignal lets onDestroy, on the main thread, stop a save before it writes.
 */
package com.welnerex.family;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file, in the
 * foreground, and reports SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private volatile CancelSignal task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcast(String result, Intent intent) {
        Intent message = new Intent("com.welnerex.family.AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back with the result, so receivers can match it to the request
        // they made.
        message.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the service must enter the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.welnerex.family.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no registered map there is nothing to write, so ERROR is reported.
        if (map == null) {
            broadcast("ERROR", intent);
            return;
        }
        CancelSignal signal = new CancelSignal();
        task = signal;
        try {
            map.save(this, filename, signal);
            // save returns quietly when cancelled, so the signal is what tells CANCELLED apart
            // from SAVED.
            broadcast(signal.isCancelled() ? "CANCELLED" : "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        } finally {
            task = null;
        }
    }

    @Override
    public void onDestroy() {
        CancelSignal signal = task;
        if (signal != null)
            signal.cancel();
        // Removes any notification that onStartCommand put up.
        stopForeground(true);
        super.onDestroy();
    }
}
