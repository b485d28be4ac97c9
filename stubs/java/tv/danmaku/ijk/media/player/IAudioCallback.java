/*
 * Stand-in for the IAudioCallback interface of the ijkplayer fork the app was built with: the
 * player hands decoded PCM to onAudio (buffer, sample rate as the fork passes it, channel count).
 */
package tv.danmaku.ijk.media.player;

import java.nio.ByteBuffer;

public interface IAudioCallback {
    void onAudio(ByteBuffer buffer, int sampleRate, int channels);
}
