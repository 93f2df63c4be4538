package com.VALLELIA.JennieSoloMp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an audio file among the app's assets, an audio file at a URL, or a live
 * stream. Its tags (artist, album, year) are filled in once read.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum Source {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {

            return this == STREAM;
        }
    }

    /** The track type that marks a live stream in a playlist's types array. */
    static final String TYPE_STREAM = "stream";

    /**
     * The single shared empty item; empty() always returns this same instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "");

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public final Source source;

    public AudioItem(String uri, String title, String description, String type) {

        this.uri = uri;
        this.title = title;
        this.description = description;
        if (TYPE_STREAM.equals(type)) {
            source = Source.STREAM;
        }
        else if (uri.startsWith("http://") || uri.startsWith("https://")) {
            source = Source.REMOTE;
        }
        else {
            source = Source.ASSET;
        }
    }

    /** An item that is no track of any playlist. */
    public static AudioItem empty() {

        return EMPTY;
    }

    /** True for a track among the app's assets, in its playlist's folder. */
    public boolean isAsset() {

        return source == Source.ASSET;
    }

    /** True for a track reached over the network, whose address can be shared. */
    public boolean isRemote() {

        // True for both REMOTE and STREAM.
        return source != Source.ASSET;
    }

    /** True for a remote audio file, which the cache can download. */
    public boolean isCacheable() {

        return source == Source.REMOTE;
    }

    /** True when the other item is the same track. */
    public boolean isSameAs(AudioItem other) {

        // The same URI with a different source, such as a file and a stream, is not the same
        // track.
        return other != null && uri.equals(other.uri) && source == other.source;
    }

    /** True when both are the same track; an absent item is no track. */
    public static boolean isSameTrack(AudioItem first, AudioItem second) {

        // A null first item gives false, even when both are null.
        return first != null && first.isSameAs(second);
    }

    /**
     * Only the stream type is written out; REMOTE and ASSET write "" and are derived again from
     * the uri when read back.
     */
    String getType() {

        return source == Source.STREAM ? TYPE_STREAM : "";
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // The seven strings must stay in this order, which createFromParcel reads back.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(getType());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {

            // Java evaluates arguments left to right, so these reads take uri, title, description
            // and type in the order written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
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
