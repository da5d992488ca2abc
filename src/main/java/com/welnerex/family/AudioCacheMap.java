/*
 * Keeps an insertion-ordered map from URL keys to CacheItem records behind the object's lock. Its
 * getters hand out copies or defaults, so callers never touch stored records. Every setter goes
 * through item(), which creates a missing record and then trims the map to capacity; trimming
 * deletes the files of dropped records outside the lock and reports each one through
 * deleteCallback. load and save move the whole map to and from a JSON file, checking a
 * CancelSignal so that a cancelled call neither replaces items nor writes.
 */
package com.welnerex.family;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's record of which URL is cached in which file, and in what state. A map is
 * kept in memory by the cache service and stored as JSON in a file of the app's files folder.
 * All cached files live in one folder, shared by every map. Once a map holds more items than its
 * capacity, the oldest item is dropped and its file deleted.
 */
public class AudioCacheMap {

    /** Told when the map has deleted an item's file to make room. */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /** A shared placeholder that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * This is static, so setCacheDir changes the folder for every map at once; the file names
     * stored in records are resolved against it.
     */
    private static String cacheDir = "";

    public AudioCacheController.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * Insertion order makes the first entry the oldest record, which trim drops first; putting a
     * key that is already present keeps its place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    static void setCacheDir(String dir) {
        cacheDir = dir;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns a copy, so a caller's changes never reach the map; an absent key gives an empty
        // item rather than null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized String getFilePath(String key) {
        // hasFile takes the same lock again, which Java's reentrant monitors allow. An empty file
        // name means the key has no file yet and gives "".
        return hasFile(key) ? new File(cacheDir, items.get(key).fileName).getPath() : "";
    }

    /** A file name for the key, kept from the URL's extension, that no other item uses. */
    public synchronized String createFileName(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // Example: if the hash gives "1f3a" and another key already owns "1f3a.mp3", the loop
        // tries "1f3a_1" and then "1f3a_2", until a name is free.
        String base = Integer.toHexString(key.hashCode());
        String name = base;
        for (int n = 1; isFileNameTaken(name, extension, key); n++)
            name = base + "_" + n;
        return extension.length() > 0 ? name + "." + extension : name;
    }

    private boolean isFileNameTaken(String name, String extension, String key) {
        String fileName = extension.length() > 0 ? name + "." + extension : name;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own record is skipped, so asking again for the same key can return the
            // name it already holds.
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName))
                return true;
        }
        return false;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /** Records the file at path, which lies in the shared cache folder, as the key's file. */
    public synchronized void setPath(String key, String path) {
        // Only the last path segment is kept; getFilePath later rebuilds the full path from the
        // shared folder.
        item(key).fileName = new File(path).getName();
    }

    public synchronized void setComplete(String key, boolean complete) {
        item(key).cached = complete;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        // The change is detected under the lock, but the listener is called after the lock is
        // released, so it may call back into the map. Setting the same state twice notifies only
        // once.
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /** Takes over the other map's items that this one lacks or holds no complete file for. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map's lock is released before this map's lock is taken, so two maps merging
        // into each other never hold both locks at once.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if this map has the key with cached false and the other map has it with
                // cached true, the other map's copy replaces it. If both records are complete,
                // this map's record stays.
                if (mine == null || (!mine.cached && entry.getValue().cached))
                    items.put(entry.getKey(), entry.getValue().copy());
            }
        }
        trim();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Example: with capacity 2 and items A, B, C in that order, A is removed and, if it
            // had a file, queued for deletion.
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> eldest = it.next();
                it.remove();
                if (eldest.getValue().fileName.length() > 0)
                    dropped.add(new String[]{eldest.getKey(), new File(cacheDir, eldest.getValue().fileName).getPath()});
            }
        }
        // Files are deleted after the lock is released, so disk work and the callback don't block
        // other calls on the map. A file that is already gone counts as deleted.
        for (String[] entry : dropped) {
            File file = new File(entry[1]);
            boolean success = !file.exists() || file.delete();
            if (deleteCallback != null)
                deleteCallback.onDelete(entry[0], entry[1], success);
        }
    }

    /** Replaces the items with those stored in the named file; a missing file throws FileNotFoundException. */
    public void load(Context context, String filename, CancelSignal signal) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                // A cancelled load returns before anything is replaced, so the map keeps its
                // previous items.
                if (signal != null && signal.isCancelled())
                    return;
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = json.optString("fileName");
                item.cached = json.optBoolean("cached");
                // An unknown state name makes valueOf throw IllegalArgumentException. Like a
                // missing "key" field, it becomes an IOException below.
                item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
                item.progress = json.optInt("progress");
                loaded.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache file " + filename, e);
        }
        synchronized (this) {
            // The whole set is swapped in one locked step, so readers see either the old items or
            // all of the new ones.
            items.clear();
            items.putAll(loaded);
        }
        trim();
    }

    /**
     * Writes {"items":[...]} with key, fileName, cached, state and progress for each record, the
     * shape load reads back, and replaces the file's previous content.
     */
    public void save(Context context, String filename, CancelSignal signal) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                            .put("cached", item.cached).put("state", item.state.name()).put("progress", item.progress));
                }
            }
            // The check comes after the snapshot and before the file is opened, so a cancelled
            // save leaves the stored file as it was.
            if (signal != null && signal.isCancelled())
                return;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
