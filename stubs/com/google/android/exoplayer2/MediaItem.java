// Stand-in for ExoPlayer 2 (not served here): plays through android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.net.Uri;

/** Holds what to play: a content:// or file:// URI, or a bare file path. */
public final class MediaItem {
    final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}
