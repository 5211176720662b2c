package com.mivorio.dev378700.app444886;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what kind it is, and what is known of it.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track that a playlist's track_types array names. */
    public enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A remote file, fetched over HTTP. */
        FILE,
        /** A live stream. */
        STREAM,
        /** An assets folder, expanded into one asset track per file. */
        FOLDER;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isStream() {
            return isLiveStream();
        }

        public static TrackType fromString(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    /** The uri, under the name some screens give it. */
    public final String source;
    public final String url;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist;
    public String album;
    public String year;
    public String composer, genre;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.source = uri;
        this.url = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    /** A remote file can be downloaded for offline play. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** A remote track's uri means something to whoever it is shared with. */
    public boolean isShareable() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? b == null : a.isSameTrack(b);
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
