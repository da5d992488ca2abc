package com.welnerex.family;

/** What a track's file tells about it. */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
