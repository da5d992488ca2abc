/*
 * Runs each load request on the IntentService worker thread. It reads the named file into a fresh
 * map sized by the default cache size, and registers that map with AudioCacheService only after a
 * complete load. A volatile CancelSignal lets onDestroy, which runs on the main thread, stop a
 * load in progress. A cancelled load is reported but never registered.
 */
package com.welnerex.family;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into a new map, registers the map with AudioCacheService under the
 * file's name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private volatile CancelSignal task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String result, Intent intent) {
        Intent message = new Intent("com.welnerex.family.AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, such as the file name, lets receivers tell which request a
        // result answers.
        message.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.welnerex.family.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", intent);
            return;
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        CancelSignal signal = new CancelSignal();
        task = signal;
        try {
            map.load(this, filename, signal);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
            return;
        } finally {
            task = null;
        }
        // load returns without throwing when cancelled and leaves the map empty, so the signal has
        // to be checked here, before the map is registered.
        if (signal.isCancelled()) {
            broadcast("CANCELLED", intent);
            return;
        }
        AudioCacheService.putCacheMap(filename, map);
        broadcast("LOADED", intent);
    }

    @Override
    public void onDestroy() {
        CancelSignal signal = task;
        if (signal != null)
            signal.cancel();
        super.onDestroy();
    }
}
