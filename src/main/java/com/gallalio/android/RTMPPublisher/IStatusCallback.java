/*
 * Receives live-stream connection events: connect failure, connect, disconnect and two reconnect
 * stages, each given the BasePublisher concerned.
 */
package com.gallalio.android.RTMPPublisher;

import publisher.BasePublisher;

public interface IStatusCallback {
    void onLiveConnectFailed(BasePublisher basePublisher);

    void onLiveConnected(BasePublisher basePublisher);

    void onLiveDisconnect(BasePublisher basePublisher);

    void onLivePrepareReconnect(BasePublisher basePublisher);

    void onLiveWillReconnecting(BasePublisher basePublisher);
}
