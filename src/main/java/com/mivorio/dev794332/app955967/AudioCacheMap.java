package com.mivorio.dev794332.app955967;

import android.app.ActivityThread;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per source URI, with the folder the downloads go to. The
 * service changes it on the main thread while the saver and updater write it out on theirs, so
 * every access is synchronized.
 */
public class AudioCacheMap {
    /** Told when a cached file has been removed, or could not be. */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    // Stands for "no cache"; compared by identity
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates and stores an item on first use, so every setter adds the URI to the map. Callers
     * must already hold the lock or own the map alone.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** The item kept for the URI, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String fromUri) {
        // Reads never add an item, so containsItem stays false for a URI that was only looked up.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    /** Changes the state, telling the status listener when it really changed. */
    public void setState(String fromUri, CacheItem.CacheState state) {
        StatusListener listener;
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            // Setting the state it already has does nothing and tells no one.
            if (item.state == state) {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    /** True when the URI's downloaded file is kept (pinned) in the cache. */
    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).pinned;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        itemFor(fromUri).pinned = cached;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    /** The path of the URI's downloaded file, "" when none is set. */
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized void setPath(String fromUri, String path) {
        itemFor(fromUri).path = path;
    }

    /** The folder downloads are written to, in the app's private files. */
    public String getDirectory() {
        // The folder is only named here; nothing creates it.
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the download folder for the URI that no file uses yet: a hash of the URI, then
     * the URI's last segment, so the file keeps its extension.
     */
    public String createPath(String fromUri) {
        String name = fromUri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        name = Integer.toHexString(fromUri.hashCode()) + "_" + name;
        File file = new File(getDirectory(), name);
        // While the name is taken, "1_", "2_", ... go in front of it. No file is created, so two
        // calls made before either file is written can return the same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /** Takes in the other map's items for the URIs this map does not hold yet. */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    if (!items.containsKey(entry.getKey())) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /** Writes the items, as JSON keyed by URI, to the cache file in the app's private files. */
    public void writeTo(Context context, String filename) throws IOException {
        String text;
        try {
            JSONObject json = new JSONObject();
            // The JSON is built under the lock, but the file is written after the lock is
            // released, so the map is not held during disk writes.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    JSONObject entry = new JSONObject();
                    entry.put("state", item.state.name());
                    entry.put("pinned", item.pinned);
                    entry.put("path", item.path);
                    entry.put("progress", item.progress);
                    json.put(item.fileName, entry);
                }
            }
            text = json.toString();
        } catch (JSONException e) {
            // Bad JSON is reported as an IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing file instead of appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A map read back from a cache file, with no listeners attached; FileNotFoundException when
     * there is no such file.
     */
    public static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = context.openFileInput(filename)) {
            // InputStream.readAllBytes() only came to Android with API 33.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String fromUri = keys.next();
                // Each entry needs all four fields. A missing one throws JSONException and the
                // whole read fails; no partial map is returned.
                JSONObject entry = json.getJSONObject(fromUri);
                CacheItem item = map.itemFor(fromUri);
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.pinned = entry.getBoolean("pinned");
                item.path = entry.getString("path");
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(filename + " is not a cache file", e);
        }
        return map;
    }
}
