package com.welnerex.family;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welnerex.family.Playlist.PlaylistExpander;
import com.welnerex.family.Playlist.PlaylistSource;
import com.welnerex.family.Playlist.RepeatMode;
import com.welnerex.family.Playlist.ShuffleMode;
import com.welnerex.family.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own adapter callback for
 * row taps and row context menus, so every control ends up in onClick, onTrackSelected or
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audioplayer_1608603696_5d5f1ebbf0 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnContextMenuListener {

	// Broadcast actions sent by the playlist manager service.
	private static final String INTENT_ACTION_PLAYLIST_LOADED = "com.welnerex.family.Audioplayer_1608603696_5d5f1ebbf0.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = "com.welnerex.family.Audioplayer_1608603696_5d5f1ebbf0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_EXPANDED = "com.welnerex.family.Audioplayer_1608603696_5d5f1ebbf0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_ACTION_PLAYLIST_SAVED = "com.welnerex.family.Audioplayer_1608603696_5d5f1ebbf0.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * These five actions are exactly the ones onStart adds to the PlaylistManagerReceiver filter,
	 * and the receiver compares incoming actions against the same constants, so a string changed
	 * here must match what the manager service broadcasts or the broadcast is silently not
	 * delivered.
	 */
	private static final String INTENT_ACTION_ERROR = "com.welnerex.family.Audioplayer_1608603696_5d5f1ebbf0.PlaylistManager.broadcast.ERROR";

	// Dialog ids.
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Both ids go through the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog;
	 * the search id is an indeterminate progress dialog whose preparation starts the lookup, and
	 * the info id shows the result once showTrackInfoDialog has filled the fields.
	 */
	static final int SEARCH_NOW_PLAYING_DIALOG = 3;

	// Keys for saving and restoring the list position and current music track.
    private static final String POSITION_KEY = "listIndex";
    /**
     * These two keys are written to the activity's own getPreferences(0) file by saveScrollState
     * rather than to the instance Bundle, so the list position survives a full restart;
     * restoreScroll reads POSITION_KEY back with a default of 0.
     */
    private static final String TRACK_INDEX_KEY = "currentTrack";

    // Keys for saving and restoring the player state.
    private static final String PLAYER_STATE_KEY = "playerState";

    // Keys for saving and restoring dialog state.
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * The saved value is lastBadUrl. It is the URL of a live track whose last info lookup gave
     * nothing new, and isTrackChanged compares against it.
     */
    private static final String LAST_BAD_URL_KEY = "LastBad7Html";
    /**
     * Stored only while pendingTrackItem is non-null; finding it in the restored Bundle makes
     * onCreate treat track info as active, which changes the playlist age it asks the manager for.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Each flag is written by onSaveInstanceState and read by onCreate; the restored
     * refreshPending and progressWhenReady then decide in onCreateOptionsMenu whether the refresh
     * item is kept and whether its progress view is expanded.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Keys for identifying incoming intent extras.
    private static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Keys for the saved playlist modes.
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Values are stored as enum names with name() and read back with valueOf, so renaming an enum
     * constant makes previously saved values unreadable.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	private static boolean firstRun = true;

	// For checking whether the parent activity is available.
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

	/**
	 * Only set when onToolbarSwatchReady receives a color other than -1; it then becomes the
	 * background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * -1 means the station name id has not been looked up; onCreate fills it once from AppInfo,
	 * and both share paths use it for their fallback text.
	 */
	int stationNameId = -1;

    // Pending permission request.
    private int pendingRequestCode = -1;

    // Track index of the pending ringtone request.
    private int pendingRingtoneIndex = -1;

    // Track info.
    private View trackInfoView;

    /**
     * Vertical offset of the track info dialog's ScrollView; onSaveInstanceState reads it from the
     * view, showTrackInfoDialog resets it to 0 for a new lookup, and onPrepareDialog reapplies it
     * in a posted runnable so it runs after the dialog's views are laid out.
     */
    int trackInfoScrollY;

    /**
     * The six info strings are filled by showTrackInfoDialog and read by onPrepareDialog; for
     * artist, album, year, stream status and description a null or empty value hides that section
     * entirely, while an empty title shows the no-title text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being looked up; it is set just before
     * showDialog(SEARCH_NOW_PLAYING_DIALOG) and cleared when the lookup ends, is cancelled, fails,
     * or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, one of Downloader, AssetInfoTask or UrlInfoTask, kept so the progress
     * dialog's cancel listener and onDestroy can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadUrl;

    /**
     * Obtained once in onCreate; all three receivers are registered and unregistered through it,
     * so they only hear broadcasts sent through the same in-process LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Only a starting value; onStart overwrites it from PodcastPreferences every time the activity
     * becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null, so repeated start and stop cycles never register twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it stays non-null
     * after onStop's unbind, so code reading it checks the other conditions it needs rather than
     * relying on it being cleared.
     */
    private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheRef cacheRef;
	private Toast toast = null;

	/**
	 * Starting values only; applyThemeColors replaces them from the toolbar theme or from the
	 * color handed in by onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBound turns true in onServiceConnected, and bindRequested is set as soon as
	 * bindService is called; onStop unbinds when either is set, so a bind that has not yet
	 * connected is also released.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// This flag is set when a retained instance is bound again.
	private boolean retainingInstance;

    /**
     * All five flags start true and nothing in this class changes them; they gate the ringtone,
     * notification and alarm entries and the share entry of the row context menu, and the share
     * action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

	// User interface.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when Playlist.hasTrackArrays finds the track types and files arrays; it selects the
     * playlist manager path in onCreate and makes onRestart and onStop load, expand or save
     * through that service.
     */
    private boolean playlistExpandable;
    /**
     * Starts false in onCreate; while it is set, the service connection or refreshAdapter plays
     * track 0 and then clears it.
     */
    private boolean needsRefresh;
    /**
     * The refresh item from the inflated options menu, or null when the menu has not been created
     * yet or the item was removed because no refresh is pending.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show expansion progress made before the menu existed;
     * onCreateOptionsMenu replays it through startProgressUpdates once refreshItem is available.
     */
    private boolean progressWhenReady;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; it mirrors playlistExpandable on a
     * fresh start and is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel callbacks clear it, and
     * onSaveInstanceState stores it so onCreate can tell a recreated dialog apart.
     */
    boolean showingTrackInfo;

    /**
     * At most one of the two buttons is visible at a time; updatePlayPauseButtons shows pause only
     * while the service is playing our playlist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Looked up again by updateControls on each call and nulled in onStop, so progressUpdater
	 * stops posting once the activity is no longer visible.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

    /**
     * The last text handed to setTrackTitle; it is saved and restored, and several places compare
     * it with the no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;

	// The playlist.
    private Playlist playlist;

    // Blink state of the current time text.
    private boolean timeBlinkOn = false;

	/**
	 * Created while the activity is constructed on the main thread, so its posts run on the main
	 * thread; lookup results use it to touch dialogs and fields from task callbacks.
	 */
	private final Handler handler = new Handler();

	// Start with track specified by intent, if any.
	private int autoPlayTrack = -1;

    /**
     * Filled once in onCreate from the default display's rotation.
     */
    private int lastRotation = -1;

	/**
	 * Reconciles the activity's playlist with the service's once the binding completes, then
	 * applies any pending auto-play request and refreshes the shuffle and repeat icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance, which is read directly here
			// instead of through an interface.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Controls are refreshed before the playlists are reconciled, so on this call they
			// reflect whatever the service is already playing.
			updateControls();

			// A paused track blinks its time text, also after updateControls has shown it
			// steadily.
			if (audioService != null && serviceHasOurPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// Reconciliation needs both a local playlist and a service; with no local playlist
			// yet, the pending auto-play and refresh requests stay untouched until refreshAdapter
			// runs.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A non-empty service playlist that matches ours replaces the local one so
					// index and state come from the service; a non-empty one that does not match
					// is left alone, and the service keeps its own list.
					if (playlist.matches(servicePlaylist)) {

						// Use the service playlist as the current playlist.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Make sure the UI is using this new playlist.
						AudioListAdapter adapter =
	                            (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {

					// Set the service playlist, but don't begin playback.
					audioService.setPlaylist(playlist);
					// Handing the list over without auto-play means a later play intent decides
					// which track starts; the service is not told to begin here.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A track requested by the launching intent wins over a pending refresh; both
				// requests are cleared after use so a later reconnection does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
                }
                else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
			}
            // Runs even when no playlist exists yet, so the indicators still show the saved
            // preference modes.
            updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag drops here; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
    };

	/**
	 * On connect, the cache service is pointed at the shared cache file first and then given the
	 * activity-specific file to load and merge, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge(
                    "Audioplayer_1608603696_5d5f1ebbf0_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// cacheRef is dropped together with the binding, while audioCacheService keeps its
			// last reference.
			cacheRef = null;
		}

	};

	/**
	 * Blinks the current time text while playback is paused.
	 */
	private BlinkController timeBlinker =
        new BlinkController(
			new Runnable() {

				@Override
				public final void run() {
					// currentTimeView is found lazily by setCurrentTimeText, so a blink tick
					// before the first time update does nothing.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
	                        timeBlinkOn ?
	                            View.VISIBLE :
	                            View.INVISIBLE);
						// Visibility is set from the state before toggling. The first tick after
						// timeBlinkOn=false therefore hides the text, and each later tick flips
						// it.
						timeBlinkOn = !timeBlinkOn;
					}
				}
			}
		);

	/**
	 * Updates the track position on SeekBar during track playback.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// A null seekBar after onStop ends the chain, because the repost below is skipped.
			if (audioService != null && seekBar != null) {
				int position = audioService.getProgress();
				// getProgress returns -1 when there is no position; the bar then gets -1, which
				// the platform's progress bar clamps to its minimum, and the text reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
			        setCurrentTimeText(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
			    // Reposts itself every 1000 ms only while playing, so pausing or stopping ends the
			    // polling; updateControls starts it again when playback resumes.
			    if (audioService.isPlaying()) {
			    	seekBar.postDelayed(progressUpdater, 1000L);
			    }
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, so the content view and toolbar it sets up exist before
        // any findViewById below.
        super.onCreate(savedInstanceState);

        // Must be obtained before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title for action bar.
        setToolbarTitle(R.string.Audioplayer_1608603696_5d5f1ebbf0_activity_title);

		// Initialize view references.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// A missing stub means the controls layout is already inflated; NO_ID keeps the id
		// declared in the inflated layout instead of replacing it, which later lookups by id rely
		// on.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
            if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // Set click listeners for playback controls.
        if (playButton == null) {
            // The play and pause buttons are looked up lazily the same way updatePlayPauseButtons
            // does, so whichever runs first caches them.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		// Where we will display the current audio playlist.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets the RecyclerView skip
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once per instance; -1 is the not-yet-read marker.
		if (stationNameId == -1) {
            stationNameId = AppInfo.getStationNameId(this);
		}

		// Set when track info was being shown or fetched before recreation.
		boolean trackInfoActive;

		// Restoring state happens before the playlist decision below, because a restored dialog
		// changes the maximum playlist age requested.
		if (savedInstanceState != null) {
			// Restore dialog state.
			trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			// trackInfoActive starts from the saved dialog flag and is forced true below when a
			// lookup was still pending, so either case counts.
			showingTrackInfo = trackInfoActive;
			lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);

			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackItem != null) {
				trackInfoActive = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// A null saved text leaves the title as inflated; otherwise setTrackTitle also
			// restores statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These three override their defaults only on recreation; on a fresh start they stay
			// false until the code below sets them.
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		// -1 is the default when the intent has no auto-play extra, which later checks read as no
		// request.
		if (intent != null) {

			// Jump to track specified?
			autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);

			intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
		}

        // Cleared on every creation; only the branches below and the service connection act on it.
        needsRefresh = false;
        // When the manager is already loading or expanding, the activity does not start new work
        // and waits for the manager's broadcast to deliver the playlist.
        if (!Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.isLoadingOrExpanding(this)) {

			// The result is stored and later saved, so onRestart and onStop know whether to go
			// through the manager.
			playlistExpandable = Playlist.hasTrackArrays(
				this,
				R.array.Audioplayer_1608603696_5d5f1ebbf0_track_types,
				R.array.Audioplayer_1608603696_5d5f1ebbf0_track_files
				);

            // Does the playlist resources call for auto-expansion?
            if (playlistExpandable) {

                // Yes, start the PlaylistManager to do that and load the result.
                refreshPending = true;

                // Accept any saved playlist when track info state was restored,
                // otherwise one no older than a day.
                final long secsPerDay = 60 * 60 * 24;
                // Example: secsPerDay is 86,400, so without restored track info the manager is
                // asked for a playlist saved within 86,400,000 ms; with restored info the age
                // passed is 0.
                final long playlistMaxAge = (showingTrackInfo || trackInfoActive ?
                        0L :
                        (secsPerDay * 1000));
                // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
                // the latter starts an expansion.
                startPlaylistLoad(playlistMaxAge);
            }
            else {

                // Load the non-expandable playlist from resources.
                PlaylistExpander expander = new PlaylistExpander(this);
                // The same id, source, modes and class name are set in expandPlaylist, so both
                // paths describe the playlist the same way.
                expander.id = "Audioplayer_1608603696_5d5f1ebbf0/playlist_3";
					// withResources returns the expander to keep using, so the result is
					// reassigned rather than discarded.
					expander = expander
					.withResources(this,
						R.array.Audioplayer_1608603696_5d5f1ebbf0_track_files,
						R.array.Audioplayer_1608603696_5d5f1ebbf0_track_titles,
						R.array.Audioplayer_1608603696_5d5f1ebbf0_track_descriptions,
						R.array.Audioplayer_1608603696_5d5f1ebbf0_track_types
					);
                expander.source = PlaylistSource.AUTOMATIC;
                // Modes come from the saved preferences, so a user's shuffle and repeat choice
                // applies to the freshly built list.
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.className = getClass().getName();
                // With the playlist built synchronously, refreshAdapter can bind it to the list
                // right away and honor any auto-play request if the service is already connected.
                playlist = expander.build();

                // Initialize the UI with this list.
                refreshAdapter();
            }
        }
		else {

			// Remember if there is a playlist expansion available.
			if (savedInstanceState == null) {
				// Only a fresh start recomputes this; on recreation the saved values restored
				// above are kept.
				playlistExpandable = Playlist.hasTrackArrays(
					this,
					R.array.Audioplayer_1608603696_5d5f1ebbf0_track_types,
					R.array.Audioplayer_1608603696_5d5f1ebbf0_track_files
				);
				// A refresh is offered whenever the playlist can be expanded.
				refreshPending = playlistExpandable;
			}

			// Show progress for any in-progress expansion.
			if (Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.isExpanding(this)) {
				// startProgressUpdates sets progressWhenReady when the menu is not built yet, so
				// the progress view appears once it is.
				startProgressUpdates();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is recorded here.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to read the colors from the toolbar theme attribute instead of
        // using a given color.
        applyThemeColors(-1);
	}

	@Override
	public void onDestroy() {

		// Kill any track info task.
		if (trackInfoTask != null) {
			// cancel(true) may interrupt the running task; dropping the reference and the pending
			// item lets them be released with the activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        // For expandable playlists, reload or re-expand depending on the
        // playlist manager's last status.
        if (playlistExpandable) {
            // Only expandable playlists reset the ad helper and consult the manager here.
            AdHelper.reset();
            // The manager's last status decides the action: EXPANDED starts a new expansion, SAVED
            // reloads the saved file, and any other status does nothing.
            PlaylistStatus status = Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            	return;
            }
            if (status == PlaylistStatus.SAVED) {

				// Accept a playlist no older than a day.
				final long secsPerDay = 60 * 60 * 24;

                // 60 * 60 * 24 = 86,400 seconds, times 1000 gives a maximum age of 86,400,000 ms.
                startPlaylistLoad(secsPerDay * 1000);
            }
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen.
		if (requestCode == 50) {
			// 50 is the request code requestWriteSettings passes to startActivityForResult; the
			// permission is checked again here instead of reading resultCode, and a refusal clears
			// the pending request.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneIndex = -1;
			}
		}
		// Other request codes go to the base class unchanged, and this one is passed on as well
		// after being handled.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startProgressUpdates() {
		// Expanding the refresh item's action view shows the progress; without a menu yet, the
		// request is stored and replayed by onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
            // Set here, cleared by the next stopProgressUpdates or by a successful expand in
            // startProgressUpdates.
            progressWhenReady = true;
		}
	}

	private void stopProgressUpdates() {
		// Always clears the pending flag, even when no menu exists, so a finished expansion is not
		// shown later.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

        progressWhenReady = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// The info layout is inflated each time the dialog is created and kept in trackInfoView,
		// which onPrepareDialog fills and onSaveInstanceState reads the scroll position from.
		case TRACK_INFO_DIALOG:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

			// OK and cancel both clear showingTrackInfo, so a dismissed dialog is not reopened
			// after recreation.
			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		// Cancelling the progress dialog cancels the lookup and removes the dialog; without a
		// running task nothing is reset.
		case SEARCH_NOW_PLAYING_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        // Removal discards the managed instance, so the next showDialog with this
                        // id builds a new dialog.
                        removeDialog(SEARCH_NOW_PLAYING_DIALOG);
                    }
                }
            });
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
		 	// Preparation runs on each showDialog; nothing is filled unless the dialog is meant to
		 	// be showing and its view exists.
		 	if (showingTrackInfo && trackInfoView != null) {
		 		TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
		     	if (titleView != null) {
		     		// An empty title falls back to the no-title text instead of hiding the title
		     		// line.
		     		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		     			titleView.setText(trackInfoTitle);
		     		}
		     		else {
		     			titleView.setText(getString(R.string.track_has_no_title));
		     		}
		     	}

		     	// Handle the Artist section.
		     	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		     	View artistLine = trackInfoView.findViewById(R.id.artist_line);
		     	TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		     	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		     		if (artistHeading != null) {
		     			artistHeading.setVisibility(View.VISIBLE);
		     		}
		     		if (artistLine != null) {
		     			artistLine.setVisibility(View.VISIBLE);
		     		}
		     		if (artistView != null) {
		     			artistView.setText(trackInfoArtist);
		     			artistView.setVisibility(View.VISIBLE);
		     		}
		     	}
		     	else {
		     		if (artistHeading != null) {
		     			artistHeading.setVisibility(View.GONE);
		     		}
		     		if (artistLine != null) {
		     			artistLine.setVisibility(View.GONE);
		     		}
		     		if (artistView != null) {
		     			artistView.setVisibility(View.GONE);
		     		}
		     	}

	     		// Handle the Album section.
		     	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		     	View albumLine = trackInfoView.findViewById(R.id.album_line);
		     	TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
		     	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		     		if (albumHeading != null) {
		     			albumHeading.setVisibility(View.VISIBLE);
		     		}
		     		if (albumLine != null) {
		     			albumLine.setVisibility(View.VISIBLE);
		     		}
		     		if (albumView != null) {
		     			albumView.setText(trackInfoAlbum);
		     			albumView.setVisibility(View.VISIBLE);
		     		}
		     	}
		     	else {
		     		if (albumHeading != null) {
		     			albumHeading.setVisibility(View.GONE);
		     		}
		     		if (albumLine != null) {
		     			albumLine.setVisibility(View.GONE);
		     		}
		     		if (albumView != null) {
		     			albumView.setVisibility(View.GONE);
		     		}
		     	}

		     	// Handle the Year section.
		     	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		     	View yearLine = trackInfoView.findViewById(R.id.year_line);
		     	TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
		     	if (trackInfoYear != null && trackInfoYear.length() > 0) {
		     		if (yearHeading != null) {
		     			yearHeading.setVisibility(View.VISIBLE);
		     		}
		     		if (yearLine != null) {
		     			yearLine.setVisibility(View.VISIBLE);
		     		}
		     		if (yearView != null) {
		     			yearView.setText(trackInfoYear);
		     			yearView.setVisibility(View.VISIBLE);
		     		}
		     	}
		     	else {
		     		if (yearHeading != null) {
		     			yearHeading.setVisibility(View.GONE);
		     		}
		     		if (yearLine != null) {
		     			yearLine.setVisibility(View.GONE);
		     		}
		     		if (yearView != null) {
		     			yearView.setVisibility(View.GONE);
		     		}
		     	}

		     	// Handle the Shoutcast metadata.
		     	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		     	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		     	TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		     	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		     		if (shoutcastHeading != null) {
		     			shoutcastHeading.setVisibility(View.VISIBLE);
		     		}
		     		if (shoutcastLine != null) {
		     			shoutcastLine.setVisibility(View.VISIBLE);
		     		}
		     		if (shoutcastView != null) {
		     			shoutcastView.setText(trackInfoShoutcast);
		     			shoutcastView.setVisibility(View.VISIBLE);
		     		}
		     	}
		     	else {
		     		if (shoutcastHeading != null) {
		     			shoutcastHeading.setVisibility(View.GONE);
		     		}
		     		if (shoutcastLine != null) {
		     			shoutcastLine.setVisibility(View.GONE);
		     		}
		     		if (shoutcastView != null) {
		     			shoutcastView.setVisibility(View.GONE);
		     		}
		     	}

		     	// Handle the Description section.
		     	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		     	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		     	TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

		     	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		     		if (descriptionHeading != null) {
		     			descriptionHeading.setVisibility(View.VISIBLE);
		     		}
		     		if (descriptionLine != null) {
		     			descriptionLine.setVisibility(View.VISIBLE);
		     		}
		     		if (descriptionView != null) {
		     			descriptionView.setText(trackInfoDescription);
		     			descriptionView.setVisibility(View.VISIBLE);

		     	    	// Try to scroll to the prior scrolled-to position.
		     	    	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		     	    	// Only the description branch restores the saved scroll offset, because
		     	    	// the description is the section that can make the dialog long enough to
		     	    	// scroll.
		     	    	if (scrollView != null) {
		     	    		scrollView.post(new Runnable() {
		     	    		    @Override
		     	    		    public final void run() {
		     	    		    	scrollView.scrollTo(0, trackInfoScrollY);
		     	    		    }
		     	    		});
		     	    	}
		     		}
		     	}
		     	else {
		     		if (descriptionHeading != null) {
		     			descriptionHeading.setVisibility(View.GONE);
		     		}
		     		if (descriptionLine != null) {
		     			descriptionLine.setVisibility(View.GONE);
		     		}
		     		if (descriptionView != null) {
		     			descriptionView.setVisibility(View.GONE);
		     		}
		     	}
		 	}
		 	break;

		case SEARCH_NOW_PLAYING_DIALOG:
		 	// Every showDialog for the search dialog starts a lookup here for pendingTrackItem;
		 	// with no pending item an error runnable is posted instead.
		 	if (pendingTrackItem != null) {
		 		final AudioItem trackItem = pendingTrackItem;
		 		// Live items get stream metadata through Downloader, other items are read as
		 		// assets or from their URL.
		 		if (trackItem.source.isLive()) {
		     		// A URL equal to lastBadUrl is not fetched again, so a stream that gave
		     		// nothing useful shows its known details immediately.
		     		if (isTrackChanged(trackItem.url)) {
		     	    	Downloader downloader = new Downloader(
            				new Audioplayer_1608603696_5d5f1ebbf0_TrackDownloadListener(this, trackItem));

		     	    	trackInfoTask = downloader;
		     	    	downloader.execute(trackItem.url);
		     	    	return;
		     		}

		     		// Nothing new to fetch; show what we know about the stream.
		 	    	showTrackInfoDialog(trackItem, DownloadResult.empty());
		 	    	// DownloadResult.empty() makes showTrackInfoDialog show the title and
		 	    	// description with no stream status lines.
		 	    	return;
		     	}

				// The same callback serves both the asset and the URL lookup.
				TrackInfoCallback listener = new Audioplayer_1608603696_5d5f1ebbf0_TrackInfoLoadedCallback(this, trackItem);

		     	if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
	     			trackInfoTask = assetTask;
	                try {
	                	// The folder is prefixed when set; for example a folder of audio and a URL
	                	// of song.mp3 give audio/song.mp3, while a null or empty folder leaves the
	                	// name as it is.
	                	String fileName = trackItem.url;
                		String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
	                	if (folder != null && !"".equals(folder)) {
	                		fileName = folder + "/" + fileName;
	                	}
	                	// openFd throws an IOException when the asset cannot be opened; the catch
	                	// below clears the lookup state and posts a reset.
	                	AssetFileDescriptor afd = getAssets().openFd(fileName);
                		assetTask.execute(afd);
	                }
	                catch (IOException e) {
	                	e.printStackTrace();

	                	// Clearing both fields first keeps a later showDialog from seeing the
	                	// failed lookup as still pending.
	                	trackInfoTask = null;
	 	            	pendingTrackItem = null;

				        if (handler != null) {
				        	handler.post(new Audioplayer_1608603696_5d5f1ebbf0_TrackInfoResetRunnable(this, trackItem));
				        }
	                }
	                return;
		     	}

				// Any item that is neither live nor an asset is looked up by its URL.
				UrlInfoTask urlTask = new UrlInfoTask(listener);
            	trackInfoTask = urlTask;
            	urlTask.execute(trackItem.url);
		 	}
		 	else {
		        // Posted rather than run inline, so the error handling happens after this
		        // preparation returns.
		        if (handler != null) {
		        	handler.post(new Audioplayer_1608603696_5d5f1ebbf0_TrackInfoErrorRunnable(this));
		        }
		 	}
		 	break;
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent is reachable is answered by the shared static checker for this
		// activity with the given style name.
		return reachabilityChecker.isReachable(
			this,
			"material"
			);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(
		int toolbarColor,
		int primaryColor
	) {
		// Respond to background color change, if any.
		if (toolbarColor != -1) {
			// -1 means no toolbar color arrived; the controls bar keeps its background then.
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		// The primary color may be -1 here as well, in which case applyThemeColors reads it from
		// the theme.
		applyThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1608603696_5d5f1ebbf0_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is only stored while a lookup is running; its presence on restore marks
		// track info as active.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY,
                pendingTrackItem);
		}

		savedInstanceState.putString(LAST_BAD_URL_KEY,
            lastBadUrl);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY,
            showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// key is not written and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {

			// Remember where we were scrolled to.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		// These flags let onCreate and onCreateOptionsMenu resume refresh progress and the refresh
		// item after recreation.
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY,
            progressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY,
            refreshPending);

		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY,
            playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

	@Override
	public void onPause() {
		super.onPause();

		// Remember the location in the list.
		saveScrollState();

		// The scroll state is saved before the retain flag is cleared; a configuration change sets
		// the flag again in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable &&
            !Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager is not asked to save while it is already saving or expanding, which
            // keeps two writers away from the same file.
            savePlaylist();
        }

		// Terminate the cache sync task.
		if (cacheTask != null) {
			// cancel(true) may interrupt the sync; dropping the reference means a new task is
			// needed next time.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Either flag triggers the unbind, and both are reset so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Each receiver is unregistered and nulled in the same place, matching onStart's
		// create-when-null rule.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Prevent memory leaks.
        trackTitleView = null;
		// The setters and updateControls look these views up again when needed, so nulling them
		// here is safe for later calls.
		seekBar = null;

		// Also clears progressWhenReady, so a stopped activity does not show expansion progress on
		// return.
		stopProgressUpdates();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get whatever type of player this activity supports.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to and/or (re)start the service.
		if (!serviceBound && !bindRequested) {
			// The flag is set before bindService, so onStop unbinds even if the connection never
			// completes.
			bindRequested = true;
			Intent intent = new Intent("com.welnerex.family.audio.action.START",
				null,
				this,
				AudioService.class
			);

			// Make sure we know what type of player to start.
			intent.putExtra("com.welnerex.family.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service if it is not running, so binding alone is
			// enough to start it.
			bindService(
				intent,
				audioServiceConnection,
				Context.BIND_AUTO_CREATE
			);
		}

        // The filter covers state, now-playing text, position, track and error broadcasts from the
        // player service.
        if (audioServiceReceiver == null) {

            // Create and register a broadcast receiver for communication with the
            // player service.
            IntentFilter filter = new IntentFilter(
                "com.welnerex.family.broadcast.STATE_CHANGED");
            filter.addAction("com.welnerex.family.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welnerex.family.broadcast.POSITION_CHANGED");
            filter.addAction("com.welnerex.family.broadcast.TRACK_CHANGED");
			filter.addAction("com.welnerex.family.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
					audioServiceReceiver,
					filter
                );
            }
        }

        // Ringtone results arrive as local broadcasts of two actions.
        if (setRingtoneReceiver == null) {

            // Create and register a broadcast receiver for communication with the
            // SetRingtoneService.
            IntentFilter filter = new IntentFilter(
            	"com.welnerex.family.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welnerex.family.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
					setRingtoneReceiver,
					filter
					);
            }
        }

        // The filter uses the same five action constants the receiver compares against.
        if (playlistManagerReceiver == null) {

            // Create and register a broadcast receiver for communication with the
            // PlaylistManager service.
            IntentFilter filter = new IntentFilter(INTENT_ACTION_PLAYLIST_LOADED);
            filter.addAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(INTENT_ACTION_PLAYLIST_SAVED);
            filter.addAction(INTENT_ACTION_PLAYLIST_EXPANDED);
            filter.addAction(INTENT_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
					playlistManagerReceiver,
					filter
					);
            }
        }

        // Update our UI.
        updateControls();
	}

	/**
	 * A broadcast receiver for notifications from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both ringtone results are recognized and need no screen update here.
			if ("com.welnerex.family.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.welnerex.family.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives broadcasts from the PlaylistManager about loading, saving
	 * and expanding the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlaylistInService is computed before the local playlist is replaced, so it
			// compares the service's list with the old local one.
			if (INTENT_ACTION_PLAYLIST_LOADED.equals(action)) {

				// Does the service have no playlist or one matching ours?
                boolean isPlaylistInService = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

				// Modes are read from the preferences and applied over whatever the loaded
				// playlist carried.
				RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();

				// Set the current playlist from the loaded results.
				Playlist managerPlaylist = Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.getCurrentPlaylist();
				// A null manager playlist leaves the current list and controls unchanged.
				if (managerPlaylist != null) {

					// Modes are applied before handPlaylistToService, so the service receives a
					// list that already carries them.
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// This copies the service's current track and player state into the new list
					// before the adapter shows it.
					handPlaylistToService(playlist);

					refreshAdapter();
					updateModeIndicators();

					// Now make sure the PlaylistManager saves this new playlist.
					savePlaylist();

					// When the service had no playlist or one matching the old local list, it gets
					// the new list and its start index is reset.
					if (isPlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Controls are refreshed after the service has the new list, so
					// serviceHasOurPlaylist holds if the hand-over happened.
					updateControls();

					// Paused playback blinks the time text again, since updateControls shows it
					// steadily.
					if (audioService != null &&
                        serviceHasOurPlaylist() &&
                        audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if (INTENT_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist was usable, so the resources are expanded instead, which also
				// shows progress.
				expandPlaylist();
			}
			else if (INTENT_ACTION_PLAYLIST_EXPANDED.equals(action)) {

				// Does the service have no playlist or one matching ours?
                boolean isPlaylistInService = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

				// The expanded path mirrors the loaded path, except it does not ask for a save,
				// because expandPlaylist already requested saving after expansion.
				RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();

				// Set the current playlist from the expanded results.
				Playlist managerPlaylist = Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.getCurrentPlaylist();
				// A null result still falls through to stopping the progress below.
				if (managerPlaylist != null) {

					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					handPlaylistToService(playlist);

					refreshAdapter();
					updateModeIndicators();

					// Same hand-over rule as the loaded path: only when the service had no
					// playlist or one matching the old local list.
					if (isPlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Progress stops whether or not a playlist arrived, so a finished expansion never
				// leaves the spinner running.
				stopProgressUpdates();
			}
			else if (INTENT_ACTION_PLAYLIST_SAVED.equals(action)) {
			}
			else if (INTENT_ACTION_ERROR.equals(action)) {
				// The status travels as an enum name; valueOf throws for a name PlaylistStatus
				// does not define.
				String statusString = intent.getStringExtra("com.welnerex.family.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only an expansion error stops the progress view; other errors leave the
					// screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopProgressUpdates();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives notifications from the AudioService and updates the
	 * player controls and current track display.
	 */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than ours are ignored, so another list playing in
			// the service does not change this screen.
			if (!serviceHasOurPlaylist()) {
				return;
			}
			// A missing state extra gives a null string, for which valueOf throws.
			if ("com.welnerex.family.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
				    "com.welnerex.family.extra.STATE");
				intent.getIntExtra(
				    "com.welnerex.family.extra.PLAYER_TYPE",
                    0);
				// Every state branch ends with the list rows refreshed below, so row highlighting
				// follows the playback state.
				switch (AudioService.PlaybackState.valueOf(stateString)) {

				// Preparing shows pause, stops the blink and resets position to 0:00 before the
				// new track's duration is known.
				case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Stopped resets the bar and shows the play button.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();

					// Clear the title unless it already shows "no track".
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
						// The title is emptied, except when it already shows the no-track text,
						// which stays.
						setTrackTitle("");
					}
					break;

				// updateControls reloads duration and position and restarts the one-second
				// progress poll.
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
                    stopTimeBlink();
					break;

				// Paused swaps to the play button and blinks the time text.
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;

				default:
					break;
				}
			    // Rows are redrawn after every state change so the current track's marker follows
			    // playback.
			    RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
            else if ("com.welnerex.family.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows the bar, formatted by TimeFormat from the same position
                // value.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.welnerex.family.extra.SEEK_POSITION",
                        0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.welnerex.family.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String updateText = intent.getStringExtra(
				    "com.welnerex.family.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track text; a non-empty text is blanked while
				// stopped unless the title already shows no-track.
				if (updateText == null || updateText.length() == 0) {
					updateText = getString(R.string.no_track);
				}
                else if (audioService != null &&
						 audioService.getState() ==
                         AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
					// For example, with the service stopped and the title showing an old track
					// name, an incoming text is replaced by an empty title.
					updateText = "";
				}
				setTrackTitle(updateText);
			}
			else if ("com.welnerex.family.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no action here; the state broadcasts already refresh the
				// controls.
				return;
			}
			else if ("com.welnerex.family.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it is.
				String errorMessage = intent.getStringExtra(
				    "com.welnerex.family.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Listener for our list items' Menus.
	 */
	@Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each entry's item id is the track index and its group id selects the action, which is
		// how onContextItemSelected recovers both.
		if (playlist != null && playlist.isValidIndex(index)) {
	    	AudioItem item = playlist.getItem(index);
	    	if (item == null) {
	    		menu.setHeaderTitle(
	    			R.string.audio_context_menu_title);
	    	}
	    	else {
	    		menu.setHeaderTitle(
	    			item.title);
	    		// Group 6 opens track info and is added only when the row has an item.
	    		menu.add(
					6,
					index,
					0,
					R.string.audio_context_menu_track_info
				);
	    	}
	    	// Group 1, ringtone, also needs a phone type, since devices without one cannot use a
	    	// ringtone.
	    	if (ringtoneMenuEnabled && hasPhoneService()) {
	    		menu.add(
	    			1,
	    			index,
	    			0,
	    			R.string.audio_context_menu_ringtone);
	    	}
	    	if (notificationMenuEnabled) {
	    		menu.add(
	    			2,
	    			index,
	    			0,
	    			R.string.audio_context_menu_notification_sound);
	    	}
	    	if (alarmMenuEnabled) {
	    		menu.add(
	    			3,
	    			index,
	    			0,
	    			R.string.audio_context_menu_alarm_sound);
	    	}
	    	if (shareMenuEnabled) {
	    		menu.add(
	    			4,
	    			index,
	    			0,
	    			R.string.audio_context_menu_share);
	    	}
        }
    }

    /**
     * Handler for our list items' Menus.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateTrackContextMenu; -1 goes straight to
        // the base class.
        int index = item.getItemId();
        // Groups 1 to 3 share one rule: set the sound directly when settings may be written,
        // otherwise ask for that permission first with the same request code and index.
        if (index != -1) {
        	switch(item.getGroupId()) {
	        case 1:
	        	if (ringtoneMenuEnabled) {
	        		if (canWriteSettings()) {
	        			setRingtoneWithPermission(1, index);
	        		}
	        		else {
	        			requestWriteSettings(1, index);
	        		}
	        	}
	        	break;
	        case 2:
	        	if (notificationMenuEnabled) {
	        		if (canWriteSettings()) {
	        			setRingtoneWithPermission(2, index);
	        		}
	        		else {
	        			requestWriteSettings(2, index);
	        		}
	        	}
	        	break;
	        case 3:
	        	if (alarmMenuEnabled) {
	        		if (canWriteSettings()) {
	        			setRingtoneWithPermission(3, index);
	        		}
	        		else {
	        			requestWriteSettings(3, index);
	        		}
	        	}
	        	break;
	        // Group 4 shares the track's listening-to text through a text/plain send intent.
	        case 4:
	        	if (shareMenuEnabled) {
		            Intent intent = null;
		        	if (playlist != null) {
		        		AudioItem itemObject = playlist.getItem(index);
		        		if (itemObject != null) {
		        			String listeningToText;
							listeningToText = buildNowPlayingText(itemObject);
		        			// When the built text is empty the station name is shared instead.
		        			if (listeningToText.length() == 0) {
		        				listeningToText = getString(
			        				R.string.listening_to,
			        				AppInfo.getStationName(this, stationNameId));
		        			}
			        		intent = new Intent(Intent.ACTION_SEND);
				            intent.setType("text/plain");
				            intent.putExtra(
				            	Intent.EXTRA_TEXT,
				            	listeningToText);
		        		}
		        		else {
		        			Toast.makeText(
		        				this,
                                R.string.error_could_not_get_selected_item,
		        				Toast.LENGTH_LONG
		        			).show();
		        		}
		        	}
		        	else {
		        		Toast.makeText(
		        			this,
                            R.string.error_no_playlist,
		        			Toast.LENGTH_LONG
		        		).show();
		        	}
		        	if (intent != null) {
		        		this.startActivity(intent);
		        	}
	        	}
	        	break;
            // Group 6 stores the item and shows the search dialog, whose preparation starts the
            // lookup.
            case 6:
				if (playlist != null) {
                    AudioItem itemObject = playlist.getItem(index);
                    if (itemObject != null) {
                        pendingTrackItem = itemObject;
						showDialog(SEARCH_NOW_PLAYING_DIALOG);
					}
                }
                break;
	        // Group 11 downloads a cacheable, non-live track and plays it when the download
	        // completes.
	        case 11:
	        	// Download this item and play it when done.
	        	if (playlist != null) {
	        		AudioItem itemObject = playlist.getItem(index);
	        		if (itemObject != null
	        				&& itemObject.isCacheable()
	        				&& !itemObject.source.isLive()) {

		    			// Fresh request codes from IdGenerator keep each PendingIntent distinct,
		    			// since the platform reuses a PendingIntent with the same request code and
		    			// an equal intent.
		    			int requestCode = IdGenerator.nextId();
		    			Playlist currentPlaylist = playlist;
		    			String trackTitle = itemObject.title;
		    			PendingIntent pendingAction;

		    			// Create the intent that plays the track.
		    			Intent serviceIntent = new Intent(
		    				"com.welnerex.family.audio.action.PLAY",
		    				null, // uri
		    			    this,
							AudioService.class
						);

		    			// The play intent carries track index, player type, playlist id, manager
		    			// prefix and title, so the service can find the track once the download
		    			// finishes.
		    			serviceIntent.putExtra(
                            "com.welnerex.family.extra.TRACK_INDEX", index);

		    			serviceIntent.putExtra(
                            "com.welnerex.family.extra.PLAYER_TYPE",
                            0);

		    			if (currentPlaylist != null) {
		    				serviceIntent.putExtra(
                                "com.welnerex.family.extra.PLAYLIST_ID",
                                currentPlaylist.id);
		    			}

		    			serviceIntent.putExtra(
		    			    "com.welnerex.family.extra.PLAYLIST_MANAGER_PREFIX",
        					Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.getActionPrefix());

		    			if (trackTitle != null && !trackTitle.isEmpty()) {
		    				serviceIntent.putExtra("com.welnerex.family.extra.TITLE", trackTitle);
		    			}

		    			// Intent to load the playlist if the service has none.
		    			Intent loadIntent = Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.loadIntent(
		    				this,
		    				"Audioplayer_1608603696_5d5f1ebbf0_playlist.json"
		    			);
						// The load intent lets the service ask the playlist manager for the saved
						// JSON playlist if it has none when the play intent arrives.
						PendingIntent loadPendingIntent = PendingIntent.getService(
							this,
							IdGenerator.nextId(),
							loadIntent,
							0 // no flags
						);
		    			serviceIntent.putExtra("com.welnerex.family.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						// This wraps the play intent so the cache service can start playback
						// later.
						pendingAction = PendingIntent.getService(
							this,
		    				requestCode,
		    				serviceIntent,
							0 // no flags
						);
		    			// A bound cache service is called directly; otherwise the same request is
		    			// sent as a download intent with auto-play and the pending play intent.
		    			if (pendingAction != null) {

		    				// Enqueue the request, playing when the download completes.
		    				if (audioCacheService != null) {
                                // The two flags request auto-play with the given pending action,
                                // matching the extras the intent path sends.
                                audioCacheService.enqueueDownload(
                                    itemObject.url,
                                    false,
									true,
									pendingAction
								);
		    				}
		    				else {

		    					// Ask the cache service to download and auto-play.
		    					Intent downloadServiceIntent = new Intent(
		    						"com.welnerex.family.AudioCache.action.DOWNLOAD",
		    						null, // uri
		    						this.getApplicationContext(),
		    						AudioCacheService.class
		    					);

		    					// The started service reads the source URL, the auto-play flag and
		    					// the pending play intent from these extras.
		    					downloadServiceIntent.putExtra(
                                    "com.welnerex.family.extra.FROM_URI",
                                    itemObject.url);

		    					downloadServiceIntent.putExtra(
                                    "com.welnerex.family.extra.AUTOPLAY",
                                    true);
		    					downloadServiceIntent.putExtra(
                                    "com.welnerex.family.extra.AUTOPLAY_INTENT",
                                    pendingAction);

	    						startService(downloadServiceIntent);
		    				}

		    				getEventName();
		    				getActivityTitleForAnalytics();
		    			}
        				else {
	        				Toast.makeText(
		        				this,
                                R.string.error_unable_to_start_audio_service,
		        				Toast.LENGTH_LONG
		        			).show();
        				}
	        		}
	        	}
	        	break;

	        // Group 12 downloads without auto-play, directly through a bound cache service or
	        // through a download intent.
	        case 12:
	        	if (playlist != null) {
	        		AudioItem itemObject = playlist.getItem(index);
	        		if (itemObject != null
	        				&& itemObject.isCacheable()
	        				&& !itemObject.source.isLive()) {

		        		// Enqueue the download.
		        		if (audioCacheService != null) {
        					audioCacheService.download(itemObject.url);
		        		}
		        		else {
	    		    		Intent downloadServiceIntent = new Intent(
	    		    			"com.welnerex.family.AudioCache.action.DOWNLOAD",
	    		    			null, // uri
	    		    			this.getApplicationContext(),
	    		    			AudioCacheService.class
	    		    		);
        					downloadServiceIntent.putExtra(
                                "com.welnerex.family.extra.FROM_URI",
                                itemObject.url);
	        				downloadServiceIntent.putExtra(
                                "com.welnerex.family.extra.AUTOPLAY",
                                false);
			    			startService(downloadServiceIntent);
		        		}
	        		}
	        	}
	        	break;

	        // Group 13 needs a bound cache service; without one the cancel request is dropped.
	        case 13:

        		// Cancel the item's download, if any.
	        	if (playlist != null && audioCacheService != null) {
	        		AudioItem itemObject = playlist.getItem(index);
	        		if (itemObject != null) {
						audioCacheService.cancelDownload(itemObject.url);
        			}
        		}
	        	break;

	        // Groups 14 and 15 both play the selected track.
	        case 14:
	        case 15:

        		// Play the selected item.
	        	playTrack(index);

		    	getEventName();
		    	getActivityTitleForAnalytics();
			    break;

	        // Group 16 pauses only when the service plays our playlist and the item is editable;
	        // group 17 below applies the same rule to stop.
	        case 16:

        		// Pause the selected item.
	        	if (audioService != null
	        			&& playlist != null
	        			&& playlist.matches(audioService.getPlaylist())
	        			&& playlist.isEditable(index)) {
	        		// The start index and auto-play are reset before pausing, so the service does
	        		// not resume on its own.
	        		audioService.startIndex = 0;
	        		audioService.setAutoPlay(false);
		    		Intent pauseIntent = new Intent(
		    			audioService.getPauseAction(),
		    			null,
		    			this,
                        audioService.getClass()
		    		);
		    		startService(pauseIntent);
	        	}
	        	break;

	        case 17:

        		// Stop the selected item.
	        	if (audioService != null
	        			&& playlist != null
	        			&& playlist.matches(audioService.getPlaylist())
	        			&& playlist.isEditable(index)) {
	        		audioService.startIndex = 0;
	        		audioService.setAutoPlay(false);
		    		Intent stopIntent = new Intent(
		    			audioService.getStopAction(),
		    			null,
		    			this,
                        audioService.getClass()
		    		);
		    		startService(stopIntent);
	        	}
	        	break;

	        // Group 18 restarts the item: seeking to 0 when the service plays our list, otherwise
	        // only resetting the stored progress.
	        case 18:

	        	// Restart the selected AudioItem from the beginning.
	        	boolean itemReset = false;
	        	// Without a service nothing is reset, even if a cache service is bound.
	        	if (audioService != null && playlist != null) {

	        		// Restart the current item at the index.
	        		if (playlist.matches(audioService.getPlaylist())
	        				&& playlist.isEditable(index)) {
	        			audioService.startIndex = 0;
		        		audioService.setAutoPlay(false);
	        			audioService.seekTo(0);
		        		if (audioCacheService != null) {
			        		audioCacheService.setItemProgress(
								playlist.getItemUrl(index),
								0
							);
		        		}
	        			itemReset = true;
	        		}

	        		// Reset the progress position in our metadata.
	        		else if (audioCacheService != null) {
		        		// The stored progress is reset so the list shows the item from its start.
		        		audioCacheService.setItemProgress(
							playlist.getItemUrl(index),
							0
						);
	        			itemReset = true;
	        		}
	        		if (itemReset) {
	        		    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
	        			if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
	        		}
	        	}
	        	break;

	        // Group 19 deletes the cached file, directly through a bound cache service or through
	        // a delete intent.
	        case 19:
	        	if (playlist != null) {
	        		AudioItem itemObject = playlist.getItem(index);
	        		if (itemObject != null) {

		        		// Delete this item's download file.
		        		if (audioCacheService == null) {
			        		// The delete intent carries only the source URL.
			        		Intent intent = new Intent(
			    				"com.welnerex.family.AudioCache.action.DELETE",
			    				null, // uri
				    			this.getApplicationContext(),
				    			AudioCacheService.class
				    		);
	    					intent.putExtra(
                                "com.welnerex.family.extra.FROM_URI",
                                itemObject.url);
				    		startService(intent);
		        		}
		        		else {
		        			audioCacheService.deleteCachedFile(itemObject.url);
		        		}
		        	}
	        	}
	        	break;

        	// Groups not handled here go to the base class.
        	default:
        		return super.onContextItemSelected(item);
        	}
        }
        else {
    		return super.onContextItemSelected(item);
        }
        // Handled groups report true even when their preconditions failed and nothing happened.
        return true;
    }

    /**
     * Handle the player control buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View triggered) {
        // A null view is ignored; each branch below matches one control id.
        if (triggered != null) {

            int id = triggered.getId();
            // Play hands the local playlist to the service every time, so the service always plays
            // this screen's list.
            if (id == R.id.play) {
            	if (audioService != null) {

            		audioService.setPlaylist(playlist);
	                audioService.startIndex = 0;

	                Intent intent = new Intent(
	                	audioService.getPlayAction(),
	                	null, // uri
	                    this,
                        audioService.getClass()
	                );

	                int position = 0;

	                // Start at the playlist's current track.
	                if (playlist != null) {
	                	// The playlist's current index chooses the starting track; without a
	                	// playlist, playback starts at 0.
	                	position = playlist.getCurrentIndex();
	                }

	                intent.putExtra(
	                	"com.welnerex.family.extra.TRACK_INDEX",
	                	position);

	                intent.putExtra(
	                	"com.welnerex.family.extra.PLAYER_TYPE",
	            	    0);

	                startService(intent);
			    	getEventName();
			    	getActivityTitleForAnalytics();
	            }
            }
            else if (id == R.id.pause) {
            	// Pause and stop send the service's own action strings without track extras.
            	if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, // uri
                        this,
                        audioService.getClass()
                    );
		    		startService(intent);
            	}
            }
            else if (id ==  R.id.stop) {
            	if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, // uri
                        this,
                        audioService.getClass()
                    );
		    		startService(intent);
            	}
            }
            else if (id == R.id.prev) {
	    		// With the service playing our list, previous and next go to the service;
	    		// otherwise only the local pointer moves and the rows are redrawn to show the new
	    		// current track.
	    		if (serviceHasOurPlaylist()) {
            		Intent intent = new Intent(
                    	audioService.getPrevAction(),
                    	null, // uri
                        this,
                        audioService.getClass()
                    );
		    		startService(intent);
            	}
		    	else {

		    		// Just move the pointer in the list.
			    	if (playlist != null) {
			    		// No playback starts from this path; play picks up the moved pointer later
			    		// through getCurrentIndex.
			    		playlist.previous();

		    	    	// Make sure current position is highlighted.
	    	    	    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
	    			    if (adapter != null) {
				            adapter.notifyDataSetChanged();
				        }
			    	}
			    	else {
			    	    Toast.makeText(
			    	    	this,
                            R.string.error_no_playlist,
			    	    	Toast.LENGTH_LONG
			        		).show();
			    	}
            	}
            }
            else if (id == R.id.next) {
                // Same rule as previous: the service only receives the intent while it plays our
                // playlist.
                if (serviceHasOurPlaylist()) {
                	Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, // uri
                    	this,
                        audioService.getClass()
                	);
		    		startService(intent);
                }
                else {

		    		// Just move the pointer in the list.
			    	if (playlist != null) {
		                // A manual advance moves the pointer under the playlist's own advance
		                // rules.
		                playlist.advance(TrackAdvance.MANUAL);

		    	    	// Make sure new current position is highlighted.
	    	    	    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
	    			    if (adapter != null) {
				            adapter.notifyDataSetChanged();
				        }
			    	}
			    	else {
			    	    Toast.makeText(
			    	    	this,
                            R.string.error_no_playlist,
			    	    	Toast.LENGTH_LONG
			        		).show();
			    	}
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other resolved mode goes
                // to SEQUENTIAL.
                ShuffleMode shuffleMode = resolveShuffleMode();
            	if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
                        ShuffleMode.SHUFFLE,
                        getString(
                            R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(
                        ShuffleMode.SEQUENTIAL,
                        getString(
                            R.string.audio_shuffle_is_off));
				}
            }

            else if (id == R.id.indicator_repeat) {

                // Cycle next repeat mode.
                RepeatMode repeatMode = resolveRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(
                                R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString(
                                R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                            RepeatMode.OFF,
                            getString(
                                R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Listener for our list items' clicks.
     */
    @Override
	public final void onTrackSelected(int index) {
		// A negative index, such as a row without a valid position, is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

    	getEventName();
    	getActivityTitleForAnalytics();
	}

	@Override
	protected void setContentView(){
		// The base class calls this hook to set the layout.
		setContentView(
            R.layout.audio_main);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance(){
		// Set a flag so that if we come back in it's probably due to
		// configuration change.
		retainingInstance = true;

		// The flag is set before the base class returns its retained object.
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Utilities.
	 */
	private void applyThemeColors(
		int primaryColor
	) {
		int primaryColorInt = primaryColor;
		// -1 means no color was handed in; the toolbar theme is read, and if that attribute is
		// missing the previous primary color is kept.
		if (primaryColorInt == -1) {
			int overrideAttrId = DisplayUtils.resolveThemeAttr(
				this,
				com.welnerex.family.R.attr.toolbar_theme
				);
			if (overrideAttrId != 0) {
				int overrideThemeId = DisplayUtils.getThemeFromId(
					this,
					overrideAttrId
				);
				primaryColorInt = DisplayUtils.getPrimaryColor(
					overrideThemeId
				);
				// Only a color read from the theme updates the field in this branch.
				this.primaryColor = primaryColorInt;
			}
		}
		else {
			this.primaryColor = primaryColorInt;
		}

		// Start with the primary color for the accent,
		// but allow the toolbar theme to override it.
		this.accentColor = this.primaryColor;

		// The theme lookup is repeated for the accent, which falls back to the primary color when
		// the theme defines none.
		int overrideAttrId = DisplayUtils.resolveThemeAttr(
			this,
			com.welnerex.family.R.attr.toolbar_theme
			);
		if (overrideAttrId != 0) {
			int overrideThemeId = DisplayUtils.getThemeFromId(
				this,
				overrideAttrId
			);
			this.accentColor = DisplayUtils.getAccentColor(
				overrideThemeId,
				this.primaryColor
			);
		}

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
			// SRC_IN replaces the icon's colors with the given color while keeping its shape;
			// buttons and times use the primary color, the shuffle and repeat indicators the
			// accent.
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
			currentTimeView.setTextColor(this.primaryColor);
        }

		ImageView previousView = (ImageView) findViewById(R.id.prev);
		if (previousView != null) {
			previousView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
			nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
			shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
			repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.primaryColor);
		}
	}

	private void updateControls() {
		// The bar is looked up on every call because onStop nulls it; without a bar nothing at all
		// is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays our playlist; any other case falls
			// to the reset at the end.
			if (audioService != null && serviceHasOurPlaylist()) {

				seekBar.setEnabled(true);

				// Without a loaded track the bar only resets, while the seek listener and buttons
				// below are still set.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown, so error or
					// stream text already shown is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getProgress();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Starts the one-second polling of progressUpdater while playing.
					if (audioService.isPlaying()) {
					    seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only changes from the user seek the service, and only for our playlist; the time
				// text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (serviceHasOurPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar s) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar s) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Without our playlist in the service the controls show an empty, disabled player and
			// the rows are refreshed.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			// Cause adapter to update in case anything changed.
		    RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only for our playlist; for example, the service playing another list
		// still shows the play button here.
		boolean playing = (isPlaying && serviceHasOurPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
	    if (pauseButton == null) {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	        if (playing) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        }
			else {
				pauseButton.setVisibility(View.GONE);
	        }
		}
	}

	private void resetProgress() {
		// The bar may have been nulled by onStop, so it is looked up again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

    /**
     * Build a sharable "listening to" text for the given track.
     */
    private String buildNowPlayingText(
        AudioItem trackItem
    ) {
        // Example: title Song, album A, no artist, year 1999 gives Song (A, 1999); a stream then
        // appends a space and its URL; no title falls back to the URL, and no URL gives an empty
        // text.
        String nowPlayingText = "";
        if (trackItem != null) {
        	String trackTitle = trackItem.title;
        	if (trackTitle != null && trackTitle.length() > 0) {

	        	boolean hasAlbum =
	                (trackItem.album != null &&
	                    trackItem.album.length() > 0);
	        	boolean hasArtist =
	                (trackItem.artist != null &&
	                    trackItem.artist.length() > 0);
	        	boolean hasYear =
	                (trackItem.year != null &&
	                    trackItem.year.length() > 0);

	            // Parentheses are added only when at least one of album, artist and year is
	            // non-empty, and the parts are joined with commas in that order.
	            if (hasAlbum || hasArtist || hasYear) {
			        String text = trackTitle + " (";

			    	if (hasAlbum) {
			    		text = text + trackItem.album;
			    		if (hasArtist) {
			    			text = text + ", " + trackItem.artist;
			    		}
			    		if (hasYear) {
			    			text = text + ", " + trackItem.year;
			    		}
			    	}
			    	else if (hasArtist) {
			    		text = text + trackItem.artist;
			    		if (hasYear) {
			    			text = text + ", " + trackItem.year;
			    		}
			    	}
			    	else if (hasYear) {
			    		text = text + trackItem.year;
			    	}
			    	trackTitle = text + ")";
	        	}

	        	// For streams the URL follows the title after a space, so shared text points at
	        	// the stream.
	        	if (trackItem.isStream()) {
	        		nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + trackItem.url;
	        	}
	        	else {
	        		nowPlayingText = trackTitle;
	        	}
        	}
        	else if (trackItem.url != null && trackItem.url.length() > 0) {
        		nowPlayingText = trackItem.url;
        	}
        }

        // The result is always wrapped in the listening_to string, even when the track text is
        // empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void stopTimeBlink() {
		// The time text shows steadily while a track runs; the blinker runs only while paused.
		if (timeBlinker != null && currentTimeView != null) {
			// The text is made visible after stopping, because the blink may have stopped with it
			// hidden.
			timeBlinker.stop();
	        currentTimeView.setVisibility(View.VISIBLE);
	    }
    }

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Fill the track info fields for the given track and show the track
	 * info dialog.
	 */
	void showTrackInfoDialog(
		final AudioItem trackItem,
		final DownloadResult downloadResult
	) {
		// The lookup state is cleared at once, before the dialog work is posted to the main
		// thread.
		trackInfoTask = null;
		pendingTrackItem = null;

        if (handler != null) {
        	// Dialog calls and field updates run in a posted runnable, so a result delivered from
        	// a task callback reaches the dialogs on the main thread.
        	handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown.
					removeDialog(
						SEARCH_NOW_PLAYING_DIALOG);

					// The result is compared by reference with DownloadResult.empty(); that value
					// or null shows only the title and description with no status lines.
					if (downloadResult != null
							&& downloadResult != DownloadResult.empty()) {
						String newLine = System.getProperty("line.separator");
				    	// A non-empty stream description follows the title after two line
				    	// separators.
				    	if (downloadResult.getDescription().length() > 0) {
				    		trackInfoTitle = trackItem.title
				    			+ newLine
				    			+ newLine
				    			+ downloadResult.getDescription();
				    	}
				    	else {
				    		trackInfoTitle = trackItem.title;
				    	}

				    	// Lines for the stream status and listener counts.
				    	String status = "";
			    	    // A non-zero online value gives the online label, zero the offline label;
			    	    // listener counts, peak, maximum and bitrate follow on separate lines.
			    	    if (downloadResult.online != 0) {
			            	status = getString(
			            		R.string.metadata_status_online);
			    	    }
			    	    else {
			            	status = getString(
			            		R.string.metadata_status_offline);
			    	    }

			    	    status += newLine;
			            status += getString(
			            	R.string.metadata_current_listeners,
			            	downloadResult.currentListeners,
			            	downloadResult.totalListeners);

			    	    status += newLine;
			    	    status += getString(
			    	    	R.string.metadata_peak_listeners,
			    	    	downloadResult.peakListeners);

			    	    status += newLine;
			    	    status += getString(
			    	    	R.string.metadata_max_listeners,
			    	    	downloadResult.maxListeners);

			    	    status += newLine;
			    	    status += getString(
			    	    	R.string.metadata_bitrate,
			    	    	downloadResult.bitrate);

			    	    // The joined status lines fill the stream status section of the dialog.
			    	    trackInfoShoutcast = status;
					}
					else {
				    	trackInfoTitle = trackItem.title;
			    	    trackInfoShoutcast = "";
					}
			    	// Artist, album and year are always cleared here, so their sections are hidden
			    	// for these lookups.
			    	trackInfoArtist = "";
			    	trackInfoAlbum = "";
			    	trackInfoYear = "";
			    	trackInfoDescription = trackItem.description;
	        	    // A new lookup opens the dialog at its top.
	        	    trackInfoScrollY = 0;

			    	showingTrackInfo = true;
			    	// showDialog runs onPrepareDialog, which reads the fields set above.
			    	showDialog(TRACK_INFO_DIALOG);

			    	isTrackChanged(trackItem.url);
				}
        	});
        }
	}

	/**
	 * Forgets the finished look-up: no task runs and no track waits for its info.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The info dialog opens scrolled to its top.
	 */
	void scrollTrackInfoToTop() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog built for an earlier track, so the next showDialog builds it anew.
	 */
	void dropTrackInfoDialog() {
		removeDialog(TRACK_INFO_DIALOG);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, so a new message replaces the shown text
			// instead of queueing another toast.
			if (toast == null) {
				toast = Toast.makeText(
					this,
					"",
					Toast.LENGTH_SHORT
				);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Set our next shuffle context.
	 */
	private void setShuffleMode(
		ShuffleMode shuffleMode,
		String statusMessage
	) {

		// The local list is reshuffled every time shuffle is chosen.
		if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

        Playlist servicePlaylist;
        // The service's list gets the same mode so its next-track order agrees with the screen.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
		if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {

				// Don't reshuffle a service playlist that already has our tracks.
				boolean shuffleNeeded = (playlist != null ?
                    !servicePlaylist.matchesTracks(playlist) :
                    true);
				if (shuffleNeeded) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

        // commit writes the mode synchronously before the toast appears.
        SharedPreferences preferences = getPrefs();
    	if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString(
                    KEY_PLAYLIST_MODE,
                    shuffleMode.name());
		        editor.commit();
	        }
    	}

		// Popup toast for shuffle mode, if supplied.
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * Set our next repeat context.
	 */
	private void setRepeatMode(
		RepeatMode repeatMode,
		String statusMessage
	) {

		// The service is told directly, while the local list only stores the mode.
		if (audioService != null) {
			audioService.setRepeatMode(
                repeatMode);
		}
		if (playlist != null) {
            playlist.repeatMode = repeatMode;
		}

		// Icon, preferences and toast follow the same order as in setShuffleMode.
		updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
    	if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString(
                    KEY_REPEAT_MODE,
                    repeatMode.name());
		        editor.commit();
	        }
    	}

		// Popup toast for repeat mode, if supplied.
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * Return the saved shuffle mode. If none, return the default.
	 */
    private ShuffleMode loadShufflePref() {
        SharedPreferences preferences = getPrefs();
		if (preferences == null) {
			return null;
		}

		// Because a default is supplied, null is returned only when getPrefs gives null; a stored
		// name that ShuffleMode does not define makes valueOf throw.
		return ShuffleMode.valueOf(preferences.getString(
            KEY_PLAYLIST_MODE,
            ShuffleMode.SEQUENTIAL.name()));
	}

	/**
	 * Return the saved repeat mode. If none, return the default.
	 */
    private RepeatMode loadRepeatPref() {
        SharedPreferences preferences = getPrefs();
		if (preferences == null) {
			return null;
		}

		// Same pattern as the shuffle preference, defaulting to OFF.
		return RepeatMode.valueOf(preferences.getString(
		    KEY_REPEAT_MODE,
            RepeatMode.OFF.name()));
	}

    /**
     * Return the user's requested shuffle behavior defined by the prefs.
     */
    private ShuffleMode resolveShuffleMode() {
        // Falls back from the preferences to the local playlist, then the service, then
        // SEQUENTIAL.
        ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Return the user's requested repeat mode defined by the prefs.
     */
    private RepeatMode resolveRepeatMode() {
        // Same fallback order as resolveShuffleMode, ending at OFF.
        RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Both indicators are redrawn from the resolved modes, so they follow the saved preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode());
    }

	/**
	 * Update the view for shuffle.
	 */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {

    	ImageButton imageView =
            (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (imageView != null) {

	    	// Sequential and unknown modes show the shuffle icon in the accent color; SHUFFLE
	    	// keeps the current drawable and tints it with the primary color.
	    	switch (shuffleMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(
                    this.accentColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageView.setColorFilter(
                    this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(
                    this.accentColor,
                    PorterDuff.Mode.SRC_IN);
		    	break;
	    	}
	    }
	}

	/**
	 * Update the view for repeat.
	 */
    private void updateRepeatIcon(RepeatMode repeatMode) {

    	ImageView imageView =
            (ImageView)findViewById(R.id.indicator_repeat);
	    if (imageView != null) {

	    	// The primary color marks an active repeat mode and the accent an inactive one;
	    	// ONE_TRACK also switches to the repeat-one drawable.
	    	switch (repeatMode) {
	    	case OFF:
	    		imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
					this.accentColor,
					PorterDuff.Mode.SRC_IN);
	    		break;
	    	case ONE_TRACK:
	    		imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
	    		imageView.setColorFilter(
                    this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
	    		break;
	    	case ALL_TRACKS:
		    	imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
					DisplayUtils.resolveColor(
						this,
						com.welnerex.family.R.attr.colorPrimary)
                );
		        imageView.setColorFilter(
                    this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
	    		break;
	        default:
	    		imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
	    		imageView.setColorFilter(
                    this.accentColor,
                    PorterDuff.Mode.SRC_IN);
		    	break;
	    	}
	    }
	}

	private SharedPreferences getPrefs() {
		// A fixed file name, so any code using the same name reads the same shuffle and repeat
		// modes.
		return this.getSharedPreferences(
			"com.welnerex.family.AudioActivity",
			Context.MODE_PRIVATE);
	}

	private void restoreScroll() {
		// getPreferences(0) is private to this activity class, so the saved list position is not
		// shared with other activities.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			// A missing position gives 0, the top of the list.
			int position = preferences.getInt(POSITION_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Besides the first fully visible row, the playlist's player state and current index are saved
	 * when a playlist exists.
	 */
	private void saveScrollState() {
        if (layoutManager != null) {

            // Remember the location in the list.  If there are no top visible, we're at top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save list state in shared preferences.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(POSITION_KEY, position);
					if (playlist != null) {
						// The state is stored as its enum name.
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
                }
            }
        }
	}

	private static String getEventName() {
		// Always returns the lowercase type followed by _event.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	) {
		// Request codes 1 to 3 match the ringtone, notification and alarm groups and set the
		// remembered track once the permission is granted.
		switch (requestCode) {
		case 1: {

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(
					pendingRingtoneIndex,
					RingtoneManager.TYPE_RINGTONE
				);
			}
			break;
		}
		case 2: {

			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(
					pendingRingtoneIndex,
					RingtoneManager.TYPE_NOTIFICATION
				);
			}
			break;
		}
		case 3: {

			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(
					pendingRingtoneIndex,
					RingtoneManager.TYPE_ALARM
				);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode,
				permissions,
				grantResults
			);
			break;
		}

		// The pending request is cleared after every result, granted or not, including codes
		// handled by the base class.
		pendingRequestCode = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * Set a ringtone once the storage permission is granted, asking for it
	 * first if needed.
	 */
	private void setRingtoneWithPermission(int requestCode, int index) {
		// The request is remembered first, because the permission dialogs and
		// onRequestPermissionsResult finish it later using these fields.
		pendingRequestCode = requestCode;
		pendingRingtoneIndex = index;
		// Writing the sound file needs external storage permission; without it the user is asked,
		// with an explanation first when the platform says one should be shown.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// Only the positive button asks for the permission; any other button or a cancel
			// clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is reused, so onRequestPermissionsResult
								// maps it to the right sound type.
								ActivityCompat.requestPermissions(
									Audioplayer_1608603696_5d5f1ebbf0.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingRingtoneIndex = -1;
								return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneIndex = -1;
						}
					});
				return;
			}
			// Without an explanation the permission is requested directly with the same code.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// With permission already granted, the code picks the sound type and the pending request
		// is cleared at once.
		switch (requestCode) {
		case 1:
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * Ask the user to allow writing system settings.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		// The request is remembered so onActivityResult can resume it after the settings screen
		// returns.
		pendingRequestCode = requestCode;
		pendingRingtoneIndex = index;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// The settings screen opens for this package with request code 50, which
						// onActivityResult checks for.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.welnerex.family"));
						startActivityForResult(intent, 50);
						return;
					}
					default:
						pendingRequestCode = -1;
						pendingRingtoneIndex = -1;
						return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneIndex = -1;
				}
			});
	}

	/**
	 * @return True if the app may write system settings.
	 */
	private boolean canWriteSettings() {
		// Write-settings permission exists from API 23 on; older versions always count as allowed.
		return (
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? (Settings.System.canWrite(this)) :
                true
		);
	}

	/**
	 * @return False only if the device reports no phone type.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having phone service.
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState()
		));
	}

	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
	) {
    	// OK and Cancel share one listener, which tells them apart by the which argument;
    	// cancelListener handles back and outside taps.
    	AlertDialog dialog = new AlertDialog.Builder(
    		this)
    			.setMessage(message)
	    	    .setPositiveButton(android.R.string.ok,
	    	    	listener)
	    	    .setNegativeButton(android.R.string.cancel,
	    	    	listener)
	    	    .setOnCancelListener(
	    	    	cancelListener)
    	    	.create();
        dialog.show();
	}

	/**
	 * Sets the playlist track at the given position as ringtone, notification
	 * sound or alarm sound.
	 *
	 * @param position The track index in the playlist.
	 * @param ringtoneType The type of ringtone we're setting.
	 */
	private void setRingtone(
		int position,
		int ringtoneType
    ) {
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and for ringtones a phone type; each failure shows its own toast.
		if (isExternalStorageMounted()) {
	    	if (playlist != null) {
		    	AudioItem item = null;
	    		if (playlist.isValidIndex(position)) {
		    		item = playlist.getItem(position);
	    		}
	    		if (item != null) {
	    			// Live streams cannot become a sound, so the request stops with a message
	    			// naming the sound type.
	    			if (item.source.isLive()) {
	        			Toast.makeText(
	        				this,
	        				getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)
							),
	        				Toast.LENGTH_LONG).show();
	        			return;
	    			}
					if (!hasPhoneService()
	    				&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	        			Toast.makeText(
	        				this,
                            R.string.unable_to_set_ringtone_on_wifi,
	        				Toast.LENGTH_LONG).show();
	        			return;
	    			}
					else {
		    			// The service gets the item, the playlist folder and the sound type, and
		    			// reports back through the broadcasts SetRingtoneReceiver listens for.
		    			Intent intent = new Intent(
	        				this,
    			    			SetRingtoneService.class
	        				);
		    			intent.putExtra(
		    				"com.welnerex.family.SetRingtoneService.AUDIO_ITEM",
		    				item);
		    			intent.putExtra(
		    				"com.welnerex.family.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
		    			intent.putExtra(
		    				"com.welnerex.family.SetRingtoneService.RINGTONE_TYPE",
		    				ringtoneType);
		    			startService(intent);
					}
	    		}
	    		else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
	        	}
	    	}
	    	else {
	    	    Toast.makeText(
	    	    	this,
                    R.string.error_no_playlist,
	    	    	Toast.LENGTH_LONG
	        	).show();
	    	}
	    }
	    else {
        	Toast.makeText(
        		this,
        		getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)
				),
        		Toast.LENGTH_LONG).show();
        }
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		int resId;
		// Only the three sound types are valid; any other value throws IllegalArgumentException.
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void setTrackTitle(String text) {
		// statusText is set even when the view is missing, so comparisons and saved state still
		// see the text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
	    if (trackTitleView != null) {
	        trackTitleView.setText(text);
	    }
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up lazily, since onStop may have nulled the cached one.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
	        currentTimeView.setText(text);
	    }
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
        if (totalTimeView != null) {
	        totalTimeView.setText(text);
	    }
	}

	/**
	 * @return True if the service is bound and plays our playlist.
	 */
	private boolean serviceHasOurPlaylist() {
		// The service is not compared unless both the service and the local playlist exist.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * @return True if the cache service has an existing file for the name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		// An empty or null name and an unbound cache service both count as no file.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Play the track at the given playlist position.
	 *
	 * @param position - the playlist index, from 0 to Playlist.size()-1.
	 */
	private void playTrack(int position) {

		// The local index moves first, so the row highlight and the play button follow the chosen
		// track.
		if (playlist != null) {
            playlist.setCurrentIndex(position);
		}

    	AudioItem trackItem = null;
    	AudioListAdapter adapter =
            (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			// The item comes from the adapter; with no adapter nothing is sent to the service.
			trackItem = adapter.getItem(position);
		}
		// The local playlist is handed to the service without auto-play, and the play intent picks
		// the track by index.
		if (trackItem != null && audioService != null) {
    		audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
    		audioService.setAutoPlay(false);

        	Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
			    audioService.getClass()
            );
			intent.putExtra(
				"com.welnerex.family.extra.TRACK_INDEX",
				position
			);

			// startService delivers the play request even when the binding is not yet connected.
			startService(intent);

			// Force the title to be refreshed for the new track.
			trackTitleView = null;

			// With the service not yet bound, the same intent binds it, and onServiceConnected
			// updates the controls then.
			if (!serviceBound) {
				bindRequested = true;
				bindService(
					intent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE
                );
				return;
			}
			// When already bound, controls update right away.
			updateControls();
		}
	}

	/**
	 * Set the adapter for the current playlist and handle any pending auto-play.
	 */
	private void refreshAdapter() {

		// Before the list view exists there is nothing to bind.
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as context, row-tap listener and
		// context-menu listener; later calls only swap the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
			    new AudioListAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audioplayer_1608603696_5d5f1ebbf0));
	    }
		else {
			// Keeps the existing adapter and its listeners, changing only its data.
			AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
	    }

	    // Always restore our position in the list from preferences.
	    restoreScroll();

	    // Pending auto-play or refresh requests are handled only with both a service and a
	    // playlist.
	    if (audioService != null && playlist != null) {
        	if (autoPlayTrack >= 0) {
				// The requested track plays only when the service is preparing, or paused on a
				// different list; in every case the request is then cleared.
				boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() ||
                    audioService.isPaused() && !matchingPlaylist) {
	                playTrack(autoPlayTrack);
				}
	        	autoPlayTrack = -1;
            }
	        else if (!needsRefresh){
	        	// With no refresh pending, needsRefresh keeps its value and nothing is played.
	        	return;
	        }
	        else {
				boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() ||
					audioService.isPaused() && !matchingPlaylist) {
	                playTrack(0);
				}
		    }
	        // A handled refresh is cleared so it runs once.
	        needsRefresh = false;
	    }
	}

	/**
	 * Brings the cache state of the playlist items up to date.
	 */
	final class CacheSyncTask extends
        AsyncTask<Void, Void, Boolean> {

		/**
		 * Must be assigned before execute, since doInBackground reads through it without a null
		 * check.
		 */
		Audioplayer_1608603696_5d5f1ebbf0 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {

			boolean listChanged = false;
			// Nothing is synced without a playlist or a bound cache service, and false is returned
			// so no redraw happens.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return listChanged;
			}

            // Both settings are read once per run.
            boolean cacheCleanupEnabled =
                NetworkUtil.isCacheCleanupEnabled();
            boolean autoDownloadEnabled =
                NetworkUtil.isAutoDownloadEnabled();
			// With a service, playback state also updates the current track's cache state; without
			// one only file presence is reconciled.
			if (activity.audioService != null) {
                boolean matchesCurrentPlaylist =
                    activity.playlist.matches(
						activity.audioService.getPlaylist());
	    		// AudioItem.none() stands for no current item when the service plays another list.
	    		AudioItem currentItem = ((matchesCurrentPlaylist) ?
                    activity.audioService.getCurrentItem() :
                    AudioItem.none());

				int playlistSize = activity.playlist.size();
				// The loop checks isCancelled on every pass, so onStop's cancel ends it between
				// items.
				for (int position = 0; position < playlistSize && !isCancelled(); ++position) {
    				AudioItem audioItem = activity.playlist.getItem(position);
    				if (audioItem != null) {
				    	String audioUrl = audioItem.url;
				    	// isSameTrack marks the one row whose cache state follows the player
				    	// below.
				    	boolean isCurrentTrack = audioItem.isSameTrack(currentItem);

			    		// Items the cache does not know are skipped, except for the player-state
			    		// update below.
			    		if (activity.audioCacheService.containsItem(audioUrl)) {
				    		CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
				    		// A cached item is marked incomplete unless cleanup is enabled and its
				    		// file exists; with cleanup disabled, every cached item is marked
				    		// incomplete.
				    		if (cacheItem.cached) {

				    			// Mark the item not cached if its file is gone.
				    			if (!(cacheCleanupEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
	    			    			activity.audioCacheService.setItemComplete(audioUrl, false);
	    			    			listChanged = true;
				    			}
				    		}
				    		else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

				    			// Complete the item if its file exists, else reset its state.
				    			if (cacheCleanupEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
	    			    			// A downloaded item becomes complete when cleanup is enabled
	    			    			// and its file exists, otherwise its state goes back to NONE.
	    			    			activity.audioCacheService.setItemComplete(audioUrl, true);
				    			}
	    	    	    		else {
	    	    	    			activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
	    			    		}
	    			    		listChanged = true;
				    		}

				    		// The state is read from the cache item fetched above.
				    		CacheItem.CacheState state = cacheItem.state;
				    		// Queued tracks start downloading only when auto-download is enabled
				    		// and the track is cacheable and not live.
				    		if (autoDownloadEnabled
                                && state == CacheItem.CacheState.QUEUED) {

				    			// Start downloading the queued track.
	    	            		if (audioItem.isCacheable()
	    	            				&& !audioItem.source.isLive()) {
				    				activity.audioCacheService.download(audioItem.url);
	    	            		}
	    			    	}
				    		else if ((state == CacheItem.CacheState.PLAYING
                                     || state == CacheItem.CacheState.STREAMING)
				    				&& (!matchesCurrentPlaylist || !isCurrentTrack)) {

				    			// Only the current track can be playing.
	    	    	    		activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.STOPPED);
			    				// Any playing or streaming state on a track other than the
			    				// service's current one becomes STOPPED.
			    				listChanged = true;
				    		}
			    		}

			    		// Reflect the player state on the current track.
	    				if (matchesCurrentPlaylist && isCurrentTrack) {
	    	    			// The current track shows STREAMING or PLAYING while playing and
	    	    			// PAUSED while paused.
	    	    			CacheItem.CacheState cacheState;
    	    				if (activity.audioService.isPlaying()) {
    	    					if (activity.audioService.isStreaming()) {
    	    						cacheState = CacheItem.CacheState.STREAMING;
	    	    				}
    	    					else {
    	    						cacheState = CacheItem.CacheState.PLAYING;
	    	    				}
    	    				}
    	    				else if (activity.audioService.isPaused()) {
    	    					cacheState = CacheItem.CacheState.PAUSED;
	    	    			}
    	    				else {
    	    					// In any other player state the current track is left unchanged.
    	    					continue;
    	    				}
    	    				activity.audioCacheService.setItemState(audioUrl, cacheState);
        			    	listChanged = true;
	    				}
	    			}
				}
			}
			else {
				// Without a service, only cached and downloaded items are checked against their
				// files.
				int playlistSize = activity.playlist.size();
				for (int position = 0; position < playlistSize && !isCancelled(); ++position) {
					AudioItem audioItem = activity.playlist.getItem(position);
    				if (audioItem != null) {
				    	String audioUrl = audioItem.url;

			    		if (activity.audioCacheService.containsItem(audioUrl)) {
				    		CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
				    		// A cached item with its file present is skipped; otherwise it is
				    		// marked incomplete.
				    		if (cacheItem.cached) {

				    			// Leave the item cached if its file exists.
				    			if (cacheCleanupEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
				    				continue;
				    			}

    			    			activity.audioCacheService.setItemComplete(audioUrl, false);
				    		}
				    		else {
				    			// Only downloaded items are reconciled here; all other states are
				    			// skipped.
				    			if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
				    				continue;
				    			}

				    			// Complete the item if its file exists, else reset its state.
				    			if (cacheCleanupEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
	    			    			activity.audioCacheService.setItemComplete(audioUrl, true);
				    			}
	    	    	    		else {
	    	    	    			activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
	    			    		}
				    		}
				    		// Any item reaching this point was updated, so the list needs a
				    		// redraw.
				    		listChanged = true;
			    		}
    				}
    			}
			}
			// The result tells onPostExecute whether to redraw the rows.
			return listChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean listChanged) {
			// A cancelled task or an unchanged list leaves the rows alone.
			if (!isCancelled() && listChanged && activity.recyclerView != null) {
			    RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
	    		if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(
			R.menu.audio_list_options_menu,
			menu
		);

		// Share is pinned to the action bar with its icon, or removed when the share action is
		// disabled.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(
                R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (shareItem != null) {
	    			shareItem.setShowAsAction(
    					MenuItem.SHOW_AS_ACTION_ALWAYS);
    				shareItem.setIcon(
	    				R.drawable.ic_share_black_24dp);
	    		}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Keep the refresh item only when the playlist can be refreshed.
		if (refreshPending) {
			// The refresh item is kept only while a refresh is pending; a progress request stored
			// earlier is replayed now that the item exists.
			refreshItem = menu.findItem(
                R.id.refresh);

			if (progressWhenReady) {
				startProgressUpdates();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater and menu to add its own items.
		return super.onCreateOptionsMenu(
            menuInflater,
            menu,
            false
        );
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Menu ids map to player actions; unhandled ids go to the base class through the final
        // return.
        switch (item.getItemId()) {
        // The go-to-current-track item always shows the no-current-track toast here.
        case R.id.goto_current_track:
            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The scroll position is saved before expanding, so the refreshed list returns to it.
        case R.id.refresh:
	        saveScrollState();

	        // Start the expansion service.
	    	expandPlaylist();

		    getEventName();
		    getActivityTitleForAnalytics();
		    handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(
                    RepeatMode.ALL_TRACKS,
                    null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(
                    RepeatMode.OFF,
                    null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(
                    RepeatMode.ONE_TRACK,
                    null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        // Share builds text from the service's current track when it has one, otherwise from the
        // playlist's current item, and finally from the station name.
        case R.id.share: {
            String listeningToText = "";
            // A title equal to the no-track text is not shared; stream URLs are appended after a
            // space.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                    listeningToText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem trackItem =
                    audioService.getCurrentItem();
                if (trackItem != null && trackItem.isStream()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += trackItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used only when the service has no track and the playlist has a current index.
                listeningToText = buildNowPlayingText(playlist.getCurrentItem());
            }
            // The station name fallback applies whenever no track text was built.
            if (listeningToText.length() == 0) {
                listeningToText =
                    getString(
                        R.string.listening_to,
                        AppInfo.getStationName(
                            this,
                            stationNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT, listeningToText);
            this.startActivity(shareIntent);
            handled = true;
            break;
        }

        // The shuffle items report unhandled after setting the mode, so the base class also
        // receives them.
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent =
                    new Intent(
                            audioService.getStopAction(),
                            null, // uri
                            this,
                            audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        // The base class is asked only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio item in each submenu follows the resolved mode each time the menu is
        // shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
                int shuffleItemId;

                // Any shuffle mode other than SEQUENTIAL checks the on item.
                if (resolveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(shuffleItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

        MenuItem repeatItem =
            menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
                // Modes not listed below, OFF included, check the off item.
                int repeatItemId = R.id.repeat_mode_off;
                switch (resolveRepeatMode()) {
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatModeItem = repeatSubmenu.findItem(repeatItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * @return true if the given URL differs from the last one that gave
	 * 	no usable track info.
	 */
	private boolean isTrackChanged(String url) {
		// A null URL never counts as changed, so no lookup starts for it.
		return (url != null && !(url.equals(lastBadUrl)));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The ad is loaded into the same layout as in onCreate.
		AdHelper.loadAd(
			this,
   			(LinearLayout)findViewById(R.id.contentAdLayout)
   		);
	}

	/****************************************************************************
	 * Playlist management.
	 ***************************************************************************/

	/**
	 * Hand the loaded playlist to the service, keeping the service's
	 * current track selected in it.
	 */
	private void handPlaylistToService(
		Playlist managerPlaylist
	) {
    	// Nothing happens without a service or a manager playlist.
    	if (audioService != null && managerPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
	    	if (servicePlaylist != null) {
				Playlist.getPlaylist();
				// The local playlist already refers to the manager playlist when the receivers
				// call this, so the check compares the service's list with the new one.
				if (!servicePlaylist.isSame(playlist)) {
					// A service list that neither is the new list nor matches it is left alone,
					// and the service keeps playing its own playlist.
					if (!servicePlaylist.matches(managerPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise that item is searched in the new list, first as an
					// item and then by URL.
					int listIndex = servicePlaylist.getCurrentIndex();
					if (listIndex == -1 || !AudioItem.sameTrack(
							servicePlaylist.getItem(listIndex),
							audioService.getCurrentItem())) {

						// Find the service's current track in the new playlist.
						AudioItem currentItem =
	                        audioService.getCurrentItem();
						if (currentItem != null) {
							// -1 from both searches leaves the new list's current index unchanged.
							listIndex = managerPlaylist.indexOf(currentItem);
							if (listIndex == -1) {
								listIndex = managerPlaylist.indexOfUrl(currentItem.url);
				    		}
						}
						else {
							listIndex = -1;
						}
					}
		    		// Only a valid index is applied to the new list.
		    		if (managerPlaylist.isValidIndex(listIndex)) {
		    			managerPlaylist.setCurrentIndex(listIndex);
		    		}
				}
				// The service's playback state is copied so the new list reports the same state.
				managerPlaylist.playerState = audioService.getState();
    	    }
	    	// The service gets the new list in every case that reaches here, including when it had
	    	// none.
	    	audioService.setPlaylist(managerPlaylist);
	    	audioService.startIndex = 0;
		}
	}

	/**
	 * Start the expansion service and show progress until it is done.
	 */
	private void expandPlaylist() {
		// Expansion runs in the playlist manager service; the result arrives as a
		// PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent(
			"com.welnerex.family.Audioplayer_1608603696_5d5f1ebbf0.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.class
		);
		// The manager first receives an empty playlist carrying the id, source, modes and class
		// name, and the expansion fills it.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audioplayer_1608603696_5d5f1ebbf0/playlist_3";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.className = getClass().getName();
		// setCurrentPlaylist is static on the manager class, so the activity and the service share
		// the instance without passing it in the intent.
		Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.setCurrentPlaylist(
			expander.build()
		);

        intent.putExtra(
        	"com.welnerex.family.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1608603696_5d5f1ebbf0_track_files);
        intent.putExtra(
            	"com.welnerex.family.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1608603696_5d5f1ebbf0_track_titles);
        intent.putExtra(
            	"com.welnerex.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1608603696_5d5f1ebbf0_track_descriptions);
		intent.putExtra(
			"com.welnerex.family.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audioplayer_1608603696_5d5f1ebbf0_track_types);
        // The expanded list is saved under this file name, the same one startPlaylistLoad reads.
        intent.putExtra(
        	"com.welnerex.family.PlaylistManager.extra.FILENAME",
            "Audioplayer_1608603696_5d5f1ebbf0_playlist.json");
        // Saving after expanding is requested here, so the PLAYLIST_EXPANDED handler does not
        // save.
        intent.putExtra(
        	"com.welnerex.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        	true);
		startService(intent);

        // Progress shows until the expanded broadcast or an expansion error stops it.
        startProgressUpdates();
    }

	/**
	 * Ask the playlist manager to load a saved playlist no older than the given age.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		// The load answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
		// an expansion.
		Intent playlistManagerIntent = new Intent(
			"com.welnerex.family.Audioplayer_1608603696_5d5f1ebbf0.PlaylistManager.action.LOAD",
			null,
			this,
			Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.class
		);
		playlistManagerIntent.putExtra(
			"com.welnerex.family.PlaylistManager.extra.FILENAME",
			"Audioplayer_1608603696_5d5f1ebbf0_playlist.json");
        // The age limit is in milliseconds; callers pass 86,400,000 for one day, or 0.
        playlistManagerIntent.putExtra(
        	"com.welnerex.family.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
		startService(playlistManagerIntent);
	}

	/**
	 * Ask the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent(
			"com.welnerex.family.Audioplayer_1608603696_5d5f1ebbf0.PlaylistManager.action.SAVE",
			null,
			this,
			Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.class
		);
		playlistManagerIntent.putExtra(
			"com.welnerex.family.PlaylistManager.extra.FILENAME",
			"Audioplayer_1608603696_5d5f1ebbf0_playlist.json");
		// The manager's shared current playlist is set before the service starts, so the save
		// writes this instance with its current modes.
		Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}
}
