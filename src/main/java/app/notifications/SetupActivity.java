/*
 * A six-step setup wizard on a single screen, driven by the step field. updateStepView redraws the
 * screen for the current step, and the left, right and action buttons and Back move between steps.
 * Step 3 checks notification-listener access and flashes a highlight image through two
 * self-rescheduling runnables sharing one Handler. Step 4 shows a reorderable checklist of
 * installed messaging apps that loadMessagingApps builds from SelectedAppsStore and a fixed
 * package list. Every exit path runs sendResultOnce, which calls applyFilterChanges to write the
 * checked apps back to the store, broadcasts the change and sets the activity result. A first
 * launch also writes default preferences and preselects installed messengers before the list is
 * built.
 */
package app.notifications;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetupActivity extends AppCompatActivity {

    /**
     * step is the wizard page being shown; onCreate sets it to 1 and the buttons keep it between 1
     * and 6 while the activity stays open. blinkCount counts how often the highlight image was
     * shown and is never reset, so after its third showing the image stays visible with no further
     * hiding.
     */
    private int step = 0, blinkCount = 0;

    private FrameLayout adContainer;
    /**
     * resultSent makes sendResultOnce act only once. appsModified means the adapter list must be
     * written to the store; once true, nothing sets it back to false. adsLoaded stops a second
     * banner from being added unless a load fails.
     */
    private boolean resultSent = false, appsModified = false, adsLoaded = false;
    /**
     * Tag passed with every logger.logError call in this activity.
     */
    private String TAG = "PantInicioConfiguracion";

    private RecyclerView recyclerView;

    private ErrorLogger logger;

    private AppHelper premiumManager;

    /**
     * Holds the Handler of the pending blink runnable, or null when none is pending.
     * updateStepView cancels both runnables on it and clears it on every redraw.
     */
    private Handler handler;

    /**
     * Null until loadMessagingApps runs. Its items are read directly by applyFilterChanges and by
     * the step 4 right-button check.
     */
    private AppSelectionAdapter appAdapter;

    /**
     * Called from the step 4 right button when no app other than this one is checked. The OK
     * button has an empty listener, so it only dismisses the dialog and the wizard stays on step
     * 4.
     */
    private void showSelectAppDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(SetupActivity.this);
            builder.setMessage(getString(R.string.txt_selecciar_aplicacion));
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.show();
        } catch (Exception e) {
            logger.logError(TAG, "onAvisoSeleccionarAplicacion", e);
        }
    }

    /**
     * Builds a fresh adapter each time it is called, so checks and moves in the previous adapter
     * are lost unless applyFilterChanges saved them first. For that reason the step 4 action
     * button saves before opening the other screen that leads back here. Saved packages come
     * first, all checked, in store order. Then come installed packages from the fixed list that
     * are not saved, unchecked. i numbers the entries 0, 1, 2 in display order.
     */
    private void loadMessagingApps() {
        ArrayList<AppEntry> apps = new ArrayList<>();

        try {
            PackageManager pm = getPackageManager();

            int i = 0;

            Context context = getApplicationContext();
            SelectedAppsStore selectedAppsStore = new SelectedAppsStore(context);

            List<String> pkgSelec = selectedAppsStore.getPackageNames();

            selectedAppsStore.close();

            // Already selected apps first, in their saved order
            for (String pkgAppSelec : pkgSelec) {
                ApplicationInfo appSelec = null;

                // getApplicationInfo throws when the package is not installed. The empty catch
                // leaves appSelec null, so saved but uninstalled packages are skipped without
                // logging.
                try {
                    appSelec = pm.getApplicationInfo(pkgAppSelec, 0);
                } catch (Exception e) {
                }
                try {
                    if (appSelec != null) {
                        String label = (String)pm.getApplicationLabel(appSelec);

                        // Only this hard-coded package gets the extra suffix on its label. The
                        // same check is repeated for the second loop.
                        if (pkgAppSelec.equals("com.lumaticsoft.wimlow"))
                            label = label + " (" + getString(R.string.txt_aplicaciones_seleccionadas) + ")";

                        Drawable icon = pm.getApplicationIcon(appSelec);

                        // mutate gives this icon its own drawable state, so later changes to one
                        // row's icon do not affect other holders of the same drawable.
                        icon = icon.mutate();

                        // The trailing true marks the entry as checked, because it came from the
                        // saved selection.
                        apps.add(new AppEntry(pkgAppSelec, label, icon, i, true));

                        i++;
                    }
                } catch (Exception error) {
                    logger.logError(TAG, "onCargarAplicacionesMensajeria-AppSelec", error);
                }
            }

            // Then the known messaging apps that are installed but not selected
            String[] app = "com.lumaticsoft.wimlow:com.google.android.apps.plus:com.whatsapp:com.whatsapp.w4b:com.cchl.status.downloader.saver:com.facebook.orca:com.facebook.mlite:org.telegram.messenger:org.thunderdog.challegram:com.viber.voip:com.google.android.talk:jp.naver.line.android:com.google.android.apps.messaging:com.textra:org.thoughtcrime.securesms:com.tencent.mm:com.skype.raider:com.twitter.android:com.facebook.katana:com.facebook.lite:com.tumblr:com.linkedin.android:com.snapchat.android:com.tencent.mobileqq:com.google.android.apps.fireball:com.instagram.android:com.reddit.frontpage:com.imo.android.imoim:com.imo.android.imoimhd:com.imo.android.imoimlite:com.microsoft.teams:im.thebot.messenger:us.zoom.videomeetings:com.zhiliaoapp.musically:com.zhiliaoapp.musically.go".split(":");
            for (String pkgApp : app) {

                ApplicationInfo appInfo = null;

                // Skips every saved package, including uninstalled ones already dropped above, so
                // no package appears twice.
                if (!pkgSelec.contains(pkgApp)) {

                    try {
                        appInfo = pm.getApplicationInfo(pkgApp, 0);
                    } catch (Exception e) {
                    }
                    try {
                        if (appInfo != null) {

                            boolean selecionada = false;

                            // This app's own package is pre-checked only when apps is still empty
                            // here. Example: nothing is saved and no earlier installed entry was
                            // added, so the entry is added checked. appsModified is then set so
                            // the selection is written when the wizard saves.
                            if (pkgApp.equals(getApplicationContext().getPackageName())) {
                                if (apps.size() == 0) {
                                    appsModified = true;
                                    selecionada = true;
                                }
                            }

                            String label = (String)pm.getApplicationLabel(appInfo);

                            if (pkgApp.equals("com.lumaticsoft.wimlow"))
                                label = label + " (" + getString(R.string.txt_aplicaciones_seleccionadas) + ")";

                            Drawable icon = pm.getApplicationIcon(appInfo);

                            icon = icon.mutate();

                            apps.add(new AppEntry(pkgApp, label, icon, i, selecionada));

                            i++;
                        }
                    } catch (Exception error) {
                        logger.logError(TAG, "onCargarAplicacionesMensajeria-App", error);
                    }
                }
            }
        } catch (Exception error) {
            logger.logError(TAG, "onCargarAplicacionesMensajeria", error);
        }

        // Kept in its own try so the list still shows whatever entries were gathered before a
        // failure. The touch helper is given to the adapter before rows bind, because the row
        // touch listeners call startDrag on it.
        try {
            appAdapter = new AppSelectionAdapter(apps);

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            OrderTouchCallback callback = new OrderTouchCallback(appAdapter, getApplicationContext());
            ItemTouchHelper touch = new ItemTouchHelper(callback);

            appAdapter.setItemTouchHelper(touch);
            recyclerView.setAdapter(appAdapter);
            touch.attachToRecyclerView(recyclerView);
        } catch (Exception error) {
            logger.logError(TAG, "onCargarAplicacionesMensajeria-mRecyclerView", error);
        }
    }

    /**
     * Keeps its own list of entries. Its order is the display order and also the order
     * applyFilterChanges writes. It implements ReorderListener so that OrderTouchCallback can
     * report drag moves back to it.
     */
    private class AppSelectionAdapter extends RecyclerView.Adapter<AppSelectionAdapter.AppViewHolder> implements OrderTouchCallback.ReorderListener {

        /**
         * Null until setItemTouchHelper runs. startDrag in the row listeners relies on it being
         * set.
         */
        private ItemTouchHelper touchHelper;

        public class AppViewHolder extends RecyclerView.ViewHolder {

            public final View background;
            public final ImageView iconView;
            public final ImageView dragHandle;
            public final TextView labelView;
            public final CheckBox checkBox;

            public AppViewHolder(View itemView) {
                super(itemView);
                background = itemView.findViewById(R.id.viewPantOpcionesAplicSelecListaFondo70);
                dragHandle = itemView.findViewById(R.id.imageViewPantOpcionesAplicSelecListaArrastrar);
                iconView = itemView.findViewById(R.id.imageViewPantOpcionesAplicSelecLista);
                labelView = itemView.findViewById(R.id.textViewPantOpcionesAplicSelecLista);
                checkBox = itemView.findViewById(R.id.checkBoxPantOpcionesAplicSelecLista);
            }
        }

        /**
         * The working model. Clicks flip selected on entries, and drags swap their positions.
         */
        private final List<AppEntry> items = new ArrayList<>();

        public AppSelectionAdapter(ArrayList<AppEntry> apps) {
            try {
                items.addAll(apps);
            } catch (Exception error) {
                logger.logError(TAG, "RecyclerListAdapter", error);
            }
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.pant_opciones_aplicaciones_selecionadas_item, parent, false);
            return new AppViewHolder(view);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            try {
                holder.background.setVisibility(View.GONE);
                holder.iconView.setImageDrawable(items.get(position).icon);
                holder.labelView.setText(items.get(position).label);
                holder.labelView.setTextColor(Color.WHITE);
                holder.checkBox.setChecked(items.get(position).selected);

                // A press on the icon starts a drag at once. Returning false leaves the event
                // unconsumed, so the row click can still fire.
                holder.iconView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                touchHelper.startDrag(holder);
                            }
                        } catch (Exception error) {
                            logger.logError(TAG, "onBindViewHolder-onTouch", error);
                        }

                        return false; // Permitir que otros eventos pasen (como clicks normales)
                    }
                });

                // The drag handle is tinted white and behaves exactly like the icon: a press
                // begins a drag.
                holder.dragHandle.setColorFilter(Color.WHITE);
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                touchHelper.startDrag(holder);
                            }
                        } catch (Exception error) {
                            logger.logError(TAG, "onBindViewHolder-onTouch", error);
                        }

                        return false; // Permitir que otros eventos pasen (como clicks normales)
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Uses getAdapterPosition rather than the bound position, which can be
                            // stale after drags. Example: a row bound at 2 and dragged to 0
                            // toggles entry 0. notifyItemChanged rebinds the row so the checkbox
                            // shows the new value.
                            items.get(holder.getAdapterPosition()).selected = !items.get(holder.getAdapterPosition()).selected;
                            notifyItemChanged(holder.getAdapterPosition());
                            appsModified = true;
                        } catch (Exception error) {
                            logger.logError(TAG, "onBindViewHolder-onItemClick", error);
                        }
                    }
                });
            } catch (Exception error) {
                logger.logError(TAG, "onBindViewHolder", error);
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public void setItemTouchHelper(ItemTouchHelper helper) {
            this.touchHelper = helper;
        }

        @Override
        public void onDragFinished(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        }

        @Override
        public void onItemMoved(int fromPos, int toPos) {
            try {
                // Exchanges the two entries and animates the move. Example: fromPos 3 and toPos 2
                // swaps those rows. appsModified makes the new order persist.
                Collections.swap(items, fromPos, toPos);
                notifyItemMoved(fromPos, toPos);
                appsModified = true;
            } catch (Exception error) {
                logger.logError(TAG, "onViewMoved", error);
            }
        }

        @Override
        public void onItemSwiped(int position) {
        }
    }

    /**
     * Synchronized and guarded by resultSent, so the first exit path that runs decides the result:
     * left button or Back at step 1, passing step 6, or onDestroy. It saves the selection before
     * building the result intent, so the extra reports whether this visit changed it.
     */
    private synchronized void sendResultOnce() {
        try {
            if (!resultSent) {
                resultSent = true;

                applyFilterChanges();

                Intent intent = new Intent();
                intent.putExtra("mModifiqueApkSeleccionadas", appsModified);

                setResult(RESULT_OK, intent);
            }
        } catch (Exception error) {
            logger.logError(TAG, "onModificarOpcionesAlTerminar", error);
        }
    }

    /**
     * Does nothing unless appsModified. Otherwise it clears the store and re-adds only the checked
     * entries, in list order, with codes counting from 0. Example: A checked, B unchecked, C
     * checked gives A code 0 and C code 1. Because appsModified is never cleared, every later call
     * rewrites the store and broadcasts again.
     */
    private synchronized void applyFilterChanges() {
        try {
            if (appsModified) {

                Context context = getApplicationContext();
                SelectedAppsStore selectedAppsStore = new SelectedAppsStore(context);

                selectedAppsStore.clearApps();

                int i = 0;

                for (AppEntry app : appAdapter.items) {
                    if (app.selected) {
                        NotificationInfo notificationInfo = new NotificationInfo();
                        notificationInfo.setPackageName(app.packageName);
                        notificationInfo.setLabel(app.label);
                        notificationInfo.setCode(i);

                        selectedAppsStore.addApp(notificationInfo);
                        i++;
                    }
                }

                selectedAppsStore.close();

                // Announces the rewrite with a broadcast on the FILTER_SERVICE action. The
                // ACCION_FILTER extra value is passed as is.
                Intent intentService = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                intentService.putExtra("ACCION_FILTER", 5050);
                sendBroadcast(intentService);
            }
        } catch (Exception error) {
            logger.logError(TAG, "onRevisarSiModificoAplicaciones", error);
        }
    }

    /**
     * Runs only on first launch, from onCreate. It replaces the store with every installed package
     * from a shorter fixed list, in list order with codes 0, 1, 2, and sets appsModified so the
     * result reports a change. It broadcasts once, after the store is closed.
     */
    private void selectInstalledMessengers() {
        String[] app;
        Intent intentService;
        try {
            Context context = getApplicationContext();
            SelectedAppsStore selectedAppsStore = new SelectedAppsStore(context);

            selectedAppsStore.clearApps();
            appsModified = true;

            app = "com.lumaticsoft.wimlow:com.whatsapp:com.whatsapp.w4b:com.cchl.status.downloader.saver:com.facebook.orca:com.facebook.mlite:org.telegram.messenger:org.thunderdog.challegram:com.viber.voip:com.tencent.mobileqq:com.google.android.apps.fireball:com.imo.android.imoim:com.imo.android.imoimhd:com.imo.android.imoimlite:com.microsoft.teams:im.thebot.messenger".split(":");

            // Packages that are not installed fail in getApplicationInfo and are skipped, so they
            // use up no code. Example: if the second package is missing, the third gets code 1.
            PackageManager pm = getPackageManager();
            int i = 0;

            for (String pkgApp : app) {
                ApplicationInfo appSelec = null;

                try {
                    appSelec = pm.getApplicationInfo(pkgApp, 0);
                } catch (Exception e) {
                }
                try {
                    if (appSelec != null) {

                        String label = (String)pm.getApplicationLabel(appSelec);

                        pm.getApplicationIcon(appSelec).mutate();

                        NotificationInfo notificationInfo = new NotificationInfo();
                        notificationInfo.setPackageName(pkgApp);
                        notificationInfo.setLabel(label);
                        notificationInfo.setCode(i);

                        selectedAppsStore.addApp(notificationInfo);
                        i++;
                    }
                } catch (Exception error) {
                    logger.logError(TAG, "onSeleccionarAplicacionesMensajeria", error);
                }
            }
            selectedAppsStore.close();

            intentService = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
            intentService.putExtra("ACCION_FILTER", 5050);
            sendBroadcast(intentService);
        } catch (Exception error) {
            logger.logError(TAG, "onVerificarAplicacionesMensajeriaInst", error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        try {

            if (!appsModified) {
                // 2308 is the request code used when AppSelectionActivity is opened from step 4. Its flag is
                // taken only if nothing was modified here yet, and a missing extra counts as
                // modified.
                if (requestCode == 2308) {
                    if (resultCode == RESULT_OK) {
                        // A missing extra defaults to true, so the list is reloaded unless the
                        // returning screen reports false.
                        appsModified = data.getBooleanExtra("mModifiqueApkSeleccionadas", true);
                    }
                }
            }

            // This reload check is not limited to request code 2308. Any result whose flag is true
            // or absent rebuilds the list from the store.
            if (data.getBooleanExtra("mModifiqueApkSeleccionadas", true))
                loadMessagingApps();
        } catch (Exception error) {
            logger.logError(TAG, "onActivityResult", error);
        }
    }

    /**
     * Hides every optional part first, then shows only what the current step needs. It also
     * cancels any pending blink, so leaving step 3 stops the flashing. onResume calls it too, so
     * coming back from the listener settings rechecks access for step 3.
     */
    private void updateStepView() {
        try {
            TextView titulo = findViewById(R.id.textViewPantInicioConfiguracionTitulo);
            TextView explicacion = findViewById(R.id.textViewPantInicioConfiguracionExplicacion);
            FrameLayout cuerpoSinBoton = findViewById(R.id.frameLayoutPantInicioConfiguracionCuerpoSinBoton);
            ImageView drawCuerpoSinBoton = findViewById(R.id.imageViewPantInicioConfiguracionCuerpoSinBoton);
            ImageView drawCuerpoSinBotonOn = findViewById(R.id.imageViewPantInicioConfiguracionCuerpoSinBotonOn);
            LinearLayout cuerpoConBoton = findViewById(R.id.linearLayoutPantInicioConfiguracionCuerpoConBoton);
            ImageView drawCuerpoConBoton = findViewById(R.id.imageViewPantInicioConfiguracionCuerpoConBoton);
            LinearLayout botonAccion = findViewById(R.id.linearLayoutPantInicioConfiguracionBotonAccion);
            TextView textoBotonAccion = findViewById(R.id.textViewPantInicioConfiguracionBotonAccion);
            TextView textoBotonIzquierda = findViewById(R.id.textViewPantInicioConfiguracionBotonIzquierda);
            TextView textoBotonDerecha = findViewById(R.id.textViewPantInicioConfiguracionBotonDerecha);

            // Ocultar todo
            cuerpoSinBoton.setVisibility(View.GONE);
            drawCuerpoSinBotonOn.setVisibility(View.GONE);
            cuerpoConBoton.setVisibility(View.GONE);
            botonAccion.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            try {
                if (handler != null) {
                    handler.removeCallbacks(blinkOnRunnable);
                    handler.removeCallbacks(blinkOffRunnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                handler = null;
            }

            // Steps outside 1 to 6 match default and leave everything hidden apart from the title,
            // text and side buttons.
            switch (step) {
                case 1: // Inicio explicación
                    cuerpoConBoton.setVisibility(View.VISIBLE);
                    botonAccion.setVisibility(View.INVISIBLE);
                    titulo.setText(R.string.txt_conf_explicacion_titulo);
                    drawCuerpoConBoton.setImageResource(R.drawable.icono_sin_fondo_hd);
                    explicacion.setText(getString(R.string.txt_conf_explicacion));
                    textoBotonIzquierda.setText(getString(R.string.txt_cerrar));
                    textoBotonDerecha.setText(getString(R.string.txt_siguiente));
                    break;

                case 2: // Instrucciones para responder
                    cuerpoSinBoton.setVisibility(View.VISIBLE);
                    titulo.setText(R.string.txt_conf_explicacion_responder_titulo);
                    drawCuerpoSinBoton.setImageResource(R.drawable.drw_inicio_resp);
                    explicacion.setText(getString(R.string.txt_conf_explicacion_responder));
                    textoBotonIzquierda.setText(getString(R.string.txt_anterior));
                    textoBotonDerecha.setText(getString(R.string.txt_siguiente));
                    break;

                case 3: // Activar notificaciones
                    if (isNotificationListenerEnabled()) {
                        // There is no break on this path, so execution falls into case 4. step
                        // becomes 4, so the buttons act as step 4 from now on.
                        step = 4;
                        // continúa al siguiente caso automáticamente
                    } else {
                        cuerpoSinBoton.setVisibility(View.VISIBLE);
                        titulo.setText(R.string.txt_conf_activar_notificaciones_titulo);
                        drawCuerpoSinBoton.setImageResource(R.drawable.drw_inicio_permiso_bn_off);
                        explicacion.setText(getString(R.string.txt_conf_activar_notificaciones));
                        textoBotonIzquierda.setText(getString(R.string.txt_anterior));
                        textoBotonDerecha.setText(getString(R.string.txt_activar));

                        // Starts the blink cycle: the highlight image appears 2 seconds after step
                        // 3 is shown.
                        handler = new Handler();
                        handler.postDelayed(blinkOnRunnable, 2000);
                        break;
                    }

                case 4: // Selección de apps
                    // cuerpoConBoton is already hidden here. Step 4 shows the app list and the
                    // action button instead of a picture.
                    cuerpoConBoton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    botonAccion.setVisibility(View.VISIBLE);
                    titulo.setText(R.string.txt_conf_aplicaciones_seleccionadas_titulo);
                    textoBotonAccion.setText(getString(R.string.txt_otras_apk));
                    explicacion.setText(getString(R.string.txt_conf_aplicaciones_seleccionadas));
                    textoBotonIzquierda.setText(getString(R.string.txt_anterior));
                    textoBotonDerecha.setText(getString(R.string.txt_siguiente));
                    break;

                case 5: // Respuestas rápidas
                    cuerpoConBoton.setVisibility(View.VISIBLE);
                    botonAccion.setVisibility(View.VISIBLE);
                    titulo.setText(R.string.txt_conf_respuestas_rapidas_titulo);
                    drawCuerpoConBoton.setImageResource(R.drawable.drw_inicio_rep_rapidas);
                    explicacion.setText(getString(R.string.txt_conf_respuestas_rapidas));
                    textoBotonAccion.setText(getString(R.string.txt_modificar));
                    textoBotonIzquierda.setText(getString(R.string.txt_anterior));
                    textoBotonDerecha.setText(getString(R.string.txt_siguiente));
                    break;

                case 6: // Generar notificaciones
                    cuerpoConBoton.setVisibility(View.VISIBLE);
                    botonAccion.setVisibility(View.VISIBLE);
                    titulo.setText(R.string.txt_generar_notificaciones);
                    drawCuerpoConBoton.setImageResource(R.drawable.drw_inicio_notif);
                    explicacion.setText(getString(R.string.txt_generar_notificaciones_explicacion));
                    textoBotonAccion.setText(getString(R.string.txt_modificar));
                    textoBotonIzquierda.setText(getString(R.string.txt_anterior));
                    textoBotonDerecha.setText(getString(R.string.txt_siguiente));
                    break;

                default:
                    break;
            }

        } catch (Exception error) {
            logger.logError(TAG, "onVerificarAccion", error);
        }
    }

    /**
     * Reads the secure setting that lists the enabled notification listeners and looks for the
     * flattened name of the WLSN component inside it. A null setting or an error both give false.
     */
    private boolean isNotificationListenerEnabled() {
        try {
            ComponentName cn = new ComponentName(getApplicationContext(), WLSN.class);
            String flat = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");

            return flat != null && flat.contains(cn.flattenToString());
        } catch (Exception error) {
            logger.logError(TAG, "onVerificarNotificaciones", error);
        }

        return false;
    }

    // Shows the highlighted image, then schedules hiding it again (only a few times)
    private final Runnable blinkOnRunnable = new Runnable() {
        // Shows the highlight and schedules the hide 5 seconds later, but only while blinkCount is
        // at most 2. Timeline from step 3: shown at 2 s, hidden at 7 s, shown at 9 s, hidden at 14
        // s, shown at 16 s and then left visible.
        @Override
        public void run() {
            try {
                ImageView CuerpoSinBotonOn = findViewById(R.id.imageViewPantInicioConfiguracionCuerpoSinBotonOn);
                CuerpoSinBotonOn.setVisibility(View.VISIBLE);

                handler.removeCallbacks(blinkOnRunnable);
                handler = null;

                blinkCount++;

                if (blinkCount <= 2) {
                    handler = new Handler();
                    handler.postDelayed(blinkOffRunnable, 5000);
                }
            } catch (Exception error) {
                logger.logError(TAG, "mEscondoTextViewPantChatSeparadorFechaFlotante", error);
            }
        }
    };
    /**
     * Hides the highlight and schedules blinkOnRunnable 2 seconds later on a new Handler, which
     * becomes the one updateStepView cancels.
     */
    private final Runnable blinkOffRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ImageView CuerpoSinBotonOn = findViewById(R.id.imageViewPantInicioConfiguracionCuerpoSinBotonOn);
                CuerpoSinBotonOn.setVisibility(View.GONE);

                handler.removeCallbacks(blinkOffRunnable);

                handler = new Handler();
                handler.postDelayed(blinkOnRunnable, 2000);
            } catch (Exception error) {
                logger.logError(TAG, "mEscondoTextViewPantChatSeparadorFechaFlotante", error);
            }
        }
    };

    /**
     * Chooses the action by the id of the clicked view.
     */
    public void onClick(View v) {

        Intent intent;

        try {
            switch (v.getId()) {
                // At step 1 the result is set before finish(), as Back does.
                case R.id.textViewPantInicioConfiguracionBotonIzquierda:
                    if (step == 1) {
                        sendResultOnce();
                        finish();
                        break;
                    }
                    step--;
                    // Access is already granted, so step 3 would jump forward again at once; it is
                    // skipped going back as well. Example: from step 4 this lands on step 2.
                    if (step == 3 && isNotificationListenerEnabled()) step--; // ← Saltar paso si ya está activado
                    updateStepView();

                    break;
                case R.id.textViewPantInicioConfiguracionBotonDerecha:
                    // Opens the system listener settings without changing step. When the user
                    // returns, onResume redraws and advances to step 4 if access was granted.
                    if (step == 3) {
                        intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    } else if (step == 4) {
                        // Counts checked entries other than this app's own package, after trimming
                        // both names. Example: only this app is checked, so count is 0 and the
                        // dialog appears instead of advancing.
                        int count = 0;
                        for (AppEntry app : appAdapter.items) {
                            if ((app.selected) && !app.packageName.trim().equals(getApplicationContext().getPackageName().trim())) {
                                count++;
                            }
                        }

                        if (count == 0) {
                            showSelectAppDialog();
                        } else {
                            // Saves the selection before moving to step 5, so it is stored even if
                            // the wizard is later left some other way.
                            applyFilterChanges();

                            step++;
                            updateStepView();
                        }
                    } else {
                        step++;
                        // Pressing right on step 6 makes step 7. That saves, sets the result and
                        // closes the activity instead of redrawing.
                        if (step > 6) {
                            synchronized (SetupActivity.this) {
                                sendResultOnce();
                                finish();
                            }
                        } else {
                            updateStepView();
                        }
                    }
                    break;
                case R.id.textViewPantInicioConfiguracionBotonAccion:
                    switch (step) {
                        case 4: // Selección de apps
                            synchronized (SetupActivity.this) {
                                // The store is made to match this list before AppSelectionActivity opens.
                                applyFilterChanges();

                                // Request code 2308 is the code that onActivityResult checks for
                                // this screen.
                                startActivityForResult(new Intent(SetupActivity.this, AppSelectionActivity.class), 2308);
                            }

                            break;

                        case 5: // Respuestas rápidas
                            // Opened with FLAG_ACTIVITY_NEW_TASK, so no result comes back to this
                            // activity from here.
                            intent = new Intent(getApplicationContext(), QuickRepliesActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;

                        case 6: // Generar notificaciones
                            intent = new Intent(getApplicationContext(), NotificationOptionsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                    }
                    break;

            }
        } catch (Exception error) {
            logger.logError(TAG, "onClick", error);
        }
    }

    @Override
    public void onBackPressed() {

        try {
            if (step == 1) {
                synchronized (SetupActivity.this) {
                    sendResultOnce();
                    super.onBackPressed();
                }
            } else {
                step--;
                if (step == 3 && isNotificationListenerEnabled()) step--; // ← Saltar paso si ya está activado
                updateStepView();
            }
        } catch (Exception error) {
            logger.logError(TAG, "onBackPressed", error);
        }
    }

    /**
     * The logger is created first because every catch below uses it. If the helpers cannot be
     * created, the activity shows the error and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            logger = new ErrorLogger(getApplicationContext());
            premiumManager = new AppHelper(getApplicationContext());
        } catch (Exception error) {
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            error.printStackTrace();
            this.finish();
        }

        try {
            setContentView(R.layout.pant_inicio_configuracion);

            recyclerView = findViewById(R.id.recyclerViewPantInicioConfiguracionAplicaciones);

            try {
                // A first launch is detected by the "2000" flag being absent or false. It is set
                // in the same edit as the defaults.
                boolean iniciandoPrimeraVez = !getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("2000", false);

                if (iniciandoPrimeraVez) {
                    SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("2000", true);

                    // The default quick replies are stored as one string: seven texts joined with
                    // a fixed separator token.
                    editor.putString("2200", getString(R.string.resp_rapida_emoji_doble_ok) + "////WatchDroidSeparadorRR////" + getString(R.string.resp_rapida_emoji_caras_risas) + "////WatchDroidSeparadorRR////" + getString(R.string.resp_rapida_emoji_caras_corazones) + "////WatchDroidSeparadorRR////" + getString(R.string.txt_ok) + "////WatchDroidSeparadorRR////" + getString(R.string.resp_rapida_dep_hablamos) + "////WatchDroidSeparadorRR////" + getString(R.string.resp_rapida_no_audios) + "////WatchDroidSeparadorRR////" + getString(R.string.resp_rapida_gracias));

                    // The preference keys and values are written exactly as they stand.
                    editor.putBoolean("6000", true);
                    editor.putBoolean("6100", false);
                    editor.putBoolean("6200", false);
                    editor.putBoolean("6300", false);
                    editor.putBoolean("6400", false);

                    editor.apply();

                    // Runs before loadMessagingApps below, so a first-time user's list already
                    // shows the installed messengers as checked.
                    selectInstalledMessengers();
                }
            } catch (Exception error) {
                logger.logError(TAG, "onCreate-CargaInicial", error);
            }

            // step is set before the first redraw. loadMessagingApps then fills the recyclerView
            // that was looked up just above.
            step = 1;
            updateStepView();

            loadMessagingApps();
        } catch (Exception error) {
            logger.logError(TAG, "onCreate", error);
        }
        try {
            adContainer = findViewById(R.id.frameLayoutAdViewPantInicioConfiguracion);
            loadAds();
        } catch (Exception error) {
            logger.logError(TAG, "onCreate CargarAds", error);
        }
    }

    private void loadAds() {
        try {
            // adsLoaded stops a second banner from being added in the same activity. A failed load
            // clears it again.
            if (premiumManager.shouldShowAd(true) && !adsLoaded) {
                adsLoaded = true;

                adContainer.setVisibility(View.VISIBLE);

                MobileAds.initialize(SetupActivity.this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                BaseAdView adView = new AdView(this);
                adView.setAdUnitId(getString(R.string.id_admob_banner));
                adContainer.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();

                // Banner width in dp
                float density = displayMetrics.density;
                // Converts the screen width to density-independent pixels for the adaptive banner.
                // Example: 1080 px at density 2.625 gives 411 dp, truncated by the int cast.
                int ancho = (int) (displayMetrics.widthPixels / density);
                AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, ancho);
                adView.setAdSize(adSize);

                adView.loadAd(adRequest);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Hide the ad container when the ad could not be loaded
                        try {
                            adsLoaded = false;
                            adContainer.setVisibility(View.GONE);
                        } catch (Exception error2) {
                            // Do nothing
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
        } catch (Exception error) {
            logger.logError(TAG, "onVerificarPremium", error);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Also covers closing paths that bypass onBackPressed and the step-6 exit. The
            // once-only guard makes repeat calls harmless.
            sendResultOnce();
        } catch (Exception error) {
            logger.logError(TAG, "onBackPressed", error);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Redrawing here rechecks notification access each time the screen returns, which moves
        // step 3 on to step 4 after access is granted.
        super.onResume();

        try {
            updateStepView();
        } catch (Exception error) {
            logger.logError(TAG, "onResume", error);
        }
    }
}
