/*
 * Listener passed to RTSPStreaming.setStatusCallback for preparation, connection and session-count
 * events.
 */
package com.gallalio.android.RTSPStreaming;

public interface IStatusCallback {
    public void onPerpared();
    public void onConnection(int connid, String ip, String port, boolean opened);
    public void onSessionCount(int count);
}
