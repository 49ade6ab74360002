/*
 * Screen that sells a subscription through Google Play Billing and grants a ten-hour trial after
 * an AdMob interstitial has been watched, with a banner ad shown underneath. onCreate registers a
 * broadcast receiver, connects the billing client and starts both ad loads. Once billing connects,
 * existing subscriptions and in-app purchases go through handlePurchases, which acknowledges them
 * when needed and records them through savePurchase. User messages are never shown directly:
 * sendAlertMessage broadcasts them, and messageReceiver turns them into dialogs. The ad flags are
 * shared between the click handler, the back press and the ad callbacks.
 */
package app.notifications;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lumaticsoft.wimlow.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlusPurchaseActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private ErrorLogger logger;
    private com.android.billingclient.api.BillingClient billingClient;
    private String tag = "PantCompraPlus";
    private AppHelper premiumChecker;
    /**
     * Guards loadBannerAd so that only one banner is created; it is cleared again when the banner
     * fails to load.
     */
    private boolean bannerLoading = false;
    /**
     * Set while an interstitial request is pending or a loaded ad is waiting to be shown; cleared
     * on load failure or once the ad is shown, which allows another load.
     */
    private boolean interstitialLoading = false;
    private FrameLayout adContainer;
    private InterstitialAd interstitialAd;
    /**
     * True only between a successful load and the ad being shown; every caller checks it before
     * calling show on interstitialAd.
     */
    private boolean interstitialReady = false;
    /**
     * Set when the user asks for the trial. It makes an ad that loads later show at once, and it
     * makes closing the ad grant the trial instead of finishing the screen.
     */
    private boolean showAdWhenLoaded = false;
    /**
     * Records that the last load failed, so a trial request reports the error at once instead of
     * waiting.
     */
    private boolean interstitialFailed = false;
    /**
     * Spinner shown while the user waits for the trial ad; either load callback dismisses it.
     */
    private ProgressDialog waitDialog;
    /**
     * Order text for the purchase being handled; it is written before acknowledgement and read
     * when the acknowledgement answers.
     */
    private String orderInfo = "";

    /**
     * Receives the broadcasts sent by sendAlertMessage. Only action 6000 is handled: it shows the
     * message, and finishes the screen on OK if the flag asks for it. A missing action extra
     * defaults to 0 and is ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int mAccion;
                mAccion = intent.getIntExtra("ACCION_FILTER", 0);

                if (mAccion == 6000) {
                    showAlertDialog(intent.getStringExtra("mMensaje"), intent.getBooleanExtra("mBanderaCerrar", false));
                }
            } catch (Exception e) {
                logger.logError(tag, "mNotificacionesGenerales", e);
            }
        }
    };

    /**
     * Result of the SKU details query started by the buy button. Code 0 (OK) starts the billing
     * flow, code 1 (user canceled) returns silently, and any other code is sent to analytics and
     * shown to the user. For example, code 2 with debug text "x" shows "Problem: 2x", because
     * nothing separates the two.
     */
    private void launchPurchase(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
        try {
            if (billingResult == null) {
                logErrorToAnalytics("FBA_ERROR_RESULT_NULL_SKUDETAILS_RESPONSE");
                sendAlertMessage("Problem: null mBillingResult onSkuDetailsResponse", false);
                return;
            }

            int mResponse = billingResult.getResponseCode();
            String mDebugMessage = billingResult.getDebugMessage();

            switch (mResponse) {
                case 1:
                    // Compra cancelada por el usuario
                    return;
                case 0:
                    if ((skuDetailsList != null)) {
                        // The loop body ends in break, so only the first SKU opens a billing flow;
                        // an empty list launches nothing and returns silently.
                        for (com.android.billingclient.api.SkuDetails skuDetails : skuDetailsList) {
                            com.android.billingclient.api.BillingFlowParams flowParams = com.android.billingclient.api.BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                            billingClient.launchBillingFlow(this, flowParams);
                            // Solo se lanza la compra del primer producto
                            break;
                        }

                        return;
                    } else {
                        logErrorToAnalytics("FBA_ERROR_LIST_SKU_DETAILS_NULL");
                        sendAlertMessage("Problem: null mListSkuDetails onSkuDetailsResponse", false);
                        return;
                    }
                default:
                    logErrorToAnalytics("FBA_ERROR_BILLING_" + String.valueOf(mResponse));
                    sendAlertMessage("Problem: " + String.valueOf(mResponse) + mDebugMessage, false);
            }
        } catch (Exception e) {
            logger.logError(tag, "onSkuDetailsResponse", e);
        }

    }

    /**
     * Carga el banner
     */
    private void loadBannerAd() {
        try {
            // The interstitial load is started first, whether or not the banner is already set up,
            // so the trial ad can be ready before the user taps for it.
            loadInterstitialAd();

            if (!bannerLoading) {
                bannerLoading = true;
                // The container is shown before the request is made; only a load failure hides it
                // again.
                adContainer.setVisibility(View.VISIBLE);

                // Inicializo AdMob
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                // Filled with the default display's metrics, which are used below to turn the
                // pixel width into dp.
                DisplayMetrics display = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(display);

                AdView mAdView = new AdView(this);
                mAdView.setAdUnitId(getString(R.string.id_admob_banner));

                adContainer.addView(mAdView);

                final AdRequest adRequest = new AdRequest.Builder().build();
                //ANCHO DINAMICO
                float width = (int) (display.widthPixels / display.density);

                // width is the screen width in dp, truncated to an int; for example, 1080 px at
                // density 2.625 gives 411.43, truncated to 411. The anchored adaptive size is
                // chosen for that width in the current orientation.
                AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) width);

                mAdView.setAdSize(adSize);
                mAdView.loadAd(adRequest);

                // Only onAdFailedToLoad does anything: it clears bannerLoading and hides the
                // container. The other callbacks are empty.
                mAdView.setAdListener(new AdListener() {

                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdFailedToLoad(final LoadAdError adError) {
                        try {
                            // Si hay un error se oculta el espacio del banner
                            bannerLoading = false;
                            adContainer.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
            logger.logError(tag, "onVerificarPremium", e);
        }
    }

    /**
     * Carga el intersticial
     */
    private void loadInterstitialAd() {
        try {
            // A second request is skipped while one is pending or while a loaded ad has not been
            // shown yet.
            if (!interstitialLoading) {
                interstitialLoading = true;
                InterstitialAd.load(this, getString(R.string.id_admob_intersticial), new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                try {
                                    // Handle the error
                                    interstitialLoading = false;
                                    interstitialReady = false;
                                    interstitialFailed = true;

                                    // If the user is already waiting for the trial ad, the spinner
                                    // is closed and the failure message is sent; the message goes
                                    // out only if the dialog was still showing.
                                    if (showAdWhenLoaded) {
                                        // Ocultar el diálogo de espera si es necesario
                                        if (waitDialog != null && waitDialog.isShowing()) {
                                            waitDialog.dismiss();
                                            sendAlertMessage(getString(R.string.txt_admob_error_carga_aviso), false);
                                        }
                                    }

                                    // The load failure is also logged as a Firebase Analytics
                                    // select_content event, alongside the events from
                                    // logErrorToAnalytics.
                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

                                    Bundle b = new Bundle();
                                    b.putString(FirebaseAnalytics.Param.ITEM_ID, "Err_Carga_Intert");
                                    b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PantComp");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
                                } catch (Exception e) {
                                    logger.logError(tag, "onAdFailedToLoad", e);
                                }
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd interstitial) {
                                // interstitialAd stays null until
                                // an ad is loaded.
                                try {
                                    // Stores the ad and marks it ready for the trial button, the
                                    // back image and the back press.
                                    interstitialAd = interstitial;
                                    interstitialReady = true;
                                    interstitialFailed = false;

                                    // A trial request made before the ad arrived is handled here:
                                    // the ad is shown right away and the spinner closed.
                                    if (showAdWhenLoaded) {
                                        interstitialAd.show(PlusPurchaseActivity.this);

                                        if (waitDialog != null && waitDialog.isShowing()) {
                                            waitDialog.dismiss();
                                        }
                                    }

                                    // The content callback is attached to each newly loaded ad and
                                    // decides what happens after the ad is shown and closed.
                                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Called when fullscreen content is dismissed.
                                            try {
                                                // Closing the ad after a trial request grants the
                                                // trial; closing it in any other case finishes the
                                                // screen.
                                                if (showAdWhenLoaded) {
                                                    SharedPreferences mAppPreferences;
                                                    mAppPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                                                    SharedPreferences.Editor mEditor = mAppPreferences.edit();
                                                    // Stores the current time plus 36,000,000 ms (10 ×
                                                    // 3,600,000 ms, which is ten hours); for example,
                                                    // granting at 12:00 stores the timestamp for 22:00.
                                                    Calendar mCalendar = Calendar.getInstance();
                                                    // Prueba de 10 horas
                                                    mEditor.putLong("10000", mCalendar.getTime().getTime() + 36000000L);
                                                    // apply saves asynchronously and reports no failure.
                                                    mEditor.apply();

                                                    // The confirmation is given 10 as its hours
                                                    // argument, and its OK button closes the screen.
                                                    sendAlertMessage(getString(R.string.txt_probar_plus_ok, String.valueOf(10)), true);

                                                } else {
                                                    finish();
                                                }
                                            } catch (Exception e) {
                                                logger.logError(tag, "onAdDismissedFullScreenContent", e);
                                            }
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            // Called when fullscreen content failed to show.
                                            //NO USADO
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Once shown, the ad object is dropped and both flags
                                            // are cleared; an interstitial can be shown only once,
                                            // and no new load is started here.
                                            interstitialAd = null;
                                            interstitialLoading = false;
                                            interstitialReady = false;
                                        }
                                    });
                                } catch (Exception e) {
                                    logger.logError(tag, "onAdLoaded", e);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            logger.logError(tag, "onVerificarPremium", e);
        }
    }

    /**
     * Envia un mensaje al gestor para mostrar un aviso al usuario
     */
    private void sendAlertMessage(String mensaje, boolean mBanderaCerrar) {
        try {
            // setPackage restricts delivery to this app, where messageReceiver listens for the
            // same action. The dialog therefore appears on the main thread after this method
            // returns, not during the call.
            Intent mMessage = new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY");
            mMessage.setPackage(getPackageName());

            mMessage.putExtra("ACCION_FILTER", 6000);
            mMessage.putExtra("mMensaje", mensaje);
            mMessage.putExtra("mBanderaCerrar", mBanderaCerrar);

            sendBroadcast(mMessage);
        } catch (Exception e) {
            logger.logError(tag, "onEnvioFilterAlert", e);
        }
    }

    /**
     * Muestra un alert
     */
    private void showAlertDialog(String msg, final boolean closeOnOk) {
        try {
            // The dialog cannot be cancelled, so the user must press OK; when closeOnOk is true,
            // that press finishes the activity.
            AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
            mDialog.setMessage(msg);
            mDialog.setCancelable(false);
            mDialog.setPositiveButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                if (closeOnOk) {
                                    // Cierro la pantalla segun si me indican.
                                    finish();
                                }
                            } catch (Exception e) {
                                logger.logError(tag, "onMuestroAlert-cerrar", e);
                            }
                        }
                    });

            mDialog.setIcon(android.R.drawable.ic_dialog_info).show();
        } catch (Exception e) {
            logger.logError(tag, "onMuestroAlert", e);
        }
    }

    /**
     * Verifica y registra las compras de Plus
     */
    private void handlePurchases(List<Purchase> purchases) {
        // Only the two SKU strings checked below are handled, compared after trimming; any other
        // SKU in the same purchase is ignored.
        try {
            String mSku;
            int mPurchaseState;
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    mSku = sku.trim();

                    if (mSku.equals("wimlow_plus") || mSku.equals("monthly_payment")) {
                        mPurchaseState = purchase.getPurchaseState();
                        // State 0 (unspecified) is reported as an error, 1 (purchased) is
                        // acknowledged if needed and then saved, and 2 (pending) tells the user
                        // and closes the screen on OK. Any other value does nothing.
                        switch (mPurchaseState) {
                            case 0:
                                logErrorToAnalytics("FBA_ERROR_UNSPECIFIED_STATE");
                                sendAlertMessage("Problem: PurchaseState.UNSPECIFIED_STATE", false);
                                break;
                            case 1:
                                // An empty order id is described as a promo code followed by the
                                // purchase time in milliseconds; otherwise the order id is used.
                                // For example, an empty id with time 1700000000000 gives "Promo
                                // code: 1700000000000".
                                orderInfo = purchase.getOrderId().trim().equals("") ? "Promo code: " + purchase.getPurchaseTime() : "Order Id: " + purchase.getOrderId();
                                // Reconozco la compra
                                if (!purchase.isAcknowledged()) {
                                    // An unacknowledged purchase is saved only after the billing
                                    // library confirms the acknowledgement with code 0; an already
                                    // acknowledged purchase is saved straight away.
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
                                            try {
                                                if (billingResult.getResponseCode() == 0) {
                                                    // sku is the enhanced-for variable, which is
                                                    // effectively final, so the callback can capture it.
                                                    savePurchase(sku, orderInfo);
                                                } else {
                                                    logErrorToAnalytics("FBA_ERROR_VERIFICACION_" + String.valueOf(billingResult.getResponseCode()));
                                                    sendAlertMessage("Problem validation billing: " + billingResult.getDebugMessage(), false);

                                                }
                                            } catch (Exception e) {
                                                logger.logError(tag, "onAcknowledgePurchaseResponse", e);
                                            }

                                        }
                                    });
                                } else {
                                    savePurchase(sku, orderInfo);
                                }

                                break;
                            case 2:
                                // Pending purchases are not saved here; the user only gets a
                                // message.
                                logErrorToAnalytics("FBA_ERROR_VERIFICO_ESTADO_PENDIENTE");
                                sendAlertMessage(getString(R.string.txt_compra_con_estado_pendiente), true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.logError(tag, "", e);
        }

    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
        try {
            String mMessage = "";

            if (billingResult == null) {
                //No podemos obtener nada aqui
                logErrorToAnalytics("FBA_ERROR_RESULT_NULL");
                mMessage = "Problem: null BillingResult";
                sendAlertMessage(mMessage, false);
            } else {
                switch (billingResult.getResponseCode()) {
                    case 5:
                        mMessage = "Problem: Developer error";
                        logErrorToAnalytics("FBA_TIPO_ERROR_DEVELOP");
                        sendAlertMessage(mMessage, false);
                        return;
                    case 7:
                        //Este es el error cuando el usuario repite la compra
                        mMessage = "Problem: The user already owns this item";
                        logErrorToAnalytics("FBA_TIPO_ERROR_DOBLE_CPR");
                        sendAlertMessage(mMessage, false);
                        return;
                    case 0:

                        if (purchases != null) {
                            handlePurchases(purchases);
                        } else {
                            logErrorToAnalytics("FBA_ERROR_RESULT_LIST_NULL");
                            mMessage = "Problem: null purchase list";
                            sendAlertMessage(mMessage, false);
                        }
                        break;
                    default:
                        return;
                }
            }
        } catch (Exception e) {
            logger.logError(tag, "onPurchasesUpdated", e);
        }
    }

    /**
     * Sets one of two boolean preference keys, depending on which of the two SKUs was bought, and
     * stores the order text. It then sends the success message, whose OK button closes the screen.
     * The orderInfo parameter shadows the field of the same name.
     */
    protected void savePurchase(String itemSku, String orderInfo) {
        try {
            SharedPreferences mAppPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mAppPreferences.edit();
            mEditor.putBoolean(itemSku.trim().equals("wimlow_plus") ? "20" : "22", true);
            mEditor.putString("21", orderInfo);
            mEditor.apply();

            sendAlertMessage(getString(R.string.txt_pasar_plus_ok), true);
        } catch (Exception e) {
            logger.logError(tag, "onCompraOkRegistrada", e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // A ready interstitial is shown only when AppHelper says ads apply;
            // super.onBackPressed then runs whether or not an ad was shown.
            AppHelper mAppHelper = new AppHelper(getApplicationContext());
            //mostrar ADS solo si no tiene premium
            if (mAppHelper.shouldShowAd(true)) {
                if (interstitialReady) {
                    interstitialAd.show(this);
                }
            }
        } catch (Exception e) {
            logger.logError(tag, "onBackPressed", e);
        }

        super.onBackPressed();
    }

    public void onClick(View v) {
        try {
            // Handles three views by id: the back image shows an optional ad and finishes, the buy
            // text queries the subscription details, and the try text starts the trial ad.
            switch (v.getId()) {
                case R.id.imageViewPantComprarPlusVolver:
                    AppHelper mAppHelper = new AppHelper(getApplicationContext());
                    //mostrar ADS solo si no tiene premium
                    if (mAppHelper.shouldShowAd(true)) {
                        if (interstitialReady) {
                            interstitialAd.show(this);
                        }
                    }

                    // finish runs right after show, so the screen closes behind the ad.
                    finish();
                    break;
                case R.id.textViewPantComprarPlusComprar:
                    List<String> skuList = new ArrayList<>();
                    skuList.add("monthly_payment");
                    com.android.billingclient.api.SkuDetailsParams.Builder builder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
                    builder.setSkusList(skuList).setType("subs");
                    // The query runs asynchronously, and its result goes to launchPurchase, which
                    // opens the flow for the first SKU returned.
                    billingClient.querySkuDetailsAsync(builder.build(), (billingResult, skuDetailsList) -> PlusPurchaseActivity.this.launchPurchase(billingResult, skuDetailsList));
                    break;
                case R.id.textViewPantComprarPlusProbar:
                    // Set before the branches, so closing the ad grants the trial whether it is
                    // shown now or by the load callback later.
                    showAdWhenLoaded = true;

                    // There are three outcomes: a ready ad is shown now, an earlier load failure
                    // is reported, or a cancelable spinner replaces waitDialog until a load
                    // callback dismisses it.
                    if (interstitialReady) {
                        interstitialAd.show(this);
                    } else {
                        if (interstitialFailed) {
                            sendAlertMessage(getString(R.string.txt_admob_error_carga_aviso), false);
                        } else {
                            // Mostrar un diálogo de espera
                            waitDialog = ProgressDialog.show(this, null, getString(R.string.txt_cargando) + "...", true, true, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                // El usuario ha cancelado el diálogo de espera
                                }
                            });
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            logger.logError(tag, "onClick", e);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            // The logger is created first because every catch block below uses it; if its creation
            // fails, the stack trace is only printed.
            logger = new ErrorLogger(getApplicationContext());
            premiumChecker = new AppHelper(getApplicationContext());
        }catch (Exception e){
            // Si aparece un error, lo imprimo en el log
            e.printStackTrace();
        }

        //------------------------------------------------------------------------------------------ onCreate
        try {
            // The layout is set before any view lookup, and the receiver is registered before
            // billing or the ads can send it a message.
            setContentView(R.layout.pant_compra_plus);
            // On Android 13 (API level 33) or higher, we must explicitly state whether this broadcast
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // receiver is exported
                registerReceiver(messageReceiver, new IntentFilter("com.lumaticsoft.wimlow.FILTER_ACTIVITY"), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(messageReceiver, new IntentFilter("com.lumaticsoft.wimlow.FILTER_ACTIVITY"));
            }

            // The activity itself receives purchase updates, and enablePendingPurchases allows
            // pending purchases to arrive, which handlePurchases handles as state 2.
            billingClient = com.android.billingclient.api.BillingClient.newBuilder(this.getApplicationContext())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                    try {
                        // After a successful connection, subscriptions and in-app purchases are
                        // both queried, so an existing purchase is acknowledged if needed and
                        // saved again, which also shows the success dialog.
                        if (billingResult.getResponseCode() == 0) {
                            // The BillingClient is ready. You can query purchases here.
                            billingClient.queryPurchasesAsync("subs", (billingResult1,list) -> onQueryPurchasesResponse(billingResult1,list));

                            billingClient.queryPurchasesAsync("inapp", (billingResult12,list2) -> onQueryPurchasesResponse(billingResult12,list2));
                        }
                    } catch (Exception e) {
                        logger.logError(tag, "onBillingSetupFinished", e);
                    }

                }

                @Override
                public void onBillingServiceDisconnected() {
                }

                // Any non-null list is processed whatever the result code; an empty list does
                // nothing.
                private void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                    //CARGO SI HAY PLAN YA COMPRADO
                    if (purchases != null) {
                        try {
                            handlePurchases(purchases);
                        } catch (Exception e) {
                            logger.logError(tag, "onQueryPurchasesResponse", e);
                        }
                    }
                }
            });

            // Prepares a spinner that cannot be cancelled; the trial button replaces this instance
            // with a cancelable one from ProgressDialog.show.
            waitDialog = new ProgressDialog(this);
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } catch (Exception e) {
            logger.logError(tag, "onCreate", e);
        }

        //-------------------------------------------------------------------------- onCreate CargarAds
        try {
            // The container must be found before loadBannerAd, which shows it, adds the banner and
            // may hide it again.
            adContainer = findViewById(R.id.frameLayoutAdViewPantCompraPlus);
            this.loadBannerAd();
        } catch (Exception e) {
            logger.logError(tag, "onCreate CargarAds", e);
        }
    }

    @Override
    protected void onDestroy() {
        //Método que se invoca cuando se destruye la pantalla
        super.onDestroy();

        try {
            // Closes the billing connection and removes the receiver; if unregisterReceiver throws
            // because the receiver was never registered, the catch logs it.
            if (billingClient != null) {
                billingClient.endConnection();
            }
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            logger.logError(tag, "onDestroy", e);
        }
    }

    protected void logErrorToAnalytics(String errcomp) {
        // Logs a select_content event with content type FBA_TIPO_ERROR and the given code as item
        // id, for example FBA_ERROR_BILLING_2 from launchPurchase.
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "FBA_TIPO_ERROR");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, errcomp);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
        } catch (Exception e) {
            logger.logError(tag, "onRegistrarErrorFB", e);
        }
    }
}
