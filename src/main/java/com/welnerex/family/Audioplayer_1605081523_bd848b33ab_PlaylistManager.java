/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age. EXPAND rebuilds the current playlist from four string-array resources. SAVE
 * writes the current playlist to a file. Results go out as LocalBroadcastManager intents that
 * carry the playlist id or filename, while the static currentPlaylist holds the playlist itself.
 * Status is kept both in a volatile field and in private SharedPreferences, so static helpers can
 * query it with only a Context; CANCEL is handled on the main thread by flagging the active loader
 * or expander, which the worker checks after each step.
 */
package com.welnerex.family;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1605081523_bd848b33ab_PlaylistManager extends IntentService {
	/**
	 * Preference file holding the last status under the key STATUS; saveStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager";

	// Actions
	private static final String ACTION_PREFIX 				= "com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.";
	private static final String BROADCAST_PREFIX       		= ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.welnerex.family.PlaylistManager.extra.";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and broadcastPlaylistNotLoaded copy its name into their intents, so it must
	 * be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load, save and expand; onStartCommand and onDestroy on the main thread flag
	 * or cancel whichever instance is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the worker checks it around loading and
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared with the static accessors and across service instances in the
	 * process; loads and expands replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audioplayer_1605081523_bd848b33ab_PlaylistManager() {
		super("Audioplayer_1605081523_bd848b33ab_PlaylistManager");
	}
	
	/**
	 * Creates an intent that asks this service to load the given playlist
	 * file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605081523_bd848b33ab_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, whereas an intent without
		// this extra gets one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not flagged as stopped; a load in progress is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; 0 or less accepts any age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the call because a CANCEL can arrive on the main thread while
					// the load runs; AudioService may already have been told of the playlist
					// inside loadPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result covers stale, missing and unreadable files, and
						// interrupted loads, whose status stays LOADING; receivers tell them apart
						// by the STATUS extra.
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					// A null or empty filename is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					// Captured now so error broadcasts can still name the playlist being expanded.
					String playlistId = oldPlaylist.id;
					// Each resource id defaults to 0 when the intent lacks it; all four arrays go
					// to the expander together.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the save flag is still read;
					// savePlaylist then reports ERROR_SAVING for it.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							// A new expander for each request, seeded with the old playlist's id,
							// title and other metadata so the rebuilt playlist keeps them.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.artwork = oldPlaylist.artwork;
								expander.author = oldPlaylist.author;
								expander.genre = oldPlaylist.genre;
								newPlaylist = expander.expand(filenames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// The expander may be cancelled from the main thread during expand(); that
					// outcome wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; currentPlaylist is replaced
						// only inside broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else if (!cancelled) {
						// Reached only when not cancelled, so the early cancelled branch does not
						// get a second error broadcast.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND needs a playlist already held in currentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; a null playlist or empty filename
				// ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so cancellation reaches the
			// running worker at once instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, which reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		// Stored twice: the field feeds this instance's broadcasts and onDestroy, and the
		// preference feeds the static status queries.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/*
	 * The loader can be cancelled by another thread at any time, so its state
	 * is checked before the loaded playlist is used.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or interrupted load returns null without changing status, leaving it
				// at LOADING.
				if (!loader.isCancelled() && !loader.isInterrupted()) {
					// Age is measured from the time taken before loading. For example, a file
					// stamped 2 hours earlier is FRESH under the one-day default but STALE with a
					// 1-hour limit. A future timestamp gives a negative age and is STALE unless
					// the limit is 0 or less.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0L || 
							(age >= 0L && age <= maxAgeMillisecs)) {
						// AudioService is notified here, before the caller's cancellation check
						// and before broadcastPlaylistLoaded sets currentPlaylist.
						Playlist playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException t) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException t) {
				t.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && 
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through a loader built around the playlist; it replaces the field so
			// CANCEL and onDestroy act on this instance.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException t) {
					t.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED); 
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR); 
        intent.addCategory(Intent.CATEGORY_DEFAULT);
   		// Reports the status at send time, so callers set the error status first.
   		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
    		// currentPlaylist is replaced before sending, so receivers calling
    		// getCurrentPlaylist() get the playlist whose id the intent carries; a null playlist
    		// sends nothing.
    		currentPlaylist = playlist;
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcaster.sendBroadcast(intent);
        }
	}

	private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED); 
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
        	// Set before sending for the same reason as in broadcastPlaylistExpanded.
        	currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
        	// Only the playlist id is broadcast, not the whole playlist.
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcaster.sendBroadcast(intent);
        }
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so getStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// saveStatus writes only name() values, so valueOf maps them back; without the key the
			// result is UNKNOWN.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1605081523_bd848b33ab_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
