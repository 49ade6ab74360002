/*
 * Plays one saved audio file from the app's private files directory with ExoPlayer, shows the
 * header of the notification it belongs to, and loads banner and interstitial ads for users who
 * are not premium. onCreate restores play state and position, builds the player through loadAudio,
 * and wires the play/pause, seek bar and speed controls. It then reads the header from
 * NotificationStore and starts ad loading. The playing flag and progressHandler are shared:
 * togglePlayPause flips playing and starts or stops the 50 ms updateProgress loop, and the seek
 * bar pauses it during a drag. onDestroy releases the player, counts the close and shows any
 * preloaded interstitial.
 */
package app.notifications;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lumaticsoft.wimlow.R;

import java.io.File;

public class SavedAudioActivity extends AppCompatActivity {

    /**
     * Tag passed with every logger.logError call so errors from this screen can be told apart;
     * each call adds its own method string.
     */
    private String screenTag = "PantArchivosMultimediaAudioGuardado";
    /**
     * Audio file name from the "mNombreAudio" extra, resolved under getFilesDir() in onCreate.
     */
    private String audioName;
    /**
     * Key from the "mClaveNotificacion" extra, used to fetch the notification header from
     * NotificationStore.
     */
    private String notificationKey;

    // ── Components ────────────────────────────────────────────────────────────
    private ExoPlayer player;
    /**
     * Created first in onCreate; most catch blocks below report through it.
     */
    private ErrorLogger logger;
    /**
     * Set true in onCreate when AppHelper.isPremiumUser reports a premium user; while true,
     * checkInterstitialAd returns early and onDestroy neither counts closes nor shows the
     * interstitial.
     */
    private boolean unusedFlag = false;
    /**
     * Decides through shouldShowAd whether ads may load, and maps a character to a background
     * drawable for the no-icon placeholder.
     */
    private AppHelper adManager;
    private FloatingActionButton playPauseButton;
    private SeekBar progressBar;
    private TextView durationText;
    /**
     * Set in onAdLoaded and nulled once the ad has been shown; onDestroy shows it only while
     * adLoaded is true.
     */
    private InterstitialAd interstitialAd;
    private FrameLayout adContainer;

    // ── Playback state ────────────────────────────────────────────────────────
    private boolean playing = true;
    /**
     * Captures playing when a seek-bar drag starts so onStopTrackingTouch knows whether to resume;
     * also carried across recreation.
     */
    private boolean wasPlayingBeforeSeek = false;
    private boolean initialLoad = true;
    /**
     * Non-null only while an update is scheduled; togglePlayPause, updateProgress and onDestroy
     * remove its callbacks and null it, so at most one progressUpdater is pending.
     */
    private Handler progressHandler;
    /**
     * Position in ms restored from saved state and passed to loadAudio as the start point; stays 0
     * on a fresh launch.
     */
    private long savedPosition = 0L;

    // ── Ad state ──────────────────────────────────────────────────────────────
    private boolean bannerLoading = false;
    /**
     * Number of closes stored under preference key "10200"; checkInterstitialAd loads an ad only
     * once it reaches 9.
     */
    private int launchCount = 0;
    /**
     * True from the start of an interstitial load until it fails or the ad is shown, so
     * checkInterstitialAd does not start a second load meanwhile.
     */
    private boolean adLoading = false;
    /**
     * True only between onAdLoaded and onAdShowedFullScreenContent; onDestroy shows the ad only
     * then.
     */
    private boolean adLoaded = false;

    /**
     * Updates the seek bar progress every 50ms by computing elapsed time
     * proportionally to the current playback position.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                // updateProgress re-posts this runnable while playing, so each run schedules the
                // next and the loop ends once playing is false.
                updateProgress();
            } catch (Exception e) {
                logger.logError(screenTag, "mVerificoProgreso", e);
            }
        }
    };

    // ── Click handlers ────────────────────────────────────────────────────────

    public void onClick(View view) {
        try {
            // Only the back image view is handled; clicks from any other view are ignored.
            if (view.getId() == R.id.imageViewPantArchivosMultimediaAudioGuardadoBotonVolver) {
                finish();
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onClick", e);
        }
    }

    /** Toggles between play and pause when the play/pause button is tapped. */
    private void onPlayPauseClick(View view) {
        try {
            togglePlayPause();
        } catch (Exception e) {
            logger.logError(screenTag, "mFloatingActionButton-onClick", e);
        }
    }

