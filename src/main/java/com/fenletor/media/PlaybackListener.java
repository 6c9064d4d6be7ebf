/*
 * Receives playback events; VideoPlayer calls onFinish when no scheduled item's window contains
 * the current time.
 */
package com.fenletor.media;

public interface PlaybackListener {
    public void onStart(final Object mediaObject);
    public void onFinish();
}
