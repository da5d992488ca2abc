/*
 * Runs ScreenDriver's shared checks on screen Audioplayer_1608603696_5d5f1ebbf0 and adds one test
 * of the screen's state right after it opens, before anything plays.
 */
package com.welnerex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

/** The audio player screen Audioplayer_1608603696_5d5f1ebbf0, driven as a user would. */
public class PlayerScreenTest extends ScreenDriver<Audioplayer_1608603696_5d5f1ebbf0> {

    @Override
    Class<Audioplayer_1608603696_5d5f1ebbf0> screenClass() {
        return Audioplayer_1608603696_5d5f1ebbf0.class;
    }

    @Override
    int remoteRow() {
        return 2;
    }

    @Override
    int streamRow() {
        return 3;
    }

    @Override
    List<String> bundledTrackInfo() {
        // Label and value pairs after the title, in the order the track-info dialog shows them.
        return List.of("Morning Tone", "Artist", "The Family Band", "Album", "Home Recordings", "Year", "2020",
                "Description", "A bright tone to start the day");
    }

    @Override
    int bundledTrackBytes() {
        return 1577;
    }

    @Override
    String lastBadUrl() {
        return screen.lastBadUrl;
    }

    @Test
    public void opensWithThePlaylistAndTheControls() {
        open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Four rows; row 3 is the stream row named by streamRow.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Morning Tone", rowTitle(0));
        // The second line of the stream's row carries its description.
        assertEquals("The family radio, live", ((TextView) row(3).findViewById(android.R.id.text2)).getText().toString());
        // The first row is selected even though no track has started.
        assertTrue(row(0).isSelected());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // Play shows and pause stays hidden until playback starts.
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar})
            assertTrue(shown(id));
        assertEquals("Family Player", screen.getTitle().toString());
        assertNotNull(screen.getSupportActionBar());
        // The list is built from the screen's arrays at once, so there is nothing to refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }
}
