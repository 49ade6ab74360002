/*
 * Runs the options screen, which shows the app version and sends taps on its rows to other
 * screens, browser pages, a support email, a theme picker or the notification-listener settings.
 * Rows that do not apply are hidden. On each resume, refreshNotificationStatus checks whether this
 * app's listener is enabled and pings the service. It then waits one second for a broadcast
 * carrying action 5010 on the activity filter, and notificationState records the outcome that the
 * service row's tap handler reads. A banner ad is loaded once in onCreate when premiumHelper
 * allows it. Whether a child screen started with code 2308 reported a change is sent back to the
 * caller as the activity result, set once on exit.
 */
package app.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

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

public class OptionsActivity extends AppCompatActivity {

    /**
     * Passed with a per-method label to every errorReporter.logError call in this class.
     */
    private String logTag = "PantOpciones";
    private ErrorLogger errorReporter;
    private AppHelper premiumHelper;
    /**
     * Set by the first saveResultOnExit call, so the back button, the back arrow and onDestroy
     * together set the result only once.
     */
    private boolean resultSet = false;
    /**
     * Turns true when a child screen started with code 2308 reports a change. It is never reset,
     * so a later screen that reports no change cannot undo it.
     */
    private boolean apkChanged = false;

    /**
     * 0 means the listener is enabled and answered, or has not been checked yet. 1 means the
     * permission is not granted, and 2 means it is granted but no 5010 reply came within the
     * timeout. onClick reads it to choose between opening settings at once and showing a help
     * dialog.
     */
    private int notificationState = 0;

// Gestion de la Publicidad (onCreate -> loadAds())
    private boolean adsLoaded = false;
    /**
     * Holds the banner; loadAds shows it, a failed load hides it, and onResume hides it when ads
     * should not be shown.
     */
    private FrameLayout adContainer;

// Para refrescar el estado del Servicio para Notificaciones
    private Handler handler;
    /**
     * Posted by refreshNotificationStatus one second after the ping. It only runs if the 5010
     * reply has not removed it first, and it marks the service as inactive in the warning color.
     */
    private final Runnable notificationTimeoutTask = new Runnable() {
        public void run() {
            try {
                // With state 2, a tap on the service row shows the 'inactive' dialog instead of
                // opening settings directly.
                notificationState = 2;
                TextView vTextViewInfoPantallaNotificaciones = (TextView) findViewById(R.id.textViewPantOpcionesServicioNotificaciones);
                TextView vTextViewServicioNotificacionesExplicacion = (TextView) findViewById(R.id.textViewPantOpcionesServicioNotificacionesExplicacion);

                vTextViewInfoPantallaNotificaciones.setTextColor(getResources().getColor(R.color.colorAmarilloAdvertencia));
                vTextViewInfoPantallaNotificaciones.setText(getString(R.string.txt_servicio_notificaciones, getString(R.string.txt_inactivo)));
                vTextViewServicioNotificacionesExplicacion.setTextColor(getResources().getColor(R.color.colorAmarilloAdvertencia));
                vTextViewServicioNotificacionesExplicacion.setText(R.string.txt_servicio_notificaciones_inactivo);

                // Nulling the handler tells the next refresh and the receiver that no timeout is
                // pending, so they skip the removeCallbacks step.
                handler.removeCallbacks(notificationTimeoutTask);
                handler = null;
            } catch (Exception e) {
                errorReporter.logError(logTag, "mEscondoTextViewPantChatSeparadorFechaFlotante", e);
            }
        }
    };

