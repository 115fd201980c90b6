package com.lantavel.eminembestsongtop;

/**
 * A live stream's figures from its server's status page. empty() is the one record with none,
 * which the screens tell apart by identity.
 */
public final class TrackMetadata {
    /**
     * Shared instance: a new record built with all zeros is not empty() to a caller comparing by
     * identity.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** 1 while the server has a source streaming, 0 when it is offline. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * The argument order differs from the field order: currentListeners comes first and
     * streamStatus second.
     */
    public TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
