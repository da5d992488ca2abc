/*
 * Drives one MediaPlayer, created on first play and reused through reset, across the Preparing,
 * Playing, Paused and Stopped states, and broadcasts each change locally. onStartCommand routes
 * the action intents to play, pause, stop, next and previous. A play request that arrives before
 * any playlist fires the given PendingIntent and waits for the manager's PLAYLIST_LOADED
 * broadcast. It then takes the playlist from the static loadedPlaylist and starts the track at
 * startIndex. While a track plays, a main-thread runnable broadcasts the position every second,
 * and the notification keeps the service in the foreground until stop.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens give it with a MediaPlayer, in the foreground with
 * a notification while a track plays. It takes the play, pause, stop, next and previous actions as
 * intents, and tells the screens of its state, track and position through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.welnerex.family.audio.action.";
    private static final String BROADCAST_PREFIX = "com.welnerex.family.broadcast.";
    private static final String EXTRA_PREFIX = "com.welnerex.family.extra.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Milliseconds between POSITION_CHANGED broadcasts while a track plays.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The service while it runs, so the playlist managers can reach it. */
    static volatile AudioService running;
    /** The playlist a playlist manager loaded last, kept until its PLAYLIST_LOADED broadcast. */
    private static volatile Playlist loadedPlaylist;

    /** The track that an automatic start plays. */
    public int startIndex;
    /** Whether the service starts the track at startIndex by itself once it has a playlist. */
    private boolean autoPlay;

    private Playlist playlist;
    private AudioItem currentItem;
    private String trackTitle = "";
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next play or stop; the getters and seekTo touch the
     * player only while it is set, and otherwise report 0 or do nothing.
     */
    private boolean prepared;

    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver playlistReceiver;
    /**
     * The playlist id that the pending receiver accepts; null accepts any id from the manager.
     */
    private String awaitedPlaylistId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run posts itself again, so one chain keeps broadcasting until removeCallbacks is
     * called. Every place that starts or stops the chain removes any pending run first, so two
     * chains never run side by side.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getProgress());
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    /** Tells the service of a playlist a manager has loaded, before the manager broadcasts it. */
    static void onPlaylistLoaded(Playlist playlist) {
        // The playlist is stored before the manager broadcasts PLAYLIST_LOADED, so the receiver in
        // awaitPlaylist finds it when the broadcast arrives.
        loadedPlaylist = playlist;
    }

    /**
     * Tells the service that a manager has expanded the given playlist again. The expanded
     * playlist reaches the service from the screen, through setPlaylist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play; a pending automatic start then plays its track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // autoPlay is cleared before play, so a later setPlaylist doesn't start the track again.
        if (autoPlay && playlist != null) {
            autoPlay = false;
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getProgress() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // The new position is broadcast at once instead of waiting for the next one-second
            // update.
            broadcastPosition(millis);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, notifications need a channel. Low importance without a badge
            // means track changes make no sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // stop runs first, so position updates and the foreground state end before the player is
        // released.
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
        if (playlistReceiver != null)
            broadcastManager.unregisterReceiver(playlistReceiver);
        // Cleared only if no newer instance has replaced it.
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
            onPlayIntent(intent);
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action))
            next();
        else if (getPrevAction().equals(action))
            previous();
        // The system does not recreate the service after killing it; it runs again only when
        // another start arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or the current track, or resumes it when paused. A service without a
     * playlist fires the PLAYLIST_LOAD_INTENT and plays the track once the manager has loaded it.
     */
    private void onPlayIntent(Intent intent) {
        // -1 means that no index was given.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (playlist == null && loadIntent != null) {
            // Example: with no TRACK_INDEX, -1 becomes startIndex 0, so the playlist's first track
            // plays once the playlist arrives.
            startIndex = Math.max(index, 0);
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            if (title != null)
                setTrackTitle(title);
            awaitPlaylist(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"),
                    intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent is reported as having no playlist.
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0)
            index = playlist.getCurrentIndex();
        // Playback resumes only when the service is paused on the same index and the item there is
        // still the same track. Every other case restarts preparation through play.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.sameTrack(currentItem, playlist.getItem(index))) {
            // The player stays prepared while paused, so start continues from the paused position.
            player.start();
            onPlaying();
            return;
        }
        play(index);
    }

    private void awaitPlaylist(String managerPrefix, String playlistId) {
        // Without a manager prefix no receiver is registered, so an automatic start waits for a
        // screen to call setPlaylist.
        if (managerPrefix == null)
            return;
        awaitedPlaylistId = playlistId;
        // Only one receiver is kept; a newer request replaces the older one.
        if (playlistReceiver != null)
            broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                String id = intent.getStringExtra("com.welnerex.family.PlaylistManager.extra.PLAYLIST_ID");
                // Broadcasts for another playlist, or broadcasts that arrive before the manager
                // has handed a playlist over, are ignored, and the receiver stays registered.
                if (loaded == null || !loaded.id.equals(id) || (awaitedPlaylistId != null && !awaitedPlaylistId.equals(id)))
                    return;
                broadcastManager.unregisterReceiver(this);
                playlistReceiver = null;
                // A playlist that a screen set in the meantime wins over the loaded one.
                if (playlist == null)
                    setPlaylist(loaded);
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    private void play(int index) {
        // An invalid index reports the no-playlist error without touching the player.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        prepared = false;
        // Position updates stop while the track prepares, because the player can't report a
        // position yet.
        handler.removeCallbacks(positionUpdate);
        setState(PlaybackState.Preparing);
        Intent trackChanged = broadcastIntent("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackChanged);
        setTrackTitle(currentItem.title);
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns a reused player to the idle state, which setDataSource requires.
        player.reset();
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks are opened relative to the playlist's folder: with folder "music"
                // and url "a.mp3" the asset path is "music/a.mp3". An empty or null folder uses
                // the url alone.
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url;
                // The descriptor is closed once the player has been given its offset and length.
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            // prepareAsync returns at once; onPrepared or onError continues from there.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Setup failures take the same route as player errors: stop, then an ERROR broadcast
            // that names the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // A pause request is ignored unless the state is Playing.
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdate);
            setState(PlaybackState.Paused);
            // The notification is rebuilt so that its middle button becomes Play.
            showNotification();
        }
    }

    private void stop() {
        handler.removeCallbacks(positionUpdate);
        // The player is reset only when something was loaded, and the state check below means that
        // stopping twice broadcasts only once.
        if (player != null && state != PlaybackState.Stopped)
            player.reset();
        prepared = false;
        // Removes the notification as well as the foreground state.
        stopForeground(true);
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    private void next() {
        // advance decides whether a next track exists; when it returns false, playback stays as it
        // is.
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL))
            play(playlist.getCurrentIndex());
    }

    private void previous() {
        // In the same way, previous returning false leaves playback as it is.
        if (playlist != null && playlist.previous())
            play(playlist.getCurrentIndex());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        onPlaying();
    }

    private void onPlaying() {
        setState(PlaybackState.Playing);
        showNotification();
        handler.removeCallbacks(positionUpdate);
        positionUpdate.run();
    }

    /** At a track's end the playlist's repeat and shuffle modes pick the next track, if any. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When advance gives no next track, the service stops and removes its notification.
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The title is read before stop, and the error message names it.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.error_playing_track, title));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(trackTitle)
                .setContentText(playlist != null ? playlist.title : "")
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), actionIntent(getPrevAction()));
        // The middle button follows the state: Pause while playing, otherwise Play.
        if (state == PlaybackState.Playing)
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), actionIntent(getPauseAction()));
        else
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), actionIntent(getPlayAction()));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.next), actionIntent(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), actionIntent(getStopAction()));
        // The notification opens the playlist's screen only when the playlist names a class. The
        // fromNotification extra lets that screen tell how it was opened.
        if (playlist != null && playlist.className.length() > 0) {
            Intent screen = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Calling startForeground again with the same id replaces the notification that is shown.
        startForeground(R.id.audio_player_notification, builder.build());
    }

    private PendingIntent actionIntent(String action) {
        // Each action gets its own request code from its hash, so the buttons' PendingIntents stay
        // separate and each one delivers its action back to onStartCommand.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void setTrackTitle(String title) {
        // A null title is stored and broadcast as an empty string.
        trackTitle = title != null ? title : "";
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", trackTitle);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int millis) {
        Intent intent = broadcastIntent("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
