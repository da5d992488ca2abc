package com.welnerex.family;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * Implementing the adapter callbacks makes row taps arrive as onTrackSelected and long presses as
 * onCreateTrackContextMenu, each with the row position, which the rest of the class uses directly
 * as the playlist index.
 */
public class Audioplayer_1605081523_bd848b33ab extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnContextMenuListener
{
    // Dialog ids
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * The updating dialog is shown first and its onPrepareDialog starts the metadata fetch; when
     * the fetch reports back, openTrackInfo removes it and shows TRACK_INFO_DIALOG with the
     * gathered text.
     */
    static final int SEARCH_NOW_PLAYING_DIALOG = 3;

    // Context menu groups
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Each context menu entry carries the action in its group id and the track's playlist index in
     * its item id, so onContextItemSelected switches on the group and passes getItemId() straight
     * to the playlist.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_AGAIN = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

    // Audio playback variables
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart; the intents built in this class send
     * player type 0 regardless of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Ringtone button permissions variables
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers a ringtone request across the permission
     * dialogs: the request code is 1, 2 or 3 for ringtone, notification and alarm, and this field
     * holds the chosen track's playlist index, which later becomes setRingtone's position. Both
     * are -1 when nothing is pending and are always cleared together.
     */
    private int pendingRingtoneIndex = -1;

    // Layout and layout variables
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects so nothing refers to a
     * service that is gone.
     */
    private AudioCacheController cacheRef;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Set from the toolbar palette swatch and painted behind the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Track info dialog scroll position
    int trackInfoScrollY;

    // Colors
    private int primaryColor = -536870913;
    /**
     * Both colours start at the same fixed value and are replaced by applyThemeColors, which runs
     * at the end of onCreate and again once the toolbar swatch is known; primary tints the
     * transport buttons and times, accent tints the idle shuffle and repeat indicators.
     */
    private int accentColor = -536870913;

    // Track info variables
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog, written by setTrackInfo and carried through
     * onSaveInstanceState so a recreated activity can refill the dialog in onPrepareDialog without
     * fetching again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched; it is set before the updating dialog is shown, read by
     * onPrepareDialog to start the fetch, and cleared by openTrackInfo, a failed asset open, a
     * cancel or onDestroy. It is saved in the instance state so the fetch is started again after
     * recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata fetch, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream uri by isTrackChanged; when they are equal no stream status fetch is
     * started and the dialog opens with an empty result. It is restored from, and saved under, the
     * key LastBad7Html.
     */
    volatile String lastBadUrl;

    // Broadcast variables
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart, so they only hear
     * broadcasts sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // Audio service binding variables
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Taken from the binder's serviceRef and can be null before connection, after onDestroy,
     * or if that reference has been cleared, so every use is guarded.
     */
    private AudioService audioService;

    // Audio cache service binding variables
    private boolean audioCacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a pass over the cache cannot post results to a stopped
     * screen.
     */
    private CacheStatusTask cacheStatusTask;

    // Menu item variables
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    // Blink state of the current time view while paused
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on its main thread, so runnables posted here can show and remove
     * dialogs even when a metadata task calls back from elsewhere.
     */
    private final Handler handler = new Handler();

    // Theme variables
    int stationNameId = -1;

    // Display rotation variables
    private int displayRotation = -1;

    // Playlist manager variables
    private static boolean autoStartEnabled = true;
    /**
     * playlistExpandable decides whether the playlist goes through the playlist manager and is
     * saved on stop; reloadPending asks for track 0 to be played once a playlist and service are
     * both ready; retainingInstance is true from onRetainCustomNonConfigurationInstance until the
     * next onPause.
     */
    private boolean playlistExpandable, reloadPending, retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once,
     * either when the service connects or when refreshPlaylistView runs, and is reset to -1 there
     * so it is never played twice.
     */
    private int autoPlayTrack = -1;

