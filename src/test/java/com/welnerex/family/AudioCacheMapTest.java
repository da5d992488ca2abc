/*
 * Robolectric tests of AudioCacheMap: how it names cached files, how it merges another map, how a
 * size-limited map evicts when it overflows, and how a failed load leaves the map alone. The last
 * two tests use the application's cache folder and private files.
 */
package com.welnerex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Robolectric's application context supplies the cache folder and the private file used by the
     * last two tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileNamesKeepTheExtensionAndDiffer() {
        AudioCacheMap map = new AudioCacheMap();
        String first = map.createFileName("http://localhost/tracks/one.mp3");
        map.setFileName("http://localhost/tracks/one.mp3", first);
        assertTrue(first, first.endsWith(".mp3"));
        assertNotEquals(first, map.createFileName("http://localhost/tracks/two.mp3"));
        // Asking again for a URL whose name is already set returns that same name, while another
        // URL with the same extension gets a different one; an unknown URL's path is an empty
        // string, not null.
        assertEquals(first, map.createFileName("http://localhost/tracks/one.mp3"));
        assertEquals("", map.getFilePath("http://localhost/tracks/two.mp3"));
    }

    @Test
    public void mergeKeepsCompleteFiles() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFileName("x", "x-mine");
        map.setFileName("y", "y-mine");
        map.setComplete("y", true);
        AudioCacheMap other = new AudioCacheMap();
        other.setFileName("x", "x-other");
        other.setComplete("x", true);
        other.setFileName("y", "y-other");
        other.setFileName("z", "z-other");
        // Expected merge rule, traced: x is complete only in other, so other's name wins; y is
        // complete only in map, so map's name stays; z exists only in other, so it is added.
        map.mergeFrom(other);
        assertEquals("x-other", map.getFileName("x"));
        assertEquals("y-mine", map.getFileName("y"));
        assertEquals("z-other", map.getFileName("z"));
        // Also checks that the shared EMPTY map holds none of the merged keys.
        assertFalse(AudioCacheMap.EMPTY.containsItem("x"));
    }

    @Test
    public void fullMapDropsItsOldestFile() throws Exception {
        File dir = new File(context.getCacheDir(), "audio");
        dir.mkdirs();
        AudioCacheMap.setCacheDir(dir.getPath());
        assertTrue(new File(dir, "old.mp3").createNewFile());
        List<String> deleted = new ArrayList<>();
        // Capacity two, with a listener that records each deletion as its key plus the success
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setFileName("old", "old.mp3");
        map.setState("middle", CacheItem.CacheState.QUEUED);
        // The third item overflows the capacity of two, so the oldest entry, old, is expected to
        // go, its file to be deleted from the folder set above, and one successful deletion to be
        // reported.
        map.setState("new", CacheItem.CacheState.QUEUED);
        assertFalse(map.containsItem("old"));
        assertFalse(new File(dir, "old.mp3").exists());
        assertEquals(List.of("old true"), deleted);
    }

    @Test
    public void unreadableFileFailsToLoad() throws Exception {
        try (OutputStream out = context.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            // The state text is not a CacheState name, so reading this item has to fail.
            out.write("{\"items\": [{\"key\": \"x\", \"state\": \"NOT_A_STATE\"}]}".getBytes());
        }
        AudioCacheMap map = new AudioCacheMap();
        map.setState("kept", CacheItem.CacheState.READY);
        try {
            map.load(context, "broken.dat", new CancelSignal());
            fail();
        } catch (IOException expected) {
            // A failed load must throw IOException and keep the items the map already held.
            assertTrue(map.containsItem("kept"));
        }
    }
}
