package com.mivorio.dev794332.app955967;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track and its shuffle and repeat modes. The screens
 * build it from their R.array.*_track_* resources (PlaylistBuilder); a list with a PLAYLIST entry
 * is expandable: its PlaylistManager fetches that M3U list and puts the tracks it lists in its
 * place, and keeps the result in a JSON file in the app's private files (PlaylistLoader).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Where the playlist comes from. */
    public enum PlaylistSource {
        /** Built by the app from its resources. */
        AUTOMATIC
    }

    /** Why the playlist moves on to another track. */
    public enum AdvanceReason {
        /** The user asked for the next track: repeating one track does not hold it. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    /** The owning screen's class name; the player and the managers tell playlists apart by it. */
    public String id;
    public String title;
    /** Asset folder of the bundled tracks; an asset's path is folder + "/" + its file name. */
    public String folder;
    public PlaylistSource source;
    /**
     * These defaults stay when a builder leaves its modes null.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state for this list, as the screens last saw it. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Either -1 or a valid index into items. setCurrentIndex, previous and advance keep it so.
     */
    private int currentIndex = -1;
    /** Play order while shuffling: a permutation of the item indexes, or null. */
    private int[] order;
    /** When the tracks were built or expanded (ms since the epoch); kept in the playlist file. */
    private long expandedAt;

    /**
     * True if the track types list an entry of type PLAYLIST, which only the PlaylistManager can
     * expand. Unknown type names throw IllegalArgumentException.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array, so a type without a file is never looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Spaces around a name are allowed, but the case must match the enum constant.
            if (AudioItem.TrackType.valueOf(types[i].trim()) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they sync their list with the player's; the model keeps no
     * state that needs preparing, so there is nothing to do.
     */
    public static void prepare() {
    }

    /** Same playlist: the same id. False for null. */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null id is never the same as any playlist, not even itself.
        // contentEquals and hasSameItems check identity first for that reason.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks and the same current track. */
    public boolean contentEquals(Playlist other) {
        if (other == this) {
            return true;
        }
        // Relies on AudioItem.equals. The shuffle order is not compared.
        return isSameAs(other) && items.equals(other.items) && currentIndex == other.currentIndex;
    }

    /** The same tracks in the same play order, so shuffling this list again is not needed. */
    public boolean hasSameItems(Playlist other) {
        if (other == this) {
            return true;
        }
        // Arrays.equals treats two null orders as equal. The ids and the current track are ignored
        // here.
        return other != null && items.equals(other.items) && Arrays.equals(order, other.order);
    }

    /** New random play order, starting with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out and then put first, so play continues from it. For
            // example, 4 items with current 2 might give {2, 0, 3, 1}. With no current track, all
            // indexes are shuffled.
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        // One entry per item, which isShuffled requires before it trusts order.
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Index of the current track, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track at the index current; an invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** The current track, or null for none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True if the index is that of the current track. */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** File name or URL of the track at the index, or null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** Index of the first track with this file name or URL, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back to the previous track in play order, from the first to the last. */
    public void previous() {
        int count = items.size();
        if (count > 0) {
            // With no current track, positionOf(-1) returns -1, so position becomes -2 and wraps
            // to the last. From the first position, -1 also wraps to the last: with 5 tracks,
            // position 4.
            int position = positionOf(currentIndex) - 1;
            currentIndex = indexAt(position < 0 ? count - 1 : position);
        }
    }

    /**
     * Moves on to the next track in play order, honouring the repeat mode: a track that ended is
     * played again when repeating one track; past the last track play goes back to the first when
     * the user asks or when repeating all tracks.
     *
     * @return false if there is no track to move on to (the last track ended, or the list is
     *         empty); the current track is then left as it was
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Repeat-one only holds a track that ended while a current track exists. MANUAL always
        // moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, play starts at the first position in play order.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= count) {
            // Past the end, a track that ended stops play unless all tracks repeat, while a user's
            // next always wraps. For example, with 3 tracks at position 2 and ALL_TRACKS, the next
            // position is 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        // An order whose length differs from the item count is ignored, and play runs in list
        // order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    private int positionOf(int index) {
        if (isShuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        // When not shuffled, a position and an index are the same number.
        return index;
    }

    private int indexAt(int position) {
        // position must be in 0..size-1. Callers wrap it before calling.
        return isShuffled() ? order[position] : position;
    }

    /**
     * Builds a playlist. The screens build one from their resource arrays, or an empty one with
     * their id, folder and modes that the PlaylistManager then expands: it gives the arrays to
     * addTracks and build() fetches each PLAYLIST entry's M3U list and puts its tracks in place.
     * build() may use the network, so only the manager's worker thread calls it for such lists;
     * cancel() may come from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        /** The playlist's asset folder. */
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        /** Entries of {file, title, description, type}. */
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * Volatile because cancel() and the status getters may run on a thread other than
         * build()'s.
         */
        private volatile boolean pending;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * The connection fetchList has open, so cancel() can disconnect it. It is null between
         * fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of four parallel string-array resources. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds tracks from parallel arrays; the types are AudioItem.TrackType names. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // The files array sets the count. A shorter titles, descriptions or types array gives
            // null in those slots.
            for (int i = 0; i < files.length; i++) {
                // The slot order {file, title, description, type} must match the entry[0..3] reads
                // in build().
                entries.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            pending = true;
            return this;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /**
         * @return the playlist, or null if it was cancelled or a PLAYLIST entry's list could not
         *         be fetched
         */
        public Playlist build() {
            // running is set before pending is cleared, so a thread polling both never sees them
            // both false while a build is starting.
            running = true;
            pending = false;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.folder = name;
                playlist.source = source;
                if (shuffleMode != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (repeatMode != null) {
                    playlist.repeatMode = repeatMode;
                }
                for (String[] entry : entries) {
                    // Checked before each entry, so a cancel takes effect between fetches.
                    if (cancelled) {
                        return null;
                    }
                    // An unknown type name throws IllegalArgumentException, which this method does
                    // not catch.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(entry[3].trim());
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // A PLAYLIST entry's file is the M3U URL. Its description goes to every
                        // fetched track, and its title is not used.
                        playlist.items.addAll(fetchList(entry[0], entry[2]));
                    } else {
                        playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                }
                // A cancel during the last fetch makes fetchList return a partial list. This
                // second check discards it.
                if (cancelled) {
                    return null;
                }
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    // Runs after every item is added, so order covers them all. currentIndex is
                    // still -1 here, so the whole list is shuffled.
                    playlist.shuffle();
                }
                // Set only on success. PlaylistLoader saves it, and it is read back as the
                // loader's timestamp.
                playlist.expandedAt = System.currentTimeMillis();
                return playlist;
            } catch (IOException e) {
                // Any fetch failure, including a non-200 reply, discards the whole playlist.
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        /** Fetches an M3U list: one remote file per URL line, titled by its #EXTINF line. */
        private List<AudioItem> fetchList(String url, String description) throws IOException {
            List<AudioItem> result = new ArrayList<AudioItem>();
            URL base = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            // 15 s for connecting and 15 s for each blocking read, so a stalled server cannot hold
            // the worker indefinitely.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Published before the request, so cancel() on another thread can disconnect it.
            connection = conn;
            try {
                // A cancel while connecting finds no connection to close, so it is checked after.
                conn.connect();
                if (cancelled) {
                    // Returns empty rather than throwing. build() then sees cancelled and returns
                    // null.
                    return result;
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 reply becomes an IOException, so build() drops the playlist.
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Song" titles the next URL line "Artist - Song". An
                    // #EXTINF without a comma clears the title. Other # lines, such as #EXTM3U,
                    // and blank lines are skipped.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String trackUrl = new URL(base, line).toString();
                        // An untitled entry uses its own line as the title. The title is then
                        // reset so it applies to one track only.
                        result.add(new AudioItem(trackUrl, title != null ? title : line,
                                description, AudioItem.TrackType.REMOTE_FILE));
                        title = null;
                    }
                }
                in.close();
                return result;
            } catch (RuntimeException e) {
                // The JDK's client can fail unchecked when a cancel disconnects it mid-request.
                if (cancelled) {
                    return result;
                }
                throw e;
            } finally {
                // Cleared before disconnecting, so a later cancel() does not touch a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        /** Stops a build, also one waiting on the network. */
        public void cancel() {
            cancelled = true;
            // Read once into a local, because fetchList may null the field between the check and
            // the call.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True if tracks were added and build() has not started. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files. The file
     * keeps the time the playlist was expanded; after a load it is in timestamp, and the manager
     * compares it with its maximum age. A cancel may come from another thread (cancelMode).
     */
    public static class PlaylistLoader {
        public enum CancelMode {
            CANCEL
        }

        /** Set to CANCEL to stop a load; null while not cancelled. */
        public volatile CancelMode cancelMode;
        /** After a load: when the loaded playlist was expanded (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Returns normally, with nothing loaded, when cancelled.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read or is not a playlist file
         */
        public void load(Context context, String fileName) throws IOException {
            // failed is reset at the start, so it reflects only the latest load or save.
            loading = true;
            failed = false;
            try {
                String text;
                InputStream in = context.openFileInput(fileName);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // Stops reading early on cancel. The partial text is then discarded below.
                    while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    // A cancelled load leaves playlist and timestamp as they were before the call.
                    return;
                }
                playlist = fromJson(new JSONObject(text));
                // Set only after a complete parse. A failed load leaves the previous values in
                // place.
                timestamp = playlist.expandedAt;
            } catch (IOException e) {
                failed = true;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Not a playlist file: " + fileName, e);
            } finally {
                loading = false;
            }
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        public void save(Context context, String fileName) throws IOException {
            saving = true;
            failed = false;
            try {
                // Serialised before the file is opened, so a JSON error leaves the existing file
                // untouched.
                byte[] text = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any existing file rather than appending to it.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        /** The loaded playlist. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        /** True if the last load or save ended in an error. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            // JSONObject.put with a null value removes the key, and optString(key, null) then
            // reads it back as null.
            json.put("source", p.source != null ? p.source.name() : null);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // On load, this index is checked against the loaded items by setCurrentIndex.
            json.put("currentIndex", p.currentIndex);
            json.put("expandedAt", p.expandedAt);
            if (p.order != null) {
                JSONArray order = new JSONArray();
                for (int index : p.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.source != null ? item.source.name() : null);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            String source = json.optString("source", null);
            p.source = source != null ? PlaylistSource.valueOf(source) : null;
            // shuffleMode, repeatMode, expandedAt and items are required: a missing one throws
            // JSONException.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandedAt = json.getLong("expandedAt");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                String type = o.optString("type", null);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null),
                        type != null ? AudioItem.TrackType.valueOf(type) : null);
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("order");
            // An order whose length does not match the items is dropped, and play stays in list
            // order until shuffle() runs again.
            if (order != null && order.length() == p.items.size()) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            // Set after the items, because setCurrentIndex checks the index against them. An
            // out-of-range value becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
