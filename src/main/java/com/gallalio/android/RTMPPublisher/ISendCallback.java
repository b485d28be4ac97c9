package com.gallalio.android.RTMPPublisher;

import java.nio.ByteBuffer;

/**
 * Receives whole FLV tags: the metadata tag, the video and audio sequence header tags (either may
 * be null) and the media tag.
 */
public interface ISendCallback {
    public void onSend(ByteBuffer meta, ByteBuffer sps, ByteBuffer pps, ByteBuffer data, boolean isKeyFrame);
}
