package com.mivorio.dev230101.app214346;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: where it is (a file of the playlist's asset folder, a remote file or a
 * live stream) and what is shown for it. Parcelable, so it can travel in a Bundle or an Intent.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the sound comes from. The names are those of the Audio20757_track_types array.
     */
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        /**
         * A live stream has no end and cannot be downloaded.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    /**
     * The one item with nothing in it, standing for "no item".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Whether both name the same item: both null, or equal.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The uri without surrounding blanks and without a trailing slash, so that "http://host/a/"
     * and "http://host/a" compare alike. Null stays null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * The sound is a file in the playlist's asset folder.
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The sound comes over the network, as a file or a live stream.
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    /**
     * The sound is a remote file that can be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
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
        return equal(uri, other.uri)
                && equal(title, other.title)
                && equal(description, other.description)
                && equal(album, other.album)
                && equal(artist, other.artist)
                && equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, album, artist, year, type});
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
