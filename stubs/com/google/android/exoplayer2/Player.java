// Stand-in for ExoPlayer 2 (not served here): plays through android.media.MediaPlayer.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Only onPlaybackStateChanged exists; ExoPlayer's Player.Listener has many more callbacks.
     */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }
    }

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void seekTo(long positionMs);

    void setPlayWhenReady(boolean playWhenReady);

    void addListener(Listener listener);

    void stop();

    void release();

    long getCurrentPosition();

    long getDuration();

    void setPlaybackParameters(PlaybackParameters playbackParameters);
}
