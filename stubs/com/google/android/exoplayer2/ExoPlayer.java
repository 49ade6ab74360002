// Stand-in for ExoPlayer 2 (not served here): plays through android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public interface ExoPlayer extends Player {

    final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public ExoPlayer build() {
            return new MediaPlayerBacked(context);
        }

        /**
         * Hands every call on to a MediaPlayer. Reports STATE_READY once prepared and STATE_ENDED
         * on completion. Errors are logged, never thrown.
         */
        private static final class MediaPlayerBacked implements ExoPlayer {
            private static final String TAG = "ExoPlayer";

            private final Context context;
            private final List<Player.Listener> listeners = new ArrayList<>();
            private MediaPlayer mediaPlayer;
            private MediaItem mediaItem;
            private boolean sourceSet;
            private boolean preparing;
            private boolean prepared;
            private boolean playWhenReady;
            private long position;
            private long pendingSeek = -1;
            private float speed = 1f;

            MediaPlayerBacked(Context context) {
                this.context = context;
            }

            /**
             * This drops back to unprepared without reporting a state, so prepare() must be called
             * again; ExoPlayer instead keeps a prepared player going and starts loading the new
             * item itself.
             */
            @Override
            public void setMediaItem(MediaItem item) {
                mediaItem = item;
                position = 0;
                pendingSeek = -1;
                reset();
                openSource();
            }

            @Override
            public void prepare() {
                if (mediaItem == null || preparing || prepared) {
                    return;
                }
                if (!sourceSet) {
                    openSource();
                }
                try {
                    preparing = true;
                    mediaPlayer.prepareAsync();
                    report(STATE_BUFFERING);
                } catch (RuntimeException e) {
                    preparing = false;
                    Log.e(TAG, "prepare", e);
                }
            }

            @Override
            public void seekTo(long positionMs) {
                position = positionMs;
                if (!prepared) {
                    pendingSeek = positionMs;
                    return;
                }
                try {
                    mediaPlayer.seekTo((int) positionMs);
                } catch (RuntimeException e) {
                    Log.e(TAG, "seekTo", e);
                }
            }

            @Override
            public void setPlayWhenReady(boolean play) {
                playWhenReady = play;
                if (!prepared) {
                    return;
                }
                try {
                    if (play) {
                        start();
                    } else if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "setPlayWhenReady", e);
                }
            }

            @Override
            public void addListener(Player.Listener listener) {
                if (listener != null && !listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }

            /** Keeps the media item and position, so prepare() can load it again. */
            @Override
            public void stop() {
                position = getCurrentPosition();
                reset();
                report(STATE_IDLE);
            }

            @Override
            public void release() {
                position = getCurrentPosition();
                reset();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                listeners.clear();
            }

            @Override
            public long getCurrentPosition() {
                if (prepared) {
                    try {
                        return mediaPlayer.getCurrentPosition();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "getCurrentPosition", e);
                    }
                }
                return position;
            }

            @Override
            public long getDuration() {
                if (prepared) {
                    try {
                        int duration = mediaPlayer.getDuration();
                        return duration < 0 ? C.TIME_UNSET : duration;
                    } catch (RuntimeException e) {
                        Log.e(TAG, "getDuration", e);
                    }
                }
                return C.TIME_UNSET;
            }

            /** Applied at once only while playing, since a MediaPlayer starts when given a speed. */
            @Override
            public void setPlaybackParameters(PlaybackParameters parameters) {
                speed = parameters.speed;
                try {
                    if (prepared && mediaPlayer.isPlaying()) {
                        applySpeed();
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "setPlaybackParameters", e);
                }
            }

            private void start() {
                mediaPlayer.start();
                applySpeed();
            }

            private void applySpeed() {
                // Below Android 6.0 the speed is silently ignored; ExoPlayer changes playback
                // speed on every API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                }
            }

            /** Back to the idle MediaPlayer state, with no data source. */
            private void reset() {
                preparing = false;
                prepared = false;
                sourceSet = false;
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.reset();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "reset", e);
                    }
                }
            }

            private void openSource() {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnPreparedListener(mp -> onPrepared());
                    mediaPlayer.setOnCompletionListener(mp -> report(STATE_ENDED));
                    // Errors reach listeners only as STATE_IDLE; ExoPlayer also reports them
                    // through onPlayerError, which this Listener lacks.
                    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                        Log.e(TAG, "MediaPlayer error " + what + "/" + extra);
                        reset();
                        report(STATE_IDLE);
                        return true;
                    });
                }
                try {
                    String scheme = mediaItem.uri.getScheme();
                    if (scheme == null) {
                        mediaPlayer.setDataSource(mediaItem.uri.toString());
                    } else if ("file".equals(scheme)) {
                        mediaPlayer.setDataSource(mediaItem.uri.getPath());
                    } else {
                        mediaPlayer.setDataSource(context, mediaItem.uri);
                    }
                    sourceSet = true;
                } catch (Exception e) {
                    Log.e(TAG, "setMediaItem " + mediaItem.uri, e);
                }
            }

            private void onPrepared() {
                preparing = false;
                prepared = true;
                try {
                    long seek = pendingSeek >= 0 ? pendingSeek : position;
                    pendingSeek = -1;
                    if (seek > 0) {
                        mediaPlayer.seekTo((int) seek);
                    }
                    if (playWhenReady) {
                        start();
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "onPrepared", e);
                }
                report(STATE_READY);
            }

            /**
             * Every listener is called even when the state has not changed; ExoPlayer calls
             * onPlaybackStateChanged only on a change.
             */
            private void report(int state) {
                for (Player.Listener listener : new ArrayList<>(listeners)) {
                    listener.onPlaybackStateChanged(state);
                }
            }
        }
    }
}
