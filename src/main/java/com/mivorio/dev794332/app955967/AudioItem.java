package com.mivorio.dev794332.app955967;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file bundled in the assets (relative to the playlist's folder), a
 * remote audio file, or a live stream. Parcelable so the screens can keep it in their saved state
 * and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track. The R.array.*_track_types resources hold these constant names, so they
     * must not change.
     */
    public enum TrackType {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file at a URL. */
        REMOTE_FILE,
        /** A live stream at a URL: it has no end, so it is never downloaded. */
        LIVE_STREAM,
        /** An M3U list at a URL; expanding the playlist puts the tracks it lists in its place. */
        PLAYLIST;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /** Asset file name, or the URL of a remote file or stream. */
    public String uri;
    public String title;
    public String description;
    public TrackType source;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * An item standing for "no track", e.g. the current item when the player plays another
     * playlist; it is the same track as no other item.
     */
    public static AudioItem empty() {
        // Its uri is null, so isSameTrack is false against every item, another empty one included.
        return new AudioItem(null, null, null, null);
    }

    /** True if both items are the same track; null-safe. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /** Same track: the same file or URL. */
    public boolean isSameTrack(AudioItem other) {
        // Only uri counts here. Title, description and source are ignored, unlike in equals.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** True for a track that comes over the network (a remote file or a live stream). */
    public boolean isStreamable() {
        return source == TrackType.REMOTE_FILE || source == TrackType.LIVE_STREAM;
    }

    /** True if the item has a network address worth passing on, as in share texts. */
    public boolean hasUri() {
        // An empty string counts as no address.
        return isStreamable() && uri != null && uri.length() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Artist, album and year are left out of equality.
        return same(uri, other.uri) && same(title, other.title)
                && same(description, other.description) && source == other.source;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed. Items that are equal share a uri, so they also share a hash.
        return uri != null ? uri.hashCode() : 0;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type goes in by constant name, and null stays null. valueOf on reading throws for a
        // name that is no longer a constant.
        out.writeString(source != null ? source.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields must be read in the order writeToParcel wrote them. Java evaluates arguments
            // left to right, so these three reads give uri, title and description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            String type = in.readString();
            item.source = type != null ? TrackType.valueOf(type) : null;
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
