/*
 * Runs the shared ScreenDriver checks against screen Audioplayer_1605081523_bd848b33ab and adds
 * tests of how that screen gets its list through its playlist manager. Before each test a
 * Services.Heard starts recording the manager's four broadcasts, and open, afterLeaving and leave
 * wait for PLAYLIST_SAVED and clear the record, so every step begins with the manager's file
 * written and an empty record. The overrides supply the rows, track tags, byte count and last bad
 * URL that the driver's shared tests check.
 */
package com.welnerex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The audio player screen Audioplayer_1605081523_bd848b33ab, driven as a user would. Its list
 * holds a playlist file, so it comes through the screen's playlist manager.
 */
public class FavouritesScreenTest extends ScreenDriver<Audioplayer_1605081523_bd848b33ab> {
    /**
     * Each broadcast action is this prefix plus a name, for example PLAYLIST_SAVED.
     */
    static final String MANAGER = "com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager.broadcast.";

    private Services.Heard manager;

    @Before
    public void hearTheManager() {
        // Created before any test opens the screen, so the broadcasts sent while opening are
        // already recorded.
        manager = new Services.Heard(host.app, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
    }

    @Override
    Class<Audioplayer_1605081523_bd848b33ab> screenClass() {
        return Audioplayer_1605081523_bd848b33ab.class;
    }

    @Override
    int remoteRow() {
        return 1;
    }

    @Override
    int streamRow() {
        return 5;
    }

    @Override
    List<String> bundledTrackInfo() {
        // Label and value pairs after the title, in the order the track-info dialog shows them;
        // the recreation test compares the dialog's texts with this list.
        return List.of("Kitchen Song", "Artist", "Grandpa Joe", "Album", "Sunday Tunes", "Year", "2019",
                "Description", "Grandpa Joe sings while cooking");
    }

    @Override
    int bundledTrackBytes() {
        return 1570;
    }

    @Override
    String lastBadUrl() {
        return screen.lastBadUrl;
    }

    /** Opens the screen and waits until its playlist manager has saved the playlist. */
    @Override
    void open() {
        super.open();
        // The manager sends PLAYLIST_SAVED last after both expanding and loading, so waiting for
        // it means the list is final before a test reads its rows.
        host.services.waitFor(() -> manager.last("PLAYLIST_SAVED") != null);
    }

    @Override
    void afterLeaving() {
        // Clearing first keeps a save recorded while opening from ending the wait, so only the
        // save made on leaving counts.
        manager.intents.clear();
        host.services.waitFor(() -> manager.last("PLAYLIST_SAVED") != null);
    }

    @Override
    void checkComingBack() {
        // The playlist saved when the screen stopped is loaded again.
        host.services.waitFor(() -> manager.last("PLAYLIST_LOADED") != null);
        // Six rows, the same count the expanded playlist has on a first open.
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /** Leaves the screen, which saves its playlist. */
    private void leave() {
        // Pause, stop and destroy run in lifecycle order; the stop is what makes the screen save
        // its playlist.
        controller.pause().stop().destroy();
        afterLeaving();
        // Cleared again so the next open's recorded actions begin with its own first broadcast,
        // which the first test reads at index 0.
        manager.intents.clear();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++)
            titles.add(rowTitle(i));
        return titles;
    }

    @Test
    public void opensTheExpandedPlaylistThenTheSavedOne() throws Exception {
        open();
        // With no saved file the manager reports NOT_LOADED with status NOT_FOUND, then expands
        // the playlist from the arrays and saves it.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.actions());
        assertEquals("NOT_FOUND", manager.intents.get(0).getStringExtra("com.welnerex.family.PlaylistManager.extra.STATUS"));
        assertEquals(List.of("Kitchen Song", "Evening Walk", "Garden Morning", "Picnic Song", "Family Radio Late",
                "Family Radio"), titles());
        assertEquals("Family Favourites", screen.getTitle().toString());
        assertEquals("No track", text(R.id.track_title));

        // Within a day the saved playlist is loaded (and saved again, with the screen's modes).
        leave();
        open();
        assertEquals("PLAYLIST_LOADED", manager.actions().get(0));
        assertEquals(6, titles().size());

        // A day later it is expanded again.
        leave();
        File saved = screen.getFileStreamPath("Audioplayer_1605081523_bd848b33ab_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath())));
        // Two days are 2 × 86,400,000 = 172,800,000 ms, so the saved timestamp is now older than a
        // day and the next load reports STALE.
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes());
        open();
        assertEquals("STALE", manager.intents.get(0).getStringExtra("com.welnerex.family.PlaylistManager.extra.STATUS"));
        assertEquals(6, titles().size());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() {
        open();
        // The item is held before the click so its action view can be checked both while
        // refreshing and after.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Cleared so the recorded actions hold only what the refresh causes.
        manager.intents.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The expanded action view is the spinner that shows while the playlist is expanded again.
        assertTrue(refresh.isActionViewExpanded());
        host.services.waitFor(() -> manager.last("PLAYLIST_SAVED") != null);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.actions());
        assertFalse(refresh.isActionViewExpanded());
        // The manager records its last status in its own shared preferences, where it reads SAVED
        // after the refresh.
        assertEquals("SAVED", screen.getSharedPreferences("com.welnerex.family.Audioplayer_1605081523_bd848b33ab.PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", ""));
    }

    @Test
    public void turningTheDeviceDuringALookUpBeforeThePlaylistIsBack() {
        open();
        row(0).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The track-info item is found by its label, so the test does not depend on where it sits
        // in the menu.
        shadowOf(menu).clickOnItem(titles(menu).indexOf(screen.getString(R.string.audio_context_menu_track_info)));
        controller.recreate();
        // recreate builds a new activity, so the field must point at it before the dialog is
        // shown.
        screen = controller.get();
        // Android brings the look-up dialog back with the new screen, before its playlist is loaded
        // again; Robolectric does not, so the test shows it.
        screen.showDialog(3);
        // The wait ends once the support-library dialog is showing, which the track-info dialog
        // is.
        host.services.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(bundledTrackInfo(), Screenshots.texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)));
    }
}
