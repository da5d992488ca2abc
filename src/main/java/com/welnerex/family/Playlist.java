package com.welnerex.family;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track and the modes that decide which track comes next. A
 * screen builds its playlist from its resource arrays with a PlaylistExpander; a playlist manager
 * expands the entries that are playlist files on web hosts and stores the result with a
 * PlaylistLoader.
 */
public class Playlist {

    /** The assets folder that bundled tracks are read from. */
    static final String ASSET_FOLDER = "audio";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Who moves to the next track: the user, or the player at a track's end. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /** How the playlist came about: built by the app from a screen's resources. */
    public enum PlaylistSource { AUTOMATIC }

    public String id = "";
    public String title = "";
    public String folder = ASSET_FOLDER;
    public String className = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Carried from playlist to expander to the expanded playlist.
    public String author = "";
    public String description = "";
    public String genre = "";
    public String artwork = "";
    public String date = "";
    public int expandSteps;
    public boolean fills;
    public boolean repeatLastPad;
    public int repetitions;

    final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order, as item indexes; null until shuffle() is called. */
    private List<Integer> order;
    private int currentIndex;

    /** The playlist that the audio service plays, or null. */
    public static Playlist getPlaylist() {
        AudioService service = AudioService.running;
        return service != null ? service.getPlaylist() : null;
    }

