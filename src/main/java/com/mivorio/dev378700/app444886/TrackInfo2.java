/*
 * Keeps one shared no-data marker, which empty() and none() both return. parse() builds track info
 * from a server status page by stripping its tags and reading seven comma-separated fields: six
 * numbers, then the song title.
 */
package com.mivorio.dev378700.app444886;

/**
 * TrackInfo under the name the live-stream fetch uses.
 */
public class TrackInfo2 extends TrackInfo {
    private static final TrackInfo2 NONE = new TrackInfo2();

    public static TrackInfo2 empty() {
        return NONE;
    }

    public static TrackInfo2 none() {
        return empty();
    }

    /**
     * Parses a status page whose body is "current,status,peak,max,unique,bitrate,song title"; null
     * when it is not one.
     */
    static TrackInfo2 parse(String html) {
        String body = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps any commas of the song title in the last field, so
        // "3,1,5,100,4,128,Tom, Dick" gives the title "Tom, Dick"; an empty body splits to one
        // field and gives null.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) return null;
        try {
            TrackInfo2 info = new TrackInfo2();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
