/*
 * Shows the launchable apps on the device in a reorderable, checkable list and saves the checked
 * ones, in list order, to a SelectedAppsStore. A background task fills allApps in three passes:
 * first the stored selected packages (checked), then installed packages from a fixed default list,
 * then every other launcher package sorted by display name. The filter box rebuilds filteredApps
 * and the adapter rows, while row taps and drags update allApps and set the modified flag. Leaving
 * the screen through the back key, the back image or destruction runs guardarCambios. It rewrites
 * the store, broadcasts a notice, sets the result and may show an interstitial ad requested in
 * onCreate.
 */
package app.notifications;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lumaticsoft.wimlow.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppSelectionActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Tag passed with every errorLogger call in this class.
     */
    private String mTag = "PantOpcionesAplicacionesSeleccionadas";
    private ErrorLogger errorLogger;
    /**
     * The field has the same name as its type, so inside this class a call such as
     * AppHelper.shouldShowAd resolves to this instance, because Java prefers a variable over a
     * type when a simple name could be either.
     */
    private AppHelper AppHelper;
    /**
     * Built and configured in onCreate, then replaced by the dialog that LoadAppsTask.onPreExecute
     * shows, which is the one later updated and dismissed.
     */
    private ProgressDialog loadingDialog;

    /**
     * Stays true until LoadAppsTask.onPostExecute finishes, and while true onClick ignores every
     * view, so the back image cannot save a half-loaded list.
     */
    private boolean isStarting = true;
    /**
     * Set by a row tap or a drag; only when true does guardarCambios rewrite the store and send
     * the broadcast, and its value is also returned in the result intent.
     */
    private boolean mModifiqueApkSeleccionadas = false;
    /**
     * Set by the first guardarCambios call and never cleared, so the back key followed by
     * onDestroy saves only once.
     */
    private boolean saving = false;

    /**
     * Read once in onCreate for the stored package names and written in guardarCambios, which
     * closes it after rewriting.
     */
    private SelectedAppsStore mAplicacionesSeleccionadas;

    /**
     * Stored package names in stored order; the load task lists them first and excludes them from
     * the other two passes.
     */
    private List<String> mListaAplicacionesSeleccionadas = new ArrayList<>();

    /**
     * Master list in display order; its order and selected flags are exactly what guardarCambios
     * writes out.
     */
    private ArrayList<AppEntry> allApps = new ArrayList<>();
    /**
     * Rows matching the current filter; onTextChanged replaces this list with a new one on each
     * change.
     */
    private ArrayList<AppEntry> filteredApps = new ArrayList<>();

    private AppListAdapter listAdapter;

    private EditText editTextAplicacionesFiltro;

    private InterstitialAd _InterstitialAd;
    private boolean _InterstitialCargando = false;
    private boolean _InterstitialCargo = false;

    /**
     * Saves allApps to the store once per activity; the ad block below sits outside the saving
     * check, so it is reached on every call but shows only when a loaded ad is waiting.
     */
    private void guardarCambios() {
        try {
            if (!saving) {
                saving = true;

                if (mModifiqueApkSeleccionadas) {
                    // Uses the same monitor as the back-image branch of onClick, which also wraps
                    // this call.
                    synchronized (this) {
                        // Clearing first means the store ends up holding exactly the checked rows,
                        // so an unchecked package disappears from it.
                        mAplicacionesSeleccionadas.clearApps();

                        // Codes count only checked rows in allApps order, so with rows 0 and 2
                        // checked and row 1 not, they get codes 0 and 1.
                        int cont = 0;
                        for (AppEntry ad : allApps) {
                            if (ad.selected) {
                                NotificationInfo nota = new NotificationInfo();
                                nota.setPackageName(ad.packageName);
                                nota.setLabel(ad.label);
                                nota.setCode(cont);
                                mAplicacionesSeleccionadas.addApp(nota);
                                cont++;
                            }
                        }
                        // Closed before the broadcast, so the write is finished when the receiver
                        // is told.
                        mAplicacionesSeleccionadas.close();

                        Intent serviceIntent = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                        serviceIntent.putExtra("ACCION_FILTER", 5050);
                        sendBroadcast(serviceIntent);
                    }
                }

                // A result is set even when nothing changed, with the flag false, so the caller
                // can tell a plain visit from an edit.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("mModifiqueApkSeleccionadas", mModifiqueApkSeleccionadas);

                setResult(RESULT_OK, returnIntent);
            }

        } catch (Exception e) {
            errorLogger.logError(mTag, "onModificarOpcionesAlTerminar", e);
        }

        try {
            if (AppHelper.shouldShowAd(true)) {
                if (_InterstitialCargo) {
                    _InterstitialAd.show(AppSelectionActivity.this);
                }
            }
        } catch (Exception e) {
            errorLogger.logError(mTag, "onModificarOpcionesAlTerminar Interstitial", e);
        }
    }

    /**
     * Starts at most one request. _InterstitialCargando stays true until onAdFailedToLoad or
     * onAdShowedFullScreenContent clears it, so later calls do nothing while a request is pending
     * or a loaded one has not been shown.
     */
    private void onVerificarCargoPublicidad() {
        try {
            if (!_InterstitialCargando) {
                if (AppHelper.shouldShowAd(true)) {
                    _InterstitialCargando = true;

                    // Requests an ad for the unit id kept in string resources; the callbacks below
                    // run later and update the shared flags.
                    InterstitialAd.load(AppSelectionActivity.this, getString(R.string.id_admob_intersticial), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            try {
                                _InterstitialCargando = false;
                                _InterstitialCargo = false;

                                // Records the load failure as an analytics select-content event.
                                FirebaseAnalytics mFirebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(getApplicationContext());
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Err_Carga_Intert");
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AplicSelec");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            } catch (Exception e) {
                                errorLogger.logError(mTag, "onAdFailedToLoad", e);
                            }
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            try {
                                // _InterstitialCargo gates the show(...) call in guardarCambios.
                                // It is set only here and cleared in onAdFailedToLoad and
                                // onAdShowedFullScreenContent.
                                _InterstitialAd = interstitialAd;
                                _InterstitialCargo = true;
                                // Only onAdShowedFullScreenContent resets state; dismissing or
                                // failing to show leaves the three fields as they are.
                                _InterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        _InterstitialAd = null;
                                        _InterstitialCargando = false;
                                        _InterstitialCargo = false;
                                    }
                                });

                            } catch (Exception e) {
                                errorLogger.logError(mTag, "onAdLoaded", e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            errorLogger.logError(mTag, "onVerificarCargoPublicidad", e);
        }
    }

    /**
     * Saves before super.onBackPressed ends the activity; the later onDestroy call then finds
     * saving already true.
     */
    @Override
    public void onBackPressed() {
        try {
            guardarCambios();
        } catch (Exception e) {
            errorLogger.logError(mTag, "onBackPressed", e);
        }

        super.onBackPressed();
    }

    /**
     * Handles three view ids; nothing happens until loading has ended, and any exception is logged
     * rather than thrown.
     */
    public void onClick(View view) {
        try {
        if (!isStarting) {
            switch (view.getId()) {

                    // Saves and then finishes in one synchronized block, holding the same monitor
                    // that guardarCambios takes.
                    case R.id.imageViewPantOpcionesAplicVolver:
                        synchronized (this) {
                            guardarCambios();
                            this.finish();
                        }
                        break;

                case R.id.textViewPantOpcionesAplicSelecListaFiltroLimpiar:

                    // Hides the keyboard of whichever view has focus before clearing, because
                    // getCurrentFocus may return null.
                    View vFoco = this.getCurrentFocus();
                    if (vFoco != null) {
                        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(vFoco.getWindowToken(), 0);
                    }

                    // Emptying the text fires onTextChanged, which restores the full list and the
                    // default title.
                    editTextAplicacionesFiltro.setText("");
                    break;

                // Asks for confirmation before opening a mail app to request that an app be added
                // to the list.
                case R.id.imageViewPantOpcionesAplicAgregar:
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.txt_aplicaciones_aviso_agregar));
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                SharedPreferences preferences = AppSelectionActivity.this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                                // Status letter for the subject: N by default, C if preference
                                // "20" is true, S if preference "22" is true; S wins when both are
                                // set.
                                String cargo = "N";
                                if (preferences.getBoolean(String.valueOf(20), false))
                                    cargo = "C";
                                if (preferences.getBoolean(String.valueOf(22), false))
                                    cargo = "S";

                                // Used for the subject, which reads like "Name - 1.4.12-N" for
                                // versionName 1.4 and versionCode 12.
                                PackageInfo infContext = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                                Intent correo = new Intent(Intent.ACTION_SENDTO);

                                correo.setData(Uri.parse("mailto:"));
                                correo.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appfilter.example"});
                                correo.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_nombre_aplicacion) + " - " + infContext.versionName + "." + infContext.versionCode + "-" + cargo);
                                correo.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_aplicaciones_solicitud_agregar));
                                // Starts the mail activity only when one resolves, so a device
                                // without a mail app just gets no action.
                                if (correo.resolveActivity(getPackageManager()) != null) {
                                    startActivity(correo);
                                }
                            } catch (Exception e) {
                                errorLogger.logError(mTag, "onClick Calificar", e);
                            }
                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setIcon(android.R.drawable.ic_dialog_info).show();
                    break;
                }
            }
        } catch (Exception e) {
            errorLogger.logError(mTag, "onCreate", e);
        }
    }

    /**
     * Order matters: helpers, store, layout, selected names, filter watcher, then the load task,
     * which reads the selected names, and finally the ad preload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            errorLogger = new ErrorLogger(getApplicationContext());
            AppHelper = new AppHelper(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
        }

        try {
            mAplicacionesSeleccionadas = new SelectedAppsStore(getApplicationContext());
        } catch (Exception e) {
            if (errorLogger != null) {
                errorLogger.logError(mTag, "onCreate-mAplicacionesSeleccionadas", e);
            } else {
                AppHelper.showToast("Error al crear mAplicacionesSeleccionadas. " + e.getMessage());
            }
        }

        try {
            setContentView(R.layout.pant_opciones_aplicaciones_selecionadas);

            // This configured dialog is not the one shown while loading, because LoadAppsTask
            // reassigns the field.
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // Read before the task starts, because doInBackground iterates this list on another
            // thread.
            mListaAplicacionesSeleccionadas = mAplicacionesSeleccionadas.getPackageNames();

            editTextAplicacionesFiltro = findViewById(R.id.editTextPantOpcionesAplicSelecListaFiltro);
            editTextAplicacionesFiltro.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Rebuilds filteredApps from allApps: an empty text keeps every row, otherwise it
                // keeps rows whose label contains the text ignoring case, so "ma" matches "Gmail".
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        String textoTituloTxt = "";

                        TextView textViewPantOpcionesAplicTitulo = findViewById(R.id.textViewPantOpcionesAplicTitulo);

                        filteredApps = new ArrayList<>();

                        if (s.toString().length() == 0) {
                            filteredApps.addAll(allApps);
                            textoTituloTxt = getString(R.string.txt_seleccionar_aplicaciones);
                        } else {
                            for (AppEntry ad : allApps) {
                                if (ad.label.toUpperCase().contains(s.toString().toUpperCase())) {
                                    filteredApps.add(ad);
                                }
                            }
                            textoTituloTxt = getString(R.string.txt_filtro) + ": " + s.toString();
                        }
                        textViewPantOpcionesAplicTitulo.setText(textoTituloTxt);
                        // Before loading ends listAdapter is null, so only the title changes;
                        // afterwards the rows are copied into the adapter's own list and all rows
                        // are rebound, which also toggles the drag handles.
                        if (listAdapter != null) {
                            listAdapter.items.clear();
                            listAdapter.items.addAll(filteredApps);

                            listAdapter.notifyDataSetChanged();
                        }

                    } catch (Exception e) {
                        errorLogger.logError(mTag, "onTextChanged", e);
                    }
                }
            });

            // Runs on a background thread; the list appears only after onPostExecute.
            new LoadAppsTask().execute();

            // Requests the interstitial now so it may be ready when guardarCambios runs.
            onVerificarCargoPublicidad();

        } catch (Exception e) {
            errorLogger.logError(mTag, "onCreate", e);
        }
    }

    /**
     * A second guardarCambios call here does not save again because of the saving flag, but it
     * still reaches the ad check.
     */
    @Override
    public void onDestroy() {
        try {
            guardarCambios();
        } catch (Exception e) {
            errorLogger.logError(mTag, "onBackPressed", e);
        }

        super.onDestroy();
    }

    /**
     * Fills allApps off the main thread, shows a count in the loading dialog and builds the list
     * when done; cancelling the dialog stops it and closes the screen.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadAppsTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            try {
                // Cancel in the dialog both cancels the task and finishes the activity, since
                // onCancelled does nothing.
                loadingDialog = ProgressDialog.show(AppSelectionActivity.this, null, getString(R.string.txt_cargando) + "...", true, true, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                        AppSelectionActivity.this.finish();
                    }
                });
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Builds allApps in three passes; cont is the position stored in each entry and
                // vCont is the running total shown in the dialog.
                PackageManager manager = getPackageManager();

                int vCont, cont;
                String vAppy, vAppyAnt;
                ApplicationInfo vAppliInfo;
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // One ResolveInfo per launcher activity, so a package with several launcher
                // activities appears several times in vListaPaquetes.
                List<ResolveInfo> pkgAppsList = manager.queryIntentActivities(mainIntent, 0);
                List<ApplicationInfo> vListaPaquetes = new ArrayList<>(0);

                vCont = 0;
                for (ResolveInfo ri : pkgAppsList) {
                    vAppliInfo = manager.getApplicationInfo(ri.activityInfo.packageName, PackageManager.GET_META_DATA);

                    vListaPaquetes.add(vAppliInfo);

                    vCont++;
                    // vCont keeps growing through all three passes, so the dialog shows a total
                    // across them rather than a count per pass.
                    publishProgress(vCont);
                    if (this.isCancelled()) {
                        break;
                    }
                }

                // Sorts by display name so the third pass adds rows alphabetically, and a repeated
                // package can sit next to itself.
                Collections.sort(vListaPaquetes, new ApplicationInfo.DisplayNameComparator(manager));

                cont = 0;
                ApplicationInfo vApliInfo;
                // First pass: stored packages in stored order, checked. A package that is no
                // longer installed makes getApplicationInfo throw, stays null and is skipped, so
                // the next save drops it.
                for (String vAppName : mListaAplicacionesSeleccionadas) {
                    vApliInfo = null;
                    try {
                        vApliInfo = manager.getApplicationInfo(vAppName, 0);
                    } catch (Exception ex) {
                    }

                    try {
                        if (vApliInfo != null) {
                            String vNombre = (String) manager.getApplicationLabel(vApliInfo);
                            // This package gets a suffix from string resources after its label.
                            if (vAppName.equals("com.lumaticsoft.wimlow"))
                                vNombre = vNombre + " (" + getString(R.string.txt_aplicaciones_seleccionadas) + ")";

                            // mutate gives this row its own drawable state instead of one shared
                            // with other users of the same icon.
                            allApps.add(new AppEntry(vAppName, vNombre, manager.getApplicationIcon(vApliInfo).mutate(), cont, true));
                            cont += 1;

                            vCont++;
                            publishProgress(vCont);
                        }
                    } catch (Exception e) {
                        errorLogger.logError(mTag, "CargoAplicaciones-AppSelec", e);
                    }
                }

                // Second pass: installed packages from a fixed list, unchecked, placed after the
                // selected ones and before the alphabetical rest.
                List<String> vListaAplicNoIncluir = new ArrayList<>();
                // Package names separated by colons; split turns them into list entries.
                String vListaxdefecto = "com.lumaticsoft.wimlow:com.google.android.apps.plus:com.whatsapp:com.whatsapp.w4b:com.cchl.status.downloader.saver:com.facebook.orca:com.facebook.mlite:org.telegram.messenger:org.thunderdog.challegram:com.viber.voip:com.google.android.talk:jp.naver.line.android:com.google.android.apps.messaging:com.textra:org.thoughtcrime.securesms:com.tencent.mm:com.skype.raider:com.twitter.android:com.facebook.katana:com.facebook.lite:com.tumblr:com.linkedin.android:com.snapchat.android:com.tencent.mobileqq:com.google.android.apps.fireball:com.instagram.android:com.reddit.frontpage:com.imo.android.imoim:com.imo.android.imoimhd:com.imo.android.imoimlite:com.microsoft.teams:im.thebot.messenger:us.zoom.videomeetings:com.zhiliaoapp.musically:com.zhiliaoapp.musically.go";

                vListaAplicNoIncluir.addAll(Arrays.asList(vListaxdefecto.split(":")));

                for (String item : vListaAplicNoIncluir) {
                    // Skips packages already added as selected; uninstalled ones fall through with
                    // a null info and are not added.
                    if (!mListaAplicacionesSeleccionadas.contains(item)) {
                        vAppliInfo = null;
                        try {
                            vAppliInfo = manager.getApplicationInfo(item, 0);
                        } catch (Exception ex) {
                        }
                        try {
                            if (vAppliInfo != null) {
                                String vNombre = (String) manager.getApplicationLabel(vAppliInfo);
                                if (item.equals("com.lumaticsoft.wimlow"))
                                    vNombre = vNombre + " (" + getString(R.string.txt_aplicaciones_seleccionadas) + ")";

                                allApps.add(new AppEntry(item, vNombre, manager.getApplicationIcon(vAppliInfo).mutate(), cont, false));
                                cont += 1;

                                vCont++;
                                publishProgress(vCont);
                            }
                        } catch (Exception e) {
                            errorLogger.logError(mTag, "CargoAplicaciones-App", e);
                        }
                    }
                }

                // Third pass: cont restarts at 0, so position values repeat across passes, while
                // vCont carries on.
                cont = 0;
                vAppyAnt = "";
                int vCantidadAppy = vListaPaquetes.size();

                for (int ivAppy = 0; ivAppy < vCantidadAppy; ivAppy++) {
                    vAppliInfo = vListaPaquetes.get(ivAppy);
                    try {
                        vAppy = vAppliInfo.packageName;
                        if (vAppy != null) {
                            // Skips the selected packages and a package equal to the previous one in the sorted list
                            if (!vListaAplicNoIncluir.contains(vAppy) && !mListaAplicacionesSeleccionadas.contains(vAppy) && !vAppyAnt.trim().equals(vAppy.trim())) {
                                String vNombre = (String) manager.getApplicationLabel(vAppliInfo);
                                if (vNombre != null) {
                                    Drawable icon = manager.getApplicationIcon(vAppliInfo);
                                    // Falls back to the app's round launcher icon when none is
                                    // returned.
                                    if (icon == null)
                                        icon = getResources().getDrawable(R.mipmap.ic_launcher_round);
                                    allApps.add(new AppEntry(vAppy, vNombre, icon, cont, false));
                                    cont += 1;

                                    vCont++;
                                    publishProgress(vCont);

                                    // Checks cancellation after each added row so a cancelled load
                                    // stops quickly.
                                    if (this.isCancelled()) {
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        errorLogger.logError(mTag, "CargoAplicaciones-AppNo", e);
                        // Skipping the vAppyAnt update means the next entry is compared with the
                        // last entry that did not fail.
                        continue;
                    }

                    if (this.isCancelled()) {
                        break;
                    }
                    // Remembers this package so an adjacent repeat is dropped on the next
                    // iteration.
                    vAppyAnt = vAppy;
                }

            } catch (Exception ignored) {
                // An error ends loading with whatever rows were added so far; the result is true
                // unless the task was cancelled.
                return !this.isCancelled();
            }

            return !this.isCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            try {
                loadingDialog.setMessage(getString(R.string.txt_cargando_aplicaciones) + " " + (progress[0]));
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    try {

                        // Appends all rows to filteredApps, which the adapter constructor copies
                        // into its own list.
                        filteredApps.addAll(allApps);

                        listAdapter = new AppListAdapter(filteredApps);
                        RecyclerView recyclerView = findViewById(R.id.recyclerViewPantOpcionesAplicSelecLista);
                        recyclerView.setLayoutManager(new LinearLayoutManager(AppSelectionActivity.this));

                        // The adapter is the ReorderListener, so drag moves reported by the
                        // callback reach onItemMoved.
                        OrderTouchCallback callback = new OrderTouchCallback(listAdapter, getApplicationContext());
                        androidx.recyclerview.widget.ItemTouchHelper touchHelper = new androidx.recyclerview.widget.ItemTouchHelper(callback);

                        // Set before any row is bound, because both touch listeners call
                        // touchHelper.startDrag.
                        listAdapter.setItemTouchHelper(touchHelper);

                        recyclerView.setAdapter(listAdapter);

                        touchHelper.attachToRecyclerView(recyclerView);

                    } catch (Exception e) {
                        errorLogger.logError(mTag, "onPostExecute", e);
                    }
                }

                loadingDialog.dismiss();
                // Cleared last so onClick stays blocked until the list and touch helper are in
                // place.
                isStarting = false;
            } catch (Exception e) {
                errorLogger.logError(mTag, "onPostExecute result", e);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }


    /**
     * Shows its own copy of the rows in items and reports taps and drags back into allApps and the
     * modified flag.
     */
    private class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> implements OrderTouchCallback.ReorderListener {
        /**
         * Owned by the adapter; onTextChanged refills it instead of replacing it.
         */
        private final List<AppEntry> items = new ArrayList<>();
        private androidx.recyclerview.widget.ItemTouchHelper touchHelper;

        public AppListAdapter(ArrayList<AppEntry> vLista) {
            try {
                items.addAll(vLista);

            } catch (Exception e) {
                errorLogger.logError(mTag, "RecyclerListAdapter", e);
            }
        }

        @Override
        public AppListAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppListAdapter.AppViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.pant_opciones_aplicaciones_selecionadas_item, parent, false)
            );
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(final AppViewHolder holder, int position) {
            try {
                holder.appIcon.setImageDrawable(items.get(position).icon);
                holder.appLabel.setText(items.get(position).label);
                holder.selectCheckBox.setChecked(items.get(position).selected);

                // Returns false so the row's click listener still gets the tap after a drag may
                // have started.
                holder.appIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            // Dragging is allowed only while the filter is empty. onItemMoved
                            // swaps allApps at the same indices as items, which is valid only when
                            // both lists hold the same rows in the same order.
                            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                                    && editTextAplicacionesFiltro.getText().toString().equals("")) {
                                    touchHelper.startDrag(holder);
                            }
                        } catch (Exception e) {
                            errorLogger.logError(mTag, "onBindViewHolder-onTouch", e);
                        }
                        return false;
                    }
                });

                // The handle shows only when the filter is empty, matching the icon's drag check.
                if (editTextAplicacionesFiltro.getText().toString().equals("")) {
                    holder.dragHandle.setVisibility(View.VISIBLE);
                    holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            try {
                                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                    touchHelper.startDrag(holder);
                                }
                            } catch (Exception e) {
                                errorLogger.logError(mTag, "onBindViewHolder-onTouch", e);
                            }
                            return false;
                        }
                    });

                } else {
                    holder.dragHandle.setVisibility(View.GONE);
                }

                // Uses getAdapterPosition at click time rather than the bound position, because
                // drags move rows without rebinding them.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            // Flips the selection of the row shown and redraws it so the checkbox
                            // follows.
                            items.get(holder.getAdapterPosition()).selected = !items.get(holder.getAdapterPosition()).selected;
                            notifyItemChanged(holder.getAdapterPosition());
                            mModifiqueApkSeleccionadas = true;

                            // Copies the new flag into allApps by package name, because while
                            // filtered the same row sits at a different index there; only the
                            // first match is updated.
                            for (int ivAppy = 0; ivAppy < allApps.size(); ivAppy++) {
                                AppEntry ad = allApps.get(ivAppy);
                                if (ad.packageName.equals(items.get(holder.getAdapterPosition()).packageName)) {
                                    ad.selected = items.get(holder.getAdapterPosition()).selected;

                                    allApps.set(ivAppy, ad);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            errorLogger.logError(mTag, "onBindViewHolder-onItemClick", e);
                        }
                    }
                });
            } catch (Exception e) {
                errorLogger.logError(mTag, "onBindViewHolder", e);
            }
        }

        @Override
        public int getItemCount() {
            // Guards a null list, giving 0 rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onDragFinished(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        }

        @Override
        public void onItemSwiped(int position) {

        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            try {
                Collections.swap(items, fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);

                Collections.swap(allApps, fromPosition, toPosition);

                mModifiqueApkSeleccionadas = true;
            } catch (Exception e) {
                errorLogger.logError(mTag, "onViewMoved", e);
            }
        }

        /**
         * Must be called before rows are touched, since both drag listeners use this field.
         */
        public void setItemTouchHelper(androidx.recyclerview.widget.ItemTouchHelper touchHelper) {
            this.touchHelper = touchHelper;
        }


        /**
         * Looks up the four child views once per inflated row so binding does not search the view
         * tree again.
         */
        public class AppViewHolder extends RecyclerView.ViewHolder {
            public final ImageView dragHandle;
            public final ImageView appIcon;
            public final TextView appLabel;
            public final CheckBox selectCheckBox;

            public AppViewHolder(View itemView) {
                super(itemView);
                dragHandle = itemView.findViewById(R.id.imageViewPantOpcionesAplicSelecListaArrastrar);
                appIcon = itemView.findViewById(R.id.imageViewPantOpcionesAplicSelecLista);
                appLabel = itemView.findViewById(R.id.textViewPantOpcionesAplicSelecLista);
                selectCheckBox = itemView.findViewById(R.id.checkBoxPantOpcionesAplicSelecLista);
            }
        }
    }
}
