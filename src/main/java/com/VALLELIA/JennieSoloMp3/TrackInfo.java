package com.VALLELIA.JennieSoloMp3;

/**
 * What is known of a track beyond its playlist entry: its tags (artist, album, year), or for a
 * live stream the figures of its server's status page.
 */
public class TrackInfo {

    /**
     * One shared instance, so callers can test for "no info" with ==.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public String artist;
    public String album;
    public String year;
    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as "", so a stream whose server names nothing reads as empty, not null.
     */
    String streamName = "";

    /** The info of nothing: compared by identity. */
    public static TrackInfo empty() {

        return EMPTY;
    }

    /** The title the stream's server reports for what it plays now; "" when none. */
    public String getStreamName() {

        return streamName;
    }
}
