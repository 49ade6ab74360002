/*
 * Shows one list of notification headers read from NotificationStore and lets the user select rows
 * and pin, unpin, mark as read, block or clear them. The package given to newInstance picks the
 * rows: a specific package filters by it, while an empty value or the app's own package lists
 * every row, and only the own-package case also shows each row's source-app icon. onAttach builds
 * the helpers, onCreate registers a broadcast receiver and opens the store, onCreateView reads the
 * package argument and drops the adapter, and onResume either builds a fresh adapter or reloads
 * the current one. The selection state lives in two places: the adapter's key-to-flag map and the
 * fragment's mCantidadTotal counter. Click listeners and the bulk actions both update them, and
 * every bulk action ends by resetting the selection, reloading from the store and reporting the
 * count to MainScreenActivity.
 */
package app.notifications;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lumaticsoft.wimlow.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PackageNotificationsFragment extends Fragment {
    /**
     * Tag passed as the first argument to every logError call in this class, including those made
     * inside the adapter and listeners.
     */
    private String mParametro = "PantPrincipalTabPlaceholderFragment";
    private ErrorLogger mHerramientas;
    private AppHelper mHerramientasNotificaciones;
    /**
     * Package filter taken from the fragment arguments in onCreateView. It stays "" until then,
     * and both "" and the app's own package mean no WHERE clause in the list query.
     */
    private String mPaquete = "";
    private View rootView;
    private NotificationAdapter adapter;
    private NotificationStore mBaseDatos;
    /**
     * The click listeners and onSeleccionarTodo raise this counter, the bulk-action loops lower
     * it, and onCancelarSeleccion sets it back to 0. A tap opens the chat when it is 0 and toggles
     * selection when it is 1 or more.
     */
    private int mCantidadTotal = 0;  // Cantidad de elementos seleccionados
    /**
     * Reloads the list when a FILTER_ACTIVITY broadcast carries one of three action codes and
     * either names this tab's package or this tab shows every package. For example, a tab for
     * package "x" ignores a 5150 broadcast for "y", while the own-package tab reloads for any
     * package.
     */
    private BroadcastReceiver mNotificacionesGenerales = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            try {
                // A missing extra reads as 0, which matches none of the codes, so such broadcasts
                // are ignored.
                int accion = data.getIntExtra("ACCION_FILTER", 0);
                if (accion == 5150
                        || accion == 5160
                        || accion == 5170){
                    // If the broadcast has no "mPaquete" extra, this is null and the equals call
                    // below throws. The catch then logs the error and no reload happens.
                    String paquete = data.getStringExtra("mPaquete");
                    if (paquete.equals(mPaquete)
                            || mPaquete.trim().equals(getContext().getApplicationContext().getPackageName())){
                        onActualizarLista();
                    }
                }
            }
            catch (Exception e) {
                mHerramientas.logError(mParametro,"mNotificacionesGenerales",e);
            }
        }
    };

    /**
     * Stores the package under the "mPaquete" key, which is the same key onCreateView reads back.
     * Renaming it in one place alone would leave every tab unfiltered.
     */
    public static PackageNotificationsFragment newInstance(String txtPaquete) {
        PackageNotificationsFragment fragment = new PackageNotificationsFragment();
        Bundle args = new Bundle();
        args.putString("mPaquete",txtPaquete);
        fragment.setArguments(args);
        return fragment;
    }

    // Escapes single quotes for use inside an SQL string literal
    private static String escapeSql(String value) {
        // A null input gives null. For example, "it's" becomes "it''s", so the quote stays inside
        // the SQL literal that onCargoLista and the delete calls build.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            mHerramientas = new ErrorLogger(context);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mHerramientasNotificaciones = new AppHelper(context);
        }
        catch (Exception e) {
            if (mHerramientas != null) {
                mHerramientas.logError(mParametro,"onCreate-mHerramientas",e);
            }
            else{
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The flag argument to registerReceiver exists only from API 33, so older versions use
            // the overload without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                getContext().registerReceiver(mNotificacionesGenerales, new IntentFilter("com.lumaticsoft.wimlow.FILTER_ACTIVITY"), Context.RECEIVER_EXPORTED);
            }
            else{
                getContext().registerReceiver(mNotificacionesGenerales, new IntentFilter("com.lumaticsoft.wimlow.FILTER_ACTIVITY"));
            }
            mBaseDatos = new NotificationStore(getContext());
        } catch (Exception e) {
            mHerramientas.logError(mParametro, "onCreate", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (adapter == null){
                onCargoLista();
            }
            else {
                onActualizarLista();
            }
        } catch (Exception e) {
            mHerramientas.logError(mParametro, "onResume", e);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView =  inflater.inflate(R.layout.pant_principal_fragment_tab, container, false);
            if (getArguments()!=null){
                // This has to run before onResume, because onCargoLista and the bind code read
                // mPaquete. getString returns null when the key is absent.
                mPaquete = getArguments().getString("mPaquete");
            }
            // onCreateView runs again for each new view. Clearing the adapter makes the next onResume
            // call take the onCargoLista branch and attach a new adapter to the new RecyclerView,
            // instead of only refreshing one bound to the old view.
            adapter = null;
        } catch (Exception e) {
            mHerramientas.logError(mParametro, "onCreateView", e);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getContext().unregisterReceiver(mNotificacionesGenerales);
            mBaseDatos.closeDatabase();
        } catch (Exception e) {
            mHerramientas.logError(mParametro, "onDestroy", e);
        }
    }

    /**
     * Builds the adapter from a fresh query and attaches it, so the selection map starts empty.
     * For mPaquete "com.example.chat" the filter is " WHERE A.paquete = 'com.example.chat'"; for
     * "" or the own package it is "", so every header is loaded. rootView must already exist,
     * which the onCreateView-then-onResume order ensures.
     */
    private void onCargoLista(){
        try {
            String txtFiltro = "";
            if (!mPaquete.trim().equals("")
                    && !mPaquete.trim().equals(getContext().getApplicationContext().getPackageName())){
                txtFiltro = " WHERE A.paquete = '"+escapeSql(mPaquete)+"'";
            }
            adapter = new NotificationAdapter(mBaseDatos.getHeaders(txtFiltro));
            RecyclerView recyclerView = rootView.findViewById(R.id.recyclerViewPantPrincipal);
            // A new layout manager is set each time because each new view has its own
            // RecyclerView.
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            mHerramientas.logError(mParametro, "onCargoLista", e);
        }
    }

    /**
     * Uses the same filter rule as onCargoLista so a reload shows the same set of rows. Only the
     * items are replaced: the selection map is keyed by notification key, so selections survive a
     * reload. With no adapter yet, the call throws and is logged.
     */
    public void onActualizarLista(){
        try {
            String txtFiltro = "";
            if (!mPaquete.trim().equals("")
                    && !mPaquete.trim().equals(getContext().getApplicationContext().getPackageName())){
                txtFiltro = " WHERE A.paquete = '"+escapeSql(mPaquete)+"'";
            }
            adapter.updateItems(mBaseDatos.getHeaders(txtFiltro));
        }
        catch (Exception e) {
            mHerramientas.logError(mParametro, "onActualizarLista", e);
        }
    }

    /**
     * A new empty map replaces the old one, and every row is redrawn so no highlight stays. The
     * count is then reported so the activity's selection bar updates. Every bulk action calls this
     * at its end.
     */
    public void onCancelarSeleccion() {
        try {
            adapter.selectionMap = new HashMap<>(); // Reset the selection map
            adapter.notifyDataSetChanged(); // Notify the adapter that the data set has changed
            mCantidadTotal = 0; // Reset the selected count
            onInformarCantidadSeleccionados();
        } catch (Exception e) {
            mHerramientas.logError(mParametro, "onCancelarSeleccion", e);
        }
    }

    /**
     * Only rows not yet selected are counted and redrawn, which keeps the counter equal to the
     * number of selected rows. For example, with 5 rows and 2 already selected, the count goes
     * from 2 to 5 and 3 rows are redrawn.
     */
    public void onSeleccionarTodo() {
        try {
            int i = 0;
            while (i <= adapter.items.size()-1) {
                if (!adapter.isItemSelected(adapter.items.get(i).getKey())) {
                    adapter.setItemSelected(adapter.items.get(i).getKey(), true); // Update the selection state
                    mCantidadTotal++; // Increment selection count
                    adapter.notifyItemChanged(i); // Update the item view

                }
                i = i + 1;
            }
            onInformarCantidadSeleccionados();  // Informa la cantidad seleccionada
        } catch (Exception e) {
            mHerramientas.logError(mParametro, "onCancelarSeleccion", e);
        }
    }

    /**
     * Pins each selected row's key through pinHeader, scanning from the first row, then clears the
     * selection and reloads so the pinned icons come from the store.
     */
    public void onFijarItemsSeleccionados() {
        try {
            int i = 0;
            // The loop stops once mCantidadTotal reaches 0, so it relies on that count equalling
            // the number of selected keys. If the count is lower, later selected rows are never
            // pinned. The items list is not changed inside the loop; rows only move when
            // onActualizarLista reloads from the store.
            while (i <= adapter.items.size()-1 && mCantidadTotal > 0) {
                if (adapter.isItemSelected(adapter.items.get(i).getKey())){
                    mCantidadTotal--;
                    this.mBaseDatos.pinHeader(adapter.items.get(i).getKey());
                }
                i = i + 1;
            }
            // Clearing the selection before reloading means the reloaded rows bind with no
            // highlight and the selection bar shows 0.
            onCancelarSeleccion();
            onActualizarLista();
        }
        catch (Exception e) {
            mHerramientas.logError(mParametro, "onFijarItemsSeleccionados", e);
        }
    }

    /**
     * Tells the host activity the selected count, the row count, and whether the pin action
     * applies. The pin flag is true as soon as one selected key is not among the store's pinned
     * keys. For example, with {a, b} selected and a pinned, b makes it true; with only a selected
     * it stays false. The host must be a MainScreenActivity, or the cast throws and is logged.
     */
    public void onInformarCantidadSeleccionados() {
        try {
            boolean mMostrarBotonFijar = false;
            List<String> mClavesFijadas = this.mBaseDatos.getPinnedKeys();
            for (Map.Entry<String, Boolean> mElemento: adapter.selectionMap.entrySet()) {
                //Obtengo la clave de la notificacion / mensaje
                String mClaveNotificacion = mElemento.getKey();
                //Obtengo si esta o no seleccionado
                Boolean mSeleccionado = mElemento.getValue();
                // Deselecting stores false instead of removing the key, so the map can hold false
                // entries. The null check also guards the unboxing.
                if (mSeleccionado != null) {
                    if (mSeleccionado) {
                        if (!mClavesFijadas.contains(mClaveNotificacion)){
                            mMostrarBotonFijar = true;
                            break;
                        }
                    }
                }
            }
            ((MainScreenActivity) requireActivity()).updateSelectionBar(mCantidadTotal, adapter.items.size(), mMostrarBotonFijar);
        }
        catch (Exception e) {
            mHerramientas.logError(mParametro, "onInformarCantidadSeleccionados", e);
        }
    }

    /**
     * Scans from the last row backward and marks each selected row read by package and key. The
     * scan stops early once the counter reaches 0, then the selection is reset and the list
     * reloaded.
     */
    public void onMarcarComoLeidosItemsSeleccionados() {
        try {
            int i = adapter.items.size()-1;
            while (i >= 0 && mCantidadTotal > 0) {
                if (adapter.isItemSelected(adapter.items.get(i).getKey())){
                    mCantidadTotal--;
                    this.mBaseDatos.markAsRead(adapter.items.get(i).getPackageName(),adapter.items.get(i).getKey());
                }
                i = i - 1;
            }
            onCancelarSeleccion();
            onActualizarLista();
        }
        catch (Exception e) {
            mHerramientas.logError(mParametro, "onMarcarComoLeidosItemsSeleccionados", e);
        }
    }

    /**
     * Asks before blocking. With more than one row selected, the question and the follow-up notice
     * show the count. With one row (or none), the notice names the blocked chat by the title that
     * onBloquearItemsSeleccionados returns. Cancel does nothing, so the selection stays.
     */
    public void onPreguntarBloquearItemsSeleccionados() {
        try {
            AlertDialog.Builder alertDialog;
            if (mCantidadTotal > 1) {
                // Create alert dialog builder
                alertDialog = new AlertDialog.Builder(getContext());
                // Set the message for the dialog
                alertDialog.setMessage(getString(R.string.txt_pregunta_bloquear_seleccionados,String.valueOf(mCantidadTotal)));
                // Add a button to the dialog (positive action)
                alertDialog.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (this) {
                                    // The count is copied first because blocking brings
                                    // mCantidadTotal down to 0 and onCancelarSeleccion resets it,
                                    // yet the notice needs the number that was selected.
                                    int mCantidadSeleccionados = mCantidadTotal;
                                    onBloquearItemsSeleccionados();
                                    AlertDialog.Builder alertDialogInterno = new AlertDialog.Builder(getContext());
                                    // Set the message for the dialog
                                    alertDialogInterno.setMessage(getString(R.string.txt_aviso_chats_bloqueados,String.valueOf(mCantidadSeleccionados)));
                                    // Add a button to the dialog (positive action)
                                    alertDialogInterno.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    alertDialogInterno.setIcon(android.R.drawable.ic_dialog_info);
                                    // Show the alert dialog
                                    alertDialogInterno.show();
                                }
                            }
                        });
                // Add a button to the dialog (negative action)
                alertDialog.setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
            }
            else {
                // Create alert dialog builder
                alertDialog = new AlertDialog.Builder(getContext());
                // Set the message for the dialog
                alertDialog.setMessage(getString(R.string.txt_pregunta_bloquear));
                // Add a button to the dialog (positive action)
                alertDialog.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // With nothing selected, no row is processed and the title is
                                    // "", so the notice shows an empty name.
                                    String mTitulo = onBloquearItemsSeleccionados();
                                    AlertDialog.Builder alertDialogInterno = new AlertDialog.Builder(getContext());
                                    // Set the message for the dialog
                                    alertDialogInterno.setMessage(getString(R.string.txt_chat_bloqueado,mTitulo));
                                    // Add a button to the dialog (positive action)
                                    alertDialogInterno.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    alertDialogInterno.setIcon(android.R.drawable.ic_dialog_info);
                                    // Show the alert dialog
                                    alertDialogInterno.show();
                                }
                                catch (Exception e) {
                                    mHerramientas.logError(mParametro, "onClick-menu_chat_bloquear", e);
                                }
                            }
                        });
                // Add a button to the dialog (negative action)
                alertDialog.setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
            }
            // Show the alert dialog
            alertDialog.show();
        }
        catch (Exception e) {
            mHerramientas.logError(mParametro, "onPreguntarBloquearItemsSeleccionados", e);
        }
    }

    /**
     * For each selected row, scanning from the end, this builds a NotificationRecord with a
     * blocked count of 0 and passes it to blockChat, then deletes that key's stored notifications
     * and header. The returned title is from the last row processed, which is the lowest-index
     * selected row. For example, with rows 1 and 3 selected, row 3 is handled first and row 1's
     * title is returned.
     */
    public String onBloquearItemsSeleccionados() {
        String mTitulo = "";
        try {
            final BlockedChatStore mRegistroBloqueados = new BlockedChatStore(requireContext());
            int i = adapter.items.size()-1;
            while (i >= 0 && mCantidadTotal > 0) {
                if (adapter.isItemSelected(adapter.items.get(i).getKey())){
                    mTitulo = adapter.items.get(i).getTitle();
                    mCantidadTotal--;
                    final NotificationRecord mDatosNotificacion = new NotificationRecord();
                    mDatosNotificacion.setKey(adapter.items.get(i).getKey());
                    mDatosNotificacion.setPackageName(adapter.items.get(i).getPackageName());
                    mDatosNotificacion.setSubject(adapter.items.get(i).getTitle());
                    mDatosNotificacion.setIcon(adapter.items.get(i).getIconData());
                    mDatosNotificacion.setBlockedCount(0);
                    mRegistroBloqueados.blockChat(mDatosNotificacion);
                    // The key is quoted as an SQL literal. A key containing ' is doubled by
                    // escapeSql, so "a'b" becomes 'a''b'.
                    this.mBaseDatos.clearNotifications("WHERE clave_notificacion = '"+escapeSql(adapter.items.get(i).getKey())+"'",adapter.items.get(i).getPackageName());
                    this.mBaseDatos.clearHeader(adapter.items.get(i).getKey());
                }
                i = i - 1;
            }
            // BlockedChatStore is opened per call and closed here, after all rows are written.
            mRegistroBloqueados.closeDb();
            // Tells the FILTER_SERVICE receiver, with action code 5600, that stored data changed.
            // It is sent only after every delete is done, then the list is reset and reloaded
            // here.
            Intent mFiltroActualizar = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
            mFiltroActualizar.putExtra("ACCION_FILTER",5600);
            getContext().sendBroadcast(mFiltroActualizar);
            onCancelarSeleccion();
            onActualizarLista();
        }
        catch (Exception e) {
            mHerramientas.logError(mParametro, "onBloquearItemsSeleccionados", e);
        }
        return mTitulo;
    }

    /**
     * Always asks, whatever the count. On OK it runs the same per-row deletes as blocking, but
     * without adding anything to BlockedChatStore, then sends the same 5600 broadcast and resets
     * and reloads. Cancel leaves the selection as it is.
     */
    public void onLimpiarItemsSeleccionados() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            // Set the message for the dialog
            alertDialog.setMessage(getString(R.string.txt_pregunta_limpiar));
            // Add a button to the dialog (positive action)
            alertDialog.setPositiveButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                int i = adapter.items.size()-1;
                                while (i >= 0 && mCantidadTotal > 0) {
                                    if (adapter.isItemSelected(adapter.items.get(i).getKey())){
                                        mCantidadTotal--;
                                        mBaseDatos.clearNotifications("WHERE clave_notificacion = '"+escapeSql(adapter.items.get(i).getKey())+"'",adapter.items.get(i).getPackageName());
                                        mBaseDatos.clearHeader(adapter.items.get(i).getKey());
                                    }
                                    i = i - 1;
                                }
                                Intent mFiltroActualizar = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                                mFiltroActualizar.putExtra("ACCION_FILTER",5600);
                                getContext().sendBroadcast(mFiltroActualizar);
                                onCancelarSeleccion();
                                onActualizarLista();
                            }
                            catch (Exception e) {
                                mHerramientas.logError(mParametro, "onBorrarItemsSeleccionados", e);
                            }
                        }
                    });
            // Add a button to the dialog (negative action)
            alertDialog.setNegativeButton(getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.setIcon(android.R.drawable.ic_dialog_info);
            // Show the alert dialog
            alertDialog.show();
        }
        catch (Exception e) {
            mHerramientas.logError(mParametro, "onBorrarItemsSeleccionados", e);
        }
    }

    /**
     * Asks only when more than one row is selected. A single selection, or none, is marked read at
     * once; with none, the loop does nothing and only the reset and reload run.
     */
    public void onPreguntarMarcarComoLeidosItemsSeleccionados() {
        try {
            AlertDialog.Builder alertDialog;
            if (mCantidadTotal > 1) {
                // Create alert dialog builder
                alertDialog = new AlertDialog.Builder(getContext());
                // Set the message for the dialog
                alertDialog.setMessage(getString(R.string.txt_pregunta_marcar_leidos,String.valueOf(mCantidadTotal)));
                // Add a button to the dialog (positive action)
                alertDialog.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onMarcarComoLeidosItemsSeleccionados();
                            }
                        });
                // Add a button to the dialog (negative action)
                alertDialog.setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                // Show the alert dialog
                alertDialog.show();
            }
            else{
                onMarcarComoLeidosItemsSeleccionados();
            }
        }
        catch (Exception e) {
            mHerramientas.logError(mParametro, "onPreguntarMarcarComoLeidosItemsSeleccionados", e);
        }
    }

    /**
     * Unpins each selected header by key. Unlike onLimpiarItemsSeleccionados, stored
     * notifications stay and no broadcast is sent.
     */
    public void onDesfijarItemsSeleccionados(){
        try {
            int i = adapter.items.size()-1;
            // Scans backward like the other bulk actions and stops once the counter reaches 0.
            while (i >= 0 && mCantidadTotal > 0) {
                if (adapter.isItemSelected(adapter.items.get(i).getKey())){
                    mCantidadTotal--;
                    this.mBaseDatos.unpinHeader(adapter.items.get(i).getKey());
                }
                i = i - 1;
            }
            onCancelarSeleccion();
            onActualizarLista();
        }
        catch (Exception e) {
            mHerramientas.logError(mParametro, "onDesfijarItemsSeleccionados", e);
        }
    }

    /**
     * Holds the displayed rows and the selection flags. Both fields are read and changed directly
     * by the fragment's methods. Selection is keyed by notification key, not by position, so it
     * follows a row when a reload moves it.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
        /**
         * Final so the list object never changes; updateItems refills it in place.
         */
        private final List<NotificationData> items = new ArrayList<>();
        /**
         * Not final because onCancelarSeleccion swaps in a new map rather than clearing this one.
         */
        private Map<String, Boolean> selectionMap = new HashMap<>();

        /**
         * Caches the row's views once per inflated item so binding does no lookups.
         */
        public class NotificationViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageView;
            public final TextView textViewSinImagen;
            public final ImageView imageViewPaquete;
            public final TextView textViewSubject;
            public final TextView textViewTexto;
            public final TextView textViewFechaHora;
            public final ImageView imageViewFijado;
            public final TextView textViewCantidadSinLeer;
            public final View viewSeleccionado;

            public NotificationViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.imageViewPantPrincipalFragmentTabItem);
                textViewSinImagen = view.findViewById(R.id.textViewPantPrincipalFragmentTabItemSinImagen);
                imageViewPaquete = view.findViewById(R.id.imageViewPantPrincipalFragmentTabItemPaquete);
                textViewSubject = view.findViewById(R.id.textViewPantPrincipalFragmentTabItemSubject);
                textViewTexto = view.findViewById(R.id.textViewPantPrincipalFragmentTabItemTexto);
                textViewFechaHora = view.findViewById(R.id.textViewPantPrincipalFragmentTabItemFechaHora);
                imageViewFijado = view.findViewById(R.id.imageViewPantPrincipalFragmentTabItemFijar);
                textViewCantidadSinLeer = view.findViewById(R.id.textViewPantPrincipalFragmentTabItemCantidadSinLeer);
                viewSeleccionado = view.findViewById(R.id.viewPantPrincipalFragmentTabItemSeleccionado);
            }
        }

        /**
         * Copies the rows into the adapter's own list. A null argument throws inside addAll, and
         * the catch leaves the list empty.
         */
        public NotificationAdapter(ArrayList<NotificationData> items_a_cargar){
            try {
                items.addAll(items_a_cargar);
            }
            catch (Exception mError) {
                mHerramientas.logError(mParametro,"RecyclerListAdapter",mError);
            }
        }

        /**
         * Clearing and refilling keeps the same list object that the fragment's loops index.
         * notifyDataSetChanged rebinds every row because no per-item changes are computed.
         */
        public void updateItems(ArrayList<NotificationData> newItems) {
            try {
                items.clear();
                items.addAll(newItems);
                notifyDataSetChanged();
            }
            catch (Exception e) {
                mHerramientas.logError(mParametro,"onActualizarDatos",e);
            }
        }

        // Method to check if an item is selected
        public boolean isItemSelected(String id) {
            boolean selected = false;
            try {
                // A missing key or a stored false both give false.
                if (selectionMap.get(id) != null) {
                    selected = selectionMap.get(id);
                }
            }
            catch (Exception e) {
                mHerramientas.logError(mParametro, "onEstaSeleccionado", e);
            }
            return selected;
        }

        // Method to set the selection state of an item
        public void setItemSelected(String id, boolean isSelected) {
            try {
                // Deselection stores false, so keys stay in the map until onCancelarSeleccion
                // replaces it.
                selectionMap.put(id, isSelected);
            }
            catch (Exception e) {
                mHerramientas.logError(mParametro, "onCambioEstadoSeleccionado", e);
            }
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pant_principal_fragment_tab_item, parent, false);
            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int i) {
            try {
                holder.viewSeleccionado.setVisibility(View.GONE);
                holder.textViewFechaHora.requestLayout();
                holder.textViewCantidadSinLeer.requestLayout();
                holder.textViewSubject.requestLayout();
                holder.textViewTexto.requestLayout();

                // decodeByteArray returns null for bytes it cannot decode, which sends the row to
                // the initial-letter fallback. A null byte array throws on .length and the outer
                // catch logs it, leaving the row partly bound.
                Bitmap bitmap = BitmapFactory.decodeByteArray(items.get(i).getIconData(), 0, items.get(i).getIconData().length);
                // Establecer el ImageView con el Bitmap
                if (bitmap != null) {
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.textViewSinImagen.setVisibility(View.GONE);
                    holder.imageView.setImageBitmap(bitmap);
                }
                else {
                    holder.imageView.setVisibility(View.GONE);
                    holder.textViewSinImagen.setVisibility(View.VISIBLE);
                    String txtPrimerCaracter = "";
                    try {
                        // Takes the first character of the trimmed title: "  hello" gives "h". An
                        // empty or null title leaves "", and that "" is what
                        // getDrawableForCharacter receives.
                        if (!items.get(i).getTitle().trim().equals("")) {
                            txtPrimerCaracter = items.get(i).getTitle().trim().substring(0, 1);
                        }
                    }
                    catch (Exception ignore) {}
                    holder.textViewSinImagen.setText(txtPrimerCaracter);
                    // The letter chosen above picks the placeholder's background through
                    // getDrawableForCharacter.
                    holder.textViewSinImagen.setBackgroundResource(mHerramientasNotificaciones.getDrawableForCharacter(txtPrimerCaracter));
                }
                try {
                    // Only the own-package tab mixes packages, so only there does each row show
                    // its source app's icon. An uninstalled package makes getApplicationInfo throw
                    // NameNotFoundException, which is swallowed here so the row still binds.
                    if (!mPaquete.trim().equals(PackageNotificationsFragment.this.getContext().getApplicationContext().getPackageName())) {
                        holder.imageViewPaquete.setVisibility(View.GONE);
                    }
                    else {
                        try {
                            PackageManager mPackageManager = PackageNotificationsFragment.this.getContext().getPackageManager();
                            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(items.get(i).getPackageName(), 0);
                            holder.imageViewPaquete.setVisibility(View.VISIBLE);
                            // mutate gives this drawable its own state, so later changes to it do
                            // not reach other drawables loaded from the same resource.
                            holder.imageViewPaquete.setImageDrawable(mPackageManager.getApplicationIcon(applicationInfo).mutate());
                        }
                        catch (Exception ignore){}
                    }
                }
                catch (Exception e) {
                    mHerramientas.logError(mParametro, "onBindViewHolder-mImageViewIconoPaquete", e);
                }
                holder.textViewSubject.setText(items.get(i).getTitle());
                // A non-blank subtitle is put before the ticker. For example, subtitle "Ana" and
                // ticker "hi" give "Ana: hi"; a blank subtitle gives just "hi".
                if (!items.get(i).getSubtitle().trim().equals("")) {
                    holder.textViewTexto.setText(items.get(i).getSubtitle().trim() + ": " + items.get(i).getTicker());
                }
                else {
                    holder.textViewTexto.setText(items.get(i).getTicker());
                }
                // The timestamp is in epoch milliseconds; 0 or less shows no date. Both dates are
                // formatted as yyyy-MM-dd in the default time zone, so a message from the same
                // calendar day shows its time, such as "14:05", and any other day shows a
                // medium-style locale date.
                if (items.get(i).getTimestamp() > 0L) {
                    String txtFecha1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(items.get(i).getTimestamp());
                    String txtFecha2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime().getTime());
                    if (txtFecha1.equals(txtFecha2)) {
                        String txtFecha = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(items.get(i).getTimestamp());
                        holder.textViewFechaHora.setText(txtFecha);
                    }
                    else {
                        holder.textViewFechaHora.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(items.get(i).getTimestamp()));
                    }
                }
                else {
                    holder.textViewFechaHora.setText("");
                }
                if (items.get(i).isPinned()) {
                    holder.imageViewFijado.setVisibility(View.VISIBLE);
                }
                else {
                    holder.imageViewFijado.setVisibility(View.GONE);
                }
                // INVISIBLE rather than GONE keeps the view's space, so the row layout does
                // not shift at 0.
                if (items.get(i).getUnreadCount() == 0) {
                    holder.textViewCantidadSinLeer.setVisibility(View.INVISIBLE);
                    holder.textViewSubject.setTypeface(null, Typeface.NORMAL);
                }
                else {
                    holder.textViewCantidadSinLeer.setVisibility(View.VISIBLE);
                    holder.textViewSubject.setTypeface(null, Typeface.BOLD);
                    holder.textViewCantidadSinLeer.setText(String.valueOf(items.get(i).getUnreadCount()));
                }
                if (isItemSelected(items.get(i).getKey())){  // Cambiar a seleccionado
                    holder.viewSeleccionado.setVisibility(View.VISIBLE);
                }
                else{
                    holder.viewSeleccionado.setVisibility(View.GONE);
                }
                // Listeners are set again on each bind. They read holder.getAdapterPosition at
                // click time rather than i, because the row's position can change after binding
                // without a rebind.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Selection mode starts only through a long press, since taps open
                            // ChatActivity while mCantidadTotal is 0. From then on, taps toggle until the
                            // count drops back to 0.
                            if (mCantidadTotal >= 1){
                                boolean isSeleccionado = false;
                                // Toggle the selected state of the item
                                if (!isItemSelected(items.get(holder.getAdapterPosition()).getKey())){  // Cambiar a seleccionado
                                    isSeleccionado = true;
                                }
                                setItemSelected(items.get(holder.getAdapterPosition()).getKey(), isSeleccionado);
                                if (isSeleccionado) {
                                    holder.viewSeleccionado.setVisibility(View.VISIBLE);
                                    mCantidadTotal++;  // Seleccionado
                                } else {
                                    holder.viewSeleccionado.setVisibility(View.GONE);
                                    mCantidadTotal--;  // Des-seleccionado
                                }
                                onInformarCantidadSeleccionados();
                            }
                            else {
                                Intent intent = new Intent(PackageNotificationsFragment.this.getContext(), ChatActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Add the notification key to the extras
                                Bundle extras = new Bundle();
                                // ChatActivity receives the notification key under "mClaveNotificacion".
                                extras.putString("mClaveNotificacion", items.get(holder.getAdapterPosition()).getKey());
                                intent.putExtras(extras);
                                startActivity(intent);
                            }
                        }
                        catch (Exception e){
                            mHerramientas.logError(mParametro, "onBindViewHolder-onItemClick", e);
                        }
                    }
                });
                // A long press toggles selection whatever the count, so it is the only way to
                // enter selection mode. Returning true consumes the event, so the click listener
                // does not also fire and toggle the row back.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            boolean isSeleccionado = false;
                            // Toggle the selected state of the item
                            if (!isItemSelected(items.get(holder.getAdapterPosition()).getKey())){  // Cambiar a seleccionado
                                isSeleccionado = true;
                            }
                            setItemSelected(items.get(holder.getAdapterPosition()).getKey(), isSeleccionado);
                            if (isSeleccionado) {
                                holder.viewSeleccionado.setVisibility(View.VISIBLE);
                                mCantidadTotal++;  // Seleccionado
                            } else {
                                holder.viewSeleccionado.setVisibility(View.GONE);
                                mCantidadTotal--;  // Des-seleccionado
                            }
                            onInformarCantidadSeleccionados();
                        }
                        catch (Exception e){
                            mHerramientas.logError(mParametro, "onBindViewHolder-onItemClick", e);
                        }
                        return true;
                    }
                });
            } catch (Exception e) {
                mHerramientas.logError(mParametro, "onBindViewHolder", e);
            }
        }

        @Override
        public int getItemCount() {
            // Returns the row count of the in-place list, which updateItems and the constructor
            // fill.
            return items == null ? 0 : items.size();
        }

    }
}
