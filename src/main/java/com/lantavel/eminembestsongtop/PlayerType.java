package com.lantavel.eminembestsongtop;

/** How the audio screens play a track: streamed by AudioService. */
public enum PlayerType {
    /**
     * The only value, so a switch on it has no other case.
     */
    STREAM
}
