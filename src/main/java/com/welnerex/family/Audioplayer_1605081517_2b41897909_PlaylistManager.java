/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, and saves a playlist to a file. Each step writes a
 * PlaylistStatus both to a field and to a private SharedPreferences file, so other components can
 * read it through the static helpers without binding to the service. Results go out as local
 * broadcasts that carry the filename, playlist id or status name. A loaded or expanded playlist is
 * also kept in a static field and handed to AudioService. An ACTION_CANCEL intent is acted on in
 * onStartCommand, on the main thread, so it can flag and stop work that is already running on the
 * worker thread.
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

public class Audioplayer_1605081517_2b41897909_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD,ACTION_EXPAND,ACTION_SAVE.
    public static final String ACTION_LOAD = "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager.action.CANCEL";

    // Broadcast messages in the app's namespace:
    public static final String BROADCAST_PLAYLIST_LOADED = "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welnerex.family.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.welnerex.family.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welnerex.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts, so receivers can tell, for
     * example, STALE from NOT_FOUND.
     */
    private static final String EXTRA_STATUS = "com.welnerex.family.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welnerex.family.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.welnerex.family.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welnerex.family.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welnerex.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welnerex.family.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The currently loaded or expanded playlist.
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only onStartCommand sets this, to true, and nothing here clears it. Once set, every later
     * load or expand handled by this service instance reports a cancel.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus call. broadcastError and the NOT_LOADED broadcast read this field
     * rather than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylistFile, so a file of any age is
     * accepted. Without this extra, onHandleIntent would apply a one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1605081517_2b41897909_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader was interrupted or cancelled (status stays LOADING), when the
     * file is stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING). Only a successful
     * read sets FRESH and tells AudioService.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Try to load the file and build the playlist
                final long whenStartedLoading = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isInterrupted() || playlistLoader.isCancelled()) {
                    return playlist;
                }
                // Worked example: loading starts at 10,000 ms and the file timestamp is 4,000, so
                // the age is 6,000. With a max age of 5,000 that is STALE. A negative age means
                // the timestamp lies after the start time.
                final long ageMillisecs = whenStartedLoading - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // Age of the file is invalid or too old.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Build the playlist
                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Audioplayer_1605081517_2b41897909_PlaylistManager() {
        super("Audioplayer_1605081517_2b41897909_PlaylistManager");
    }
    public static String getActionPrefix() {
        return "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager.";
    }

    /**
     * Reads the same preferences file and "STATUS" key that saveStatus writes. It returns UNKNOWN
     * before any status has been stored. valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    /**
     * currentPlaylist is static, so it outlives each short-lived service instance and is shared
     * with every caller in the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading and, in isSavingOrExpanding, as saving, because an expand can end with a
     * save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so no intent can be handled before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone while status is SAVING, so destroying the service
        // does not cut off a save through this path. Loads get flagged as STOPPED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty request still goes
                // LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancelled loader, e.g. one stopped by onDestroy, is treated the same as a cancel.
                if ((cancelled || (playlistLoader != null && playlistLoader.isCancelled())) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist here means loadPlaylistFile did not succeed. The NOT_LOADED
                    // broadcast passes the status it left behind (STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING after an interrupt).
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            // action
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            // category
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // extras
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get only the id. They fetch the playlist itself through
                            // getCurrentPlaylist, which was assigned just above.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        // action
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        // category
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // 1. get the current playlist
                final Playlist simplePlaylist = currentPlaylist;
                Playlist playlist = null;
                // We need the playlist id to identify this particular playlist.
                String playlistId = null;

                // Expansion builds on a playlist that was already loaded. Without one, the error
                // broadcast has neither a filename nor an id, because playlistId is still null.
                if (simplePlaylist != null) {
                    playlistId = simplePlaylist.id;

                    // 2. Fetch the files, -titles, -descripions and -trackTypes resources.
                    final int filesId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING after the expand has
                    // succeeded.
                    final boolean willSave = !"".equals(savedFilename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips the expansion. The later
                    // checks send no second error, because playlist stays null and cancelled is
                    // true.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, simplePlaylist.id);
                    } else if (simplePlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // 3. do the expansion expand(filesArray, titlesArray, descriptionsArray).
                            playlistExpander = new Playlist.PlaylistExpander(simplePlaylist
                                    .id, simplePlaylist
                                    .title);
                            if (playlistExpander != null) {
                                // Resources
                                final String[] filesArray = r.getStringArray(filesId);
                                final String[] titlesArray = r.getStringArray(titlesId);
                                final String[] descriptionsArray = r.getStringArray(descriptionsId);
                                final String[] trackTypesArray = r.getStringArray(trackTypesId);
                                // Inherited fields
                                playlistExpander.title = simplePlaylist.title;
                                playlistExpander.author = simplePlaylist.author;
                                playlistExpander.description = simplePlaylist.description;
                                playlistExpander.genre = simplePlaylist.genre;
                                // The expansion
                                playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any built playlist. Nothing is published
                    // and the method returns before the save step.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // Status turns EXPANDED before AudioService and the broadcast see the
                        // playlist, so a getStatus call from either already reads EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, currentPlaylist and the broadcast all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            // action
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            // category
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // extras
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // listeners see EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (willSave) {
                            savePlaylist(playlist, savedFilename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null currentPlaylist or an empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    /**
     * This runs on the main thread before the intent is queued, which is how a cancel reaches work
     * in progress. The cancel intent is still passed to super and queued, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancel checks on the loader and the
            // expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Wraps the playlist in a new loader and writes it out. Success gives SAVED and a SAVED
     * broadcast. Bad input or an IOException falls through to ERROR_SAVING and an error broadcast
     * that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader means a later cancel or onDestroy acts on this save
            // loader and not on an earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Each call writes the preference with commit, which blocks, so getStatus from another
     * component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
    private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(Audioplayer_1605081517_2b41897909_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Audioplayer_1605081517_2b41897909_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    private void saveStatus(String preferenceName, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.welnerex.family.Audioplayer_1605081517_2b41897909.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                editor.commit();
            }
        }
    }
    /**
     * The status extra comes from the field, so each caller sets the status first. Every call site
     * here does, for example setStatus(ERROR_SAVING) just before the call in savePlaylist.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        // action
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        // category
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // extras
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
