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
 * An IntentService, so every intent except the cancel request runs one at a time on a single
 * worker thread, and a load, expand or save queued behind another waits for it to finish.
 */
public class Audioplayer_1608603528_e2d9c562c0_PlaylistManager extends IntentService {

    // Various actions this service can handle.
    private static final String ACTION_PREFIX =
            "com.welnerex.family.Audioplayer_1608603528_e2d9c562c0.PlaylistManager.action.";

    /**
     * The load, expand and save actions are handled in onHandleIntent, while cancel is acted on in
     * onStartCommand so that it takes effect without waiting in the queue.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    // Action prefix for broadcasts.
    private static final String BROADCAST_PREFIX =
            "com.welnerex.family.Audioplayer_1608603528_e2d9c562c0.PlaylistManager.broadcast.";

    // Keys into status shared preferences.
    private static final String KEY_STATUS = "STATUS";

    // Misc extra keys.
    private static final String EXTRA_PREFIX =
        "com.welnerex.family.PlaylistManager.extra.";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so receivers must match
     * these exact strings rather than build them from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    

    // Intent actions we broadcast.
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * The loaded, expanded and not-loaded broadcasts are package-visible for receivers; the saved
     * and error broadcasts are private and can only be matched through getActionPrefix.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // The current status of the playlist being loaded, expanded or saved.  It is
    // also saved in the shared preferences; this copy is used for error reporting.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcast manager used to send status broadcasts.
    private LocalBroadcastManager broadcastManager;

    // The PlaylistLoader used by this service, if any.
    private volatile Playlist.PlaylistLoader loader;

    // The PlaylistExpander used by this service, if any.
    private volatile Playlist.PlaylistExpander expander;

    // True if we've been cancelled.
    private volatile boolean cancelled;

    // The latest loaded or expanded playlist in memory, if any.
    private static Playlist currentPlaylist;

    // Get the singleton.  May return null if nothing has been loaded or expanded so far.
    static Playlist getCurrentPlaylist() {
        // This field is static and is written by the worker thread without synchronization, so a
        // reader on another thread may see the previous playlist for a while.
        return currentPlaylist;
    }

    // Assign the singleton.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Read the status from shared preferences.  Note that this will return the last
    // status we saved to shared preferences, not necessarily the same as the latest
    // internally kept status, since it could have been updated in the meanwhile.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Return status saved in preferences.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.welnerex.family.Audioplayer_1608603528_e2d9c562c0.PlaylistManager", Context.MODE_PRIVATE);
        // Returns UNKNOWN rather than throwing when no status has been stored yet.
        if (prefs == null || !prefs.contains(KEY_STATUS)) return status;
        // valueOf throws IllegalArgumentException if the stored name no longer matches a
        // PlaylistStatus constant, for example after a constant has been renamed.
        return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, status.name()));
    }

    // True if the saved status says a playlist is being expanded.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // True if the saved status says a playlist is being loaded or expanded.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // True if the saved status says a playlist is being saved or expanded.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Save the status to the shared preferences.
    private void saveStatus(String key, PlaylistStatus status) {
        // Save status to preferences.
        SharedPreferences prefs = getSharedPreferences(
                "com.welnerex.family.Audioplayer_1608603528_e2d9c562c0.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus called from another component sees the new
        // status as soon as this returns.
        editor.commit();
    }

    // Save status in both memory and preferences.
    private void setStatus(PlaylistStatus status) {
        // The in-memory status is set first, so broadcastError reports the same value even when
        // preferences are unavailable.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    // Get the common prefix of the actions and broadcasts of this service.
    // For use by broadcast receivers.
    public static String getActionPrefix() {
        // This must stay a prefix of both ACTION_PREFIX and BROADCAST_PREFIX, which begin with
        // this exact string.
        return "com.welnerex.family.Audioplayer_1608603528_e2d9c562c0.PlaylistManager.";
    }
    
    // Construct an Intent to load a playlist from the given filename, accepting
    // it regardless of its age.
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1608603528_e2d9c562c0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist; an intent missing this extra falls back to
        // a one-day maximum age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public Audioplayer_1608603528_e2d9c562c0_PlaylistManager() {
        super("Audioplayer_1608603528_e2d9c562c0_PlaylistManager");
    }

    // Called when service gets created.
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    // Called when service gets destroyed.
    @Override
    public void onDestroy() {
        // If we're currently loading a playlist, cancel loading.  However,
        // DO NOT DO THIS if we're saving, as saving must be allowed to
        // continue in the background.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
            }
        }

        // If we're currently expanding a playlist, cancel expanding.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Perform long tasks from a helper thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        // The status is set before the filename is checked, so even a rejected request first
        // records LOADING.
        if (ACTION_LOAD.equals(action)) {
            // Load a playlist from a file.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // Null and empty filenames both produce ERROR_LOADING; the error broadcast carries no
            // filename extra when the name is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // An expander left over from an earlier expand intent can also mark this load as
                // cancelled.
                if (cancelled // Set when a cancel request arrives.
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    // Broadcast playlist loaded notification.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The singleton is set before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(
                                broadcastIntent);
                    }
                } else {
                    // Broadcast playlist not loaded notification.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Include the status.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(
                            broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand a playlist that's already been loaded.
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the in-memory playlist, so a load must have succeeded earlier in
            // this process.
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                // Nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String id = playlist.id;
                // Missing resource id extras default to 0, which getStringArray rejects with
                // Resources.NotFoundException, and nothing here catches that.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // If cancelled, report it.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {

                    Resources resources = null;
                    if (playlist != null && (resources = getResources()) != null) {

                        // Expand playlist.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Copy details from the playlist we're expanding.
                            Playlist.PlaylistExpander expander = this.expander;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.date = playlist.date;

                            // Expand into a playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // If expanding was cancelled, report it.
                if (expander != null && expander.isCancelled()) {
                    // Expanding has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Post-expanding work for the playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast playlist expanded notification.
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one as the current singleton.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(
                                broadcastIntent);
                    }

                    // If required, save the playlist.
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                } else if (!cancelled) {
                    // Couldn't expand playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // When nothing has been loaded yet, the playlist is null and the save reports
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    // Does the heavy lifting for saving a playlist.
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced here, so a cancel request during a save marks this
            // saving loader as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this,
                            filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Broadcast an error with the current status and, if known, the filename
    // and playlist id.
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcast playlist saved notification.
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    // Load the playlist from the given file, rejecting it as stale when
    // maxAgeMillisecs is positive and the playlist is older than that.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        
        Playlist playlist = null;
        
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before loading so that
                // load time does not count toward the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                if ((this.loader.isCancelled()
                        || this.loader.isInterrupted())) {
                    // Loading was cancelled or failed.
                } else {
                    long playlistAgeMillisecs = now -
                            this.loader.timestamp;
                    // A negative age means the timestamp lies in the future; it is treated as
                    // stale. For example, with a maximum of 86400000 and an age of 90000000, the
                    // playlist is rejected.
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 ||
                            playlistAgeMillisecs > maxAgeMillisecs)) {
                        // Playlist is too stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this
                                .loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service of the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, because it is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        
        return playlist;        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;

            // This runs on the main thread while onHandleIntent may still be running, which is why
            // these fields are volatile.
            if (this.loader != null) this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
            if (this.expander != null) this.expander.cancel();
            // stopSelf leads to onDestroy, which cancels the loader or expander again and discards
            // any intents still queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }




}
