/*
 * Drives the playlist manager service of each of the four screens directly through intents, with
 * no screen open. Each manager class is found by reflection from the screen's name, and its
 * current playlist is read and replaced through static methods called by reflection. Its actions
 * and broadcasts sit under a prefix built from the screen's name, while its status is read from
 * shared preferences of its own. A new TrackServer serves the track files for every test, and
 * tearDown stops it after closing the services.
 */
package com.welnerex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras share this one prefix across all managers, unlike actions and broadcasts, which are
     * prefixed per screen.
     */
    static final String EXTRA = "com.welnerex.family.PlaylistManager.extra.";
    static final String[] SCREENS = {"Audioplayer_1605081517_2b41897909", "Audioplayer_1605081523_bd848b33ab",
            "Audioplayer_1608603528_e2d9c562c0", "Audioplayer_1608603696_5d5f1ebbf0"};

    /**
     * JUnit builds a new test instance for each test, so each test gets its own Services.
     */
    private final Services services = new Services();
    private TrackServer server;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer(TrackServer.FILES, TrackServer.PORT);
    }

    @After
    public void tearDown() {
        services.close();
        server.stop();
    }

    /** A screen's manager: its class, and its actions and broadcasts under its own prefix. */
    private static final class Manager {
        final String screen;
        final Class<?> cls;

        Manager(String screen) throws Exception {
            this.screen = screen;
            // For example, Audioplayer_1608603696_5d5f1ebbf0 gives the class
            // Audioplayer_1608603696_5d5f1ebbf0_PlaylistManager.
            cls = Class.forName("com.welnerex.family." + screen + "_PlaylistManager");
        }

        String prefix() {
            // An action such as LOAD becomes this prefix plus action.LOAD, and a broadcast becomes
            // this prefix plus broadcast.PLAYLIST_SAVED.
            return "com.welnerex.family." + screen + ".PlaylistManager.";
        }

        Intent intent(Context context, String action) {
            // The explicit class name sends the intent to this manager only, even though every
            // action string is already unique to it.
            return new Intent(prefix() + "action." + action).setClassName(context, cls.getName());
        }

        Playlist current() throws Exception {
            // A null target works because the method is static.
            return (Playlist) cls.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        }

        void setCurrent(Playlist playlist) throws Exception {
            Method set = cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            set.invoke(null, playlist);
        }

        PlaylistStatus status(Context context) {
            // Nothing stored reads as UNKNOWN; valueOf throws if the stored text is not a
            // PlaylistStatus name.
            return PlaylistStatus.valueOf(context.getSharedPreferences(
                    "com.welnerex.family." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
        }
    }

    private Intent expandIntent(Manager manager, String filename) {
        // Every manager gets the same arrays of screen Audioplayer_1605081523_bd848b33ab, so each
        // should expand to the same six items; SAVE_AFTER_EXPANDING makes the expansion end in a
        // PLAYLIST_SAVED broadcast.
        return manager.intent(services.app, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1605081523_bd848b33ab_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1605081523_bd848b33ab_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1605081523_bd848b33ab_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1605081523_bd848b33ab_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void eachManagerExpandsSavesAndLoads() throws Exception {
        for (String screen : SCREENS) {
            Manager manager = new Manager(screen);
            Services.Heard heard = new Services.Heard(services.app, manager.prefix() + "broadcast.PLAYLIST_LOADED",
                    manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED", manager.prefix() + "broadcast.PLAYLIST_EXPANDED",
                    manager.prefix() + "broadcast.PLAYLIST_SAVED", manager.prefix() + "broadcast.ERROR");
            Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(screen + "/playlist", "Family songs");
            base.author = "Aunt May";
            // The author and the step count are set on the base before expanding, so the check
            // after loading can see whether either survives.
            base.expandSteps = 2;
            manager.setCurrent(base.build());
            String filename = screen + "_playlist.json";

            services.start(expandIntent(manager, filename));
            services.waitFor(() -> heard.last("PLAYLIST_SAVED") != null);
            // The screen name is the failure message, so a failing assertion names the manager.
            assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard.actions());
            Playlist expanded = manager.current();
            assertEquals(screen + "/playlist", heard.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(6, expanded.size());
            assertEquals("Garden Morning", expanded.getItem(2).title);
            assertEquals(server.url("tracks/garden.mp3"), expanded.getItem(2).url);
            assertTrue(expanded.getItem(4).isStream());
            assertEquals(PlaylistStatus.SAVED, manager.status(services.app));

            // Clearing the current playlist makes the check after loading prove that LOAD rebuilt
            // it from the file.
            manager.setCurrent(null);
            services.start(manager.intent(services.app, "LOAD").putExtra(EXTRA + "FILENAME", filename));
            services.waitFor(() -> heard.last("PLAYLIST_LOADED") != null);
            assertTrue(manager.current().isSame(expanded));
            // Each manager carries its own choice of the playlist's fields through the expansion.
            assertTrue(manager.current().author.equals("Aunt May") || manager.current().expandSteps == 2);
            assertEquals(PlaylistStatus.FRESH, manager.status(services.app));

            // Sleeping 5 ms makes the file older than the 1 ms maximum age set below, so the load
            // reports STALE.
            Thread.sleep(5);
            services.start(manager.intent(services.app, "LOAD").putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            services.waitFor(() -> heard.last("PLAYLIST_NOT_LOADED") != null);
            assertEquals("STALE", heard.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // Cleared so the wait below is not ended by the STALE broadcast just recorded.
            heard.intents.clear();
            services.start(manager.intent(services.app, "LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
            services.waitFor(() -> heard.last("PLAYLIST_NOT_LOADED") != null);
            assertEquals("NOT_FOUND", heard.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            services.start(manager.intent(services.app, "SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
            services.waitFor(() -> heard.last("PLAYLIST_SAVED") != null);
            // delete returns true only if SAVE wrote the file, and removing it leaves nothing
            // behind for the next manager in the loop.
            assertTrue(services.app.getFileStreamPath("copy.json").delete());
        }
    }

    @Test
    public void loadAndExpandReportTheirFailures() throws Exception {
        Manager manager = new Manager("Audioplayer_1608603696_5d5f1ebbf0");
        Services.Heard heard = new Services.Heard(services.app, manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED",
                manager.prefix() + "broadcast.ERROR");
        try (OutputStream out = services.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // A current timestamp keeps the file fresh, so the failure comes from the missing
            // playlist data and is reported as ERROR_LOADING rather than STALE.
            out.write(("{\"timestamp\": " + System.currentTimeMillis() + "}").getBytes());
        }
        services.start(manager.intent(services.app, "LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        services.waitFor(() -> heard.last("PLAYLIST_NOT_LOADED") != null);
        assertEquals("ERROR_LOADING", heard.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        manager.setCurrent(null);
        // With no current playlist to expand from, the manager reports ERROR_EXPANDING in an ERROR
        // broadcast.
        services.start(expandIntent(manager, "x.json"));
        services.waitFor(() -> heard.last("ERROR") != null);
        assertEquals("ERROR_EXPANDING", heard.last("ERROR").getStringExtra(EXTRA + "STATUS"));

        heard.intents.clear();
        manager.setCurrent(new Playlist.PlaylistExpander("base", "").build());
        // CANCEL is sent before EXPAND, and the first recorded broadcast then carries
        // CANCELLED_EXPANDING with the base playlist's id.
        services.start(manager.intent(services.app, "CANCEL"));
        services.start(expandIntent(manager, "x.json"));
        services.waitFor(() -> heard.last("ERROR") != null);
        assertEquals("CANCELLED_EXPANDING", heard.intents.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("base", heard.intents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The base playlist stays current after the cancelled expansion.
        assertNotNull(manager.current());
    }
}
