package com.welnerex.family;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is played from, and what is known about it. */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as the track type arrays name it. */
    public enum TrackType {
        /** A file bundled with the app, under the playlist's asset folder. */
        ASSET,
        /** A file on a web host, which the audio cache can keep. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A playlist file (.m3u or .pls) on a web host, expanded into its entries. */
        PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /** The type a track type array names, such as "asset" or "stream"; unknown names are files. */
        static TrackType fromName(String name) {
            for (TrackType type : values())
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim()))
                    return type;
            return FILE;
        }
    }

    public String url = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType source = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, TrackType source) {
        this.url = url != null ? url : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.source = source;
    }

    /** An item that is no track, and the same track as none. */
    public static AudioItem none() {
        return new AudioItem();
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && url.length() > 0 && url.equals(other.url) && title.equals(other.title);
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** Only files on web hosts can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return source == TrackType.FILE;
    }

    public boolean isStream() {
        return source.isLive();
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    @Override
    public int describeContents() {
        return 0;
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
