package com.gallalio.android.RTMPPublisher;

/**
 * Publisher events: 0 pause, 1 failed or closed, 2 lower the bitrate, 3 connected, 4 reconnect.
 */
public interface IErrorCallback {
    public void onError(int errorType);
}
