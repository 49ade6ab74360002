/*
 * Settings screen for quick replies. A main switch, stored under key "2210", enables or disables
 * the other options: a switch under "2220" and two radio pairs under "2230" and "2240". onCreate
 * builds the ErrorLogger and AppHelper and inflates the layout. onStart then reads the premium
 * state and the saved values into the widgets and calls updateAds, so the views must already exist
 * when onStart runs. onClick flips the tapped widget and writes the new value to the package-named
 * SharedPreferences. A banner ad is added only when AppHelper.shouldShowAd allows it.
 */
package app.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lumaticsoft.wimlow.R;

public class QuickReplyOptionsActivity extends androidx.appcompat.app.AppCompatActivity {

    private String screenName = "PantOpcionesRespuestasRapidasOpciones";
    private ErrorLogger errorLogger;
    private FrameLayout adContainer;
    /**
     * Stops updateAds from adding a second AdView on later starts while a banner is loading or
     * loaded. It is cleared only when loading fails.
     */
    private boolean adLoading = false;
    private AppHelper plusManager;
    /**
     * Assigned in onStart and read in onClick to decide whether the main switch may be toggled. It
     * stays false until the first onStart.
     */
    private boolean premium;

    // Revisar el estado de los botones
    private void setOptionsEnabled(boolean enabled) {
        // Sets the row, the control and the label of each of the five dependent options together,
        // so they always share one enabled state. The main switch's own row is not in this list,
        // so it stays usable for turning the options back on.
        try {
            ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesEsconder)).setEnabled(enabled);
            ((Switch) findViewById(R.id.switchPantOpcionesRespuestasRapidasOpcionesEsconder)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesRespuestasRapidasOpcionesEsconder)).setEnabled(enabled);

            ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesSiempreActivas)).setEnabled(enabled);
            ((RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesSiempreActivas)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesRespuestasRapidasOpcionesSiempreActivas)).setEnabled(enabled);

            ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesMensajesNuevos)).setEnabled(enabled);
            ((RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesMensajesNuevos)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesRespuestasRapidasOpcionesMensajesNuevos)).setEnabled(enabled);

            ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesReponderAlTocar)).setEnabled(enabled);
            ((RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesReponderAlTocar)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesRespuestasRapidasOpcionesReponderAlTocar)).setEnabled(enabled);

            ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesAgregarTexto)).setEnabled(enabled);
            ((RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesAgregarTexto)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesRespuestasRapidasOpcionesAgregarTexto)).setEnabled(enabled);
        } catch (Exception e) {
            errorLogger.logError(screenName, "onRevisarEstadoBotones", e);
        }
    }

    // Revisar el estado de la suscripción premium del usuario
    private void updateAds() {
        try {
            // When shouldShowAd(true) is true and no banner is in progress, a new banner is built.
            // When it is false the container is hidden, even if a banner was added earlier.
            if (plusManager.shouldShowAd(true)) {
                if (!adLoading) {
                    adLoading = true;
                    adContainer.setVisibility(View.VISIBLE);
                    // The initialization callback is empty and nothing waits for it, so the ad
                    // request below is made right after this call.
                    MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    AdView mAdView = new AdView(this);
                    mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                    // The AdView goes into the container before its size is set and before the ad
                    // is requested.
                    adContainer.addView(mAdView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    float density = displayMetrics.density;
                    float adWidthPixels = displayMetrics.widthPixels;
                    // The adaptive banner wants a width in dp, found as pixels divided by density.
                    // For example, 1080 px at density 2.75 gives 392.7, which the int cast
                    // truncates to 392.
                    int adWidth = (int) (adWidthPixels / density);
                    mAdView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth));
                    mAdView.loadAd(adRequest);
                    mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                        }

                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            try {
                                // Clearing the flag and hiding the container lets a later onStart
                                // try to load again instead of keeping an empty slot.
                                adLoading = false;
                                adContainer.setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onAdClosed() {
                        }

                        @Override
                        public void onAdOpened() {
                        }
                    });
                }
            } else {
                adContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            errorLogger.logError(screenName, "onVerificarPremium", e);
        }
    }

    // Detectar cuando se toca sobre un elemento
    public void onClick(View v) {
        try {
            // Dispatches on the tapped view's id. Each settings case updates its widget first and
            // then writes the matching key with apply(), which saves asynchronously.
            switch (v.getId()) {
                case R.id.imageViewPantOpcionesRespuestasRapidasOpcionesBotonVolver:
                    finish();
                    break;
                case R.id.linearLayoutPantOpcionesRespuestasRapidasBotonPlus:
                    // The screen is not finished here, so returning from the purchase screen comes
                    // back to these options.
                    Intent intent = new Intent(getApplicationContext(), PlusPurchaseActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesActivar:
                    if (premium) {
                        Switch sWActivar = (Switch) findViewById(R.id.switchPantOpcionesRespuestasRapidasOpcionesGenerarNotificacionesPropias);
                        // Inverts the current state. setOptionsEnabled then follows the new state,
                        // so the dependent options always match the main switch.
                        sWActivar.setChecked(sWActivar.isChecked() ? false : true);
                        // Habilitar o deshabilitar los demás botones
                        setOptionsEnabled(sWActivar.isChecked());
                        // Guardar la nueva configuración
                        SharedPreferences config = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = config.edit();
                        // onStart reads this key back both to restore the switch and to enable or
                        // disable the other options.
                        editor.putBoolean("2210", sWActivar.isChecked());
                        editor.apply();
                    } else {
                        // Non-premium users get this dialog, which cannot be cancelled, instead of
                        // a toggle. It offers OK, the how-it-works video and the Plus purchase
                        // screen, and leaves the switch and the stored value unchanged.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.txt_opcion_solo_plus));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setNegativeButton(getString(R.string.txt_ver_como_funciona), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    plusManager.openYoutubeVideo("AjD1S7KVWnw");
                                } catch (Exception e) {
                                    errorLogger.logError(screenName, "onClick-setNeutralButtonYoutube", e);
                                }
                            }
                        });
                        builder.setNeutralButton(getString(R.string.txt_pasarme_a_plus), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(getApplicationContext(), PlusPurchaseActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    errorLogger.logError(screenName, "onClick-setNeutralButton", e);
                                }
                            }
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    break;
                case R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesEsconder:
                    Switch sWEsconder = (Switch) findViewById(R.id.switchPantOpcionesRespuestasRapidasOpcionesEsconder);
                    // Inverts the "2220" switch and saves it. No premium check is made in this
                    // case.
                    sWEsconder.setChecked(sWEsconder.isChecked() ? false : true);
                    // Guardar la nueva configuración
                    SharedPreferences config = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = config.edit();
                    editor.putBoolean("2220", sWEsconder.isChecked());
                    editor.apply();
                    break;
                case R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesSiempreActivas:
                    // Both radio buttons are set by hand so that only one is checked. A single
                    // boolean under "2230" records which one is chosen: true for SiempreActivas
                    // and false for MensajesNuevos.
                    RadioButton rBActivas = (RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesSiempreActivas);
                    RadioButton rBNuevas = (RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesMensajesNuevos);
                    rBActivas.setChecked(true);
                    rBNuevas.setChecked(false);
                    config = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    editor = config.edit();
                    editor.putBoolean("2230", true);
                    editor.apply();
                    break;
                case R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesMensajesNuevos:
                    rBActivas = (RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesSiempreActivas);
                    rBNuevas = (RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesMensajesNuevos);
                    rBActivas.setChecked(false);
                    rBNuevas.setChecked(true);
                    config = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    editor = config.edit();
                    editor.putBoolean("2230", false);
                    editor.apply();
                    break;
                case R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesReponderAlTocar:
                    RadioButton rBReponder = (RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesReponderAlTocar);
                    RadioButton rBAgregar = (RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesAgregarTexto);
                    rBReponder.setChecked(true);
                    rBAgregar.setChecked(false);
                    config = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    editor = config.edit();
                    // Same pattern for the second pair: "2240" is true for ReponderAlTocar and
                    // false for AgregarTexto, set in the next case.
                    editor.putBoolean("2240", true);
                    editor.apply();
                    break;
                case R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesAgregarTexto:
                    rBAgregar = (RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesAgregarTexto);
                    rBReponder = (RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesReponderAlTocar);
                    rBAgregar.setChecked(true);
                    rBReponder.setChecked(false);
                    config = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    editor = config.edit();
                    editor.putBoolean("2240", false);
                    editor.apply();
                    break;
                case R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesVerComoFunciona:
                // Both how-it-works rows open the same video through AppHelper.
                case R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesVerComoFuncionaAbajo:
                    plusManager.openYoutubeVideo("AjD1S7KVWnw");
                    break;
            }
        } catch (Exception e) {
            errorLogger.logError(screenName, "onClick", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Acá validar si encontré un error en forma muy temprana
        try {
            // If either constructor throws, the message is shown as a toast and finish() is
            // called. finish() does not end onCreate, so the layout step below still runs.
            errorLogger = new ErrorLogger(getApplicationContext());
            plusManager = new AppHelper(getApplicationContext());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            finish();
        }
        try {
            setContentView(R.layout.pant_opciones_respuestas_rapidas_opciones);
            // updateAds depends on this container, which is only looked up here.
            adContainer = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantRespuestasRapidasOpciones);
        } catch (Exception e) {
            errorLogger.logError(screenName, "onCreate", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so values saved elsewhere are reloaded. The if condition assigns
        // premium for later use in onClick. When premium is true, it hides the non-Plus panel and
        // shows the lower how-it-works row. Otherwise the layout's own visibility is kept.
        try {
            // Configuraciones
            SharedPreferences config = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // Revisar si es Premium o no
            if (premium = AppHelper.isPremiumUser(getApplicationContext())) {
                ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesRespuestasRapidasNoEsPlus)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesRespuestasRapidasOpcionesVerComoFuncionaAbajo)).setVisibility(View.VISIBLE);
            }
            // Poner los valores en los botones
            ((Switch) findViewById(R.id.switchPantOpcionesRespuestasRapidasOpcionesGenerarNotificacionesPropias)).setChecked(config.getBoolean("2210", false));
            ((Switch) findViewById(R.id.switchPantOpcionesRespuestasRapidasOpcionesEsconder)).setChecked(config.getBoolean("2220", false));
            // The defaults differ between keys. "2210" and "2220" default to off, while "2230" and
            // "2240" default to true, so on a first run SiempreActivas and ReponderAlTocar are
            // selected. Only the chosen radio of each pair is checked here.
            if (config.getBoolean("2230", true)) {
                ((RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesSiempreActivas)).setChecked(true);
            } else {
                ((RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesMensajesNuevos)).setChecked(true);
            }
            if (config.getBoolean("2240", true)) {
                ((RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesReponderAlTocar)).setChecked(true);
            } else {
                ((RadioButton) findViewById(R.id.radioButtonPantOpcionesRespuestasRapidasOpcionesAgregarTexto)).setChecked(true);
            }
            // Si la opción principal esta activada activar todos los otros botones, si no desactivarlos
            setOptionsEnabled(config.getBoolean("2210", false));
        } catch (Exception e) {
            errorLogger.logError(screenName, "onStart", e);
        }

        try {
            // updateAds has its own try, so a failure while restoring preferences still lets the
            // ad check run. adLoading keeps repeated starts from stacking banners.
            updateAds();
        } catch (Exception e) {
            errorLogger.logError(screenName, "onStart onVerificarPlus", e);
        }
    }
}