    /**
     * Listens on the activity filter registered in onCreate. Only action 5010 is handled; any
     * other value, or a missing extra read as 0, is ignored.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int accionRegistrada = intent.getIntExtra("ACCION_FILTER", 0);

                if (accionRegistrada == 5010) {
                    // A reply arrived, so the service counts as active. Any pending timeout is
                    // cancelled before it can switch the state to 2.
                    notificationState = 0;

                    if (handler != null) {
                        handler.removeCallbacks(notificationTimeoutTask);
                        handler = null;
                    }

                    // These texts match what refreshNotificationStatus shows when enabled, so a
                    // reply arriving after the timeout has already fired still turns the yellow
                    // warning back into the normal state.
                    TextView vTextViewInfoPantallaNotificaciones = (TextView) findViewById(R.id.textViewPantOpcionesServicioNotificaciones);
                    TextView vTextViewServicioNotificacionesExplicacion = (TextView) findViewById(R.id.textViewPantOpcionesServicioNotificacionesExplicacion);

                    vTextViewInfoPantallaNotificaciones.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                    vTextViewInfoPantallaNotificaciones.setText(getString(R.string.txt_servicio_notificaciones, getString(R.string.txt_habilitado)));
                    vTextViewServicioNotificacionesExplicacion.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                    vTextViewServicioNotificacionesExplicacion.setText(R.string.txt_servicio_notificaciones_explicacion);
                }
            } catch (Exception e) {
                errorReporter.logError(logTag, "mNotificacionesGenerales", e);
            }
        }
    };

    // --- Sobreescribo Eventos de la Pantalla ---

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Inicio el ReportadoDeErrores y el PremiumHelper (Estos siempre primero)
            errorReporter  = new ErrorLogger(getApplicationContext());
            premiumHelper  = new AppHelper(getApplicationContext());
        } catch (Exception e) {
            // If either helper cannot be built, the message is shown and the screen closes, since
            // the catch blocks and onResume rely on both.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            finish();
        }

        try {
            setContentView(R.layout.pant_opciones);

            // From API 33 this call takes an explicit export flag, here exported; older versions
            // only accept the two-argument form with the same action filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(actionReceiver, new IntentFilter("com.lumaticsoft.wimlow.FILTER_ACTIVITY"), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(actionReceiver, new IntentFilter("com.lumaticsoft.wimlow.FILTER_ACTIVITY"));
            }

            //Obtengo la Versión de la App:
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            TextView vTextViewVersion = (TextView) findViewById(R.id.textViewPantOpcionesVersion);
            // For example, versionName "2.4" with versionCode 57 is shown as "v2.4.57".
            vTextViewVersion.setText("v" + pInfo.versionName + "." + pInfo.versionCode);
            // A long press here and on the Plus id text both open DebugActivity. It is started from the
            // application context, so FLAG_ACTIVITY_NEW_TASK is required.
            vTextViewVersion.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        Intent vPantallaDebug = new Intent(getApplicationContext(), DebugActivity.class);
                        vPantallaDebug.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(vPantallaDebug);
                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onCreate-onLongClick", e);
                    }

                    return true;
                }
            });

            //Le Asigno el Evento Largo al otro TextView.
            ((TextView) findViewById(R.id.textViewPantOpcionesIdPlus)).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        Intent vPantallaDebug = new Intent(getApplicationContext(), DebugActivity.class);
                        vPantallaDebug.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(vPantallaDebug);
                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onCreate-onLongClick", e);
                    }

                    return true;
                }
            });

            //Si no tengo Android 7.0 o Superior debo Ocultar las Opciones de Audios
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                LinearLayout vLinearLayoutAudios = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesAudios);
                vLinearLayoutAudios.setVisibility(View.GONE);
            }

            // Cargo los Avisos de AdMob
            try {
                // loadAds is only called here, once per creation. Its own try logs ad failures
                // under a separate label.
                adContainer = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantOpciones);
                loadAds();
            } catch (Exception e) {
                errorReporter.logError(logTag, "onCreate CargarAds", e);
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onCreate", e);
        }
    }

    /**
     * Both SetupActivity and AppSelectionActivity are started with request code 2308, so either screen can set
     * apkChanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Si ya estan modificadas no tengo que Volver a Comprobar.
            if (!apkChanged) {
                // Si el Resultado de la Pantalla de APKs Selecc. es la Correcta Indico que fueron MODIFICADAS.
                if (requestCode == 2308 && resultCode == Activity.RESULT_OK) {
                    // The extra defaults to true, so a RESULT_OK reply without the flag still
                    // counts as a change. A cancelled or differently coded result leaves
                    // apkChanged as it was.
                    apkChanged = data.getBooleanExtra("mModifiqueApkSeleccionadas", true);
                }
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onActivityResult", e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The result has to be set before super.onBackPressed finishes the activity, or the
            // caller would not receive the apkChanged flag.
            saveResultOnExit();
        } catch (Exception e) {
            errorReporter.logError(logTag, "onBackPressed", e);
        }

        super.onBackPressed();
    }

    /**
     * Chooses the action by view id. Most branches have their own try with a label, and anything
     * they do not catch, such as the email or theme branches, is logged under "onClick".
     */
    public void onClick(View v) {
        Intent vIntentDestino;

        try {
            switch(v.getId()) {
                case R.id.imageViewPantOpcionesBotonVolver:
                    synchronized (this) {
                        // The result is stored before finish so the caller receives it, the same
                        // as for the system back button.
                        saveResultOnExit();
                        finish();
                    }
                break;
                case R.id.linearLayoutPantOpcionesPoliticaPrivacidad:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sitio.example/privacy-policy/")));
                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onClick-PoliticaPrivacidad", e);
                    }
                break;
                case R.id.linearLayoutPantOpcionesSubscripciones:
                    try {
                        // Opens the store's subscription management page for the monthly SKU and
                        // this package.
                        String vURL = "https://play.google.com/store/account/subscriptions?sku=monthly_payment&package=" + getPackageName();

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vURL)));
                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onClick-RedesSociales", e);
                    }
                break;
                case R.id.linearLayoutPantOpcionesPreguntasFrecuentes:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sitio.example/frequent-questions/")));
                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onClick-TerminosCondiciones", e);
                    }
                break;
                case R.id.linearLayoutPantOpcionesTerminosCondiciones:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sitio.example/terms-and-conditions/")));
                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onClick-TerminosCondiciones", e);
                    }
                break;
                case R.id.linearLayoutPantOpcionesRedesSociales:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sitio.example/social-media/")));
                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onClick-RedesSociales", e);
                    }
                break;
                case R.id.linearLayoutPantOpcionesEmailSoporte:  //Envio Email de Soporte
                    SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    String vSoyUsuarioPlus = sharedPref.getBoolean("20", false) ? "C" : "N";
                    // Priority is "S" if key "22" is true, otherwise "C" if key "20" is true,
                    // otherwise "N". For example, "22" false and "20" true gives "C".
                    String vSoyAdmin = sharedPref.getBoolean("22", false) ? "S" : vSoyUsuarioPlus;  // Si soy Admin le Colocamos una 'S'
                    PackageInfo vPInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);

                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "soporte@sitio.example" });
                    // The subject joins the app name, version and that letter, for example "<app
                    // name> - 2.4.57-C".
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_nombre_aplicacion) + " - " + vPInfo.versionName + "." + vPInfo.versionCode + "-" + vSoyAdmin);

                    // The email intent is only started when some installed app can handle mailto;
                    // otherwise the tap does nothing.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                break;
                case R.id.linearLayoutPantOpcionesAyudaDeConfiguracion:
                    vIntentDestino = new Intent(this, SetupActivity.class);
                    // Both screens use request code 2308, so onActivityResult treats a reply from
                    // either one as a possible change to the selected apps.
                    startActivityForResult(vIntentDestino, 2308);
                break;
                case R.id.linearLayoutPantOpcionesAplicacionesSeleccionadas:
                    vIntentDestino = new Intent(this, AppSelectionActivity.class);
                    startActivityForResult(vIntentDestino, 2308);
                break;
                case R.id.linearLayoutPantOpcionesAudios:
                    // These screens are started from the application context instead of the
                    // activity, so FLAG_ACTIVITY_NEW_TASK is set on each intent.
                    vIntentDestino = new Intent(getApplicationContext(), AudioOptionsActivity.class);
                    vIntentDestino.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(vIntentDestino);
                break;
                case R.id.linearLayoutPantOpcionesChatsBloqueados:
                    vIntentDestino = new Intent(getApplicationContext(), BlockedChatsActivity.class);
                    vIntentDestino.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(vIntentDestino);
                break;
                case R.id.linearLayoutPantOpcionesNotificaciones:
                    vIntentDestino = new Intent(getApplicationContext(), NotificationOptionsActivity.class);
                    vIntentDestino.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(vIntentDestino);
                break;
                case R.id.linearLayoutPantOpcionesRespuestasRapidas:
                    vIntentDestino = new Intent(getApplicationContext(), QuickRepliesActivity.class);
                    vIntentDestino.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(vIntentDestino);
                break;
                case R.id.linearLayoutPantOpcionesWimLowPlus:
                    vIntentDestino = new Intent(getApplicationContext(), PlusPurchaseActivity.class);
                    vIntentDestino.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(vIntentDestino);
                break;
                case R.id.linearLayoutPantOpcionesTema:
                    SharedPreferences vSharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    // The stored value is a night mode, not a list index. A missing key or -1
                    // (follow system) maps to index 0, while 1 and 2 already equal the indexes of
                    // the light and dark items.
                    int vPosicionTema = vSharedPreferences.getInt("501", -1);

                    if (vPosicionTema == -1) {
                        vPosicionTema = 0;
                    }

                    final String[] vArrayModos = { getString(R.string.txt_tema_predeterminado), getString(R.string.txt_tema_claro), getString(R.string.txt_tema_oscuro) };

                    android.app.AlertDialog.Builder vDialogoModosTemas = new android.app.AlertDialog.Builder(this);
                    vDialogoModosTemas.setSingleChoiceItems(vArrayModos, vPosicionTema, new DialogInterface.OnClickListener() {
                        @SuppressLint("WrongConstant")
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Item 0 keeps -1, which is
                            // AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM. For example, picking the
                            // dark item (2) applies and stores MODE_NIGHT_YES, which is 2.
                            int vDayNightMode = -1;

                            switch (item) {
                                case 1:
                                    vDayNightMode = AppCompatDelegate.MODE_NIGHT_NO;
                                break;
                                case 2:
                                    vDayNightMode = AppCompatDelegate.MODE_NIGHT_YES;
                                break;
                            }

                            try {
                                // The mode is applied to the app at once, and saving it under
                                // "501" lets this dialog preselect the same item the next time it
                                // opens.
                                AppCompatDelegate.setDefaultNightMode(vDayNightMode);
                                SharedPreferences.Editor edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                                edit.putInt("501", vDayNightMode);
                                edit.apply();
                                dialog.dismiss();
                           } catch (Exception e) {
                                errorReporter.logError(logTag, "onClick-Selecc-Tema", e);
                           }
                        }
                    });

                    vDialogoModosTemas.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelado, no realizo Ninguna Acción
                        }
                    });

                    vDialogoModosTemas.show();
                break;
                case R.id.linearLayoutPantOpcionesServicioNotificaciones:
                    vIntentDestino = null;

                    // Si NO se han Cargado los Permisos de Notificaciones
                    if (notificationState == 0) {
                        vIntentDestino = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        vIntentDestino.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(vIntentDestino);
                    } else if (notificationState == 1 || notificationState == 2) {
                        // State 1 (permission not granted) and state 2 (no reply from the service)
                        // get different messages and different help ids passed to openYoutubeVideo. OK
                        // opens the listener settings in both cases.
                        final String vMensaje;
                        final String vAyudaSolucion;

                        if (notificationState == 1) {
                            vMensaje =  getString(R.string.txt_servicio_notificaciones_deshabilitado_mensaje);
                            vAyudaSolucion = "7IWGO6h_-m0";
                        } else {
                            vMensaje =  getString(R.string.txt_servicio_notificaciones_inactivo_mensaje);
                            vAyudaSolucion = "wZmlWRQ2qjQ";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setMessage(vMensaje);
                        builder.setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent vIntentDestino = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                            vIntentDestino.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(vIntentDestino);
                                        } catch (Exception e) {
                                            errorReporter.logError(logTag, "onClick-setPositiveButton", e);
                                        }
                                    }
                                });

                        builder.setNeutralButton(getString(R.string.txt_ver_como),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Receives the help id chosen above for the current state;
                                        // the id is captured in a final local so this listener can
                                        // use it.
                                        premiumHelper.openYoutubeVideo(vAyudaSolucion);
                                    } catch (Exception e) {
                                        errorReporter.logError(logTag, "onClick-setNeutralButton", e);
                                    }
                                }
                            });

                        builder.setNegativeButton(getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelado, no realizo Ninguna Acción
                                    }
                                });

                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.show();
                    }
                break;
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onClick", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Does nothing if the back button or back arrow already set the result. The receiver
            // is unregistered here to match its registration in onCreate.
            saveResultOnExit();
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            errorReporter.logError(logTag, "onDestroy", e);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Compruebo los Permisos del Servicio de Notificaciones
            refreshNotificationStatus();

            // Compruebo los Permisos Admob (Para Verificar que se Muestre el FrameLayout del AdView -> Banner)
            if (!premiumHelper.shouldShowAd(true))
                adContainer.setVisibility(View.GONE);

            SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

            // Premium users do not see the purchase row, and their id stored under key "21" is
            // shown instead, or "N/N" when the key is missing.
            if (AppHelper.isPremiumUser(getApplicationContext())) {
                LinearLayout vLinearLayoutWimLowPlus = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesWimLowPlus);
                vLinearLayoutWimLowPlus.setVisibility(View.GONE);

                TextView vTextViewPlusId = (TextView) findViewById(R.id.textViewPantOpcionesIdPlus);
                vTextViewPlusId.setText(sharedPref.getString("21", "N/N"));
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onResume", e);
        }
    }

    // --- Eventos para la Publicidad ---

    private void loadAds(){
        try {
            // Ads load only when the helper allows them and no banner is already loading or loaded
            // on this screen.
            if (premiumHelper.shouldShowAd(true)) {
                if (!adsLoaded) {
                    // Set before the request so a second call adds no extra banner. The failure
                    // listener clears it again.
                    adsLoaded = true;

                    adContainer.setVisibility(View.VISIBLE);

                    // The initialization callback is left empty; the banner request below goes
                    // ahead without waiting for it.
                    MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) { }
                    });

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    final BaseAdView adView = new AdView(this);

                    adView.setAdUnitId(getString(R.string.id_admob_banner));
                    adContainer.addView(adView);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    // The anchored adaptive size needs the width in dp. For example, 1080 px at
                    // density 2.625 gives 411 dp, and the cast truncates any fraction.
                    AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (displayMetrics.widthPixels / displayMetrics.density));

                    adView.setAdSize(adSize);
                    adView.loadAd(adRequest);

                    // Si falla la carga oculto el Contenedor del Aviso
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() { }

                        @Override
                        public void onAdClosed() { }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            try {
                                // On failure the empty container is hidden and the flag cleared,
                                // so a later loadAds call could try again.
                                adsLoaded = false;
                                adContainer.setVisibility(View.GONE);
                            } catch (Exception e) { }
                        }

                        @Override
                        public void onAdLoaded() { }

                        @Override
                        public void onAdOpened() { }
                    });
                }
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onVerificarPremium", e);
        }
    }

    // --- Eventos Personalizados ---

    private void saveResultOnExit() {
        try {
            // The guard means the first caller's apkChanged value is what the caller receives;
            // later calls from onDestroy do not overwrite it.
            if (!resultSet) {
                resultSet = true;
                // Prepara el Resultado
                Intent vResultadoDado = new Intent();

                // Debo Verificar si las APKs Seleccionadas fueron MODIFICADAS.
                vResultadoDado.putExtra("mModifiqueApkSeleccionadas", apkChanged);

                // Asigna el Nuevo Resultado a la Anterior pantalla
                setResult(Activity.RESULT_OK, vResultadoDado);
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onModificarResultadoAlTerminar", e);
        }
    }

    /**
     * Reads the enabled listeners from secure settings and sets state 1 (red) or 0 (normal) with
     * matching texts. In state 0 it also starts the one-second timeout and sends two broadcasts on
     * the service filter; the 5010 reply handled by actionReceiver or the timeout task then
     * settles the state.
     */
    private void refreshNotificationStatus() {
        try {
            TextView vTextViewInfoPantallaNotificaciones = (TextView) findViewById(R.id.textViewPantOpcionesServicioNotificaciones);
            TextView vTextViewServicioNotificacionesExplicacion = (TextView) findViewById(R.id.textViewPantOpcionesServicioNotificacionesExplicacion);

            ComponentName compName = new ComponentName(getApplicationContext(), WLSN.class);
            // The setting lists enabled listener components as flattened names, and a contains
            // check on this app's WLSN component decides the result. A null value, meaning no
            // entry, counts as disabled.
            String flat = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");
            boolean enabled = flat != null && flat.contains(compName.flattenToString());

            // Si Tengo los Permisos Otorgados muestro el Servicio como Habilitado.
            if (enabled) {
                notificationState = 0;

                vTextViewInfoPantallaNotificaciones.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                vTextViewInfoPantallaNotificaciones.setText(getString(R.string.txt_servicio_notificaciones, getString(R.string.txt_habilitado)));
                vTextViewServicioNotificacionesExplicacion.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                vTextViewServicioNotificacionesExplicacion.setText(R.string.txt_servicio_notificaciones_explicacion);

                // Si el Servicio no responde en 1 Seg. se marca como inactivo
                if (handler != null) {
                    handler.removeCallbacks(notificationTimeoutTask);
                    handler = null;
                }

                handler = new Handler();
                // 1000 ms is the window for the 5010 reply to cancel the task before it marks the
                // service inactive.
                handler.postDelayed(notificationTimeoutTask, 1000);

                // Le envio al Servicio las Acciones 5000 y 501
                Intent vIntentRefreshService = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                // Actions 5000 and then 501 go out as two separate broadcasts on the service
                // filter, each with only the ACCION_FILTER extra.
                vIntentRefreshService.putExtra("ACCION_FILTER", 5000);
                sendBroadcast(vIntentRefreshService);

                vIntentRefreshService = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                vIntentRefreshService.putExtra("ACCION_FILTER", 501);
                sendBroadcast(vIntentRefreshService);
            } else {
                // No tengo los Permisos, Sigo Desabilitando.
                notificationState = 1;

                vTextViewInfoPantallaNotificaciones.setTextColor(getResources().getColor(R.color.colorRojoError));
                vTextViewInfoPantallaNotificaciones.setText(getString(R.string.txt_servicio_notificaciones, getString(R.string.txt_deshabilitado)));
                vTextViewServicioNotificacionesExplicacion.setTextColor(getResources().getColor(R.color.colorRojoError));
                vTextViewServicioNotificacionesExplicacion.setText(R.string.txt_servicio_notificaciones_deshabilitado);
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onVerificarPermisos", e);
        }
    }
}
