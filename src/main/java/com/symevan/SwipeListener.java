package com.symevan;

/**
 * Receives the events of a SwipeHandler: the reader plugged in or out, started or stopped, and the
 * data it read, raw and parsed.
 */
public interface SwipeListener {

    void onConnected(SwipeEvent event);

    void onDisconnected(SwipeEvent event);

    void onStarted(SwipeEvent event);

    void onStopped(SwipeEvent event);

    /**
     * The raw data as read; onParseData carries the same read once it has been parsed.
     */
    void onReadData(SwipeEvent event);

    void onParseData(SwipeEvent event);
}