    /** Leaves touch handling on the seek bar to its default behaviour. */
    private static boolean onSeekBarTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the event unconsumed, so the SeekBar still moves its thumb and
        // fires the tracking callbacks set in onCreate.
        return false;
    }

    /** Increases playback speed by 0.5x, wrapping back to 1.0x at the 2.5x maximum. */
    private void onSpeedClick(View view) {
        try {
            float speed = 1F;
            try {
                // Key "650" holds the speed; a missing value or a failed read leaves 1.0, so the
                // next step becomes 1.5.
                speed = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getFloat("650", 1F);
            } catch (Exception e) {
                logger.logError(screenTag, "onCreate-Velocidad", e);
            }

            // Cycle traced: 1.0 to 1.5 to 2.0 to 2.5, which the check below turns back into 1.0.
            // All four values are exact in binary floating point, so the equality test matches.
            speed += 0.5F;

            // Wrap around: after 2.0x, reset to 1.0x
            if (speed == 2.5F) {
                speed = 1F;
            }

            // The one-argument PlaybackParameters changes speed and leaves pitch at its default.
            PlaybackParameters playbackParams = new PlaybackParameters(speed);
            player.setPlaybackParameters(playbackParams);

            updateSpeedText(speed);

            // Saved so loadAudio applies the same speed the next time the screen opens; apply()
            // writes asynchronously.
            SharedPreferences.Editor prefsEditor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
            prefsEditor.putFloat("650", speed);
            prefsEditor.apply();
        } catch (Exception e) {
            logger.logError(screenTag, "onCreate-floatingActionButtonPantArchivoMultimediaAudioGuardadoVelocidad", e);
        }
    }

    /** Same speed-cycling behavior as onSpeedClick, triggered by tapping the speed text label. */
    private void onSpeedTextClick(View view) {
        try {
            float speed = 1F;
            try {
                speed = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getFloat("650", 1F);
            } catch (Exception e) {
                logger.logError(screenTag, "onCreate-Velocidad", e);
            }

            // Same cycle and preference key as onSpeedClick; a change to either must be made in
            // both methods.
            speed += 0.5F;

            if (speed == 2.5F) {
                speed = 1F;
            }

            PlaybackParameters playbackParams = new PlaybackParameters(speed);
            player.setPlaybackParameters(playbackParams);

            updateSpeedText(speed);

            SharedPreferences.Editor prefsEditor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
            prefsEditor.putFloat("650", speed);
            prefsEditor.apply();
        } catch (Exception e) {
            logger.logError(screenTag, "onCreate-floatingActionButtonPantArchivoMultimediaAudioGuardadoVelocidad", e);
        }
    }

    // ── Audio loading ─────────────────────────────────────────────────────────

    /**
     * Initializes ExoPlayer and begins playback at the given position.
     * Also restores the saved playback speed from SharedPreferences.
     */
    @SuppressLint({"ClickableViewAccessibility", "WrongConstant"})
    private void loadAudio(Uri uri, long position) {
        try {
            PlayerView playerView = findViewById(R.id.simpleExoPlayerViewPantArchivosMultimediaAudioGuardado);

            // A new player is built here; onDestroy stops and releases it, and onCreate calls
            // loadAudio once.
            ExoPlayer.Builder builder = new ExoPlayer.Builder(getApplicationContext());
            player = builder.build();
            playerView.setPlayer(player);
            playerView.requestFocus();

            // Restore the user's preferred playback speed
            try {
                // Applied before the media item is set so playback starts at the stored speed; a
                // failure is logged and playback continues at the default speed.
                float speed = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getFloat("650", 1F);
                PlaybackParameters playbackParams = new PlaybackParameters(speed);
                player.setPlaybackParameters(playbackParams);
                updateSpeedText(speed);
            } catch (Exception e) {
                logger.logError(screenTag, "onCreate-Velocidad", e);
            }

            if (player != null) {
                MediaItem mediaItem = MediaItem.fromUri(uri);
                player.setMediaItem(mediaItem);
                player.prepare();
                // playing is true on a fresh open and comes from saved state after recreation, so
                // a paused screen stays paused after rotation.
                player.setPlayWhenReady(playing);
                // Seeking after prepare resumes at savedPosition, which is 0 on a fresh open.
                player.seekTo(position);

                // Listen for playback state changes to sync UI and handle end-of-media
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        try {
                            if (playbackState == Player.STATE_READY) {
                                // STATE_READY: show the position, start the updater if playing, sync UI
                                updateProgress();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.icono_pausa);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.icono_reproducir);
                                }
                            } else if (playbackState == Player.STATE_ENDED) {
                                // STATE_ENDED: pause and rewind to the start
                                playing = true;
                                // Forcing playing to true first makes togglePlayPause flip it to
                                // false, which pauses, stops the progress loop and shows the play
                                // icon whatever the prior state.
                                togglePlayPause();
                                // Rewinds so the next tap on play starts from the beginning.
                                player.seekTo(0);
                            }
                        } catch (Exception e) {
                            logger.logError(screenTag, "onPlaybackStateChanged", e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onCargarArchivo", e);
        }
    }

    // ── Play/pause ────────────────────────────────────────────────────────────

    /**
     * Toggles the playing state. Starts the progress updater when resuming,
     * stops it and resets the handler when pausing.
     */
    private void togglePlayPause() {
        try {
            // STATE_ENDED and the seek-bar listener set or read playing first, then call here to
            // reach the state they need.
            playing = !playing;

            player.setPlayWhenReady(playing);

            if (playing) {
                updateProgress();
            } else {
                if (progressHandler != null) {
                    progressHandler.removeCallbacks(progressUpdater);
                    progressHandler = null;
                }
            }

            // The icon shows the action a tap will take: pause while playing, play while paused.
            if (playing) {
                playPauseButton.setImageResource(R.drawable.icono_pausa);
            } else {
                playPauseButton.setImageResource(R.drawable.icono_reproducir);
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onPlayPause", e);
        }
    }

    // ── Ad loading ────────────────────────────────────────────────────────────

    /**
     * Loads the interstitial ad if the user is not premium, the ad isn't
     * already loading/loaded, and the appropriate launch count is reached (≥ 9).
     */
    private void checkInterstitialAd() {
        try {
            // Example: a stored count of 8 returns here; after onDestroy stores 9, the next open
            // passes unless a load is already running or shouldShowAd(false) refuses.
            if (unusedFlag || adLoading || !adManager.shouldShowAd(false) || launchCount < 9) {
                return;
            }

            // Set before the asynchronous load so a second call during loading returns early.
            adLoading = true;

            InterstitialAd.load(
                    SavedAudioActivity.this,
                    getString(R.string.id_admob_intersticial),
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            try {
                                // Clearing both flags lets a later call retry; the failure is also
                                // sent as a SELECT_CONTENT analytics event with "Evento" and
                                // "Audio".
                                adLoading = false;
                                adLoaded = false;
                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Evento");
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Audio");
                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            } catch (Exception e) {
                                logger.logError(screenTag, "onAdFailedToLoad", e);
                            }
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            try {
                                interstitialAd = ad;
                                adLoaded = true;
                                // Only the shown callback changes state; dismissal and show
                                // failures leave the flags as they are.
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // no action needed
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // no action needed
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Runs after interstitialAd.show in onDestroy; clearing
                                        // all three fields makes the loaded ad single-use.
                                        interstitialAd = null;
                                        adLoading = false;
                                        adLoaded = false;
                                    }
                                });
                            } catch (Exception e) {
                                logger.logError(screenTag, "onAdLoaded", e);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            logger.logError(screenTag, "onVerificarCargoPublicidad", e);
        }
    }

    /**
     * Loads the banner ad if the user is not premium and a banner isn't already loading.
     */
    private void loadBannerAd() {
        try {
            // bannerLoading blocks a second banner for this screen; only a failed load resets it.
            if (!adManager.shouldShowAd(true) || bannerLoading) {
                return;
            }

            bannerLoading = true;
            // The container is shown before the request and hidden again in onAdFailedToLoad.
            adContainer.setVisibility(View.VISIBLE);

            OnInitializationCompleteListener initListener = new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // no action needed on initialization
                }
            };
            // Initialization runs without waiting for onInitializationComplete; the banner request
            // follows straight away.
            MobileAds.initialize(this, initListener);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Width in density-independent pixels, e.g. 1080 px at density 2.75 gives about 392
            // dp, which sets the adaptive banner size below.
            float adWidth = displayMetrics.widthPixels / displayMetrics.density;
            String adId = getString(R.string.id_admob_banner);

            BaseAdView adView = new AdView(this);
            adView.setAdUnitId(adId);
            // Added to the container before its size is set and its request made.
            adContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) adWidth);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
            // The listener is attached after loadAd was called; only the failure callback acts.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // no action needed
                }

                @Override
                public void onAdClicked() {
                    // no action needed
                }

                @Override
                public void onAdOpened() {
                    // no action needed
                }

                @Override
                public void onAdLoaded() {
                    // no action needed
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    try {
                        // Clears bannerLoading so a later call can try again, and hides the empty
                        // slot.
                        bannerLoading = false;
                        adContainer.setVisibility(View.GONE);
                    } catch (Exception e) {
                        // banner hide failed silently
                    }
                }
            });
        } catch (Exception e) {
            logger.logError(screenTag, "onVerificarPremium", e);
        }
    }

    // ── Progress ──────────────────────────────────────────────────────────────

    /**
     * Computes and displays playback progress on the seek bar and, while
     * playing, schedules the next update after 50ms. Uses a proportional mapping
     * between player duration and seek bar max value instead of raw milliseconds.
     */
    private void updateProgress() {
        try {
            if (player != null) {
                long realDurationMs = player.getDuration();
                long currentPositionMs = player.getCurrentPosition();
                int barMax = progressBar.getMax();
                // The product is taken in long before dividing: 30000 ms of 120000 ms with a bar
                // max of 100 gives 3000000 / 120000 = 25.
                progressBar.setProgress((int) (currentPositionMs * barMax / realDurationMs));
            }

            // Removing any pending update first keeps a single runnable scheduled however many
            // callers reach this method.
            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressUpdater);
                progressHandler = null;
            }

            // new Handler() binds to the calling thread's Looper, so this must run on the main
            // thread for the runnable to touch the seek bar. While paused the bar is set once and
            // no loop runs, so it cannot reset a dragged thumb.
            if (playing) {
                progressHandler = new Handler();
                progressHandler.postDelayed(progressUpdater, 50);
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onVerificarProgreso", e);
        }
    }

    /** Updates the speed label text, written with a decimal comma. */
    private void updateSpeedText(float speed) {
        try {
            TextView speedTextView = findViewById(R.id.textViewPantArchivoMultimediaAudioGuardadoVelocidad);

            // String.valueOf(1.5F) yields "1.5"; any value other than the three cycle speeds
            // leaves the label unchanged.
            switch (String.valueOf(speed)) {
                case "1.0": {
                    speedTextView.setText("1,0 x");
                    break;
                }
                case "1.5": {
                    speedTextView.setText("1,5 x");
                    break;
                }
                case "2.0": {
                    speedTextView.setText("2,0 x");
                    break;
                }
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onVerificarTextoVelocidad", e);
        }
    }

    // ── Activity lifecycle ────────────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If either helper fails, finish() is requested but onCreate still runs the steps
            // below.
            logger = new ErrorLogger(getApplicationContext());
            adManager = new AppHelper(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        try {
            // The layout must be set before loadAudio, which looks up the player view and the
            // speed label.
            setContentView(R.layout.pant_archivos_multimedia_audio_guardado);

            // Restore playback state from previous instance (e.g. after rotation)
            if (savedInstanceState != null) {
                // Keys match those written in onSaveInstanceState.
                playing = savedInstanceState.getBoolean("mEstadoPlay");
                wasPlayingBeforeSeek = savedInstanceState.getBoolean("mEstadoPlayAntesBusqueda");
                savedPosition = savedInstanceState.getLong("mPosicionReproduciendoSalvada");
            }

            // Both extras are read unconditionally; if getExtras() is null the exception skips the
            // rest of this block and is logged as "onCreate".
            audioName = getIntent().getExtras().getString("mNombreAudio");
            notificationKey = getIntent().getExtras().getString("mClaveNotificacion");

            // The audio must be a file in the app's private files directory; savedPosition resumes
            // where a recreated screen stopped.
            loadAudio(
                    Uri.parse(getFilesDir() + File.separator + audioName),
                    savedPosition
            );

            playPauseButton = findViewById(R.id.floatingActionButtonPantArchivoMultimediaAudioGuardadoPlayPausa);
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlayPauseClick(view);
                }
            });

            durationText = findViewById(R.id.textViewPantArchivoMultimediaAudioGuardadoDuracionArchivo);
            progressBar = findViewById(R.id.seekBarPantArchivoMultimediaAudioGuardado);

            progressBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return onSeekBarTouch(view, motionEvent);
                }
            });
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // Guards the divisions below and skips the label until the duration is
                        // known and positive.
                        if (player.getDuration() <= 0) return;
                        // 125000 ms gives 125 s in all: "02" minutes and "05" seconds.
                        long durationSeconds = player.getDuration() / 1000;
                        String totalMinutes = String.format("%02d", player.getDuration() / 1000 / 60);
                        long remainderSeconds = durationSeconds - (player.getDuration() / 1000) / 60 * 60;
                        String totalSeconds = String.format("%02d", remainderSeconds);
                        String totalTime = totalMinutes + ":" + totalSeconds;
                        // Elapsed time mapped back from the bar: progress 50 of max 100 on 125000
                        // ms gives 62500 ms, 62 s, shown as "01:02 / 02:05".
                        int currentSecondsPart = (int) (seekBar.getProgress() * player.getDuration() / seekBar.getMax() / 1000);
                        int currentMinutesPart = currentSecondsPart / 60;
                        String currentTime = String.format("%02d", currentMinutesPart) + ":"
                                + String.format("%02d", currentSecondsPart - currentMinutesPart * 60);
                        // Runs both for user drags and for progress set by updateProgress, so the
                        // label also advances during playback.
                        durationText.setText(currentTime + " / " + totalTime);
                    } catch (Exception e) {
                        logger.logError(screenTag, "onBindViewHolder-mSeekBarProgreso-onProgressChanged", e);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    try {
                        // Remember playing state, then pause to allow scrubbing
                        wasPlayingBeforeSeek = playing;

                        // Pausing stops the update loop so it cannot move the thumb while the user
                        // drags.
                        if (playing) {
                            togglePlayPause();
                        }
                    } catch (Exception e) {
                        logger.logError(screenTag, "onBindViewHolder-mSeekBarProgreso-onStartTrackingTouch", e);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        // Convert seek bar progress back to player milliseconds
                        long newMs = seekBar.getProgress() * player.getDuration() / seekBar.getMax();

                        // Clamp to prevent seeking past the end (jumps back 10ms from end)
                        if (newMs >= player.getDuration()) {
                            // Example: progress at max 100 on 120000 ms gives 120000, so the seek
                            // goes to 119990 ms.
                            player.seekTo(player.getDuration() - 10);
                        } else {
                            player.seekTo(newMs);
                        }

                        // Resume playing if we were playing before seeking
                        if (wasPlayingBeforeSeek) {
                            // playing was set false when the drag started, so this toggle turns
                            // playback back on and restarts the progress loop.
                            togglePlayPause();
                        }
                    } catch (Exception e) {
                        logger.logError(screenTag, "onBindViewHolder-mSeekBarProgreso-onStopTrackingTouch", e);
                    }
                }
            });

            // The button and the speed label below step through the same speed cycle.
            FloatingActionButton floatingActionButton = findViewById(R.id.floatingActionButtonPantArchivoMultimediaAudioGuardadoVelocidad);
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSpeedClick(view);
                }
            });

            TextView speedText = findViewById(R.id.textViewPantArchivoMultimediaAudioGuardadoVelocidad);
            speedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSpeedTextClick(view);
                }
            });

            // Load notification metadata: title, icon, and app icon
            try {
                // The store is opened here and closed by closeDatabase at the end of this block.
                NotificationStore notificationStore = new NotificationStore(getApplicationContext());
                NotificationData notificationData = notificationStore.getHeader(notificationKey);

                TextView subjectText = findViewById(R.id.textViewPantArchivoMultimediaAudioGuardadoSubject);
                subjectText.setText(notificationData.getTitle());

                // decodeByteArray returns null when the bytes are not a decodable image, which
                // selects the initial-letter placeholder.
                Bitmap bitmap = BitmapFactory.decodeByteArray(
                        notificationData.getIconData(), 0, notificationData.getIconData().length
                );

                if (bitmap != null) {
                    ImageView iconImageView = findViewById(R.id.imageViewPantArchivosMultimediaAudioGuardadoSubject);
                    iconImageView.setVisibility(View.VISIBLE);
                    iconImageView.setImageBitmap(bitmap);
                } else {
                    TextView noIconText = findViewById(R.id.textViewPantArchivosMultimediaAudioGuardadoSinImagen);
                    noIconText.setVisibility(View.VISIBLE);

                    String initial = "";
                    try {
                        // Example: a title of "  hello" gives "h"; an empty title makes substring
                        // throw, and initial stays empty.
                        if (!notificationData.getTitle().trim().substring(0, 1).trim().equals("")) {
                            initial = notificationData.getTitle().trim().substring(0, 1);
                        }
                    } catch (Exception e) {
                        // Keep empty initial on error
                    }

                    noIconText.setText(initial);
                    // Background drawable chosen by the initial
                    noIconText.setBackgroundResource(adManager.getDrawableForCharacter(initial));
                }

                try {
                    PackageManager pm = getPackageManager();
                    // If the chat's package is not installed the lookup throws, and only the
                    // app icon is skipped and logged.
                    ApplicationInfo appInfo = pm.getApplicationInfo(notificationData.getPackageName(), 0);
                    ImageView appIconImageView = findViewById(R.id.imageViewPantArchivosMultimediaAudioGuardadoSubjectPaquete);
                    // mutate() gives this view its own drawable state, apart from other users of
                    // the same icon.
                    appIconImageView.setImageDrawable(pm.getApplicationIcon(appInfo).mutate());
                } catch (Exception e) {
                    logger.logError(screenTag, "onCreate-Icono-mPaquete", e);
                }

                notificationStore.closeDatabase();
            } catch (Exception e) {
                logger.logError(screenTag, "onCreate-mClaveNotificacion", e);
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onCreate", e);
        }

        // Load launch count and preload an interstitial ad if not premium
        try {
            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

            // Premium users skip both the close count and the interstitial preload.
            if (AppHelper.isPremiumUser(getApplicationContext())) {
                unusedFlag = true;
            } else {
                // The stored count is read before checkInterstitialAd so its threshold of 9 can be
                // checked.
                launchCount = prefs.getInt("10200", 0);
                checkInterstitialAd();
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onCreate-AdMob", e);
        }

        try {
            // Looked up here, after the content view is set, because loadBannerAd shows, fills and
            // hides this container.
            adContainer = findViewById(R.id.frameLayoutAdViewPantArchivosMultimediaAudioGuardado);
            loadBannerAd();
        } catch (Exception e) {
            logger.logError(screenTag, "onCreate CargarAds", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // Release ExoPlayer resources to prevent memory leaks
            if (player != null) {
                // player is nulled after release so updateProgress, which checks for null, leaves
                // it alone.
                player.stop();
                player.release();
                player = null;
            }

            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressUpdater);
                progressHandler = null;
            }

            // Increment launch count for next ad eligibility check; a rotation is no close
            if (!unusedFlag && !isChangingConfigurations()) {
                // Example: a stored 3 becomes 4; if an ad was loaded, the count restarts at 0 as
                // the ad is shown.
                launchCount++;

                // Show interstitial ad if one was preloaded during onCreate
                if (adLoaded) {
                    launchCount = 0;
                    // interstitialAd is non-null whenever adLoaded is true, since onAdLoaded sets
                    // both and the shown callback clears both.
                    interstitialAd.show(SavedAudioActivity.this);
                }

                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Written under the key onCreate reads on the next open.
                editor.putInt("10200", launchCount);
                editor.apply();
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onDestroy", e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // Keys must match those read in onCreate.
            outState.putBoolean("mEstadoPlay", playing);
            outState.putBoolean("mEstadoPlayAntesBusqueda", wasPlayingBeforeSeek);
            outState.putBoolean("mCargaInicial", initialLoad);

            if (player != null) {
                // The current position lets a recreated screen resume from it; with no player, 0
                // is stored.
                outState.putLong("mPosicionReproduciendoSalvada", player.getCurrentPosition());
            } else {
                outState.putLong("mPosicionReproduciendoSalvada", 0);
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onSaveInstanceState", e);
        }
    }
}
