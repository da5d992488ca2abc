package com.welnerex.family;

/** A stream server's status: whether it is on air, its listeners, bitrate and the song playing. */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    /** Non-zero while the stream is on air. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    /** The distinct listeners. */
    public int totalListeners;
    public int bitrate;
    String song = "";

    /** The one result that stands for "nothing known". */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song on air. */
    public String getDescription() {
        return song;
    }
}
