/*
 * Robolectric tests of AudioService, driven by intents carrying its action names and by direct
 * calls. ShadowMediaPlayer makes every track last TRACK_MILLIS and be ready 10 ms after it is
 * asked. The tests move the main looper's clock forward with idle, so preparation, position
 * updates and track ends happen without real waiting. Results are read from broadcasts recorded by
 * Services.Heard, the foreground notification and the service's getters.
 */
package com.welnerex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String ACTION = "com.welnerex.family.audio.action.";
    static final String EXTRA = "com.welnerex.family.extra.";
    /**
     * idle(20 + TRACK_MILLIS) covers one preparation plus a whole track.
     */
    static final int TRACK_MILLIS = 5000;

    private final Services services = new Services();
    private Services.Heard heard;

    @Before
    public void setUp() {
        // The device's part: every track plays for five seconds, ready 10 ms after it is asked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        heard = new Services.Heard(services.app, "com.welnerex.family.broadcast.STATE_CHANGED",
                "com.welnerex.family.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.welnerex.family.broadcast.POSITION_CHANGED",
                "com.welnerex.family.broadcast.TRACK_CHANGED", "com.welnerex.family.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        services.close();
    }

    /**
     * Builds the playlist from string-array resources and gives it a fixed id; the tests expect
     * four items, the third local and the fourth streamed.
     */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(services.app).withResources(services.app,
                R.array.Audioplayer_1608603696_5d5f1ebbf0_track_files, R.array.Audioplayer_1608603696_5d5f1ebbf0_track_titles,
                R.array.Audioplayer_1608603696_5d5f1ebbf0_track_descriptions, R.array.Audioplayer_1608603696_5d5f1ebbf0_track_types);
        expander.id = "Audioplayer_1608603696_5d5f1ebbf0/playlist_3";
        return expander.build();
    }

    /**
     * A negative index leaves TRACK_INDEX out, so the service acts on its current item.
     */
    private AudioService send(String action, int index) {
        Intent intent = new Intent(ACTION + action).setClass(services.app, AudioService.class);
        if (index >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        return services.start(intent);
    }

    private void idle(int millis) {
        // Advances the main looper's clock, running posted work such as the 10 ms prepare
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastState() {
        return heard.last("STATE_CHANGED").getStringExtra(EXTRA + "STATE");
    }

    @Test
    public void playsPausesAndMovesThroughThePlaylist() {
        AudioService service = send("START", -1);
        service.setPlaylist(screenPlaylist());

        send("PLAY", 0);
        // PLAY reports Preparing at once; 20 ms of idle passes the 10 ms preparation, so Playing
        // follows.
        assertEquals("Preparing", lastState());
        idle(20);
        assertEquals("Playing", lastState());
        assertEquals("Morning Tone", heard.last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(TRACK_MILLIS, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Tone", notification.extras.getString(Notification.EXTRA_TITLE));
        // Four actions are expected on the notification.
        assertEquals(4, notification.actions.length);

        idle(1000);
        // After 1000 ms of playing, the last POSITION_CHANGED must report at least 1000.
        assertTrue(heard.last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0) >= 1000);
        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        send("PLAY", -1);
        assertEquals("Playing", lastState());
        // Resuming keeps the position instead of starting over.
        assertTrue(service.getProgress() >= 1000);

        send("NEXT", -1);
        idle(20);
        assertEquals("Lullaby", service.getTrackTitle());
        send("PLAY", 2);
        idle(20);
        assertEquals("Evening Walk", service.getTrackTitle());
        // Index 2 is local, and NEXT moves on to index 3, which streams.
        assertFalse(service.isStreaming());
        send("NEXT", -1);
        idle(20);
        assertTrue(service.isStreaming());
        assertTrue(service.isPlaying());
        send("PREVIOUS", -1);
        idle(20);
        // PREVIOUS from index 3 goes back to 2.
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        send("STOP", -1);
        assertEquals("Stopped", lastState());
        // STOP also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void goesOnByRepeatAndShuffleMode() {
        AudioService service = send("START", -1);
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);

        send("PLAY", 3);
        // With repeat off, the end of the last item stops playback.
        idle(20 + TRACK_MILLIS);
        assertEquals("Stopped", lastState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 3);
        // With ALL_TRACKS, finishing index 3 wraps to 0 and goes on playing; the extra 20 ms
        // covers the next preparation.
        idle(20 + TRACK_MILLIS + 20);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // ONE_TRACK replays index 0 when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(TRACK_MILLIS + 20);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Index 0 is playing when shuffle starts, so it counts as played. Each of the next three
        // track ends must land on an index not yet played, and the fourth end stops playback
        // because repeat is off.
        boolean[] played = new boolean[4];
        played[0] = true;
        for (int i = 0; i < 3; i++) {
            idle(TRACK_MILLIS + 20);
            assertFalse(played[playlist.getCurrentIndex()]);
            played[playlist.getCurrentIndex()] = true;
        }
        idle(TRACK_MILLIS + 20);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void startsWithoutAPlaylistByLoadingIt() throws Exception {
        Playlist saved = screenPlaylist();
        // Saves the playlist to a file and builds the manager's load intent for that file.
        new Playlist.PlaylistLoader(saved).save(services.app, "Audioplayer_1608603696_5d5f1ebbf0_playlist.json");
        Intent load = Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.loadIntent(services.app,
                "Audioplayer_1608603696_5d5f1ebbf0_playlist.json");
        // The PLAY intent carries a PendingIntent the service can fire to load the playlist it
        // lacks, plus a title so getTrackTitle is right before loading finishes.
        Intent play = new Intent(ACTION + "PLAY").setClass(services.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Lullaby")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(services.app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        AudioService service = services.start(play);
        assertEquals("Lullaby", service.getTrackTitle());
        services.waitFor(() -> service.isPlaying());
        // The loaded playlist must match the saved one and sit at index 1.
        assertTrue(service.getPlaylist().isSame(saved));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Lullaby", service.getCurrentItem().title);
    }

    @Test
    public void reportsTracksItCannotPlay() {
        AudioService service = send("START", -1);
        send("PLAY", 0);
        // PLAY with no playlist set must broadcast this error text.
        assertEquals("There is no playlist to play", heard.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        // Makes setting the data source fail for item 2's URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUrl(2)), new IOException("unreachable"));
        send("PLAY", 2);
        assertEquals("Unable to play Evening Walk", heard.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The test expects Preparing five broadcasts before the end and Stopped as the last state,
        // while the current item stays set.
        assertEquals(Arrays.asList("Preparing", "Stopped"), Arrays.asList(
                heard.intents.get(heard.intents.size() - 5).getStringExtra(EXTRA + "STATE"), lastState()));
        assertNotNull(service.getCurrentItem());
    }
}
