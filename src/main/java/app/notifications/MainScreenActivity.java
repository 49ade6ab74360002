/*
 * Hosts the main notification screen, with one tab per app chosen in SelectedAppsStore. The screen
 * also keeps a top bar whose buttons act on the current tab's selected items, watches the
 * notification listener service, shows a banner ad and records subscription state. onCreate sets
 * up the logger and helper, theme, layout, receiver, tabs, ads, permission request and billing
 * connection, in that order. onStart routes first-time users to other activities, or checks
 * listener access and sends a status query whose reply must cancel a one-second timeout.
 * mCantItemSeleccionados and mAppSeleccionadaActual, updated by updateSelectionBar and the tab
 * listener, decide which fragment onClick and onBackPressed act on.
 */
package app.notifications;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lumaticsoft.wimlow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the billing client's purchases listener in onCreate through setListener(this);
 * premium state is written from the subscription query made when the connection is set up.
 */
public class MainScreenActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    // Variables comunes
    private ErrorLogger mLog;
    /**
     * Decides whether ads are shown, through shouldShowAd, and opens help videos for the listener
     * dialog.
     */
    private AppHelper mUtilPremium;
    /**
     * Tag passed to every logError call in this class, so log entries can be traced back to this
     * screen.
     */
    private String mDebugTag = "PantPrincipal";

    // Variables
    private TabPagerAdapter mTabPagerAdapter;
    /**
     * Tab strip bound to the ViewPager in onCreate; tab i always shows entry i of the adapter's
     * list, which the receiver and tab listeners rely on when they call getTabAt.
     */
    private TabLayout mTabLayout;
    /**
     * Index of the tab last selected, reset to 0 whenever loadTabs rebuilds the tabs; it selects
     * the fragment that toolbar buttons and the back key act on.
     */
    private int mAppSeleccionadaActual = 0;
    /**
     * Latest selection count from updateSelectionBar; any value above 0 means selection mode, in
     * which back cancels the selection and leaving a tab clears its selection.
     */
    private int mCantItemSeleccionados = 0;
    /**
     * The pMostrarBotonFijar flag last reported through updateSelectionBar. The Fijar button pins
     * when it is true and unpins when it is false.
     */
    private boolean mMostrarBotonFijar = false;
    /**
     * Guards loadAds so one activity instance builds at most one AdView; it is set before
     * initialization starts, so a failed load is not retried on this instance.
     */
    private boolean mAdLoaded = false;

    // Google Play Billing
    private BillingClient mBillingClient;

    // AdMob
    private FrameLayout mAdContainer;

    // Handler
    private Handler mServiceTimeoutHandler;

    /**
     * Si el servicio de notificaciones no responde en un segundo, pinta la barra superior
     * en amarillo y muestra el botón de problema del servicio.
     */
    private final Runnable mServiceTimeoutRunnable = new Runnable() {
        // Posted with a one-second delay by onStart after the status query is sent; the receiver
        // removes it when the service answers, so it only runs when no answer came in time.
        @Override
        public void run() {
            try {
                View BarraSuperiorPant = findViewById(R.id.linearLayoutPantPrincipalBarraSuperior);
                ImageView mImageViewPantPrincipalBotonProblemaServicio = findViewById(R.id.imageViewPantPrincipalBotonProblemaServicio);

                BarraSuperiorPant.setBackground(getDrawable(R.color.colorBarraSuperiorAmarillo));
                mImageViewPantPrincipalBotonProblemaServicio.setVisibility(View.VISIBLE);

                // Drops any other queued copy and then clears the field, so a later 5010 reply or
                // onStart finds no pending timeout.
                mServiceTimeoutHandler.removeCallbacks(this); // Limpia registro de Handler
                mServiceTimeoutHandler = null;
            } catch (Exception e) {
                mLog.logError(mDebugTag, "mServiceTimeoutRunnable", e);
            }
        }
    };

    /**
     * Muestra un cuadro de diálogo que informa al usuario sobre la necesidad de habilitar
     * el acceso a las notificaciones para la aplicación. Ofrece opciones para ir a la configuración,
     * ver cómo hacerlo o cancelar.
     *
     * @param mensaje El mensaje a mostrar en el diálogo.
     * @param helpId  El identificador que se pasa a la ayuda.
     */
    private void showNotificationAccessDialog(String mensaje, String helpId) {
        // Shared by onStart, when access is missing, and by the service problem button; each
        // caller picks the message and the help id.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mensaje);

            // Botón positivo: Abrir la configuración de acceso a notificaciones
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // This action string is the value of
                        // Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, the system screen where
                        // the user grants listener access; NEW_TASK lets it open as its own task.
                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        mLog.logError(mDebugTag, "onClick-setPositiveButton", e);
                    }
                }
            });

            // Botón neutral: Ver cómo hacerlo
            builder.setNeutralButton(getString(R.string.txt_ver_como), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The help id chosen by the caller is passed unchanged to AppHelper; the
                        // two callers use different ids for "access disabled" and "access enabled
                        // but service silent".
                        mUtilPremium.openYoutubeVideo(helpId);
                    } catch (Exception e) {
                        mLog.logError(mDebugTag, "onClick-setNeutralButton", e);
                    }
                }
            });

            // Botón negativo: Cancelar
            builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                // Empty on purpose: AlertDialog dismisses itself when any button is pressed, so
                // cancelling needs no code.
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            // Usando el icono genérico de información del sistema
            builder.setIcon(android.R.drawable.ic_dialog_info);

            builder.show();
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onDestroy", e);
        }
    }

    /**
     * Registered as not exported in onCreate and unregistered in onDestroy, so it gets in-app
     * broadcasts only while this activity exists.
     */
    private BroadcastReceiver mNotificacionesGenerales = new BroadcastReceiver() {
        // Metodo para recibir las notificaciones internas (solo ocurre si la aplicación está abierta)
        @Override
        public void onReceive(Context context, Intent intentNotificacionesGenerales) {
            try {
                // A missing ACCION_FILTER extra defaults to 0, which matches no case, so the
                // intent is ignored.
                switch (intentNotificacionesGenerales.getIntExtra("ACCION_FILTER", 0)) {
                    // 5010 is treated as the service's answer to the 5000 query sent in onStart;
                    // removing the timeout keeps the top bar in its normal colour.
                    case 5010: {
                        if (mServiceTimeoutHandler != null) {
                            mServiceTimeoutHandler.removeCallbacks(mServiceTimeoutRunnable); // Limpia registro de Handler si existe
                            mServiceTimeoutHandler = null;
                        }
                        break;
                    }
                    // These three actions all refresh the unread dots; only the tab of the package
                    // in the mPaquete extra and this app's own tab are updated, and all other tabs
                    // keep their current dots.
                    case 5150:
                    case 5160:
                    case 5170: {
                        // Muestro cual de las pestañas tiene notificaciones nuevas
                        for (int i = 0; i < mTabPagerAdapter.mListMenuItems.size(); i++) {
                            String mPaquete = mTabPagerAdapter.mListMenuItems.get(i).getPackageName();

                            // This app's own tab is refreshed on every such broadcast, whichever
                            // package sent it, because loadTabs gives that tab a dot when any
                            // package has unread items.
                            if (mPaquete.equals(intentNotificacionesGenerales.getStringExtra("mPaquete")) || mPaquete.equals(getPackageName())) {
                                View mTabActualCustomViewGroup = mTabLayout.getTabAt(i).getCustomView();
                                View mNotificacionesNuevassColor = mTabActualCustomViewGroup.findViewById(R.id.viewPantPrincipalItemTabConNotificacionesNoLeidasColor);
                                View mNotificacionesNuevassBN = mTabActualCustomViewGroup.findViewById(R.id.viewPantPrincipalItemTabConNotificacionesNoLeidasBN);

                                // Con este metodo voy a setear si debo mostrar o no el indicador de texto no leido
                                if (new NotificationStore(getApplicationContext()).hasUnread(mPaquete)) {
                                    mNotificacionesNuevassColor.setVisibility(View.VISIBLE);
                                    mNotificacionesNuevassBN.setVisibility(View.VISIBLE);
                                } else {
                                    mNotificacionesNuevassColor.setVisibility(View.GONE);
                                    mNotificacionesNuevassBN.setVisibility(View.GONE);
                                }
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                mLog.logError(mDebugTag, "mNotificacionesGenerales", e);
            }
        }
    };

    /**
     * Rebuilds every tab from the stored selection. onCreate runs it, and so does onActivityResult
     * after the options or setup screen reports a change. Tabs whose package cannot be resolved
     * are skipped.
     */
    private void loadTabs() {
        try {
            // A fresh list replaces the old one, so tabs from a previous load never remain next to
            // the new ones.
            mTabPagerAdapter.mListMenuItems = new ArrayList<>();
            // The pager learns of the emptied list even if no app is added below, and it is back
            // on page 0 once the tabs are rebuilt.
            mTabPagerAdapter.notifyDataSetChanged();
            // The pager is back on page 0 once the tabs are rebuilt, so the stored index is reset
            // to match.
            mAppSeleccionadaActual = 0;

            Drawable mIconoColor;
            Drawable mIconoBN;
            ColorMatrix mColorMatrix;

            SelectedAppsStore mElementosAppsSeleccionadasHelper = new SelectedAppsStore(getApplicationContext());
            List<NotificationInfo> listaDeSeleccionadas = mElementosAppsSeleccionadasHelper.getSelectedApps();
            // The store is closed as soon as the list is read; the rest of the method works only
            // on the returned list.
            mElementosAppsSeleccionadasHelper.close();

            // Colores de las imagenes en blanco y negro
            mColorMatrix = new ColorMatrix();
            // Saturation 0 turns every icon colour to its grey value; this filter is applied to
            // the black-and-white copy shown for unselected tabs.
            mColorMatrix.setSaturation(0);
            ColorMatrixColorFilter mColorFilter = new ColorMatrixColorFilter(mColorMatrix);

            // Saco el listener del TabLayout para que la selección programática no dispare mi listener
            mTabLayout.setOnTabSelectedListener(null);

            // Aplicaciones con notificaciones nuevas
            List<String> listaPaquetesConNotificacionesNoLeidas = new NotificationStore(getApplicationContext()).getUnreadPackages();

            // Creo el item paquetes seleccionados
            PackageManager mPackageManager = getPackageManager();
            for (NotificationInfo mItemApp : listaDeSeleccionadas) {
                // Null entries are skipped instead of stopping the whole load.
                if (mItemApp != null) {
                    try {
                        // Throws PackageManager.NameNotFoundException for a package that is no
                        // longer installed; the catch below logs it and skips only that app, so
                        // the other tabs still load.
                        ApplicationInfo mAppI = mPackageManager.getApplicationInfo(mItemApp.getPackageName(), 0);
                        String mTxt = (String) mPackageManager.getApplicationLabel(mAppI);
                        if (mTxt != null) {
                            // Both icons are loaded separately and mutated, so the grey colour
                            // filter set on the second drawable cannot affect the colour one
                            // through shared drawable state.
                            mIconoColor = mPackageManager.getApplicationIcon(mAppI).mutate();
                            mIconoBN = mPackageManager.getApplicationIcon(mAppI).mutate();
                            mIconoBN.setColorFilter(mColorFilter);

                            if (mIconoColor != null) {
                                boolean mNotificacionesNuevas = false;
                                // Example: unread list ["a.b"]; this app's own tab gets a dot
                                // because the list is not empty, the tab for "a.b" gets one, and a
                                // tab for "c.d" does not.
                                if (mItemApp.getPackageName().equals(getPackageName())) {
                                    mNotificacionesNuevas = listaPaquetesConNotificacionesNoLeidas.size() > 0;
                                } else {
                                    mNotificacionesNuevas = listaPaquetesConNotificacionesNoLeidas.contains(mItemApp.getPackageName());
                                }
                                // Each tab gets its own PackageNotificationsFragment built for
                                // that package, plus the label, both icons and the initial unread
                                // flag.
                                mTabPagerAdapter.addTab(new AppTab(PackageNotificationsFragment.newInstance(mItemApp.getPackageName()), mItemApp.getPackageName(), mTxt, mIconoColor, mIconoBN, mNotificacionesNuevas));
                            }
                        }
                    } catch (Exception e) {
                        mLog.logError(mDebugTag, "onCreate-ApplicationInfo", e);
                    }
                }
            }

            // Asigno la vista personalizada de cada pestaña
            for (int i = 0; i < mTabPagerAdapter.mListMenuItems.size(); i++) {
                // The ViewPager creates one tab per adapter entry; this replaces each default tab
                // view with the adapter's layout, which holds the colour and black-and-white views
                // the listeners below switch.
                mTabLayout.getTabAt(i).setCustomView(mTabPagerAdapter.getTabView(i));
            }

            // Put back only after all tabs exist, so that onTabSelected now runs only for user or
            // pager changes.
            mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(final TabLayout.Tab tab) {
                    // The position is stored first, so toolbar actions target the new tab even if
                    // the view work below fails.
                    try {
                        // App seleccionada
                        mAppSeleccionadaActual = tab.getPosition();

                        View mTabActualCustomViewGroup = mTabLayout.getTabAt(tab.getPosition()).getCustomView();
                        CoordinatorLayout mTabCLColor = mTabActualCustomViewGroup.findViewById(R.id.coordinatorLayoutPantPrincipalItemTabColor);
                        CoordinatorLayout mTabCLBN = mTabActualCustomViewGroup.findViewById(R.id.coordinatorLayoutPantPrincipalItemTabBN);

                        // Muestro la imagen y el texto en colores
                        mTabCLColor.setVisibility(View.VISIBLE);
                        mTabCLBN.setVisibility(View.GONE);

                        // Animacion
                        Animation animacion = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animacion.setDuration(150);
                        mTabCLColor.startAnimation(animacion);
                    } catch (Exception e) {
                        mLog.logError(mDebugTag, "onCreate-onTabSelected", e);
                    }
                }

                @Override
                public void onTabUnselected(final TabLayout.Tab tab) {
                    // Runs for the tab being left, so the fragment fetched below is the one that
                    // owns the selection to clear.
                    try {
                        View mTabActualCustomViewGroup = mTabLayout.getTabAt(tab.getPosition()).getCustomView();
                        CoordinatorLayout mTabCLColor = mTabActualCustomViewGroup.findViewById(R.id.coordinatorLayoutPantPrincipalItemTabColor);
                        CoordinatorLayout mTabCLBN = mTabActualCustomViewGroup.findViewById(R.id.coordinatorLayoutPantPrincipalItemTabBN);

                        // Muestro la imagen y el texto en Blanco y negro
                        mTabCLColor.setVisibility(View.GONE);
                        mTabCLBN.setVisibility(View.VISIBLE);

                        // Animacion
                        Animation animacion = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animacion.setDuration(150);
                        mTabCLBN.startAnimation(animacion);

                        // Quito el descoger en el cambio de pestaña
                        if (mCantItemSeleccionados > 0) {
                            // Con el retraso puedo ver la animación
                            final PackageNotificationsFragment mFragment = (PackageNotificationsFragment) mTabPagerAdapter.getItem(tab.getPosition());
                            // The 150 ms delay matches the shrink animation, so the selection is
                            // cleared after the animation ends; the fragment reference is captured
                            // now because mAppSeleccionadaActual already points to the new tab.
                            mTabLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mFragment.onCancelarSeleccion();
                                    } catch (Exception e) {
                                        mLog.logError(mDebugTag, "onTabSelected-run", e);
                                    }
                                }
                            }, 150);
                        }
                    } catch (Exception e) {
                        mLog.logError(mDebugTag, "onCreate-onTabUnselected", e);
                    }
                }
            });
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onCargarTabs", e);
        }
    }

    /**
     * The market: scheme opens the store app when one is installed; without one, startActivity
     * throws ActivityNotFoundException and the same page opens through the web URL.
     */
    private void openRatingPage() {
        String packageName = getPackageName();
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            rateIntent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            // The fallback sits outside the try, so an error here goes up to the caller's catch in
            // the rating dialog.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(rateIntent);
        }
    }

    /**
     * Has no body; onCreate calls it just before it applies the stored night mode.
     */
    private void applyTheme() {
    }

    /**
     * onCreate calls this once mAdContainer is assigned. The container is made visible when
     * AppHelper allows ads, and the banner is then built inside it.
     */
    private void loadAds() {
        try {
            if (mUtilPremium.shouldShowAd(false)) {
                try {
                    if (!mAdLoaded) {
                        mAdLoaded = true;

                        // The container is shown before the ad loads and hidden again by
                        // onAdFailedToLoad, so a failed request leaves no empty space.
                        mAdContainer.setVisibility(View.VISIBLE);
                        // The completion listener is empty, so the banner request below is sent
                        // without waiting for initialization to finish.
                        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });

                        //// Anuncio chico
                        DisplayMetrics mDM = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(mDM);

                        AdView mAV = new AdView(this);
                        mAV.setAdUnitId(getString(R.string.id_admob_banner));
                        mAdContainer.addView(mAV);

                        AdRequest mAR = new AdRequest.Builder().build();
                        // The adaptive banner width is in dp: widthPixels / density, for example
                        // 1080 px at density 3.0 gives a width of 360. The size is set before
                        // loadAd because an AdView needs a size before it can load.
                        mAV.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (mDM.widthPixels / mDM.density)));
                        mAV.loadAd(mAR);

                        mAV.setAdListener(new AdListener() {
                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdClosed() {
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                try {
                                    // This is the only listener callback that does any work; the
                                    // ad occupies its container only after a successful load.
                                    mAdContainer.setVisibility(View.GONE);
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdOpened() {
                            }
                        });
                    }
                } catch (Exception e) {
                    mLog.logError(mDebugTag, "mAdContainer", e);
                }
            }
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onVerificarPremium", e);
        }
    }

    /**
     * Empty: purchases made while this screen is open are not handled here; handlePurchases runs
     * only from the subscription query in onCreate.
     */
    @Override
    public void onPurchasesUpdated(BillingResult pBillingResult, List<Purchase> list) {
    }

    /**
     * Called with the result of the subscription query. It sets bPremium when any purchase holding
     * the SKU "monthly_payment" is in the PURCHASED state. It always ends with savePurchaseState,
     * and with no match that call gets false and "".
     */
    private void handlePurchases(List<Purchase> purchases) {
        boolean bPremium = false;
        String sCompraId = "";
        try {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    // The SKU is trimmed before the comparison, so stray spaces around the id
                    // still match.
                    if (sku.trim().equals("monthly_payment")) {
                        switch (purchase.getPurchaseState()) {
                            case Purchase.PurchaseState.PURCHASED: {
                                // An empty order id gets a label built from the purchase time
                                // instead, for example time 12345 gives "Promo code: 12345";
                                // otherwise the label is "Order Id: " plus the id.
                                sCompraId = (purchase.getOrderId().trim().equals("")) ? "Promo code: " + purchase.getPurchaseTime() : "Order Id: " + purchase.getOrderId();

                                // Acknowledge purchase and grant entitlement to the user.
                                if (!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                    // Acknowledging here runs asynchronously, and bPremium is set
                                    // without waiting for the response; a non-OK code becomes an
                                    // analytics event, for example code 6 gives
                                    // "FBA_ERROR_VERIFICACION_6".
                                    mBillingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            try {
                                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                    logFirebaseError("FBA_ERROR_VERIFICACION_" + String.valueOf(billingResult.getResponseCode()));
                                                }
                                            } catch (Exception e) {
                                                mLog.logError(mDebugTag, "onAcknowledgePurchaseResponse", e);
                                            }
                                        }
                                    });
                                }

                                bPremium = true;
                                // This break leaves only the switch, so later SKUs and purchases
                                // are still scanned; a later PURCHASED match replaces sCompraId.
                                break;
                            }
                            // Unspecified and pending states grant nothing; they are only reported
                            // through logFirebaseError.
                            case Purchase.PurchaseState.UNSPECIFIED_STATE: {
                                logFirebaseError("FBA_ERROR_UNSPECIFIED_STATE");
                                break;
                            }
                            case Purchase.PurchaseState.PENDING: {
                                logFirebaseError("FBA_ERROR_VERIFICO_ESTADO_PENDIENTE");
                                break;
                            }
                        }
                    }
                }
            }
            savePurchaseState(bPremium, sCompraId);
        } catch (Exception e) {
            mLog.logError(mDebugTag, "", e);
        }
    }

    /**
     * Actualiza la barra superior del MainScreen según el número de elementos seleccionados.
     * Muestra/oculta iconos y cambia el texto en función de si hay selección activa.
     *
     * @param pCantidadDeItemSeleccionados Número de elementos seleccionados.
     */
    public void updateSelectionBar(int pCantidadDeItemSeleccionados, int pCantidadItemsEnListView, boolean pMostrarBotonFijar) {
        // The fragments' selection state reaches this activity only through this method; the
        // stored count and Fijar flag are read later by onBackPressed, onClick and
        // onTabUnselected.
        try {
            mCantItemSeleccionados = pCantidadDeItemSeleccionados;

            mMostrarBotonFijar = pMostrarBotonFijar; // Esto es usado en el botón fijar.

            TextView mTextViewPantPrincipalTextoBarra = findViewById(R.id.textViewPantPrincipalTextoBarra);
            ImageView mImageViewPantPrincipalBotonVolver = findViewById(R.id.imageViewPantPrincipalBotonVolver);
            ImageView mImageViewPantPrincipalBotonConfiguracion = findViewById(R.id.imageViewPantPrincipalBotonConfiguracion);
            ImageView mImageViewPantPrincipalBotonFijar = findViewById(R.id.imageViewPantPrincipalBotonFijar);
            ImageView mImageViewPantPrincipalBotonSeleccionarTodos = findViewById(R.id.imageViewPantPrincipalBotonSeleccionarTodos);
            ImageView mImageViewPantPrincipalBotonLimpiarChat = findViewById(R.id.imageViewPantPrincipalBotonLimpiarChat);
            ImageView mImageViewPantPrincipalBotonMasOpciones = findViewById(R.id.imageViewPantPrincipalBotonMasOpciones);

            // Count 0 restores the normal bar, with the app name and only the settings button
            // visible.
            if (mCantItemSeleccionados == 0) {
                mTextViewPantPrincipalTextoBarra.setText(getText(R.string.txt_nombre_aplicacion));

                mImageViewPantPrincipalBotonVolver.setVisibility(View.GONE);
                mImageViewPantPrincipalBotonConfiguracion.setVisibility(View.VISIBLE);
                mImageViewPantPrincipalBotonFijar.setVisibility(View.GONE);
                mImageViewPantPrincipalBotonSeleccionarTodos.setVisibility(View.GONE);
                mImageViewPantPrincipalBotonLimpiarChat.setVisibility(View.GONE);
                mImageViewPantPrincipalBotonMasOpciones.setVisibility(View.GONE);
            } else {
                mTextViewPantPrincipalTextoBarra.setText(String.valueOf(pCantidadDeItemSeleccionados));

                // The buttons are swapped only on entering selection mode, while settings is still
                // visible; for example, calls with 3 and then 4 only change the text and the Fijar
                // icon the second time.
                if (mImageViewPantPrincipalBotonConfiguracion.getVisibility() == View.VISIBLE) {
                    mImageViewPantPrincipalBotonVolver.setVisibility(View.VISIBLE);
                    mImageViewPantPrincipalBotonConfiguracion.setVisibility(View.GONE);
                    mImageViewPantPrincipalBotonFijar.setVisibility(View.VISIBLE);
                    mImageViewPantPrincipalBotonSeleccionarTodos.setVisibility(View.VISIBLE);
                    mImageViewPantPrincipalBotonLimpiarChat.setVisibility(View.VISIBLE);
                    mImageViewPantPrincipalBotonMasOpciones.setVisibility(View.VISIBLE);
                }

                if (mMostrarBotonFijar) { // En esta variable guarde el valor Fijar
                    mImageViewPantPrincipalBotonFijar.setImageResource(R.drawable.icono_fijar);
                } else {
                    mImageViewPantPrincipalBotonFijar.setImageResource(R.drawable.icono_fijar_sacar);
                }
            }
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onInformarCantidaItemSeleccionados", e);
        }
    }

    /**
     * Sends a SELECT_CONTENT analytics event with content type "FBA_TIPO_ERROR" and the given code
     * as item id, for example "FBA_ERROR_UNSPECIFIED_STATE".
     */
    protected void logFirebaseError(String pTipoError) {
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            Bundle mDataBundle = new Bundle();
            mDataBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "FBA_TIPO_ERROR");
            mDataBundle.putString(FirebaseAnalytics.Param.ITEM_ID, pTipoError);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, mDataBundle);
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onRegistrarErrorFB", e);
        }
    }

    /**
     * Writes the premium flag under key "22" and the purchase label under "21". With pStoredMode
     * false, key "20" decides what happens: if it is false, the Plus button is shown; if it is
     * true, the label already stored under "21" (default "N/N") is kept.
     */
    protected void savePurchaseState(boolean pStoredMode, String pPurchasedId) {
        try {
            boolean mServerCheck = false;
            if (!pStoredMode) {
                SharedPreferences mPreferencias = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                if (!mPreferencias.getBoolean("20", false)) {
                    mServerCheck = true;
                } else {
                    pPurchasedId = mPreferencias.getString("21", "N/N");
                }
            }

            // apply() writes asynchronously, so the values are in memory at once, but a failure to
            // reach disk is not reported here.
            SharedPreferences.Editor mEditorPreferencias = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
            mEditorPreferencias.putBoolean("22", pStoredMode);
            mEditorPreferencias.putString("21", pPurchasedId);
            mEditorPreferencias.apply();

            // Muestro el botón plus
            if (mServerCheck) {
                // The button is only shown here; onResume hides it again when
                // AppHelper.isPremiumUser is true.
                ImageView mImageViewPantPrincipalBotonPlus = findViewById(R.id.imageViewPantPrincipalBotonPlus);
                mImageViewPantPrincipalBotonPlus.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onCompraOkRegistrada", e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // In selection mode, back clears the current tab's selection instead of leaving the
            // screen.
            if (mCantItemSeleccionados > 0) {
                ((PackageNotificationsFragment) mTabPagerAdapter.getItem(mAppSeleccionadaActual)).onCancelarSeleccion();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onBackPressed", e);
        }
    }

    /**
     * Dispatches on the clicked view's id. Actions on selected items are forwarded to the fragment
     * of the tab at mAppSeleccionadaActual, and the other buttons open dialogs or activities.
     */
    public void onClick(final View pVistaClickeada) {
        try {
            switch (pVistaClickeada.getId()) {
                case R.id.imageViewPantPrincipalBotonVolver: { // Cuando están seleccionados
                    if (mCantItemSeleccionados > 0) {
                        ((PackageNotificationsFragment) mTabPagerAdapter.getItem(mAppSeleccionadaActual)).onCancelarSeleccion();
                    } else {
                        // Calls the parent's onBackPressed directly, so this class's override is
                        // not run a second time.
                        super.onBackPressed();
                    }
                    break;
                }
                case R.id.imageViewPantPrincipalBotonConfiguracion: {
                    final Intent mIntenConfiguracionAppSeleccionada = new Intent(this, OptionsActivity.class);
                    // Uses request code 2308, the same code as the SetupActivity launch in
                    // onStart, so onActivityResult reloads the tabs after either screen.
                    startActivityForResult(mIntenConfiguracionAppSeleccionada, 2308);
                    break;
                }
                case R.id.imageViewPantPrincipalBotonFijar: {
                    PackageNotificationsFragment mFragment = ((PackageNotificationsFragment) mTabPagerAdapter.getItem(mAppSeleccionadaActual));
                    if (mMostrarBotonFijar) {
                        mFragment.onFijarItemsSeleccionados();
                    } else {
                        mFragment.onDesfijarItemsSeleccionados();
                    }
                    break;
                }
                case R.id.imageViewPantPrincipalBotonSeleccionarTodos: {
                    ((PackageNotificationsFragment) mTabPagerAdapter.getItem(mAppSeleccionadaActual)).onSeleccionarTodo();
                    break;
                }
                // The popup is anchored to the clicked button, and each menu item forwards a
                // confirmation request for the selected items to the current fragment.
                case R.id.imageViewPantPrincipalBotonMasOpciones: {
                    final PopupMenu mPopupMenu = new PopupMenu(this, pVistaClickeada);
                    mPopupMenu.getMenuInflater().inflate(R.menu.menu_mas_opciones_pant_principal, mPopupMenu.getMenu());
                    mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem pMenuItem) {
                            try {
                                switch (pMenuItem.getItemId()) {
                                    case R.id.menu_chat_marchar_como_leidas: {
                                        ((PackageNotificationsFragment) mTabPagerAdapter.getItem(mAppSeleccionadaActual)).onPreguntarMarcarComoLeidosItemsSeleccionados();
                                        break;
                                    }
                                    case R.id.menu_chat_bloquear: {
                                        ((PackageNotificationsFragment) mTabPagerAdapter.getItem(mAppSeleccionadaActual)).onPreguntarBloquearItemsSeleccionados();
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                mLog.logError(mDebugTag, "onMenuItemClick", e);
                            }
                            // Returns true for every item, so the click counts as handled even for
                            // ids the switch ignores.
                            return true;
                        }
                    });
                    mPopupMenu.show();
                    break;
                }
                case R.id.imageViewPantPrincipalBotonLimpiarChat: {
                    ((PackageNotificationsFragment) mTabPagerAdapter.getItem(mAppSeleccionadaActual)).onLimpiarItemsSeleccionados();
                    break;
                }
                // Access is checked again at click time, because the user may have changed it
                // since onStart coloured the bar.
                case R.id.imageViewPantPrincipalBotonProblemaServicio: {
                    ComponentName mCNServicio = new ComponentName(getApplicationContext(), WLSN.class);

                    String mListaElementosActivosNS = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");
                    String mDialogText = "";
                    String mHelpId = "";

                    // The secure setting holds the enabled listeners' flattened component names,
                    // separated by colons; a null value, or one that does not contain this
                    // service's name, means access is not granted.
                    if (mListaElementosActivosNS == null || !mListaElementosActivosNS.contains(mCNServicio.flattenToString())) {
                        // Acceso a notificaciones no habilitado
                        mDialogText = getString(R.string.txt_servicio_notificaciones_deshabilitado_mensaje);
                        mHelpId = "oLWCoM6p2Pw";
                    } else {
                        // Acceso habilitado pero servicio inactivo
                        mDialogText = getString(R.string.txt_servicio_notificaciones_inactivo_mensaje);
                        mHelpId = "iEGOQxRt17s";
                    }
                    showNotificationAccessDialog(mDialogText, mHelpId);
                    break;
                }
                case R.id.imageViewPantPrincipalBotonPlus: {
                    Intent intent = new Intent(this, PlusPurchaseActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
            }
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onClick", e);
        }
    }

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        // Each block below has its own try, so a failure in one step (theme, layout, ads,
        // permission, billing) is logged and the later steps still run.
        super.onCreate(pSavedInstanceState);

        // Herramientas principales
        try {
            // Every later block logs through mLog and uses mUtilPremium; if building either one
            // fails, the user sees the message and the activity is finished.
            mLog = new ErrorLogger(getApplicationContext());
            mUtilPremium = new AppHelper(getApplicationContext());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            finish();
        }

        // Tema
        try {
            applyTheme();
            // Key "501" defaults to -1, which is AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; it is
            // set before setContentView so the layout inflates with the chosen mode.
            AppCompatDelegate.setDefaultNightMode(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("501", -1));
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onCreate-Tema", e);
        }

        // Pantalla principal
        try {
            setContentView(R.layout.pant_principal);

            // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver;
            // registration comes before loadTabs, so unread updates can arrive as soon as the tabs
            // exist.
            ContextCompat.registerReceiver(this, mNotificacionesGenerales, new IntentFilter("com.lumaticsoft.wimlow.FILTER_ACTIVITY"), ContextCompat.RECEIVER_NOT_EXPORTED);

            // Cargo las pestanas

            mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);
            ViewPager mViewPager = findViewById(R.id.viewPagerPantPrincipal);
            mViewPager.setAdapter(mTabPagerAdapter);
            mTabLayout = (TabLayout) findViewById(R.id.tabLayoutPantPrincipal);
            // Ties the tab strip to the pager, so the tabs are created from the adapter's entries.
            mTabLayout.setupWithViewPager(mViewPager);

            // Needs both mTabPagerAdapter and mTabLayout, so it must follow the two assignments
            // above.
            loadTabs();
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onCreate", e);
        }

        // Publicidad
        try {
            // mAdContainer must be assigned before loadAds, and onResume also reads it.
            mAdContainer = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantPrincipal); // Por si carga el banner
            loadAds();
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onCreate CargarAds", e);
        }

        // Permiso de Notificaciones para Android 13+
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on; the
            // answer is not acted on, since onRequestPermissionsResult only calls super.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2308);
                }
            }
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onCreate CargarAds", e);
        }

        // Gestión de compra
        try {
            // enablePendingPurchases lets the client return purchases in the PENDING state, which
            // handlePurchases reports without granting premium.
            mBillingClient = BillingClient.newBuilder(getApplicationContext())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // "subs" asks for subscriptions only, and the query is sent only once
                            // setup has succeeded.
                            mBillingClient.queryPurchasesAsync("subs", (queryPurchasesBillingResult, purchases) -> {
                                onQueryPurchases(queryPurchasesBillingResult, purchases);
                            });
                        }
                    } catch (Exception e) {
                        mLog.logError(mDebugTag, "onBillingSetupFinished", e);
                    }
                }

                // A null list skips handlePurchases entirely, so the stored premium state is left
                // as it was.
                private void onQueryPurchases(BillingResult pBillingResult, List purchases) {
                    if (purchases != null) {
                        try {
                            handlePurchases(purchases);
                        } catch (Exception e) {
                            mLog.logError(mDebugTag, "onQueryPurchasesResponse", e);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate; if onCreate failed before registering, the
        // exception is caught and logged.
        super.onDestroy();

        try {
            unregisterReceiver(mNotificacionesGenerales);
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onDestroy", e);
        }
    }

    /**
     * Request code 2308 covers both the options screen opened from the settings button and
     * SetupActivity opened on first start.
     */
    @Override public void onActivityResult(int pCodigoAccion, int pCodigoResultado, final Intent pDatos) {
        super.onActivityResult(pCodigoAccion, pCodigoResultado, pDatos);

        // Vuelvo de la selección de aplicaciones
        if (pCodigoAccion == 2308) {
            if (pCodigoResultado == RESULT_OK) {
                try {
                    // The extra defaults to true, so a RESULT_OK result without it still rebuilds
                    // the tabs.
                    if (pDatos.getBooleanExtra("mModifiqueApkSeleccionadas", true)) {
                        loadTabs();
                    }
                } catch (Exception e) {
                    mLog.logError(mDebugTag, "onActivityResult", e);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int pCodigoDeSolicitud, String[] pPermisos, int[] pResultadosDeConcesion) {
        // Only passes the result on to the parent class.
        super.onRequestPermissionsResult(pCodigoDeSolicitud, pPermisos, pResultadosDeConcesion);
    }

    /**
     * Runs after onStart on every return to the screen, so a premium change made in another
     * activity hides the ad container and the Plus button without restarting.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (!mUtilPremium.shouldShowAd(false)) {
                mAdContainer.setVisibility(View.GONE);
            }

            if (AppHelper.isPremiumUser(getApplicationContext())) {
                ImageView mImageViewPantPrincipalBotonPlus = findViewById(R.id.imageViewPantPrincipalBotonPlus);
                mImageViewPantPrincipalBotonPlus.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onDestroy", e);
        }
    }

    /**
     * Runs on every start. It decides whether to go to the terms or setup screens, checks the
     * notification service, and may show the rating dialog.
     */
    @Override protected void onStart() {
        super.onStart();

        try {
            SharedPreferences mPreferencias = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // Empezar con el tutorial si es primera vez
            if (mPreferencias.getBoolean("1000", false) == false) {
                Intent mIntentTutorial = new Intent(getApplicationContext(), TermsActivity.class);
                mIntentTutorial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntentTutorial);
                finish(); // Se cierra a sí misma
            } else {
                // La interfaz aplicaciones seleccionadas

                // Mostrar la selección de aplicaciones la primera vez
                if ((mPreferencias.getBoolean("2000", false) == false)) {
                    Intent mIntentConfiguracionAppSeleccionada = new Intent(this, SetupActivity.class);
                    startActivityForResult(mIntentConfiguracionAppSeleccionada, 2308);
                } else {
                    // Evento despues de la primera vez

                    // Tema
                    int mTemaActualDelSistema = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                    int mTemaAnterior = mPreferencias.getInt("500", 0);
                    if (mTemaAnterior != mTemaActualDelSistema) {
                        SharedPreferences.Editor mEditor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                        mEditor.putInt("500", mTemaActualDelSistema);
                        mEditor.apply();

                        // A stored 0 means no mode was saved yet, so the value is only recorded
                        // and the screen is not restarted.
                        if (mTemaAnterior != 0) {
                            Intent mIntentAbrirPantallaPrincipal = new Intent(getApplicationContext(), MainScreenActivity.class);
                            mIntentAbrirPantallaPrincipal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mIntentAbrirPantallaPrincipal);
                            overridePendingTransition(0, 0);
                        }
                    }

                    // Obtiene el ComponentName de tu WLSN
                    ImageView mImageViewPantPrincipalBotonProblemaServicio = findViewById(R.id.imageViewPantPrincipalBotonProblemaServicio);
                    View BarraSuperiorPant = findViewById(R.id.linearLayoutPantPrincipalBarraSuperior);
                    ComponentName mCNServicio = new ComponentName(getApplicationContext(), WLSN.class);

                    // Obtiene la lista de listeners de notificación habilitados
                    String mListaElementosActivosNS = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");

                    // The same membership test as the service problem button; without access, the
                    // bar turns red and the dialog opens right away.
                    if (mListaElementosActivosNS == null || !mListaElementosActivosNS.contains(mCNServicio.flattenToString())) {
                        // Acceso a notificaciones no habilitado
                        BarraSuperiorPant.setBackground(getDrawable(R.color.colorBarraSuperiorRojo));
                        mImageViewPantPrincipalBotonProblemaServicio.setVisibility(View.VISIBLE);

                        String mHelpId = "oLWCoM6p2Pw";
                        String mMensaje = getString(R.string.txt_servicio_notificaciones_deshabilitado_mensaje);
                        showNotificationAccessDialog(mMensaje, mHelpId);
                    } else {
                        // Acceso habilitado
                        if (mServiceTimeoutHandler != null) {
                            mServiceTimeoutHandler.removeCallbacks(mServiceTimeoutRunnable); // Limpia registro de Handler si existe
                            mServiceTimeoutHandler = null;
                        }
                        mServiceTimeoutHandler = new Handler();
                        // The service has one second to answer before the runnable turns the bar
                        // yellow.
                        mServiceTimeoutHandler.postDelayed(mServiceTimeoutRunnable, 1000);

                        // Consulto el estado del servicio
                        Intent intentEstadoServicio = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                        // setPackage limits delivery of the 5000 status query to receivers in this
                        // app.
                        intentEstadoServicio.setPackage(getPackageName());
                        intentEstadoServicio.putExtra("ACCION_FILTER", 5000);
                        sendBroadcast(intentEstadoServicio);

                        // The bar is reset to its normal colour at once; it changes later only if
                        // the timeout fires.
                        BarraSuperiorPant.setBackground(getDrawable(R.color.colorBarraSuperior));
                        mImageViewPantPrincipalBotonProblemaServicio.setVisibility(View.GONE);
                    }
                }

                // Calificación
                if (mPreferencias.getBoolean("7000", false) == false && mPreferencias.getInt("7010", 0) > 10) {
                    // Resetear cada vez que muestro el mensaje
                    SharedPreferences.Editor mEditor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                    mEditor.putInt("7010", 0);
                    mEditor.apply();

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.txt_mensaje_calificar));
                    builder.setPositiveButton(getString(R.string.txt_calificar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The store page opens first; key "7000" is then set so the dialog
                                // is not offered again.
                                openRatingPage();
                                SharedPreferences.Editor mEditor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                                mEditor.putBoolean("7000", true);
                                mEditor.apply();
                            } catch (Exception e) {
                                mLog.logError(mDebugTag, "onClick Calificar", e);
                            }
                        }
                    });
                    builder.setNeutralButton(getString(R.string.txt_mas_tarde), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.setNegativeButton(getString(R.string.txt_no_gracias), new DialogInterface.OnClickListener() {
                        // Key "7000" is set without opening anything, which turns the rating
                        // prompt off for good.
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                SharedPreferences.Editor mEditor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                                // No quiero volver a mostrar el mensaje
                                mEditor.putBoolean("7000", true);
                                mEditor.apply();
                            } catch (Exception e) {
                                mLog.logError(mDebugTag, "onClick NoGracias", e);
                            }
                        }
                    });
                    // Usando el icono genérico de información del sistema
                    builder.setIcon(android.R.drawable.ic_dialog_info).show();
                }
            }
        } catch (Exception e) {
            mLog.logError(mDebugTag, "onCreate-CargaInicial", e);
        }
    }
}
