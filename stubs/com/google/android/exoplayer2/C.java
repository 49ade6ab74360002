// Stand-in for ExoPlayer 2 (not served here): plays through android.media.MediaPlayer.
package com.google.android.exoplayer2;

public final class C {
    /** A time or length not known yet. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
