package com.mivorio.dev378700.app444886;

/**
 * A track's tags.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
