package com.lantavel.eminembestsongtop;

/**
 * Request codes for PendingIntents, a new one on each call, so that no two of them replace each
 * other.
 */
public final class RequestCodes {
    /**
     * Starts at 0, so the first code handed out is 1.
     */
    private static int lastCode;

    private RequestCodes() {
    }

    /**
     * Synchronized so that two threads never receive the same code.
     */
    public static synchronized int next() {
        return ++lastCode;
    }
}
