/*
 * Keeps a cache of downloaded audio items for one active cache file, drives the worker services
 * that download items and load or save cache files, and relays their results as local broadcasts.
 * Requests arrive through the controller methods of a bound client or as start intents in
 * onStartCommand. Each request starts FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater with an intent, and their replies come back as local broadcasts to the four
 * receivers registered in onCreate. The receivers update item states in the current AudioCacheMap,
 * the pending-download set and the foreground count, and re-broadcast the outcome under AudioCache
 * actions. Maps are shared by file name through a static registry, and a save is started only
 * after the map is put there, since the saver intent carries just the name.
 */
package com.welnerex.family;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A client that binds gets a ServiceBinder wrapping this instance, so the public methods below are
 * the bound API, while onStartCommand offers the same download, delete, load and save requests as
 * start intents.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Obtained in onCreate and used by the PROGRESS handler to repost the foreground notification
     * under the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Created on first use and then reused, so enqueueDownload and each PROGRESS update only
     * change the text and progress of this one builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so none of them can run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered once in onCreate and unregistered and set to null in
     * onDestroy; the null checks in onCreate keep an instance from registering the same receiver
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads that showForegroundNotification counted and that have not yet finished,
     * been cancelled or failed. Each finish handler lowers it and clamps it at zero, and reaching
     * zero triggers saveIfChanged followed by stopForeground.
     */
    private int foregroundCount;
    /**
     * Name of the cache file whose save is running, or "" when none runs. startSave uses it to
     * skip a second save of the same name, and the saver receiver ignores replies for any other
     * name.
     */
    private String savingFileName;
    /**
     * Name of the cache file being loaded by loadFile, or "" when idle; loader replies for other
     * names are ignored, and a load of the same name is not started twice.
     */
    private String loadingFileName;
    /**
     * Keys whose downloads are running. The set is created on the first add and set back to null
     * by every removal that empties it, so null and empty mean the same thing to
     * isPendingDownload.
     */
    private Set<String> pendingDownloads;


    /**
     * Given to every AudioCacheMap this service creates or adopts, and turns the map's delete
     * results into DELETED or ERROR broadcasts. Field initializers run in textual order, so this
     * field must stay above cacheMap, whose initializer passes it to the constructor.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the active map, and to maps adopted from the registry, so that every item state
     * change stamps lastChangeTime, goes out as a STATUS_CHANGE broadcast with the state's enum
     * name and the key, and reaches the outside listener when one is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // This stamp is what hasUnsavedChanges compares against lastSaveTime, so any state
            // change marks the cache as needing a save.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.welnerex.family.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.welnerex.family.extra.STATUS", state.name());
            intent.putExtra("com.welnerex.family.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Created together with the service object, with the delete callback but no status listener;
     * onCreate attaches statusListener, so state changes made before onCreate are not broadcast.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Name of the cache file the active map belongs to; "" until setCurrentFile is called, and
     * stamped into each download request so the downloader receiver can tell which cache a reply
     * is for.
     */
    private String currentFileName = "";
    /**
     * A cache file to load once the running save ends; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that same name.
     */
    private String pendingFileName = "";
    /**
     * Outside listener that statusListener calls after broadcasting each change; nothing happens
     * when it is null.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Set only by the saver receiver on SAVED, to saveStartTime, so a change stamped while that
     * save ran stays newer.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Taken in startSave just before the saver starts; it becomes lastSaveTime only when the
     * matching SAVED reply arrives.
     */
    private long saveStartTime;

    /**
     * Static, so registered maps outlive a service instance and can be reused by a later one,
     * which is why switchCache reattaches this instance's callbacks. It is created lazily by
     * putCacheMap, so readers check for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The size value passed to the constructor of every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Records in the private preferences file "AudioCacheService" that a cache file could not be
     * found or was merged away, so loadAndMerge never asks the loader for it again. Null or empty
     * names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        // The flag key is the file name with a "notfound_" prefix, the same key loadAndMerge
        // reads; apply writes it in the background.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Makes the map registered under filename the active one. If none is registered yet, a new
     * map is installed right away, holding the items of the map being left when merging is asked
     * for, and the file is read in the background; its items arrive later through the loader's
     * LOADED broadcast. An existing map gets this service's callbacks again,
     * because a map taken from the shared registry may still point at listeners from an earlier
     * instance.
     */
    private void switchCache(final String filename, final boolean mergeOldAndNew) {
        // A null result means no map was ever registered under this name, so a fresh one is
        // installed and the file is loaded.
        final AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // The old map is held here because the field is replaced on the next line and merging
            // still needs its items.
            final AudioCacheMap oldCache = cacheMap;
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (mergeOldAndNew && oldCache != null)
                cacheMap.mergeFrom(oldCache);
            // The constructor already got the delete callback, so only the status listener has to
            // be attached.
            cacheMap.statusListener = statusListener;
            // Registering before the load starts means a LOADED reply for this name later finds
            // this map through getCacheMap and takes the else branch.
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteCallback = deleteListener;
            newCache.statusListener = statusListener;
            // The identity check keeps a map from merging into itself when the registered map is
            // already the active one.
            if (mergeOldAndNew && cacheMap != null && newCache != cacheMap)
                newCache.mergeFrom(cacheMap);
            cacheMap = newCache;
        }
        // Set in both branches only after cacheMap is replaced, so currentFileName and cacheMap
        // always describe the same cache afterwards.
        currentFileName = filename;
    }

    /**
     * Both times come from System.currentTimeMillis(). Every status change moves lastChangeTime,
     * and only a SAVED broadcast for the file being saved moves lastSaveTime, to the time that
     * save started. So a change made during a save still counts as unsaved once that save
     * finishes.
     */
    private boolean hasUnsavedChanges() {
        // Example: a save starts at 100, an item changes at 150 and SAVED arrives at 200;
        // lastSaveTime becomes 100, and 150 > 100 keeps the cache marked unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts AudioCacheSaver for one cache file. Null or empty names and null maps are ignored.
     * Only one save per name runs at a time, but a save for a different name replaces
     * savingFileName, so only replies for the latest name are then accepted.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }

        // A save of this name is already running; starting another would only repeat it, and its
        // SAVED reply will update lastSaveTime.
        if (filename.equals(savingFileName)) {
            return;
        }

        final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The saver intent carries only the name, so the map is put into the shared registry under
        // that name first.
        AudioCacheService.putCacheMap(filename, map);
        intent.putExtra("com.welnerex.family.extra.FILENAME", filename);
        // Recorded before the service starts so a reply arriving at any later point is matched
        // against this name.
        savingFileName = filename;
        // Changes stamped after this moment will still count as unsaved after this save completes.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat calls startForegroundService on Android 8.0 and later and startService on
        // older versions.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Saves the current file only if an item changed since the start of the last completed save;
     * startSave then returns early if currentFileName is still "".
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges())
            return;
        startSave(currentFileName, cacheMap);
    }

    /**
     * Registers a map under a file name, or removes the entry when map is null; null or empty
     * names are ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;

        // The registry is created on the first put, so getCacheMap returns null until then.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, and for names never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    @Override
    public String getCacheFolder() {
        // Returns "" once onDestroy has cleared cacheMap.
        return cacheMap != null ? cacheMap.getCacheDir() : "";
    }

    /**
     * Adding a key twice leaves one entry, because the set holds each key once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A null key counts as not pending, so enqueueDownload reaches its own null check.
     */
    boolean isPendingDownload(String key) {
        if (pendingDownloads == null || key == null) {
            return false;
        }
        return pendingDownloads.contains(key);
    }

    /**
     * Announces that a cache file's items are now in the active map, after a normal load or a
     * background merge.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welnerex.family.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnerex.family.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast carrying a readable message, with the item's key in the FILE extra.
     */
    void broadcastErrorMessage(String filename, String err) {
        Intent intent = new Intent();
        intent.setAction("com.welnerex.family.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnerex.family.extra.ERROR_MESSAGE", err);
        intent.putExtra("com.welnerex.family.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload when the file for the key already exists on disk and no download is
     * needed.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.welnerex.family.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnerex.family.extra.FROM_URI", url);
        intent.putExtra("com.welnerex.family.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast without a message and with an empty FILE extra, used when a load, save or
     * download fails without detail.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welnerex.family.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnerex.family.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, with the cache file name in FILENAME.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welnerex.family.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnerex.family.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download finishes, either directly from the downloader reply or after the
     * updater has recorded it in another cache file.
     */
    void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.welnerex.family.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnerex.family.extra.FROM_URI", url);
        intent.putExtra("com.welnerex.family.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file is removed, by the map's delete callback or by deleteCachedFile.
     */
    void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.welnerex.family.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnerex.family.extra.FROM_URI", url);
        intent.putExtra("com.welnerex.family.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds the notification on the "audio_cache" channel that onCreate creates. setOnlyAlertOnce
     * keeps the many progress updates from alerting again, and setOngoing keeps the user from
     * swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder
                    = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call adds one to foregroundCount and reposts the single notification id, so several
     * running downloads share one foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind, and each wraps this same service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, notification channel, cache directory and the four receivers;
     * every other method relies on broadcastManager and notificationManager assigned here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NetworkUtil.setContext(this);
        // The audio cache directory is the subfolder "audio" of the app's cache directory, set
        // through a static call on AudioCacheMap before any map is used.
        AudioCacheMap.setCacheDir(new File(getCacheDir(), "audio").getPath());

        // Notification channels exist only from Android 8.0; the channel has low importance, is
        // hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelAudio = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channelAudio.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channelAudio.setShowBadge(false);
            channelAudio.enableLights(false);
            channelAudio.enableVibration(false);
            notificationManager.createNotificationChannel(channelAudio);
        }

        // The shared EMPTY marker is replaced by a map of this instance, so the status listener
        // below is never attached to that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // From here on, every state change in the active map produces STATUS_CHANGE broadcasts.
        cacheMap.statusListener = statusListener;

        // Listens for FileDownloader results; all of them must carry the default category, which
        // matches what the filter adds.
        if (downloaderReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.welnerex.family.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welnerex.family.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welnerex.family.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welnerex.family.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welnerex.family.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnerex.family.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welnerex.family.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welnerex.family.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh receiver starts with no save in flight, so startSave's duplicate check
                // begins from "".
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnerex.family.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welnerex.family.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welnerex.family.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welnerex.family.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is in flight, so loadFile's duplicate check begins from "".
                loadingFileName = "";
            }
        }

        // The updater replies after recording a download in a cache file other than the current
        // one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnerex.family.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welnerex.family.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welnerex.family.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Handles FileDownloader replies. A reply is used when it names the current cache file or its
     * key exists in the active map; any other reply is ignored, except DOWNLOADED, which is also
     * passed to the updater for its own cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // enqueueDownload stamps currentFileName into this extra, so after a switch to another
            // file the replies for older requests are no longer current.
            String filename = intent.getStringExtra("com.welnerex.family.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = filename != null && filename.equals(currentFileName);

            if ("com.welnerex.family.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.welnerex.family.extra.FROM_URI");
                // A reply for another cache file is still applied when the same key is in the
                // active map.
                if (uri == null || uri.length() <= 0 || (!isCurrentCache && !cacheMap.containsItem(uri)))
                    return;

                final String path = intent.getStringExtra("com.welnerex.family.extra.TO_PATH");
                cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);

                // Marks the key pending, so a later DOWNLOADED, CANCELLED or ERROR reply releases
                // it and enqueueDownload does not queue it a second time.
                addPendingDownload(uri);

                // Re-sent under the AudioCache action with the same source and target extras, so
                // clients need only listen to this service.
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.welnerex.family.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.welnerex.family.extra.FROM_URI", uri);
                downloadingIntent.putExtra("com.welnerex.family.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloadingIntent);

                return;
            }

            if ("com.welnerex.family.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.welnerex.family.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                // The same test as the other handlers, but without returning early, because the
                // updater step below still has to run for other files.
                if (isCurrentCache || cacheMap.containsItem(uri)) {
                    final String path = intent.getStringExtra("com.welnerex.family.extra.TO_PATH");
                    cacheMap.setComplete(uri, true);
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

                    final boolean autoPlay = intent.getBooleanExtra("com.welnerex.family.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired only when AUTOPLAY is true; a
                    // CanceledException means its sender cancelled it, and the download itself is
                    // still recorded.
                    if (autoPlay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.welnerex.family.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }

                    // Read before the removal below, since isPendingDownload would always be false
                    // afterwards.
                    boolean wasPending = isCurrentCache || isPendingDownload(uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(uri, path);

                    // Example: two downloads are enqueued, so the count is 2; the first DOWNLOADED
                    // lowers it to 1 and the notification stays; the second lowers it to 0, saves
                    // if needed and removes the notification.
                    if (wasPending) {
                        foregroundCount--;
                        // The clamp keeps the count at zero when a reply arrives for a download
                        // that showForegroundNotification did not count.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download stamped with another cache file is recorded there by the updater,
                // even when the step above has also applied it to the active map.
                if (!isCurrentCache) {
                    // the download belongs to another cache file, let the updater record it there
                    final String path = intent.getStringExtra("com.welnerex.family.extra.TO_PATH");
                    // The extra may be missing; enqueueUpdateDownloadedFile returns at once for a
                    // null or empty name, key or path.
                    enqueueUpdateDownloadedFile(filename, uri, path, intent);
                }

                return;
            }

            // Progress only changes the notification; item states and counts are left as they are.
            if ("com.welnerex.family.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.welnerex.family.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!isCurrentCache && !cacheMap.containsItem(uri)))
                    return;


                final long progressBytes = intent.getLongExtra("com.welnerex.family.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.welnerex.family.extra.TOTAL_BYTES", 0);
                final String path = intent.getStringExtra("com.welnerex.family.extra.TO_PATH");
                // The notification shows the part after the last '/', or after the last '\' when
                // there is no '/': "/x/audio/a1.mp3" gives "a1.mp3", a path with no separator is
                // shown whole, and a null path shows "".
                String displayName = "";
                if (path != null) {
                    displayName = path;
                    int filenamePosition = path.lastIndexOf('/');
                    if (filenamePosition < 0) {
                        filenamePosition = path.lastIndexOf('\\');
                    }
                    if (filenamePosition >= 0) {
                        displayName = displayName.substring(filenamePosition + 1);
                    }
                }

                Notification note = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Uses the id passed to startForeground, so the foreground notification is updated
                // in place.
                notificationManager.notify(R.id.audio_download_notification, note);
                return;
            }

            // CANCELLED sets the item state and releases the pending key and foreground count as
            // DOWNLOADED does, but sends no DOWNLOADED broadcast.
            if ("com.welnerex.family.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.welnerex.family.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!isCurrentCache && !cacheMap.containsItem(uri)))
                    return;

                cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);

                // The count is lowered only for the current cache or a pending key, matching the
                // rule the DOWNLOADED branch uses.
                if (isCurrentCache || isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            // ERROR sets the item state, relays an AudioCache ERROR and then releases the pending
            // key and the foreground count as the other branches do.
            if ("com.welnerex.family.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.welnerex.family.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!isCurrentCache && !cacheMap.containsItem(uri)))
                    return;

                cacheMap.setState(uri, CacheItem.CacheState.ERROR);

                // A non-empty downloader message is sent on in the broadcast built below;
                // otherwise broadcastError sends one with an empty FILE extra.
                String errorMessage = intent.getStringExtra("com.welnerex.family.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.welnerex.family.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.welnerex.family.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                if (isCurrentCache || isPendingDownload(uri)) {


                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Saves the active map under the given name, whatever file the map was loaded from, and does
     * not check for changes first.
     */
    private void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for a cache file unless the name is null, empty or already loading.
     * The reply clears loadingFileName on FILE_NOT_FOUND, CANCELLED, ERROR, or on LOADED for the
     * current file.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
            return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.welnerex.family.extra.FILENAME", filename);
        // Recorded before the service starts, so a reply arriving at any later point is matched
        // against this name.
        loadingFileName = filename;
        startService(intent);

        // Starting the load fulfils a deferred request for the same name, so it is not started
        // again when a save ends.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Handles AudioCacheSaver replies for the name in savingFileName only. Each accepted outcome,
     * success or not, clears savingFileName and then starts any deferred load.
     */
    public class  AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.welnerex.family.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String savedFileName = intent.getStringExtra("com.welnerex.family.extra.FILENAME");
                if (savedFileName  == null || !savedFileName.equals(savingFileName)) {
                    return;
                }
                // Uses the save's start time, not the current time, so changes made while it ran
                // still count as unsaved.
                lastSaveTime = saveStartTime;
                final Intent intentBroadcast = new Intent();
                intentBroadcast.setAction("com.welnerex.family.AudioCache.broadcast.SAVED");
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra("com.welnerex.family.extra.FILENAME", savedFileName);
                broadcastManager.sendBroadcast(intentBroadcast);
                savingFileName = "";
                // Also cleared here because loadFile returns early when that name is already
                // loading and then leaves pendingFileName set.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadFile(pendingFileName);
                    pendingFileName = "";
                }

                return;
            }

            if ("com.welnerex.family.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.welnerex.family.extra.FILENAME");
                if (filename  == null || !filename.equals(savingFileName)) {
                    return;
                }
                // Relayed under the AudioCache CANCELLED action with the file name.
                broadcastCancelled(filename);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadFile(pendingFileName);
                    pendingFileName = "";
                }

                return;
            }

            if ("com.welnerex.family.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.welnerex.family.extra.FILENAME");
                if (filename  == null || !filename.equals(savingFileName)) {
                    return;
                }
                // lastSaveTime is not moved, so the changes still count as unsaved and the next
                // saveIfChanged tries again.
                broadcastError();
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadFile(pendingFileName);
                    pendingFileName = "";
                }

                return;
            }
        }

    }

    /**
     * Handles AudioCacheLoader replies. A reply flagged MERGE_AND_DELETE comes from loadAndMerge
     * and is folded into the active cache; an unflagged one is applied only if it is for the
     * current file.
     */
    public class  AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.welnerex.family.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean updated = false;
                final String loadedFileName = intent.getStringExtra("com.welnerex.family.extra.FILENAME");
                if (loadedFileName == null || loadedFileName.length() <= 0)
                    return;

                // The loader returns the flag loadAndMerge set, which tells a merge apart from a
                // normal load.
                final boolean isBackgroundMerge = intent.getBooleanExtra("com.welnerex.family.extra.MERGE_AND_DELETE", false);
                if (isBackgroundMerge && loadedFileName.length() > 0 && !loadedFileName.equals(currentFileName)) {

                    // The loaded items are looked up in the registry by name; with no entry
                    // nothing is merged and the reply is dropped, because the normal-load branch
                    // below excludes merges.
                    final AudioCacheMap loadedMap = getCacheMap(loadedFileName);
                    if (loadedMap != null) {
                        if (loadedMap != null) {
                            loadedMap.deleteCallback = deleteListener;
                            loadedMap.statusListener = statusListener;
                            // The active map's items go into the loaded map, which then becomes
                            // active and is registered under currentFileName, so the merged
                            // content is saved under the current name.
                            if (loadedMap != cacheMap && cacheMap != null) {
                                loadedMap.mergeFrom(cacheMap);
                            }
                            cacheMap = loadedMap;
                            putCacheMap(currentFileName, cacheMap);
                        }

                        // getFileStreamPath resolves the name in the app's internal files
                        // directory; the merged file is deleted in the background and the result
                        // is not used.
                        File fileObject = getFileStreamPath(loadedFileName);
                        final String path = fileObject.getAbsolutePath();
                        if (fileObject.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean success) {
                                    // result is ignored
                                }
                            }).execute(path);
                        }

                        final String filename = loadedFileName;
                        // Flagging the merged name stops loadAndMerge from requesting it again
                        // after its file is gone.
                        markNotFound(AudioCacheService.this, filename);
                        if (filename.length() > 0 && cacheMaps != null) {
                            // Removes the merged file's own registry entry; the map stays
                            // registered under currentFileName.
                            cacheMaps.remove(filename);
                        }

                        // Counts as a change, so the next saveIfChanged writes the merged items to
                        // the current file.
                        lastChangeTime = System.currentTimeMillis();
                        updated = true;
                    }
                }

                if (updated) {
                    broadcastLoaded(loadedFileName);
                    return;
                }

                // A normal load is applied only while its file is still current; a reply for a
                // file left in the meantime is dropped.
                if (!isBackgroundMerge && loadedFileName.equals(currentFileName)) {
                    // If the registry now holds a different map under this name, the active items
                    // are merged into it before it becomes active; if it is the active map, only
                    // the callbacks are reattached.
                    switchCache(loadedFileName, true);

                    if (loadedFileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // Marks the merged result as unsaved, so it is written back by the next
                    // saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(loadedFileName);

                    // Cleared last, so loadFile accepts a new request for this name only after the
                    // result has been applied and announced.
                    loadingFileName = "";

                    return;
                }
                return;
            }


            // A missing file during a merge is flagged so it is not asked for again; for the load
            // in flight it is reported as a generic error.
            if ("com.welnerex.family.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.welnerex.family.extra.FILENAME");

                final boolean isBackgroundMerge = intent.getBooleanExtra("com.welnerex.family.extra.MERGE_AND_DELETE", false);
                if (isBackgroundMerge) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";

                    return;
                }
                return;
            }

            // Only the cancellation of the load in flight is relayed; it also clears
            // loadingFileName.
            if ("com.welnerex.family.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.welnerex.family.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            // Merge errors are dropped without setting the not-found flag, so a later loadAndMerge
            // may try the same file again.
            if ("com.welnerex.family.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.welnerex.family.extra.FILENAME");

                final boolean isBackgroundMerge = intent.getBooleanExtra("com.welnerex.family.extra.MERGE_AND_DELETE", false);
                if (isBackgroundMerge) {
                    return;
                }

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";

                    return;
                }
                return;
            }
        }

    }

    /**
     * Switches the active cache to another file. The same name does nothing. With no current file
     * yet, the items gathered so far are merged into the new file's map. Otherwise the old map is
     * registered and saved under its name, then the new file's map replaces it without a merge.
     */
    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFileName)) {
                return;
            }
            if (currentFileName != null && currentFileName.length() > 0) {
                // The old map is registered under its name before the switch, because the save
                // reads it by name while cacheMap moves on to the new file.
                putCacheMap(currentFileName, cacheMap);
                // This save runs even when nothing changed since the last save.
                saveFile(currentFileName);
            } else {
                switchCache(filename, true);

                return;
            }
        }

        // Also reached when cacheMap is null after onDestroy; no merge is done then.
        switchCache(filename, false);
    }

    /**
     * A key already pending returns true without raising the foreground count again. The
     * foreground notification is shown after the remaining checks, so only a call that starts a
     * download adds one to foregroundCount.
     */
    public boolean enqueueDownload(final String key, final boolean overwrite, final boolean autoPlay,
                                   final PendingIntent autoPlayPendingIntent) {
        // This check runs before the null and empty checks; isPendingDownload returns false for a
        // null key, so such a key still reaches them.
        if (isPendingDownload(key)) {
            return true;
        }

        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }

        // Unless overwriting, a key whose recorded file still exists becomes READY without a
        // download; if the file is missing from disk, it is downloaded again.
        if (!overwrite && cacheMap.hasFile(key)) {
            final String path = cacheMap.getFilePath(key);
            if (new File(path).exists()) {
                cacheMap.setState(key, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        // The network is checked before the foreground notification, so a refused request never
        // raises foregroundCount.
        if (!NetworkUtil.isAvailable()) {
            return false;
        }

        // Foreground is started before the downloader service, so the count is already raised when
        // its first reply arrives.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // The directory is created and a new file name is assigned before the path is read, so the
        // target path points into an existing folder.
        cacheMap.setState(key, CacheItem.CacheState.QUEUED);
        new File(cacheMap.getCacheDir()).mkdirs();
        cacheMap.setFileName(key, cacheMap.createFileName(key));
        final String path = cacheMap.getFilePath(key);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.welnerex.family.extra.FROM_URI", key);
        intent.putExtra("com.welnerex.family.extra.TO_PATH", path);
        intent.putExtra("com.welnerex.family.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.welnerex.family.extra.AUTOPLAY", autoPlay);
        // The downloader receiver compares this stamp with currentFileName to decide whether a
        // reply belongs to the active cache.
        intent.putExtra("com.welnerex.family.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.welnerex.family.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayPendingIntent != null) {
            intent.putExtra("com.welnerex.family.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
        }
        // The downloader is always sent false here; the overwrite argument only decides whether
        // the existing-file check above is skipped.
        intent.putExtra("com.welnerex.family.extra.OVERWRITE", false);


        ArrayList<String> prohibitedMimeTypeList = new ArrayList<String>();
        prohibitedMimeTypeList.add("text/html");

        intent.putStringArrayListExtra("com.welnerex.family.extra.UNACCEPTABLE_MIME_TYPES",
                prohibitedMimeTypeList);
        startService(intent);

        // The key becomes pending only after the request was sent, which is the last step of an
        // accepted download.
        addPendingDownload(key);

        return true;
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public boolean download(final String key) {
        return enqueueDownload(key, false, false, null);
    }


    /**
     * Returns false when there is no map, no key, no network or no recorded file for the key.
     * Otherwise it returns true at once, and the outcome of deleting an existing file arrives
     * later through a DELETED or ERROR broadcast.
     */
    public boolean deleteCachedFile(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!NetworkUtil.isAvailable()) {
            return false;
        }

        if (!cacheMap.hasFile(key)) {
            return false;
        }

        final String path = cacheMap.getFilePath(key);
        // A recorded file with an empty path is treated as handled: the method returns true
        // without changing the item.
        if (path != null && path.length() > 0) {
            File fileObj = new File(path);
            if (fileObj.exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onFileDeleted(boolean success) {
                        // On success the item is marked incomplete and READY, so a later download
                        // fetches it again.
                        if (success) {
                            cacheMap.setComplete(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so only the item is reset, synchronously and without a
                // DELETED broadcast.
                cacheMap.setComplete(key, false);
                cacheMap.setState(key, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled; the CANCEL request carries the key, a
     * timestamp and the current file name, and its result arrives as a downloader CANCELLED reply.
     */
    @Override
    public void cancelDownload(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return;
        }

        CacheItem.CacheState state = cacheMap.getState(key);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }

        Intent intent = new Intent("com.welnerex.family.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.welnerex.family.extra.FROM_URI", key);
        intent.putExtra("com.welnerex.family.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.welnerex.family.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * The setters below all act on the active map and do nothing once onDestroy has cleared it.
     */
    public  void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public  void setItemComplete(String key, boolean complete) {
        if (cacheMap != null) {
            cacheMap.setComplete(key, complete);
        }
    }

    public void setItemProgressState(String key, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(key, progress, state);
        }
    }

    /**
     * The getters below answer from the active map, falling back to false, "" or CacheItem.empty()
     * when there is none.
     */
    public boolean hasFile(final String key) {
        return cacheMap != null && cacheMap.hasFile(key);
    }

    public String getFileName(final String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    public  String getFilePath(final String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public CacheItem getCacheItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    public boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.containsItem(key);
        }

        return false;
    }

    /**
     * Asks the loader to read another cache file flagged MERGE_AND_DELETE, so the loader receiver
     * merges its items into the active map and deletes that file. Names flagged not-found and the
     * current file are skipped.
     */
    public void loadAndMerge(final String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs
                    = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (filename.length() <= 0 || (prefs != null && prefs.getBoolean("notfound_" + filename, false))) {
                return;
            }
            if (filename.equals(currentFileName)) {
                // it is not really necessary to merge into itself
                return;
            }
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.welnerex.family.extra.FILENAME", filename);
            // No loadingFileName is set for a merge, so it neither blocks nor is blocked by a
            // normal loadFile.
            intent.putExtra("com.welnerex.family.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file that is not active;
     * null or empty names, keys or paths are ignored.
     */
    private void enqueueUpdateDownloadedFile(final String cacheFilename, final String key, final String path,
                                             Intent intentDownloaded) {
        if (cacheFilename == null || cacheFilename.length() <= 0
                || key == null || key.length() <= 0
                || path == null || path.length() <= 0)
            return;

        Intent intent = new Intent("com.welnerex.family.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (intentDownloaded != null) {
            // All extras of the DOWNLOADED reply are copied first, then the cache file name, key
            // and path are set on top of them.
            intent.putExtras(intentDownloaded.getExtras());
        }
        intent.putExtra("com.welnerex.family.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.welnerex.family.extra.KEY", key);
        intent.putExtra("com.welnerex.family.extra.PATH", path);
        // Started the same way as the saver, through ContextCompat.startForegroundService.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Handles AudioCacheUpdater replies. SAVED fires autoplay and relays DOWNLOADED; every outcome
     * releases a still-pending key and its share of the foreground count.
     */
    public class  AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.welnerex.family.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.welnerex.family.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                final String path = intent.getStringExtra("com.welnerex.family.extra.PATH");

                final boolean autoPlay = intent.getBooleanExtra("com.welnerex.family.extra.AUTOPLAY", false);
                if (autoPlay) {
                    PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.welnerex.family.extra.AUTOPLAY_INTENT");
                    if (autoplayPendingIntent != null) {
                        try {
                            autoplayPendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // nothing to do
                        }
                    }
                }

                // When the downloader receiver already released this key, because it was also in
                // the active map, wasPending is false here, so each download lowers
                // foregroundCount only once.
                boolean wasPending = isPendingDownload(key);

                if (pendingDownloads != null && wasPending) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                broadcastDownloaded(key, path);

                // Same zero handling as the downloader receiver: a save if needed, then the
                // foreground notification is removed.
                if (wasPending) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            // Cancelled or failed updates send no broadcast; only pending keys release the count.
            if ("com.welnerex.family.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.welnerex.family.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (!isPendingDownload(key)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }

                return;
            }

            if ("com.welnerex.family.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.welnerex.family.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (!isPendingDownload(key)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }

            }
        }
    }

    /**
     * Unregisters the receivers first, so no worker reply is handled during teardown, then saves
     * outstanding changes and detaches the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name here means the final saveIfChanged below is not skipped as a
            // duplicate of a save still running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set; the reply to this save reaches no receiver of this
        // instance.
        saveIfChanged();

        // The map may stay in the static registry, so its callbacks are removed to stop it from
        // calling this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // With cacheMap null, the public getters and setters fall back to their empty results.
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Only defers to the platform.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the platform call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Only defers to the platform.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start intents by action; every branch returns START_NOT_STICKY, so the system
     * does not restart the service on its own after killing it. Unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.welnerex.family.AudioCache.action.START")) {
            // capture the intent, do nothing else
            return START_NOT_STICKY;
        }

        // With no FILENAME extra the current file is saved; with no current file either, nothing
        // happens.
        if (action.equals("com.welnerex.family.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.welnerex.family.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                else {
                    return START_NOT_STICKY;
                }
            }
            // save only if there are unsaved changes
            boolean onlyIfChanged = intent.getBooleanExtra("com.welnerex.family.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED set and no change since the start of the last
            // completed save, no save is started.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveFile(filename);
            return START_NOT_STICKY;
        }

        // With no FILENAME extra the current file is loaded again, if there is one.
        if (action.equals("com.welnerex.family.AudioCache.action.LOAD_CACHE")) {
            String newFileName = intent.getStringExtra("com.welnerex.family.extra.FILENAME");
            if (newFileName == null || newFileName.length() == 0) {
                // reload a file cache
                if (currentFileName != null && currentFileName.length() > 0)
                    newFileName = currentFileName;
                else {
                    return START_NOT_STICKY;
                }
            }
            // A name already loading is skipped by loadFile.
            loadFile(newFileName);
            return START_NOT_STICKY;
        }

        // Accepted but does nothing.
        if (action.equals("com.welnerex.family.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        // A missing FROM_URI reaches enqueueDownload as null, which then refuses the request.
        if (action.equals("com.welnerex.family.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.welnerex.family.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.welnerex.family.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.welnerex.family.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.welnerex.family.extra.AUTOPLAY_INTENT");

            enqueueDownload(url, overwrite, autoplay, autoplayPendingIntent);

            return START_NOT_STICKY;
        }

        // A missing FROM_URI reaches deleteCachedFile as null, which then returns false.
        if (action.equals("com.welnerex.family.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.welnerex.family.extra.FROM_URI");
            deleteCachedFile(url);

            return START_NOT_STICKY;
        }


        return START_NOT_STICKY;
    }

}