    // Playlist expander variables
    private boolean progressWhenReady;
    /**
     * When true the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    // Parent checker variables
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    // Toast variables
    private Toast toast = null;

    /**
     * On connection the screen either adopts the service's playlist, when it is the same playlist,
     * so both refer to one object with one current index and state, or gives an empty service this
     * screen's playlist; afterwards any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder; the service comes back through serviceRef
            // and may be null, which the checks that follow allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Restores the blinking paused time when the screen reconnects to a service that is
            // paused on this playlist.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist of size 0 is treated like no playlist, so this screen's list
                // is handed over instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service holds a different, non-empty playlist, nothing is exchanged
                    // and that playlist keeps playing; the bar then shows no track because
                    // isPlayingCurrentPlaylist is false.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The same pair of resets, startIndex to 0 and setAutoPlay(false),
                        // precedes every hand-off of a playlist to the service in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoplay index wins over reloadPending; both are consumed here so a
                // later refreshPlaylistView does not start the same track again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending)
                {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // Mode indicators are refreshed last because resolveShuffleMode and resolveRepeatMode
            // may fall back to the now-connected service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is given a cache file name shared across audio screens and
     * one specific to this screen; while it is not connected, the download actions start
     * AudioCacheService with intents instead.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheServiceBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1605081523_bd848b33ab_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheServiceBound = false;
            cacheRef = null;
        }
    };

    /**
     * Each tick sets the elapsed-time view from timeBlinkVisible and then flips the flag, so
     * starting from false the first tick hides the time and the next shows it; the tick interval
     * belongs to BlinkController.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself on the seek bar every 1000 ms while the
     * service is playing; it stops rescheduling as soon as playback stops or onStop clears
     * seekBar, so updatePlaybackUi must post it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getProgress();
                    // A position of -1 is treated as unknown: the progress is set to it and the
                    // label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting through the seek bar runs the next poll on the UI thread that
                        // owns these views.
                        seekBar.postDelayed(Audioplayer_1605081523_bd848b33ab.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form title (artist, album, year) from whichever parts are
     * non-empty, appends the uri when the item allows its url to be shared, and uses the bare uri
     * when there is no title. For title Song, no artist, album Live and year 1999 the inner text
     * is Song (Live, 1999). The result is always passed through the listening_to string, even for
     * a null item.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With only a title and no artist, album or year, the parentheses are left out and
                // the text is just the title.
                if (hasArtist || hasAlbum || hasYear)
                {
                    listeningText = title + " (";
                    if (hasArtist)
                    {
                        listeningText += artist;
                        if (hasAlbum)
                        {
                            listeningText += ", " + album;
                        }
                        if (hasYear)
                        {
                            listeningText += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            listeningText += album;
                            if (hasYear)
                            {
                                listeningText += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            listeningText += year;
                        }
                    }
                    listeningText += ")";
                }
                else
                {
                    listeningText = title;
                }
                // The uri follows the title part after one space, so a shareable item reads as the
                // title part, a space, then its uri.
                if (item.isStream())
                {
                    if (listeningText.length() > 0)
                    {
                        listeningText += " ";
                    }
                    listeningText += item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    listeningText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Both callers pass a click listener that switches on the which argument and clears the
     * pending request for anything but the positive button, plus a cancel listener that clears it
     * too, so dismissing the dialog always leaves nothing pending.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First gate of the ringtone flow: it stores the request, explains why system-settings access
     * is needed, and on the positive button opens the system page that grants it for this app.
     * onActivityResult picks up request code 50 and, if the grant was given, continues to
     * setRingtoneWithPermission with the stored pair.
     */
    private void requestSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = index;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri must match the app's own package or the settings
                        // page would open for a different app.
                        intent.setData(Uri.parse("package:com.welnerex.family"));
                        // 50 is the code onActivityResult checks to resume the ringtone flow.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Second gate: settings access is already confirmed, so this checks storage write permission.
     * Without it, the user either sees an explanation first or is asked directly; either way the
     * request code 1, 2 or 3 comes back in onRequestPermissionsResult, which finishes the job.
     * With it, the sound is set at once and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The system reports that an explanation should be shown, typically after an earlier
            // refusal, so the request is only made if the user accepts the explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field set on entry to this method, so the permission
                                // result carries the same 1, 2 or 3 code as the menu choice.
                                ActivityCompat.requestPermissions(Audioplayer_1605081523_bd848b33ab.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
                return;
            }
            else
            {
                // Returns with the pending pair still set; onRequestPermissionsResult needs
                // pendingRingtoneIndex to know which track to use and clears both afterwards.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }
        }
        // Here index carries the track index and becomes setRingtone's position, while the
        // request code selects the sound type: request code 2 with index 5 makes track 5
        // the notification sound.
        switch (requestCode)
        {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Checks that external storage is mounted, that there is a playlist and a valid item at
     * position, and that the item is not a live stream, then starts SetRingtoneService with the
     * item, the playlist's folder and the RingtoneManager type. Every refusal is reported with a
     * long toast; ringtoneType must be one of the three RingtoneManager types or
     * getRingtoneTypeName throws.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null)
            {
                AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welnerex.family.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welnerex.family.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.welnerex.family.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved JSON playlist, passing maxAgeMillis as
     * its max-age extra: one day normally, 0 when onCreate is restoring an open or pending track
     * info dialog. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.action.LOAD", null, this, Audioplayer_1605081523_bd848b33ab_PlaylistManager.class);
        intent.putExtra("com.welnerex.family.PlaylistManager.extra.FILENAME", "Audioplayer_1605081523_bd848b33ab_playlist.json");
        intent.putExtra("com.welnerex.family.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist itself is not put in the intent; it is handed over through the manager's static
     * setter, so that call must come before startService.
     */
    private void savePlaylist()
    {
        String filename = "Audioplayer_1605081523_bd848b33ab_playlist.json";
        Intent intent = new Intent("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.action.SAVE", null, this, Audioplayer_1605081523_bd848b33ab_PlaylistManager.class);
        intent.putExtra("com.welnerex.family.PlaylistManager.extra.FILENAME", filename);
        Audioplayer_1605081523_bd848b33ab_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist skeleton carrying the name, current shuffle and repeat
     * modes and owner class, plus the resource ids of the track arrays, and asks it to expand them
     * and save the result. The spinner started here is stopped by PLAYLIST_EXPANDED or by an ERROR
     * broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1605081523_bd848b33ab_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // onCreate gives the directly built playlist the same name.
        expander.id = "Audioplayer_1605081523_bd848b33ab/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.className = getClass().getName();
        Audioplayer_1605081523_bd848b33ab_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welnerex.family.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1605081523_bd848b33ab_track_files);
        intent.putExtra("com.welnerex.family.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1605081523_bd848b33ab_track_titles);
        intent.putExtra("com.welnerex.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1605081523_bd848b33ab_track_descriptions);
        intent.putExtra("com.welnerex.family.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1605081523_bd848b33ab_track_types);
        intent.putExtra("com.welnerex.family.PlaylistManager.extra.FILENAME", "Audioplayer_1605081523_bd848b33ab_playlist.json");
        intent.putExtra("com.welnerex.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Besides acting on the refresh item, this clears progressWhenReady so a stale request is not
     * replayed by the next onCreateOptionsMenu.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * If the options menu has not been created yet there is no refresh item to act on, so the
     * request is kept in progressWhenReady and onCreateOptionsMenu starts the spinner once the
     * item exists.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Creates the list adapter on the first call, with this activity as context, click listener
     * and context menu listener, and on later calls only swaps in the current playlist; the saved
     * scroll row is restored either way. Pending autoplay then starts only when the service is
     * stopped, or paused on a different playlist, so a track already playing or paused on this
     * playlist is not restarted.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1605081523_bd848b33ab));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a playlist or a service the pending autoplay is left in place;
        // onServiceConnected runs it once the service arrives.
        if (playlist == null || audioService == null) { return; }
        if (autoPlayTrack >= 0)
        {
            boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
            // Example: the service is paused on this same playlist, so playlistsMatch is true and
            // nothing is started, but autoPlayTrack is still reset to -1.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            reloadPending = false;
        }
        else if (reloadPending)
        {
            boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
            {
                playTrack(0);
            }
            reloadPending = false;
        }
    }

    /**
     * Prepares newPlaylist before giving it to the service so the track the service is on stays
     * current. If the service's playlist no longer matches this screen's playlist field, which
     * callers have already set to newPlaylist, but is the same playlist, the index is taken from
     * the service; when that index does not point at the service's current item, the item is
     * looked up in newPlaylist, first as an item and then by uri. A different playlist in the
     * service makes this return without touching the service.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.getPlaylist();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Example: the service says index 3, but its item 3 is not the item it is
                    // playing; if that item sits at position 5 in newPlaylist, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for newPlaylist, leaves newPlaylist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, so an idle service always receives
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Makes index current in this screen's playlist, and if the adapter has an item there and the
     * service is known, gives the playlist to the service and starts it with a play intent for
     * that index. When not bound, the same intent is used to bind and the UI is refreshed by the
     * connection callback instead of here.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welnerex.family.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi replace the title with the
            // service's now playing text, and setTrackTitle look the view up again.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Rebuilds the player bar from the service while it is on this playlist: seek bar range and
     * position, elapsed and total time, title and play or pause button, and it restarts the
     * one-second poll when playing. Otherwise the bar is reset to disabled, 0:00, no track and no
     * blinking. The seek bar is looked up on every call because onStop clears it.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar's max is the duration, so progress values are positions in the
                    // same unit the service reports and can be passed straight back to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only overwritten when no title view is cached, no status text
                    // exists, or it reads no_track, so an error message or other text set by a
                    // broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getProgress();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user are acted on; seeking is sent to the service only
                // while it plays this playlist, but the elapsed-time label always follows the
                // thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // Returning here keeps the reset code below for the case where the service is
                // absent or on another playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist, play otherwise. The buttons are looked up lazily and skipped if the layout
     * lacks them.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Zeroes the seek bar and elapsed time, looking the seek bar up first if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTimeBlink()
    {
        if (timeBlinker != null)
        {
            timeBlinker.start();
        }
    }

    /**
     * Stopping is skipped when the time view was never looked up; otherwise it is forced visible
     * so it is not left hidden mid-blink.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the resolved modes, which come from saved preferences first, so the indicators match
     * what the next toggle will act on.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the idle accent colour and SHUFFLE keeps the current
     * drawable tinted in the primary colour, so a glance at the colour tells whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour; the final filter call sets the colour
     * for all three.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(DisplayUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's, saves its name under
     * PLAYLIST_MODE and toasts any message. With SHUFFLE the local playlist is shuffled, and the
     * service playlist only when its order differs from the local one, so one object shared by
     * both after onServiceConnected is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matchesTracks(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so resolveShuffleMode sees the new mode immediately
                // afterwards.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service, sets it on this screen's playlist, updates the indicator and
     * saves its name under REPEAT_MODE, so the next resolveRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored, which lets the options menu pass null to the mode
     * setters and change the mode silently.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the primary becomes the text colour of the toolbar theme, or keeps its current value
     * if no toolbar theme is set; any other value is used as the primary directly. The accent colour
     * is the toolbar's secondary text colour derived from the primary, or the primary itself. The
     * primary then tints play, pause, previous, next and both time labels and the title, while the
     * accent colour tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = DisplayUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = DisplayUtils.getPrimaryColor(DisplayUtils.getThemeFromId(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int toolbarThemeRes = DisplayUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
        {
            accentColor = DisplayUtils.getAccentColor(DisplayUtils.getThemeFromId(this, toolbarThemeRes), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Forgets the finished look-up: no task runs and no track waits for its info.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The info dialog opens scrolled to its top.
     */
    void scrollTrackInfoToTop()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog built for an earlier track, so the next showDialog builds it anew.
     */
    void dropTrackInfoDialog()
    {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Called by the metadata tasks with their result; the task and pending item are cleared at
     * once so a recreation does not start the fetch again. The dialog swap is posted to the main
     * thread: remove the progress dialog, fill the fields, scroll to the top, mark the dialog as
     * showing, then show it.
     */
    void openTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audioplayer_1605081523_bd848b33ab.this.removeDialog(SEARCH_NOW_PLAYING_DIALOG);
                    Audioplayer_1605081523_bd848b33ab.this.setTrackInfo(item, result);
                    Audioplayer_1605081523_bd848b33ab.this.trackInfoScrollY = 0;
                    Audioplayer_1605081523_bd848b33ab.this.showingTrackInfo = true;
                    Audioplayer_1605081523_bd848b33ab.this.showDialog(TRACK_INFO_DIALOG);
                    Audioplayer_1605081523_bd848b33ab.this.isTrackChanged(item.url);
                }
            });
        }
    }

    /**
     * For a non-empty stream result the title gets the stream's song title after a blank line, and
     * the status section lists online or offline, current and stream maximum listeners, peak
     * listeners, maximum listeners and bitrate, one per line. Artist, album and year are always
     * set empty, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getDescription() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.totalListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cached file exists
     * on disk.
     */
    private boolean cachedFileExists(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * This receives a stream uri; it is true for any non-null uri that
     * differs from lastBadUrl.
     */
    private boolean isTrackChanged(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Modes are stored in a named preferences file rather than this activity's own preferences, so
     * every screen that opens the same name reads the same shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.welnerex.family.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF when nothing was saved, so the playlist, service and OFF
     * fallbacks here are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
     * setRepeatMode only ever stores mode.name().
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses this activity's own preferences; row 0 is used when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index; nothing is written before the layout
     * manager exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central gate for the player bar and the service receiver: the service counts as playing
     * this screen only when it holds the same playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing telephony service counts as having a radio, so ringtone entries are hidden only
     * when the phone type is known to be none.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The view is looked up lazily and cached, and silently skipped if the layout has no such
     * view.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static final String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when the write-settings page was opened; with the grant
        // given and a request still pending, the flow continues to the storage gate, otherwise the
        // request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and starts it at the playlist's current
     * index. Previous and next go through the service only when it is on this playlist; otherwise
     * they just move this playlist's current index and redraw the rows, without starting playback.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        int viewId;
        if (v == null)
        {
            return;
        }
        viewId = v.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist track 0 is requested.
                intent.putExtra("com.welnerex.family.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welnerex.family.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null)
                {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null)
                {
                    currentPlaylist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            switch(resolveRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track's playlist index; entries without
     * an id and unknown groups go to the base class, all others are reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent shareIntent;
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case CONTEXT_GROUP_TRACK_INFO: // Track info
                if (playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null)
                    {
                        // Setting pendingInfoItem before showDialog matters: onPrepareDialog of
                        // the updating dialog reads it to choose and start the fetch.
                        pendingInfoItem = infoItem;
                        showDialog(SEARCH_NOW_PLAYING_DIALOG);
                    }
                }
                break;
            case CONTEXT_GROUP_RINGTONE: // Ringtone
                if (ringtoneMenuEnabled)
                {
                    // Each sound type first needs the system-settings grant; without it
                    // requestSettingsPermission asks for it and resumes from onActivityResult.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION: // Notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM: // Alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case CONTEXT_GROUP_SHARE: // Share
                if (shareMenuEnabled)
                {
                    shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null)
                        {
                            String listeningText = buildListeningText(shareItem);
                            // The fallback names the app for the current theme instead of a track.
                            if (listeningText.length() == 0)
                            {
                                listeningText = getString(R.string.listening_to, AppInfo.getStationName(this, stationNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only remote, non-live items can be downloaded. A PLAY intent for AudioService is
            // prepared with the track index, player type 0, the playlist id, the playlist
            // manager's action prefix, the title when present and a PendingIntent that reloads the
            // saved playlist, so playback can begin after the download finishes even if this
            // screen is gone. It is queued on the bound cache service or sent with a DOWNLOAD
            // intent marked AUTOPLAY.
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: // Download, then play
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive())
                    {
                        // Each PendingIntent gets its own request code because PendingIntents
                        // whose intents differ only in extras would otherwise be matched to an
                        // earlier one and carry the wrong track.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.welnerex.family.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.welnerex.family.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.welnerex.family.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.welnerex.family.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.welnerex.family.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1605081523_bd848b33ab_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.welnerex.family.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1605081523_bd848b33ab_PlaylistManager.createLoadIntent(this, "Audioplayer_1605081523_bd848b33ab_playlist.json");
                        playIntent.putExtra("com.welnerex.family.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent startDownloadPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startDownloadPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(downloadItem.url, false, true, startDownloadPendingIntent);
                            }
                            else
                            {
                                Intent startDownload = new Intent("com.welnerex.family.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startDownload.putExtra("com.welnerex.family.extra.FROM_URI", downloadItem.url);
                                startDownload.putExtra("com.welnerex.family.extra.AUTOPLAY", true);
                                startDownload.putExtra("com.welnerex.family.extra.AUTOPLAY_INTENT", startDownloadPendingIntent);
                                startService(startDownload);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD: // Download
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive())
                    {
                        // Without a bound cache service the download is requested through an
                        // intent with AUTOPLAY false, so the file is only cached.
                        if (audioCacheService == null)
                        {
                            Intent startDownload = new Intent("com.welnerex.family.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startDownload.putExtra("com.welnerex.family.extra.FROM_URI", downloadItem.url);
                            startDownload.putExtra("com.welnerex.family.extra.AUTOPLAY", false);
                            startService(startDownload);
                        }
                        else
                        {
                            audioCacheService.download(downloadItem.url);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CANCEL_DOWNLOAD: // Cancel download
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null)
                    {
                        audioCacheService.cancelDownload(cancelItem.url);
                    }
                }
                break;
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_AGAIN:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_PAUSE:
                // Pause and stop only act when the service is on this playlist and the chosen row
                // is its current track, so pausing another row cannot pause the track that is
                // playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isEditable(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isEditable(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the track currently playing from this playlist, the service seeks to 0 and the
            // cached saved position is zeroed; for any other track only the saved position is
            // zeroed, which needs the cache service. Rows are redrawn only when something changed.
            case CONTEXT_GROUP_RESET_POSITION: // Play from the beginning
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isEditable(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DELETE_DOWNLOAD: // Delete download
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null)
                    {
                        // Without a bound cache service the delete goes through an intent to
                        // AudioCacheService.
                        if (audioCacheService == null)
                        {
                            Intent deleteDownload = new Intent("com.welnerex.family.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteDownload.putExtra("com.welnerex.family.extra.FROM_URI", deleteItem.url);
                            startService(deleteDownload);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(deleteItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the controls are inflated and wired before anything touches them, saved state
     * and the autoplay extra are read before the playlist decision uses them, and colours are
     * applied last, after the controls exist. If the playlist manager is idle, an expandable
     * playlist is loaded through it and any other is built directly from the resource arrays; if
     * it is busy, only the expandable flag and the spinner are set up and the broadcast delivers
     * the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = null;
        setToolbarTitle(R.string.Audioplayer_1605081523_bd848b33ab_activity_title);

        /**
         * Set up music controls container.
         */
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Global buttons
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Activity theme
        boolean savedShowingTrackInfo = false;
        if (stationNameId == -1)
        {
            stationNameId = AppInfo.getStationNameId(this);
        }
        if (savedInstanceState != null)
        {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                // A fetch that was in progress counts as showing track info, so the playlist is
                // loaded with a max age of 0 below.
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); // Start refresh action animation
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); // Show refresh action
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); // Expandable list
        }
        intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh or recreated screen never asks for track 0 on its own; only the AutoPlayTrack
        // extra starts playback.
        reloadPending = false;

        // Check playlist status
        if (!Audioplayer_1605081523_bd848b33ab_PlaylistManager.isLoadingOrExpanding(Audioplayer_1605081523_bd848b33ab.this))
        {
            // Initialize playlist
            playlistExpandable = Playlist.hasTrackArrays(Audioplayer_1605081523_bd848b33ab.this, R.array.Audioplayer_1605081523_bd848b33ab_track_types, R.array.Audioplayer_1605081523_bd848b33ab_track_files);
            if (playlistExpandable) // Playlist requires expansion
            {
                needRefreshAction = true;
                // Normally a saved playlist up to one day old is accepted.
                long maxAgeMillis = (DateUtils.DAY_IN_MILLIS);
                if (showingTrackInfo || savedShowingTrackInfo)
                {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else // Playlist does not require expansion
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1605081523_bd848b33ab/playlist_1";
                expander = expander.withResources(this, R.array.Audioplayer_1605081523_bd848b33ab_track_files, R.array.Audioplayer_1605081523_bd848b33ab_track_titles, R.array.Audioplayer_1605081523_bd848b33ab_track_descriptions, R.array.Audioplayer_1605081523_bd848b33ab_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else // Playlist is loading or expanding
        {
            // On recreation the expandable and refresh flags were already restored from saved
            // state, so they are only computed for a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasTrackArrays(Audioplayer_1605081523_bd848b33ab.this, R.array.Audioplayer_1605081523_bd848b33ab_track_types, R.array.Audioplayer_1605081523_bd848b33ab_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1605081523_bd848b33ab_PlaylistManager.isExpanding(Audioplayer_1605081523_bd848b33ab.this))
            {
                startRefreshSpinner();
            }
        }

        // Set up volume control to respond immediately to volume up/down
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Advertising
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Colors
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position; dismissing or cancelling it clears
     * showingTrackInfo so it is not reopened after recreation. The updating dialog is an
     * indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case TRACK_INFO_DIALOG: // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case SEARCH_NOW_PLAYING_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            Audioplayer_1605081523_bd848b33ab.this.removeDialog(SEARCH_NOW_PLAYING_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem shareItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item only exists for expandable playlists; a spinner request made before the
        // menu existed is replayed now that the item can be found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so its callback does not post dialogs for a destroyed activity;
     * dropping audioService stops the later callbacks from using a service this activity no longer
     * holds.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent shareIntent;
        String listeningText;
        boolean handled = false;
        switch (item.getItemId())
        {
            // While the service has a prepared track, the share text is built from its now playing
            // text, skipping the no_track text, with the uri appended when shareable; otherwise it
            // is built from this playlist's current item. The app name is the last fallback.
            case R.id.share:
                listeningText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream())
                    {
                        if (listeningText.length() > 0)
                        {
                            listeningText += " ";
                        }
                        listeningText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0)
                {
                    listeningText = getString(R.string.listening_to, AppInfo.getStationName(this, stationNameId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Audio options menu
            case R.id.repeat_mode_off:
                // The repeat options are only handled when a playlist exists; otherwise the item
                // goes to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so refreshPlaylistView returns to the same row
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving here keeps the list position and playback state even if the process is killed
        // while in the background.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty and the saved
     * scroll is reapplied. For the updating dialog the fetch is chosen by item type: a stream
     * status fetch for live streams (skipped for the uri in lastBadUrl), an asset metadata read
     * for bundled files, and a remote metadata fetch otherwise. Each result goes to openTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG: // Track info
                // After recreation the dialog can be prepared before there is anything to show;
                // returning leaves its old contents alone.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }
                TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title_text != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title_text.setText(trackInfoTitle);
                    }
                    else
                    {
                        title_text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artist_heading != null)
                    {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null)
                    {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null)
                    {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artist_heading != null)
                    {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null)
                    {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null)
                    {
                        artist_text.setVisibility(View.GONE);
                    }
                }

                // Album
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (album_heading != null)
                    {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null)
                    {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album_text != null)
                    {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (album_heading != null)
                    {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null)
                    {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album_text != null)
                    {
                        album_text.setVisibility(View.GONE);
                    }
                }

                // Year
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (year_heading != null)
                    {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null)
                    {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year_text != null)
                    {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (year_heading != null)
                    {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null)
                    {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year_text != null)
                    {
                        year_text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcast_heading != null)
                    {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null)
                    {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text != null)
                    {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcast_heading != null)
                    {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null)
                    {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast_text != null)
                    {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }

                // Description
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (description_heading != null)
                    {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null)
                    {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description_text != null)
                    {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted because the scroll has to wait until the dialog has laid out
                            // the description.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (description_heading != null)
                    {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null)
                    {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description_text != null)
                    {
                        description_text.setVisibility(View.GONE);
                    }
                }
                break;
            case SEARCH_NOW_PLAYING_DIALOG:
                final AudioItem target = pendingInfoItem;
                if (target != null)
                {
                    if (target.source.isLive()) // Stream metadata
                    {
                        // Example: if the stream's uri equals lastBadUrl, the dialog opens at
                        // once with an empty result and no network request is made.
                        if (isTrackChanged(target.url))
                        {
                            pendingInfoItem = target;
                            Downloader shoutcastTask = new Downloader(new TrackDownloadListener(this, target));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { target.url });
                            return;
                        }
                        openTrackInfo(target, DownloadResult.empty());
                        return;
                    }
                    pendingInfoItem = target;
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, target);
                    if (target.isAsset()) // Read metadata from the bundled asset
                    {
                        AssetInfoTask metadataTask = new AssetInfoTask(listener);
                        trackInfoTask = metadataTask;
                        try
                        {
                            String filename = target.url;
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            // Assets are opened relative to the playlist folder when it is set, so
                            // folder music and file a.mp3 open music/a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoResetRunnable(this, target));
                            }
                            return;
                        }
                    }
                    UrlInfoTask remoteTask = new UrlInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { target.url });
                    return;
                }
                // pendingInfoItem == null
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ticks the submenu entries that match the resolved modes each time the menu opens, so the
     * checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.RepeatMode repeatModeResolved;
        int repeatMenuId = -1;
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null)
            {
                int shuffleMenuId = resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleMenu.findItem(shuffleMenuId);
                if (shuffleMenuItem != null)
                {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null)
            {
                repeatModeResolved = resolveRepeatMode();
                repeatMenuId = R.id.repeat_mode_off;
                if (repeatModeResolved == Playlist.RepeatMode.ONE_TRACK)
                {
                    repeatMenuId = R.id.repeat_mode_single;
                }
                else if (repeatModeResolved == Playlist.RepeatMode.ALL_TRACKS)
                {
                    repeatMenuId = R.id.repeat_mode_all;
                }
                MenuItem repeatMenuItem = repeatMenu.findItem(repeatMenuId);
                if (repeatMenuItem != null)
                {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request started by setRingtoneWithPermission: codes 1, 2 and
     * 3 map to ringtone, notification and alarm, and pendingRingtoneIndex supplies the track index.
     * The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * For expandable playlists, coming back to the screen re-syncs with the manager: an EXPANDED
     * status expands again, and a SAVED status reloads the saved file if it is at most one day
     * old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audioplayer_1605081523_bd848b33ab_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag stays true until the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is only taken from the dialog while it is showing; otherwise no scroll
     * key is written and onCreate restores 0. The track info text is saved even when the dialog is
     * closed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Item whose track info is being fetched, so the request can be repeated later
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        // Indicate whether track info dialog is showing so it can be reopened later
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) // Save scroll position
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // Save track info data so it can be restored after screen rotation
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Progress when ready
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        // Show refresh action
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Playlist expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once to AudioService with a START action and registers the three local receivers, each
     * guarded by a null check so a repeated onStart does not register them twice. The final
     * updatePlaybackUi usually runs before the service connects and shows no track; the connection
     * callback refreshes the bar again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get playing type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.welnerex.family.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welnerex.family.extra.PLAYER_TYPE", 0);
            bindService(intent, Audioplayer_1605081523_bd848b33ab.this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.welnerex.family.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welnerex.family.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welnerex.family.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welnerex.family.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welnerex.family.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver rec = new AudioServiceReceiver();
            if (rec != null)
            {
                audioServiceReceiver = rec;
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.welnerex.family.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welnerex.family.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver rec = new SetRingtoneReceiver();
            if (rec != null)
            {
                setRingtoneReceiver = rec;
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager replies are received only while the screen is started; a reply sent
        // while stopped is not delivered, which onRestart makes up for by checking the manager's
        // status.
        if (playlistManagerReceiver == null)
        {
            // Set up playlist manager broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver rec = new PlaylistManagerReceiver();
            if (rec != null)
            {
                playlistManagerReceiver = rec;
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, so two
     * writes do not overlap; it then unbinds and unregisters everything that onStart set up.
     * Clearing the cached title view and seek bar makes the next onStart look them up again and
     * stops the progress poll at its next tick.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save playlist changes
        if (playlistExpandable && !Audioplayer_1605081523_bd848b33ab_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel cache status task
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from audio service
        if (serviceBound || bindRequested)
        {
            unbindService(Audioplayer_1605081523_bd848b33ab.this.audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Broadcast receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Layout
        trackTitleView = null;
        seekBar = null;
        // Spinners
        stopRefreshSpinner();
    }

    /**
     * A swatch colour of -1 leaves the controls' background alone; the primary colour always goes to
     * applyThemeColors, which treats -1 as a request to use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onTrackSelected(int track)
    {
        // Negative positions are ignored; any other position is played through playTrack.
        if (track < 0) { return; }
        playTrack(track);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry gets the track's index as its item id. Track info is offered only when the item
     * exists, the ringtone entry only on devices with a phone radio, and the other entries follow
     * their enabled flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int track)
    {
        if (playlist != null && playlist.isValidIndex(track))
        {
            AudioItem item = playlist.getItem(track);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, track, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled)
            {
                if (hasCellularRadio())
                {
                    menu.add(CONTEXT_GROUP_RINGTONE, track, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_NOTIFICATION, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_ALARM, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_SHARE, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1605081523_bd848b33ab_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names that count as parents of this screen come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Every broadcast is ignored while the service is absent or on another playlist, so another
     * screen's playback never changes this bar. STATE_CHANGED updates buttons, blinking and times
     * and redraws the rows, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.welnerex.family.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.welnerex.family.extra.STATE");
                intent.getIntExtra("com.welnerex.family.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // The pause button is shown while preparing so the user can stop a slow
                        // start.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the one-second progress poll that stopped
                        // while playback was paused.
                        Audioplayer_1605081523_bd848b33ab.this.updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welnerex.family.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.welnerex.family.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.welnerex.family.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.welnerex.family.extra.NOW_PLAYING_TEXT");
                // An empty now playing text means nothing is playing and shows no_track; a
                // non-empty text arriving while stopped is shown as an empty title unless the
                // title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) // Nothing is playing
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.welnerex.family.broadcast.TRACK_CHANGED".equals(action) && "com.welnerex.family.broadcast.ERROR".equals(action)) // Error
            {
                String error = intent.getStringExtra("com.welnerex.family.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.welnerex.family.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.welnerex.family.SetRingtoneService.ERROR".equals(action);
            }
        }
    };

    /**
     * Handles the playlist manager replies: a loaded or expanded playlist becomes this screen's
     * playlist with the saved shuffle and repeat modes applied, is synced with the service and
     * shown; a not-loaded reply starts an expansion; and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced, because the service is followed only
                // if it had no playlist or had this screen's old one; after the swap the
                // comparison would be against the new list.
                boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1605081523_bd848b33ab_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) // Loaded playlist available
                {
                    playlist = loadedPlaylist;
                    // Set repeat mode and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the loaded playlist back with the modes just applied.
                    savePlaylist();
                    if (playingCurrentPlaylist && (audioService != null))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) // Populate list
            {
                boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1605081523_bd848b33ab_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) // Loaded playlist available
                {
                    playlist = loadedPlaylist;
                    // Set repeat mode and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // No save follows here because the expansion was requested with
                    // SAVE_AFTER_EXPANDING.
                    if (playingCurrentPlaylist && audioService != null) // Use same playlist for service
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if (!"com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCodeStr = intent.getStringExtra("com.welnerex.family.PlaylistManager.extra.STATUS");
                if (statusCodeStr != null)
                {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCodeStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with playback, on a background thread. The activity field must be set before the task runs,
     * because everything is read through it. The result is a Boolean that tells onPostExecute
     * whether any record changed and the rows need redrawing.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Object>
    {
        Audioplayer_1605081523_bd848b33ab activity;

        @Override
        protected final Object doInBackground(Object[] nothing)
        {
            boolean isPlayingCurrentPlaylist;
            boolean itemChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean connected = NetworkUtil.isAvailable();
                boolean connectedWifi = NetworkUtil.isWifiConnected();
                if (activity.audioService != null)
                {
                    isPlayingCurrentPlaylist = playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist every item is compared with an empty
                    // item, and the PLAYING and STREAMING records are reset to STOPPED below.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int playlistLength = playlist.size();
                    // Cancellation is checked on every item, so a cancelled pass stops early but
                    // still returns what it had changed so far.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(key))
                            {
                                CacheItem metadata = activity.audioCacheService.getCacheItem(key);
                                // A finished download is marked incomplete when there is no
                                // connection or its file is gone; a DOWNLOADED record becomes
                                // complete when connected with the file present and falls back to
                                // NONE otherwise.
                                if (metadata.cached) // Download finished
                                {
                                    if (! (connected && activity.cachedFileExists(metadata.fileName)))
                                    {
                                        activity.audioCacheService.setItemComplete(key, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (metadata.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (connected && activity.cachedFileExists(metadata.fileName))
                                    {
                                        activity.audioCacheService.setItemComplete(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState cacheItemState = metadata.state;
                                // A queued remote, non-live item is downloaded only on Wi-Fi, so
                                // queued downloads wait for an unmetered connection.
                                if (cacheItemState == CacheItem.CacheState.QUEUED && connectedWifi) // Item queued
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlayingCurrentPlaylist || !isCurrent)
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; it counts as a change on every
                            // pass.
                            if (isPlayingCurrentPlaylist)
                            {
                                if (isCurrent)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                            itemChanged = true;
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                            itemChanged = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                        itemChanged = true;
                                    }
                                }
                            }
                        } // Not null
                    } // Not cancelled
                }
                else // activity.audioService is null
                {
                    // Clean up files and state
                    int playlistLength = playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.url;
                            if (activity.audioCacheService.containsItem(key))
                            {
                                CacheItem metadata = activity.audioCacheService.getCacheItem(key);
                                if (metadata.cached) // Download finished
                                {
                                    if (connected && activity.cachedFileExists(metadata.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(key, false);
                                }
                                else if (metadata.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (connected && activity.cachedFileExists(metadata.fileName))
                                    {
                                        activity.audioCacheService.setItemComplete(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            return itemChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the pass was not cancelled and
         * changed a record.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean itemChanged = (Boolean) result;
            if (!isCancelled() && itemChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
