package com.lantavel.eminembestsongtop;

/**
 * A track's details from its own tags, for the track-info dialog.
 */
public final class PlaylistInfo {
    /**
     * Each field may be null when the track carries no such tag.
     */
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public PlaylistInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
