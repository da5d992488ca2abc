/*
 * Checks Playlist on its own: moving through its tracks, deciding from a screen's arrays whether a
 * playlist needs expanding, and expanding entries that mix a pls file, a missing playlist file and
 * a bundled asset.
 */
package com.welnerex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void userMovesWrapAroundTheList() {
        Playlist playlist = new Playlist.PlaylistExpander("p", "").expand(new String[]{"a.mp3", "b.mp3", "c.mp3"},
                null, null, new String[]{"asset", "asset", "asset"}).build();
        // Starting on the last of three tracks: a manual advance wraps to 0, previous wraps back
        // to 2, and an automatic advance at the end returns false and leaves the index at 2.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void onlyArraysWithAPlaylistFileNeedExpanding() {
        // Only the arrays of Audioplayer_1605081523_bd848b33ab name a playlist file, so only they
        // need expanding.
        assertFalse(Playlist.hasTrackArrays(RuntimeEnvironment.getApplication(),
                R.array.Audioplayer_1608603696_5d5f1ebbf0_track_types, R.array.Audioplayer_1608603696_5d5f1ebbf0_track_files));
        assertTrue(Playlist.hasTrackArrays(RuntimeEnvironment.getApplication(),
                R.array.Audioplayer_1605081523_bd848b33ab_track_types, R.array.Audioplayer_1605081523_bd848b33ab_track_files));
    }

    @Test
    public void expanderReadsPlsFilesAndSkipsMissingOnes() throws Exception {
        Files.write(new File(folder.getRoot(), "radio.pls").toPath(), String.join("\n", "[playlist]",
                "File1=http://localhost:9/live", "Title1=Night Radio", "Length1=-1",
                "File2=songs/one.mp3", "Length2=120", "NumberOfEntries=2", "Version=2").getBytes());
        // Port 0 lets the server take any free port; its URLs are then built with url.
        TrackServer server = new TrackServer(folder.getRoot(), 0);
        try {
            Playlist playlist = new Playlist.PlaylistExpander("p", "").expand(
                    new String[]{server.url("radio.pls"), server.url("gone.m3u"), "tone_a.mp3"},
                    new String[]{"Radio", "Gone", "Tone"}, new String[]{"From a pls", "", ""},
                    new String[]{"playlist", "playlist", "asset"}).build();
            // Three items: the pls file's two entries and the asset, with gone.m3u, which the
            // server cannot serve, left out.
            assertEquals(3, playlist.size());
            // The pls entry with Title1 keeps that title, and its Length1 of -1 goes with it being
            // a stream.
            assertEquals("Night Radio", playlist.getItem(0).title);
            assertTrue(playlist.getItem(0).isStream());
            // The relative songs/one.mp3 is resolved against the pls file's URL.
            assertEquals(server.url("songs/one.mp3"), playlist.getItem(1).url);
            // The entry without a title of its own takes the array's title and description.
            assertEquals("Radio", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).isCacheable());
            assertEquals("From a pls", playlist.getItem(1).description);
            assertTrue(playlist.getItem(2).isAsset());
        } finally {
            server.stop();
        }
    }
}
