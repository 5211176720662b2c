package com.mivorio.dev378700.app444886;

/**
 * What is known of a track: its tags, and for a live stream what its server's status page says
 * (the figures and the song playing).
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
    /** The title tag. */
    public String title = "";
    public String genre = "";
    /** A stream's name and home page, from its server's icy headers. */
    public String name = "";
    public String url = "";
    public int currentListeners;
    /** 1 while the stream is on the air. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The marker for no data, compared by reference. */
    public static TrackInfo empty() {
        return TrackInfo2.empty();
    }

    public String getSongTitle() {
        return songTitle;
    }
}