    /** Whether a screen's track arrays hold a playlist file that has to be expanded. */
    public static boolean hasTrackArrays(Context context, int typesResId, int filesResId) {
        try {
            String[] types = context.getResources().getStringArray(typesResId);
            String[] files = context.getResources().getStringArray(filesResId);
            for (int i = 0; i < types.length && i < files.length; i++)
                if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST)
                    return true;
        } catch (Resources.NotFoundException e) {
            // no arrays, nothing to expand
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Only the current track can be paused, stopped or restarted from the list. */
    public boolean isEditable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item))
                return i;
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).url.equals(url))
                return i;
        return -1;
    }

    /** The same playlist, perhaps built again: it has the same id. */
    public boolean matches(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean matchesTracks(Playlist other) {
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).url.equals(other.items.get(i).url))
                return false;
        return true;
    }

    /** Stricter than matches: the same playlist with the same tracks. */
    public boolean isSame(Playlist other) {
        return other == this || (matches(other) && matchesTracks(other));
    }

    /** Draws a new play order for shuffle mode, starting with the current track. */
    public void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.size() != items.size())
                shuffle();
            return order;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            sequence.add(i);
        return sequence;
    }

    /**
     * Moves to the track that plays next and tells whether there is one. At a track's end, repeat
     * mode ONE_TRACK plays it again, and after the last track only ALL_TRACKS starts over; a user
     * going on from the last track starts over in any mode.
     */
    public boolean advance(TrackAdvance advance) {
        if (items.isEmpty())
            return false;
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return isValidIndex(currentIndex);
        List<Integer> order = playOrder();
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF)
                return false;
            next = 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    /** Moves to the track played before the current one; from the first, to the last. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        List<Integer> order = playOrder();
        int previous = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(previous >= 0 ? previous : order.size() - 1);
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("source", item.source.name()));
        }
        return new JSONObject().put("id", id).put("title", title).put("folder", folder).put("className", className)
                .put("source", source.name()).put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("author", author).put("description", description).put("genre", genre).put("artwork", artwork)
                .put("date", date).put("expandSteps", expandSteps).put("fills", fills)
                .put("repeatLastPad", repeatLastPad).put("repetitions", repetitions)
                .put("currentIndex", currentIndex).put("items", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.getString("id");
        playlist.title = json.optString("title");
        playlist.folder = json.optString("folder", ASSET_FOLDER);
        playlist.className = json.optString("className");
        playlist.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.author = json.optString("author");
        playlist.description = json.optString("description");
        playlist.genre = json.optString("genre");
        playlist.artwork = json.optString("artwork");
        playlist.date = json.optString("date");
        playlist.expandSteps = json.optInt("expandSteps");
        playlist.fills = json.optBoolean("fills");
        playlist.repeatLastPad = json.optBoolean("repeatLastPad");
        playlist.repetitions = json.optInt("repetitions");
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                    track.optString("description"), AudioItem.TrackType.valueOf(track.getString("source")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            playlist.items.add(item);
        }
        playlist.setCurrentIndex(json.optInt("currentIndex"));
        return playlist;
    }

    /** Stores a playlist in a file of the app's files folder, and reads one back with its age. */
    public static class PlaylistLoader {

        public enum CancelReason { STOPPED }

        /** Set from another thread to stop a load or save; null while not cancelled. */
        public volatile CancelReason cancelReason;
        /** When the playlist read or written was saved, in System.currentTimeMillis() time. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject stored;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean interrupted;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        /** The last load or save stopped before its end. */
        public boolean isInterrupted() {
            return interrupted;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        /** Reads the named file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            interrupted = false;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (isCancelled()) {
                            interrupted = true;
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                }
                stored = new JSONObject(bytes.toString("UTF-8"));
                timestamp = stored.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                loading = false;
            }
        }

        /** The playlist of the file that load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                playlist = fromJson(stored.getJSONObject("playlist"));
                return playlist;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            saving = true;
            interrupted = false;
            try {
                long now = System.currentTimeMillis();
                byte[] text = new JSONObject().put("timestamp", now).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8");
                if (isCancelled()) {
                    interrupted = true;
                    return;
                }
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text);
                }
                timestamp = now;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }
    }

    /**
     * Builds a playlist from track arrays: file names or URLs, titles, descriptions and track
     * types. withResources takes the tracks as they are; expand fetches each playlist file on a web
     * host and puts its entries in its place. The playlist's other fields are set on the expander
     * and carried to what it builds.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /** An expander for the playlist of the given screen. */
        public PlaylistExpander(Context context) {
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Created, and not yet expanding. */
        public boolean isPending() {
            return !started;
        }

        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromName(at(types, i))));
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i));
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                        continue;
                    }
                    try {
                        addEntries(files[i], at(titles, i), at(descriptions, i));
                    } catch (IOException e) {
                        // A playlist file that cannot be fetched adds no tracks.
                        e.printStackTrace();
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Adds the entries of an .m3u or .pls file. An entry of length -1 is a live stream, any
         * other a file; an entry without a title takes the playlist file's title.
         */
        private void addEntries(String playlistUrl, String title, String description) throws IOException {
            String text = fetch(playlistUrl);
            boolean pls = text.toLowerCase().contains("[playlist]");
            List<String[]> entries = new ArrayList<>();
            String[] pending = {null, title, ""};
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                if (pls) {
                    int equals = line.indexOf('=');
                    if (equals < 0)
                        continue;
                    String key = line.substring(0, equals).toLowerCase();
                    String value = line.substring(equals + 1).trim();
                    int number;
                    try {
                        number = Integer.parseInt(key.replaceAll("^(file|title|length)", ""));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    while (entries.size() < number)
                        entries.add(new String[]{null, title, ""});
                    String[] entry = entries.get(number - 1);
                    if (key.startsWith("file"))
                        entry[0] = value;
                    else if (key.startsWith("title") && value.length() > 0)
                        entry[1] = value;
                    else if (key.startsWith("length"))
                        entry[2] = value;
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    pending[2] = line.substring(8, comma > 0 ? comma : line.length()).trim();
                    if (comma > 0 && line.substring(comma + 1).trim().length() > 0)
                        pending[1] = line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    pending[0] = line;
                    entries.add(pending);
                    pending = new String[]{null, title, ""};
                }
            }
            for (String[] entry : entries) {
                if (entry[0] == null || cancelled)
                    continue;
                AudioItem.TrackType type = "-1".equals(entry[2]) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
                items.add(new AudioItem(new URL(new URL(playlistUrl), entry[0]).toString(), entry[1], description, type));
            }
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        /** A new playlist with the tracks and the fields given so far. */
        public Playlist build() {
            try {
                return fromJson(toJson());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
