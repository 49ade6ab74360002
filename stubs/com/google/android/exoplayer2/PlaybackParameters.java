// Stand-in for ExoPlayer 2 (not served here): plays through android.media.MediaPlayer.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
