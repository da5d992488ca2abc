/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll it through the static
 * status helpers without a service instance. Outcomes go out as local broadcasts carrying
 * filename, playlist id or status extras. A loaded or expanded playlist is handed to AudioService
 * and kept in the static current playlist, which later expand and save requests read. Cancel
 * requests are handled in onStartCommand on the main thread and set flags that the worker checks
 * between steps.
 */
package com.welnerex.family;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the broadcast actions, and exposed through getActionPrefix
     * so receivers can recognise this service's broadcasts.
     */
    private static final String ACTION_PREFIX
            = "com.welnerex.family.Audioplayer_1608603696_5d5f1ebbf0.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.welnerex.family.PlaylistManager.";

    /**
     * Private preferences file that holds the last status under STATUS_KEY; setStatus is the only
     * writer.
     */
    private static final String PREFERENCES_NAME
            = "com.welnerex.family.Audioplayer_1608603696_5d5f1ebbf0.PlaylistManager";

    /**
     * The action for loading a playlist from a file. Filename and (optional) max age can be specified through the intent's extras.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * The action for expanding a playlist. Resource ids can be specified through the intent's extras.
     */
    private static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";

    /**
     * The action for saving a playlist into a file. Filename can be specified through the intent's extras.
     */
    private static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";

    /**
     * The action for canceling loading or expanding a playlist.
     */
    static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";

    /**
     * The action for when a playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The action for when a playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * The action for when a playlist could not be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The action for when a playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The action for reporting if an error occurred.
     */
    public static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * An intent extra for broadcasting the current status.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * An intent extra for the filename of the playlist to load/save.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * An intent extra for the maximum age of the playlist's file.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * An intent extra for an id resource containing more info about the current playlist.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when a filename other than the empty string is also supplied.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * An intent extra that contains the ID of a {@link Playlist}.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Set in onCreate and used by every broadcast helper, so no broadcast may be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so that it outlives this instance: IntentService stops itself once its queue is
     * empty, and a later instance still sees the playlist chosen by an earlier one.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and by each expand, so that the main-thread cancel paths can
     * reach whichever job is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager() {
        super(Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load a playlist from the given file,
     * regardless of the file's age.
     *
     * @see IntentService
     */
    static Intent loadIntent(Context context, String filename) {
        // An explicit component intent, so it is delivered to this service whatever the action
        // string.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, whereas an intent without this extra gets
        // the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled or interrupted, when the file is too old, missing or
     * unreadable; all of these except cancellation also record the matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        // Kept in the field before loading starts so that a cancel arriving on the main thread can
        // mark it stopped mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return result;
        }

        try {

            // Taken before the load, so the age is measured against the moment the request began.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled load returns null without touching the status; onHandleIntent then
            // records CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isInterrupted()) {
                return result;
            }

            long age = now - loader.timestamp;

            // With the one-day default of 86,400,000 ms, a file stamped two days ago has an age of
            // 172,800,000, which is too old, so the result is STALE. A negative age, meaning a
            // timestamp in the future, is also treated as stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            result = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist before the loaded broadcast makes it current.
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException e) {
            // This must be caught before IOException, its superclass; otherwise NOT_FOUND could
            // never be recorded.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the persisted status, so it answers from any context. It returns UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences
                = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            if (sharedPreferences.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(
                        sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The platform can pass a null intent when it restarts the service.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Persisted before any work starts, so isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);

            // When the max-age extra is absent, a one-day limit applies. loadIntent always sends
            // zero instead.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            Playlist playlist = null;

            // A missing or empty filename skips loading and reports ERROR_LOADING straight away.
            if ( null != filename && ! "".equals(filename)) {

                playlist = loadPlaylist(filename, maxAgeMillis);

                // All three cancel signals are checked because a cancel can land on the main
                // thread while loading runs. An expander left over from an earlier expand request
                // also counts as cancelled.
                if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())
                        ) {

                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The broadcast carries the status that loadPlaylist recorded, such as
                        // STALE or NOT_FOUND, so receivers can tell the reasons apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Retrieve the currently loaded playlist

            Playlist currentPlaylist = getCurrentPlaylist();

            // These stay null or false when there is no current playlist; that branch returns
            // before they are used.
            String playlistId = null;
            String filename = null;
            boolean save = false;

            // Expanding needs a current playlist from an earlier load or expand.
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test; savePlaylist then turns it
                // down with ERROR_SAVING.
                save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // An early cancel reports here. The checks after the branch then stay silent,
                // because playlist remains null and cancelled is true.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else
                {
                    if (currentPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The local variable shadows the field. It is stored in the field at
                            // once so that onStartCommand and onDestroy can cancel it during
                            // expand.
                            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            this.expander = expander;

                            if (this.expander != null) {

                                // The four arrays are read from the resource ids in the intent and
                                // passed to the expander together.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expansion settings come from the current playlist, so the
                                // expanded result follows its rules.
                                expander.expandSteps = currentPlaylist.expandSteps;
                                expander.fills = currentPlaylist.fills;
                                expander.repeatLastPad = currentPlaylist.repeatLastPad;
                                expander.repetitions = currentPlaylist.repetitions;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a current playlist there is neither filename nor id to report, and the
                // return skips the checks that follow.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Checked after expand returns, because a cancel may have stopped it partway through.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if ( playlist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the expanded playlist. broadcastPlaylistExpanded then makes it
                // current.
                AudioService.onPlaylistExpanded(playlist);

                // This broadcast makes the expanded playlist current. Saving afterwards uses the
                // same object passed in directly.
                broadcastPlaylistExpanded(playlist);

                if (save) {
                    savePlaylist(playlist, filename);
                }

            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        }
        else if (ACTION_SAVE.equals(action)) {

            // Recorded before the save begins, so onDestroy leaves the loader's cancel reason
            // alone while this request runs.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null current playlist ends as ERROR_SAVING inside savePlaylist.
            savePlaylist(getCurrentPlaylist(), filename);

        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. SAVED and a saved broadcast
     * follow success; an IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader, so later cancels target this save.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change updates the field and the preferences together, so the in-memory status
     * and getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts that a playlist has been loaded successfully.
     *
     * @param playlist The loaded playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist != null) {

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the status field, which holds whatever loadPlaylist last recorded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a playlist has been saved successfully.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check for their
     * presence.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than a running instance,
     * so it works from any context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();

            if (sharedPrefsEditor != null) {

                sharedPrefsEditor.putString(key, status.name());

                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows it is sent.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel therefore takes effect while a
     * worker request is still running, instead of waiting behind it. The cancel intent is still
     * queued afterwards, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Signal that loading or expanding should be cancelled

            cancelled = true;

            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
