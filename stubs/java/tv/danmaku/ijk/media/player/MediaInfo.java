/*
 * Stand-in for ijkplayer's MediaInfo: the decoder names that IjkMediaPlayer.getMediaInfo reports.
 */
package tv.danmaku.ijk.media.player;

public class MediaInfo {
    public String mVideoDecoder;
    public String mVideoDecoderImpl;
    public String mAudioDecoder;
    public String mAudioDecoderImpl;
}
