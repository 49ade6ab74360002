/*
 * Shows and edits the audio backup settings: a switch stored under "6600" and a retention period
 * stored under "6610" in the package-named SharedPreferences, plus an optional adaptive banner ad.
 * onCreate creates the logger and AppHelper, inflates the layout and calls loadAds. onStart then
 * reads both preferences into the switch and seek bar and attaches the seek bar listener. Each
 * saved change is followed by a broadcast with ACCION_FILTER 5050, and the switch state decides
 * whether the retention controls can be used. Most catch blocks report through logger, so onCreate
 * must create it before anything else runs.
 */
package app.notifications;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lumaticsoft.wimlow.R;

public class AudioOptionsActivity extends AppCompatActivity {

    /**
     * Passed as the first argument of every logError call in this class, so logged errors can be
     * traced to this screen.
     */
    private String tag = "PantOpcionesAudios";
    private AppHelper premium;
    private FrameLayout adContainer;
    /**
     * Keeps loadAds from adding a second AdView while one is pending or shown. A failed load
     * resets it to false, so a later loadAds call would add a fresh banner.
     */
    private boolean adsRequested = false;
    private ErrorLogger logger = null;

    /**
     * Enables or disables the seven retention labels and the seek bar together. onStart calls it
     * with the stored switch state and onClick calls it after each toggle, so the retention
     * controls work only while backup is on.
     */
    private void setButtonsEnabled(boolean enabled) {

        try {
            ((TextView) findViewById(R.id.textViewPantOpcionesAudiosBackupDiasDeResguardoMaximoTiempoBackup)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesAudiosBackupDiasDeResguardoMaximoTiempoBackup5d)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesAudiosBackupDiasDeResguardoMaximoTiempoBackup15d)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesAudiosBackupDiasDeResguardoMaximoTiempoBackup30d)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesAudiosBackupDiasDeResguardoMaximoTiempoBackup45d)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesAudiosBackupDiasDeResguardoMaximoTiempoBackupMax)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesAudiosBackupDiasDeResguardoMaximoTiempoBackupExp)).setEnabled(enabled);
            ((SeekBar) findViewById(R.id.seekBarPantOpcionesAudiosBackupDiasDeResguardo)).setEnabled(enabled);
        } catch (Exception e) {
            logger.logError(tag,"onRevisarEstadoBotones",e);
        }

    }

    /**
     * A value of 0 selects the "maximum" explanation. Any other value is passed as the format
     * argument of the days string, so 15 is formatted as "15".
     */
    private void updateMaxBackupText(int daysBackup) {

        try {
            ((TextView) findViewById(R.id.textViewPantOpcionesAudiosBackupDiasDeResguardoMaximoTiempoBackupExp)).setText(daysBackup == 0 ?
                    getString(R.string.txt_tiempo_de_resguarod_explicacion_maximo) :
                    getString(R.string.txt_tiempo_de_resguarod_explicacion_días, String.valueOf(daysBackup)));
        } catch (Exception e) {
            logger.logError(tag,"onRevisarTextoMaximoBackup",e);
        }

    }

    private void loadAds() {

        try {
            // Nothing else happens here unless AppHelper.shouldShowAd(false) returns true.
            if (premium.shouldShowAd(false)) {
                if (!adsRequested) {
                    adsRequested = true;
                    adContainer.setVisibility(View.VISIBLE);
                    // Initialization gets a no-op completion listener, and the ad is requested
                    // right away without waiting for it to finish.
                    MobileAds.initialize(AudioOptionsActivity.this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus status) {}
                    });

                    // The banner width in dp is widthPixels / density. For example, 1080 px at
                    // density 2.75 gives 392.7, and the int cast truncates that to 392.
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

                    BaseAdView mAdView = new AdView(this);
                    mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                    adContainer.addView(mAdView);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    // Builds an anchored adaptive banner size for the current orientation from
                    // that dp width.
                    mAdView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(AudioOptionsActivity.this, (int) (outMetrics.widthPixels / outMetrics.density)));
                    mAdView.loadAd(adRequest);
                    mAdView.setAdListener(new AdListener() {

                        @Override
                        public void onAdOpened() {}
                        // On a failed load the empty container is hidden and the guard is cleared.
                        // Any exception here is swallowed.
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            try {
                                adsRequested = false;
                                adContainer.setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                        }
                        @Override
                        public void onAdClicked() {}
                        @Override
                        public void onAdLoaded() {}
                        @Override
                        public void onAdClosed() {}

                    });
                }
            }
        } catch (Exception e) {
            logger.logError(tag,"onVerificarPremium",e);
        }

    }

    /**
     * Handles the back icon and the backup row. Turning backup off (switch currently checked) asks
     * for confirmation first, while turning it on is applied at once.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    public void onClick(View v) {

        try {
            int id = v.getId();

            if (id == R.id.imageViewPantOpcionesAudiosBotonVolver) {
                finish();
            } else if (id == R.id.linearLayoutPantOpcionesAudiosBackup) {

                Switch switchBackup = findViewById(R.id.switchPantOpcionesAudiosBackup);
                // Captured because `this` inside the dialog listener refers to the anonymous
                // listener, not the activity.
                final Context context = this;

                if (switchBackup.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.txt_explicacion_deshabilitar_backup));

                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The switch is looked up again and flipped from its state at the
                                // moment OK is pressed. The new state is then saved, broadcast,
                                // and used to lock or unlock the retention controls.
                                Switch switchBackup = findViewById(R.id.switchPantOpcionesAudiosBackup);
                                switchBackup.setChecked(!switchBackup.isChecked());
                                SharedPreferences.Editor prefsEditor = context.getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                                prefsEditor.putBoolean("6600", switchBackup.isChecked());
                                prefsEditor.apply();

                                // Sent after apply(), which updates the in-memory preferences
                                // immediately, so a reader in the same process sees the new "6600"
                                // value.
                                Intent i = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                                i.putExtra("ACCION_FILTER", 5050);
                                sendBroadcast(i);

                                setButtonsEnabled(switchBackup.isChecked());
                            } catch (Exception e) {
                                logger.logError(tag,"onClick Calificar",e);
                            }
                        }
                    });

                    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        // Cancel changes nothing, so the switch stays on.
                        public void onClick(DialogInterface dialog, int id) {}
                    });

                    builder.setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    // Off-to-on path: the same toggle, save, broadcast and enable steps as the
                    // confirmed path, with no dialog.
                    switchBackup.setChecked(!switchBackup.isChecked());
                    SharedPreferences.Editor prefsEditor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                    prefsEditor.putBoolean("6600", switchBackup.isChecked());
                    prefsEditor.apply();

                    Intent i = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                    i.putExtra("ACCION_FILTER", 5050);
                    sendBroadcast(i);

                    setButtonsEnabled(switchBackup.isChecked());
                }
            }
        } catch (Exception e) {
            logger.logError(tag,"onClick",e);
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the logger or helper cannot be built, the error is shown as a toast and the activity
        // is finished.
        try {
            logger = new ErrorLogger(getApplicationContext());
            premium = new AppHelper(getApplicationContext());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
            e.printStackTrace();
            finish();
        }

        try {
            // The layout must be inflated before any findViewById call in this class can return
            // views.
            setContentView(R.layout.pant_opciones_audios);
        } catch (Exception e) {
            logger.logError(tag,"onCreate",e);
        }

        try {
            // The container is looked up before loadAds, because loadAds shows it and adds the
            // AdView to it.
            adContainer = findViewById(R.id.frameLayoutAdViewPantOpcionesAudios);
            loadAds();
        } catch (Exception e) {
            logger.logError(tag,"onCreate CargarAds",e);
        }

    }

    /**
     * Runs each time the screen becomes visible, so the controls are refilled from the stored
     * preferences every time.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    protected void onStart() {
        super.onStart();

        try {
            SharedPreferences s = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            Switch switchSaveAudios = findViewById(R.id.switchPantOpcionesAudiosBackup);
            // Defaults to true, so backup counts as on when "6600" has never been written.
            switchSaveAudios.setChecked(s.getBoolean("6600", true));

            // Defaults to 0, which this screen treats as the unlimited setting.
            int daysBackup = s.getInt("6610", 0);

            updateMaxBackupText(daysBackup);

            SeekBar seekBarDias = findViewById(R.id.seekBarPantOpcionesAudiosBackupDiasDeResguardo);

            // A max of 4 gives five positions (0 to 4), one for each option in the switch below.
            seekBarDias.setMax(4);

            // Stored days map to seek bar positions; 0 means no limit (last position)
            switch (daysBackup) {
                case 5 : {
                    seekBarDias.setProgress(0);
                    break;
                }
                case 15 : {
                    seekBarDias.setProgress(1);
                    break;
                }
                case 30 : {
                    seekBarDias.setProgress(2);
                    break;
                }
                case 45 : {
                    seekBarDias.setProgress(3);
                    break;
                }
                case 0 : {
                    seekBarDias.setProgress(4);
                    break;
                }
                // A stored value other than 5, 15, 30, 45 or 0 leaves the bar at its current
                // position.
                default: {
                    break;
                }
            }

            // Only onStopTrackingTouch writes "6610". Dragging, and setProgress calls that reach
            // an attached listener, just update the label, and the value is saved when the user
            // releases the bar.
            seekBarDias.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {

                        int daysBackup = 0;

                        switch (seekBar.getProgress()) {
                            case 0 : {
                                daysBackup = 5;
                                break;
                            }
                            case 1 : {
                                daysBackup = 15;
                                break;
                            }
                            case 2 : {
                                daysBackup = 30;
                                break;
                            }
                            case 3 : {
                                daysBackup = 45;
                                break;
                            }
                            case 4 : {
                                daysBackup = 0;
                                break;
                            }
                        }

                        updateMaxBackupText(daysBackup);
                    } catch (Exception e) {
                        logger.logError(tag,"onStopTrackingTouch",e);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {

                        int daysBackup = 0;

                        switch (seekBar.getProgress()) {
                            case 0 : {
                                daysBackup = 5;
                                break;
                            }
                            case 1 : {
                                daysBackup = 15;
                                break;
                            }
                            case 2 : {
                                daysBackup = 30;
                                break;
                            }
                            case 3 : {
                                daysBackup = 45;
                                break;
                            }
                            case 4 : {
                                daysBackup = 0;
                                break;
                            }
                        }

                        SharedPreferences.Editor prefsEditor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                        prefsEditor.putInt("6610", daysBackup);
                        prefsEditor.apply();

                        Intent i = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                        i.putExtra("ACCION_FILTER", 5050);
                        sendBroadcast(i);
                    } catch (Exception e) {
                        logger.logError(tag,"onStopTrackingTouch",e);
                    }
                }
            });

            // Read from the same preference as the switch above, so the controls' enabled state
            // matches the switch on every start.
            setButtonsEnabled(s.getBoolean("6600", true));
        } catch (Exception e) {
            logger.logError(tag,"onStart",e);
        }

    }

}
