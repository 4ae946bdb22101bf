/*
 * Holds one immutable status reading of a Shoutcast station; parse() turns a status page's body
 * into one, returning null for anything malformed, and empty() returns a single shared instance.
 */
package com.mivorio.dev728034.app1046187;

import java.util.Locale;

/**
 * Status of a live Shoutcast stream, as its server's status page (/7.html) gives it: the page's
 * body holds current listeners, status, peak, max, unique listeners, bitrate and song title,
 * comma separated. The song title is last and may itself hold commas.
 */
public class ShoutcastInfo {
    /**
     * All counts zero and an empty title, so getSongTitle() stays non-null here too.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the station is on the air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no status" instance; callers compare with it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the station sends no title.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page, or returns null when the page has no body, fewer than seven fields
     * or a non-numeric one among the first six.
     */
    static ShoutcastInfo parse(String page) {
        // Lowercased only to find the body tags whatever their case; the indexes found are applied
        // to the original page.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        int end = lower.indexOf("</body>");
        // start is moved just past the '>' closing the body start tag; a page whose tag closes
        // after "</body>" is rejected.
        if (start < 0 || end < 0 || (start = lower.indexOf('>', start) + 1) > end)
            return null;
        // The limit of 7 leaves further commas in the title: "12,1,40,100,9,128,Band, Live" gives
        // the title "Band, Live".
        String[] fields = page.substring(start, end).split(",", 7);
        if (fields.length < 7)
            return null;
        int[] values = new int[6];
        try {
            // Fields are trimmed first, so "12, 1" parses; a blank or non-numeric field rejects
            // the whole page.
            for (int i = 0; i < 6; i++)
                values[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6].trim());
    }
}
