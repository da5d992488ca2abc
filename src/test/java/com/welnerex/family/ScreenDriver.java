/*
 * Abstract Robolectric test base that opens one audio list screen and drives it through taps, long
 * presses, option menu items and dialogs, then checks both the views and the AudioService instance
 * the screen controls. Subclasses supply the activity class and the rows and expected values that
 * differ per screen, and the shared tests call them. Nearly every action is followed by a wait on
 * host.services, which starts the services the app asked for and advances the main looper until a
 * condition holds, so the checks see finished work. setUp builds a fresh Host and obtains the
 * service before any screen opens; tearDown destroys the screen before closing the host.
 */
package com.welnerex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives an audio player screen as a user would: taps, long presses, menus and dialogs, with
 * Host playing the device and the web.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public abstract class ScreenDriver<A extends AndromoActivity> {
    /**
     * Built fresh in setUp for each test; its services field is the Services helper behind every
     * wait below.
     */
    Host host;
    /**
     * Obtained before the screen opens: Services.start reuses the controller it already holds for
     * a class, so later starts of AudioService by the app reach this same instance.
     */
    AudioService player;
    /**
     * Null until open runs, which is why tearDown checks it; the playlist test replaces it by
     * opening a second time.
     */
    ActivityController<A> controller;
    /**
     * Must be fetched again after controller.recreate, since the controller then holds a new
     * activity.
     */
    A screen;

    /** The screen under test. */
    abstract Class<A> screenClass();

    /** The rows of a file on the web host and of the live stream "Family Radio". */
    abstract int remoteRow();

    abstract int streamRow();

    /** The track info of row 0, a bundled track, and the size of its file. */
    abstract List<String> bundledTrackInfo();

    abstract int bundledTrackBytes();

    /** The stream URL whose status the screen last failed to read. */
    abstract String lastBadUrl();

    /** Waits for what a screen does when it stops. */
    void afterLeaving() {
        // The default is a single wait pass; subclasses override it when their screen does more
        // work on stop.
        idle();
    }

    /** Checks what else a screen does when it comes back. */
    void checkComingBack() {
    }

    /**
     * Reads the standard text1 view of a bound row, so the same on-screen limit as row applies.
     */
    String rowTitle(int index) {
        return ((TextView) row(index).findViewById(android.R.id.text1)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // running creates the service only if the registry lacks it and otherwise returns the
        // existing instance.
        player = host.services.running(AudioService.class);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in that order because Robolectric only accepts legal
        // lifecycle steps.
        if (controller != null)
            controller.pause().stop().destroy();
        host.close();
    }

    /** Opens the screen as the launcher does, and waits until its list shows. */
    void open() {
        // setup drives create, start, post-create, resume and visible, as a normal launch does.
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Before the RecyclerView lays out its first child, row() finds no view holders; waitFor
        // fails with a timeout after 10 s if the list never fills.
        host.services.waitFor(() -> list.getChildCount() > 0);
    }

    void idle() {
        // A condition that is already true still runs one whole pass of waitFor: pending service
        // starts are delivered and the main looper advances 10 ms.
        host.services.waitFor(() -> true);
    }

    View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only bound rows have a view holder; for a position off screen the lookup gives null, and
        // reading itemView then throws NullPointerException.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap(int id) {
        // The click is followed by a wait pass, so its work and any service start it causes are
        // done before the caller checks.
        screen.findViewById(id).performClick();
        idle();
    }

    /** Long-presses a row and picks the context menu item with the given title. */
    void choose(int index, int titleRes) {
        row(index).performLongClick();
        pick(titleRes);
    }

    /** Picks the item with the given title in the context menu that is open. */
    void pick(int titleRes) {
        // The context menu is expected to be the newest framework AlertDialog; the cast fails if
        // some other dialog opened after it.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Matching is by the resolved title text, so titleRes has to be the string resource the
        // menu item uses as its title.
        int index = titles(menu).indexOf(screen.getString(titleRes));
        if (index < 0)
            fail("no " + screen.getString(titleRes) + " in the context menu");
        shadowOf(menu).clickOnItem(index);
        idle();
    }

    /**
     * Each adapter item of a context menu dialog is a MenuItem, which is why the cast holds.
     */
    static List<String> titles(android.app.AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    List<String> contextMenu(int index) {
        row(index).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing does not empty the adapter, so the titles can still be read after the menu is
        // closed.
        menu.dismiss();
        return titles(menu);
    }

    /** The texts of the track info dialog, once it has replaced the progress dialog. */
    List<String> trackInfo(int index) {
        // Picking Track info shows a progress dialog first; the wait ends only once the newest
        // dialog is the support-library AlertDialog and it is showing.
        choose(index, R.string.audio_context_menu_track_info);
        host.services.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the scroll view's texts are taken, in layout order, leaving out hidden views and
        // empty ones.
        List<String> texts = Screenshots.texts(dialog.findViewById(R.id.scrollview));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // one: the closed dialog is dropped so that the next one is prepared.
        screen.removeDialog(2);
        return texts;
    }

    void playRow(int index) {
        row(index).performClick();
        // The wait also requires the playlist's current index to equal the row index, so a row
        // position must match a playlist position.
        host.services.waitFor(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == index);
    }

    /** Allows or refuses the app's writing of system settings, as the settings screen would. */
    void allowWriteSettings(int mode) {
        // Sets the mode for this app's own uid and package: MODE_ERRORED refuses writing system
        // settings and MODE_ALLOWED grants it.
        shadowOf(screen.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void playsPausesAndStops() {
        open();
        playRow(0);
        assertEquals(rowTitle(0), text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The seek bar counts in milliseconds, the same unit the seek test compares with the
        // service's progress: a max of 1000 ms shows as the total "0:01".
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", text(R.id.time_total));

        tap(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The time blinks while paused.
        View time = screen.findViewById(R.id.time_current);
        // With two half-second steps between the reads, the check passes only if the visibility
        // flipped an odd number of times in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(first, time.getVisibility());

        tap(R.id.play);
        // Resuming is asynchronous, so the test waits on the service rather than relying on tap's
        // single wait pass.
        host.services.waitFor(() -> player.isPlaying());
        assertTrue(shown(R.id.time_current));

        // Stop is an options menu item, not a button on the screen.
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousFollowTheServiceOrTheList() {
        open();
        // Index of the last row, used below to show that previous wraps from row 0 to it.
        int last = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
        playRow(0);
        tap(R.id.next);
        String second = rowTitle(1);
        // Next is checked on the service by comparing its track title with row 1's title.
        host.services.waitFor(() -> player.isPlaying() && second.equals(player.getTrackTitle()));
        assertEquals(second, text(R.id.track_title));
        tap(R.id.prev);
        String first = rowTitle(0);
        host.services.waitFor(() -> player.isPlaying() && first.equals(player.getTrackTitle()));

        // While the player holds another playlist, the buttons only move the current row.
        Playlist other = new Playlist.PlaylistExpander("other", "").expand(new String[]{"tone_c.mp3"}, null, null,
                new String[]{"asset"}).build();
        // A one-track playlist built from a bundled asset that differs from the screen's list; the
        // player is made to hold it.
        player.setPlaylist(other);
        // The screen is closed and opened again so that it starts while the player holds the other
        // playlist.
        controller.pause().stop().destroy();
        open();
        tap(R.id.next);
        assertTrue(row(1).isSelected());
        // From row 1 the first previous selects row 0 and the second wraps round to the last row.
        tap(R.id.prev);
        tap(R.id.prev);
        assertTrue(row(last).isSelected());
        // Same playlist object as before, so the buttons moved only the selection and left the
        // service's playlist in place.
        assertEquals(other, player.getPlaylist());
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        open();
        // The stream row is played because the position checks below are measured against
        // Host.STREAM_MILLIS.
        playRow(streamRow());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        float y = seekBar.getHeight() / 2f;
        // x is the middle of the track between the paddings, e.g. a width of 300 with paddings of
        // 16 and 16 gives 16 + (300 − 32) / 2 = 150, which should put the thumb at half of the
        // max.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        // Down, move and up all come at the same point and time.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
        // The tolerance is STREAM_MILLIS / 50, that is 2% of the stream's length either side of
        // the middle.
        assertEquals(Host.STREAM_MILLIS / 2, seekBar.getProgress(), Host.STREAM_MILLIS / 50);
        // The service's position must lie within 20 ms of the bar's position.
        assertEquals(seekBar.getProgress(), player.getProgress(), 20);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenus() {
        open();
        playRow(0);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Each indicator tap announces the new mode in a toast, so the latest toast is read right
        // after the tap.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // From the starting mode, one tap repeats the current song and a second tap repeats all
        // songs, and each tap sets its own icon resource.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Modes persist in the preferences file named after AudioActivity whichever screen runs,
        // stored as enum names under PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences modes = screen.getSharedPreferences("com.welnerex.family.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", ""));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so that the check marks show the modes just set through the menu.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", ""));
    }

    @Test
    public void trackInfoComesFromTheFileOrTheStreamServer() {
        open();
        // After the title, the dialog lists labels and values alternately, e.g. Artist followed by
        // Aunt May.
        assertEquals(bundledTrackInfo(), trackInfo(0));
        assertEquals(List.of("Evening Walk", "Artist", "Aunt May", "Album", "Garden Sessions", "Year", "2018",
                "Description", "Recorded on a walk at dusk"), trackInfo(remoteRow()));

        // For the stream, the first text is the title followed by a blank line, the second is the
        // label Stream, and the third is the status text, which must start with the on-air line
        // and end with the 8 kbps bitrate.
        List<String> stream = trackInfo(streamRow());
        assertTrue(stream.get(0), stream.get(0).startsWith("Family Radio\n\n"));
        assertEquals("Stream", stream.get(1));
        assertTrue(stream.get(2), stream.get(2).startsWith("The stream is on air\n0 listening now"));
        assertTrue(stream.get(2), stream.get(2).endsWith("Bitrate: 8 kbps"));

        // With the stream server down, the dialog shows what the playlist knows; the failed URL is
        // kept, so asking again shows the same without a new request.
        host.server.stop();
        // Without the status, only the title and the playlist's description are left.
        assertEquals(List.of("Family Radio", "Description", "The family radio, live"), trackInfo(streamRow()));
        // lastBadUrl reads, through the subclass, where the screen records the stream URL it
        // failed on.
        assertEquals("http://localhost:8321/live", lastBadUrl());
        assertEquals(List.of("Family Radio", "Description", "The family radio, live"), trackInfo(streamRow()));

        // A look-up dialog with no track to look up, as when it comes back after its look-up ended.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsSoundsAfterTheirPermissions() {
        open();
        // The media store keeps what is written to its entries.
        Map<Uri, ByteArrayOutputStream> copied = new HashMap<>();
        // Each output stream keeps what the app writes to media entries 1 and 2, so the size can
        // later be looked up through the URI that RingtoneManager reports.
        for (int id = 1; id <= 2; id++) {
            Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            copied.put(entry, new ByteArrayOutputStream());
            shadowOf(screen.getContentResolver()).registerOutputStream(entry, copied.get(entry));
        }
        // Writing settings is refused at first, so setting a sound has to go through the app's
        // request flow.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the explaining dialog leads to the system screen for writing
        // settings.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Started for result, so the result can be delivered back to the screen below.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Granted before the result arrives, as if the user had allowed it; the screen then asks
        // for storage permission.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Granting in the shadow application and also calling the callback means any later
        // permission check by the app sees storage as granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The sound is set off the main thread, so the test polls until the default notification
        // URI exists.
        host.services.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        // The bytes written to that entry must equal the bundled file's size, showing the whole
        // file was copied.
        assertEquals(bundledTrackBytes(),
                copied.get(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION)).size());

        // Both permissions are held now, so the ringtone is set without any dialog.
        choose(remoteRow(), R.string.audio_context_menu_ringtone);
        host.services.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals(2578, copied.get(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)).size());
        // The second insert is the ringtone's, coming after the notification sound's; its values
        // file it under Ringtones and flag it as a ringtone.
        ContentValues ringtone = shadowOf(screen.getContentResolver()).getInsertStatements().get(1).getContentValues();
        assertEquals("Ringtones", ringtone.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(ringtone.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        choose(streamRow(), R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be the alarm sound", ShadowToast.getTextOfLatestToast());
        // A device without a phone has no ringtone to set.
        row(0).performLongClick();
        // The phone type changes after the menu was built, so Use as ringtone is still listed and
        // picking it shows the refusal; a menu built afterwards leaves it out.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(R.string.audio_context_menu_ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(contextMenu(0).contains("Use as ringtone"));
        // With external storage unmounted, setting the alarm sound is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatIsPlaying() {
        open();
        choose(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For a file row the shared text is the title alone; for the stream row it adds the stream
        // URL.
        assertEquals("Listening to " + rowTitle(0), share.getStringExtra(Intent.EXTRA_TEXT));
        choose(streamRow(), R.string.audio_context_menu_share);
        assertEquals("Listening to Family Radio http://localhost:8321/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        playRow(streamRow());
        // The options menu share uses the track that is playing, which here is the stream.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Family Radio http://localhost:8321/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void comingBackKeepsTheTrackAndTheModes() {
        open();
        playRow(1);
        tap(R.id.indicator_shuffle);
        // Stopped but not destroyed, so restart brings back the same activity instance, as on a
        // return from another app.
        controller.pause().stop();
        afterLeaving();
        controller.restart().start().resume();
        idle();
        // The playing row is selected again and the shuffle mode survives in the service.
        assertTrue(row(1).isSelected());
        assertEquals(rowTitle(1), text(R.id.track_title));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertTrue(shown(R.id.pause));
        checkComingBack();
    }

    @Test
    public void turningTheDeviceKeepsTheTrackInfoAndTheStatus() {
        open();
        // A single tap from the starting mode sets repeat one, the icon checked at the end.
        tap(R.id.indicator_repeat);
        choose(0, R.string.audio_context_menu_track_info);
        // Waits only until the info dialog exists, not until it shows, and then recreates the
        // activity as on a configuration change.
        host.services.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        controller.recreate();
        screen = controller.get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Index 2 is the artist value, following the title and the Artist label, so the restored
        // dialog still holds the looked-up info.
        assertEquals(bundledTrackInfo().get(2), ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // Nothing was played in this test, so the title shows "No track".
        assertEquals("No track", text(R.id.track_title));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }
}
