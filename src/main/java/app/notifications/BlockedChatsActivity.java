/*
 * Shows the chats whose notifications are blocked as a list, lets the user select rows and unblock
 * them, and can show a banner ad below. onCreate builds the helpers, registers a broadcast
 * receiver that reloads the list, wires the RecyclerView through setupRecycler and then calls
 * loadAds. The inner adapter holds the rows and a map of selected keys, while the activity holds
 * selectedCount; each selection change updates both and then calls updateToolbar, which switches
 * the top bar between its title and the selection count. Unblocking goes through the store's
 * removeChat, after which the list is reloaded from the store. onDestroy unregisters the receiver
 * and closes the store's database.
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
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockedChatsActivity extends AppCompatActivity {

    /**
     * Created in setupRecycler; if that fails it stays null, and later uses then fail inside their
     * own try blocks and are only logged.
     */
    private BlockedChatsAdapter adapter;
    private ErrorLogger logger;
    private AppHelper settings;
    private BlockedChatStore store;
    private FrameLayout adContainer;
    /**
     * Number of rows currently marked selected. Zero is normal mode; any positive value is
     * selection mode, which changes how taps, back and the toolbar behave. It is kept by hand next
     * to the adapter's selectedKeys map rather than counted from it.
     */
    private int selectedCount = 0;
    /**
     * Set before the ad request so loadAds does not build a second banner, and cleared again when
     * the ad fails to load.
     */
    private boolean adsLoaded = false;
    /**
     * Passed as the tag to every logger call in this activity.
     */
    private String logTag = "PantOpcionesChatsBloqueados";

    /**
     * Registered in onCreate and unregistered in onDestroy. It reads the int extra ACCION_FILTER
     * with a default of 0, so intents without that extra do nothing.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Action 5180 asks to reload the list of blocked chats
                if (intent.getIntExtra("ACCION_FILTER", 0) == 5180) {
                    // setItems notifies the adapter, which also fires the empty-state observer
                    // installed in setupRecycler, so the empty layout follows the reloaded list.
                    BlockedChatsActivity.this.adapter.setItems(BlockedChatsActivity.this.store.loadChats(""));
                }
            } catch (Exception e) {
                BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "mNotificacionesGenerales", e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not stop this method, so the blocks below still run after a failure here.
        try {
            this.logger = new ErrorLogger(getApplicationContext());
            this.settings = new AppHelper(getApplicationContext());
            this.store = new BlockedChatStore(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        try {
            setContentView(R.layout.pant_opciones_chats_bloqueados);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and up the receiver is registered with the flag
                // Context.RECEIVER_EXPORTED. Newer platform levels require that flag to be given
                // when registering at runtime.
                registerReceiver(this.actionReceiver, new IntentFilter("com.lumaticsoft.wimlow.FILTER_ACTIVITY"), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(this.actionReceiver, new IntentFilter("com.lumaticsoft.wimlow.FILTER_ACTIVITY"));
            }
            // Must run after setContentView above, since it finds the list and the empty-state
            // layout by id.
            setupRecycler();
        } catch (Exception e) {
            this.logger.logError(this.logTag, "onCreate", e);
        }
        // Ad setup has its own try block so an ad failure cannot undo the list set up above;
        // adContainer has to be found before loadAds, which uses it.
        try {
            this.adContainer = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantOpcionesChatBloqueados);
            loadAds();
        } catch (Exception e) {
            this.logger.logError(this.logTag, "onCreate CargarAds", e);
        }
    }



    /**
     * Builds the adapter from the store's current chats, attaches it to the list with a vertical
     * layout manager and installs an observer that keeps the list and the empty-state layout in
     * step with the item count.
     */
    private void setupRecycler() {
        try {
            this.adapter = new BlockedChatsAdapter(this.store.loadChats(""));
            final RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewPantOpcionesChatBloqueados);
            final LinearLayout mLinearViewEmpty = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesChatBloqueadosVacia);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            mRecyclerView.setAdapter(this.adapter);
            // The list is hidden when it has no items, and the empty-state layout shows exactly
            // when the list does not.
            mRecyclerView.setVisibility(this.adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            mLinearViewEmpty.setVisibility(mRecyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            // The observer captures the two views as finals so later data changes can toggle them
            // without looking them up again.
            this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    try {
                        mRecyclerView.setVisibility(BlockedChatsActivity.this.adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                        mLinearViewEmpty.setVisibility(mRecyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onCargoLista-onChanged", e);
                    }
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    try {
                        mRecyclerView.setVisibility(BlockedChatsActivity.this.adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onCargoLista-onItemRangeRemoved", e);
                    }
                }
            });
        } catch (Exception e) {
            this.logger.logError(this.logTag, "onCargoLista", e);
        }
    }

    /**
     * Switches the top bar between normal mode (title text, select-all and unblock buttons hidden)
     * and selection mode (count shown, both buttons visible), based only on selectedCount.
     */
    private void updateToolbar() {
        try {
            TextView textViewTextoBarra = (TextView) findViewById(R.id.textViewPantOpcionesChatBloqueadosTextoBarra);
            ImageView imageViewSeleccionarTodos = (ImageView) findViewById(R.id.imageViewPantOpcionesChatBloqueadosBotonSeleccionarTodos);
            ImageView imageViewDesbloquear = (ImageView) findViewById(R.id.imageViewPantOpcionesChatBloqueadosBotonDesbloquearChat);
            if (this.selectedCount == 0) {
                textViewTextoBarra.setText(getString(R.string.txt_chats_bloqueados));
                imageViewSeleccionarTodos.setVisibility(View.GONE);
                imageViewDesbloquear.setVisibility(View.GONE);
                return;
            }
            // Only this method changes these two buttons and it always changes them together, so
            // checking one tells the state of both.
            if (imageViewSeleccionarTodos.getVisibility() == View.GONE) {
                imageViewSeleccionarTodos.setVisibility(View.VISIBLE);
                imageViewDesbloquear.setVisibility(View.VISIBLE);
            }
            // Example: after two rows are long-pressed, selectedCount is 2 and the bar reads "2".
            textViewTextoBarra.setText(String.valueOf(this.selectedCount));
        } catch (Exception e) {
            this.logger.logError(this.logTag, "onVerificarOpciones", e);
        }
    }

    /**
     * Shows one adaptive banner in adContainer when settings.shouldShowAd(true) allows it and no
     * banner has been started yet.
     */
    private void loadAds() {
        try {
            if (this.settings.shouldShowAd(true) && !this.adsLoaded) {

                // Marked before the asynchronous load so a repeat call cannot add a second AdView
                // while this one is pending.
                this.adsLoaded = true;
                this.adContainer.setVisibility(View.VISIBLE);
                // Completion of the SDK initialization is not awaited; the banner below is built
                // and requested straight away.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
                // Width in pixels and density are both needed to turn the screen width into dp.
                // Example: 1080 px at density 2.625 gives 1080 / 2.625 = 411.4, which the int cast
                // truncates to 411.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                final BaseAdView adView = new AdView(this);
                adView.setAdUnitId(getString(R.string.id_admob_banner));
                this.adContainer.addView(adView);
                final AdRequest adRequest = new AdRequest.Builder().build();
                // Banner width in dp, taken from the screen width
                adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (metrics.widthPixels / metrics.density)));
                adView.loadAd(adRequest);
                // Of the callbacks, only onAdFailedToLoad acts: it clears adsLoaded and hides the
                // container so no empty space stays where the banner would be.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        try {
                            BlockedChatsActivity.this.adsLoaded = false;
                            BlockedChatsActivity.this.adContainer.setVisibility(View.GONE);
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
            this.logger.logError(this.logTag, "onVerificarPremium", e);
        }
    }

    /**
     * Back first leaves selection mode by clearing the selection; only with nothing selected does
     * it close the screen through the default behavior.
     */
    @Override
    public void onBackPressed() {
        try {
            if (this.selectedCount > 0) {
                this.adapter.clearSelection();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            this.logger.logError(this.logTag, "onBackPressed", e);
        }
    }

    /**
     * Handles the toolbar buttons by view id: unblock the selected chats, select all rows, and the
     * back button.
     */
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.imageViewPantOpcionesChatBloqueadosBotonDesbloquearChat:
                    // Each key mapped to true is removed from the store. Keys toggled back to
                    // false stay in the map with false and are skipped here.
                    for (Map.Entry<String, Boolean> entry : this.adapter.selectedKeys.entrySet()) {
                        String key = entry.getKey();
                        Boolean value = entry.getValue();
                        if (value != null && value.booleanValue()) {
                            this.store.removeChat(key);
                        }
                    }
                    // The message depends on how many were unblocked: more than one shows the
                    // count, otherwise the subject of the selected chat.
                    if (this.selectedCount > 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // Example: unblocking three chats passes "3" as the format argument of
                        // txt_aviso_chats_desbloqueados.
                        builder.setMessage(getString(R.string.txt_aviso_chats_desbloqueados, String.valueOf(this.selectedCount)));
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.show();
                    } else {
                        String unblockedSubject = "";
                        // Scans the rows from the end and stops once a selected row gives a
                        // subject. The rows are still the list from before the unblock, because
                        // the reload only happens after the dialogs.
                        for (int i = this.adapter.items.size() - 1; i >= 0 && unblockedSubject.equals(""); i--) {
                            if (this.adapter.isSelected(this.adapter.items.get(i).getKey())) {
                                unblockedSubject = this.adapter.items.get(i).getSubject();
                            }
                        }
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                        builder2.setMessage(getString(R.string.txt_aviso_chat_desbloqueado, unblockedSubject));
                        builder2.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder2.setIcon(android.R.drawable.ic_dialog_info);
                        builder2.show();
                    }
                    // The selection is cleared first so selectedCount returns to 0 and the toolbar
                    // to normal mode; setItems then fills the list with the chats still in the
                    // store.
                    this.adapter.clearSelection();
                    this.adapter.setItems(this.store.loadChats(""));
                    break;
                case R.id.imageViewPantOpcionesChatBloqueadosBotonSeleccionarTodos:
                    this.adapter.selectAll();
                    break;
                // Same rule as onBackPressed, except that it closes the screen with finish()
                // directly.
                case R.id.imageViewPantOpcionesChatBloqueadosBotonVolver:
                    if (this.selectedCount > 0) {
                        this.adapter.clearSelection();
                    } else {
                        finish();
                    }
                    break;
            }
        } catch (Exception e) {
            this.logger.logError(this.logTag, "onClick", e);
        }
    }

    /**
     * Holds the rows shown in the list and a map from row key to selected flag. Each bound row
     * shows avatar or initial, source app icon, subject and blocked count, and gets click handlers
     * that toggle selection or unblock.
     */
    private class BlockedChatsAdapter extends RecyclerView.Adapter<BlockedChatsAdapter.ViewHolder> {

        /**
         * Final: setItems clears and refills this list in place instead of replacing it.
         */
        private final List<NotificationRecord> items = new ArrayList();
        /**
         * Not final because clearSelection swaps in a new empty map; keys that are deselected stay
         * in it with false.
         */
        private Map<String, Boolean> selectedKeys = new HashMap<>();


        /**
         * Caches the row's subviews, looked up once per inflated row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageAppIcon;
            public final ImageView buttonUnblock;
            public final ImageView imageAvatar;
            public final TextView textBlockedCount;
            public final TextView textInitial;
            public final TextView textSubject;
            public final View viewSelected;

            public ViewHolder(View view) {
                super(view);
                this.imageAvatar = (ImageView) view.findViewById(R.id.imageViewPantOpcionesChatsBloqueados);
                this.textInitial = (TextView) view.findViewById(R.id.textViewPantOpcionesChatsBloqueadosSinImagen);
                this.imageAppIcon = (ImageView) view.findViewById(R.id.imageViewPantOpcionesChatsBloqueadosPaquete);
                this.textSubject = (TextView) view.findViewById(R.id.textViewPantOpcionesChatsBloqueadosSubject);
                this.textBlockedCount = (TextView) view.findViewById(R.id.textViewPantOpcionesChatsBloqueadosNotificacionesBloqueadas);
                this.buttonUnblock = (ImageView) view.findViewById(R.id.imageViewPantOpcionesChatBloqueadosBotonDesbloquearChatItem);
                this.viewSelected = view.findViewById(R.id.viewPantOpcionesChatsBloqueadosSeleccionado);
            }
        }

        /**
         * Copies the given list into items; a failure is logged and leaves the adapter with no
         * rows.
         */
        public BlockedChatsAdapter(ArrayList<NotificationRecord> mBlockedChatsDataSource) {
            try {
                this.items.addAll(mBlockedChatsDataSource);
            } catch (Exception e) {
                BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "RecyclerListAdapter", e);
            }
        }

        /**
         * Replaces all rows and reports a full change, which rebinds every visible row and fires
         * the activity's empty-state observer. The selection map is left as it is.
         */
        public void setItems(ArrayList<NotificationRecord> chats) {
            try {
                this.items.clear();
                this.items.addAll(chats);
                notifyDataSetChanged();
            } catch (Exception e) {
                BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onActualizarDatos", e);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against parent for its layout params but not attached, because RecyclerView
            // attaches the row itself.
            View mObjetoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pant_opciones_chats_bloqueados_item, parent, false);
            return new ViewHolder(mObjetoView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            try {
                String sinImagen = "";
                // Hidden first and set again from the map below, so a recycled row does not keep
                // the previous row's mark.
                holder.viewSelected.setVisibility(View.GONE);
                // The stored icon is decoded as an image. If it decodes to null, the row shows
                // the first character of the trimmed subject instead, on a background picked for
                // that character.
                Bitmap iconTmp = BitmapFactory.decodeByteArray(this.items.get(position).getIcon(), 0, this.items.get(position).getIcon().length);
                if (iconTmp != null) {
                    holder.imageAvatar.setVisibility(View.VISIBLE);
                    holder.textInitial.setVisibility(View.GONE);
                    holder.imageAvatar.setImageBitmap(iconTmp);
                } else {
                    holder.imageAvatar.setVisibility(View.GONE);
                    holder.textInitial.setVisibility(View.VISIBLE);
                    // The inner try keeps a failure while reading the subject from aborting the
                    // rest of the bind; the initial then stays empty. Example: subject "  Team
                    // chat" trims to "Team chat" and gives "T".
                    try {
                        if (!this.items.get(position).getSubject().trim().equals("")) {
                            sinImagen = this.items.get(position).getSubject().trim().substring(0, 1);
                        }
                    } catch (Exception e) {
                    }
                    holder.textInitial.setText(sinImagen);
                    holder.textInitial.setBackgroundResource(BlockedChatsActivity.this.settings.getDrawableForCharacter(sinImagen));
                }
                // The source app is looked up by the row's package name. If it is not installed,
                // getApplicationInfo throws NameNotFoundException, which is logged and leaves
                // imageAppIcon as it was; mutate() gives the shown drawable its own state so
                // changes to it do not carry over to other uses of that icon.
                try {
                    PackageManager packageManager = BlockedChatsActivity.this.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.items.get(position).getPackageName(), 0);
                    holder.imageAppIcon.setVisibility(View.VISIBLE);
                    holder.imageAppIcon.setImageDrawable(packageManager.getApplicationIcon(applicationInfo).mutate());
                } catch (Exception e) {
                    BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onBindViewHolder-mImageViewIconoPaquete", e);
                }
                holder.textSubject.setText(this.items.get(position).getSubject());
                // The value of getBlockedCount() is followed by a space and the
                // txt_cant_notificaciones_bloqueadas string.
                holder.textBlockedCount.setText(this.items.get(position).getBlockedCount() + " " + BlockedChatsActivity.this.getString(R.string.txt_cant_notificaciones_bloqueadas));
                if (isSelected(this.items.get(position).getKey())) {
                    holder.viewSelected.setVisibility(View.VISIBLE);
                } else {
                    holder.viewSelected.setVisibility(View.GONE);
                }
                // A plain tap toggles selection only in selection mode (selectedCount at least 1);
                // with nothing selected a tap does nothing.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The flag in the map, this row's mark and the shared count change in
                            // the same step, the count by +1 or -1, and the toolbar is then
                            // refreshed.
                            if (BlockedChatsActivity.this.selectedCount >= 1) {
                                boolean selected = !BlockedChatsAdapter.this.isSelected(BlockedChatsAdapter.this.items.get(holder.getAdapterPosition()).getKey());
                                BlockedChatsAdapter.this.setSelected(BlockedChatsAdapter.this.items.get(holder.getAdapterPosition()).getKey(), selected);
                                if (selected) {
                                    holder.viewSelected.setVisibility(View.VISIBLE);
                                    BlockedChatsActivity.this.selectedCount++;
                                } else {
                                    holder.viewSelected.setVisibility(View.GONE);
                                    BlockedChatsActivity.this.selectedCount--;
                                }
                                BlockedChatsActivity.this.updateToolbar();
                            }
                        } catch (Exception e) {
                            BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onBindViewHolder-onItemClick", e);
                        }
                    }
                });
                // A long press toggles selection in either mode, which is how selection mode
                // starts: the first one takes selectedCount from 0 to 1 and updateToolbar shows
                // the count and buttons. Returning true consumes the press, so no plain click
                // follows it.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            boolean selected = !BlockedChatsAdapter.this.isSelected(BlockedChatsAdapter.this.items.get(holder.getAdapterPosition()).getKey());
                            BlockedChatsAdapter.this.setSelected(BlockedChatsAdapter.this.items.get(holder.getAdapterPosition()).getKey(), selected);
                            if (selected) {
                                holder.viewSelected.setVisibility(View.VISIBLE);
                                BlockedChatsActivity.this.selectedCount++;
                            } else {
                                holder.viewSelected.setVisibility(View.GONE);
                                BlockedChatsActivity.this.selectedCount--;
                            }
                            BlockedChatsActivity.this.updateToolbar();
                        } catch (Exception e) {
                            BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onBindViewHolder-onItemClick", e);
                        }
                        return true;
                    }
                });
                // The row's unblock button toggles selection in selection mode, like a tap.
                // Otherwise it unblocks this row's chat at once, shows its subject in a dialog and
                // reloads the list.
                holder.buttonUnblock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (BlockedChatsActivity.this.selectedCount >= 1) {
                                boolean selected = !BlockedChatsAdapter.this.isSelected(BlockedChatsAdapter.this.items.get(holder.getAdapterPosition()).getKey());
                                BlockedChatsAdapter.this.setSelected(BlockedChatsAdapter.this.items.get(holder.getAdapterPosition()).getKey(), selected);
                                if (selected) {
                                    holder.viewSelected.setVisibility(View.VISIBLE);
                                    BlockedChatsActivity.this.selectedCount++;
                                } else {
                                    holder.viewSelected.setVisibility(View.GONE);
                                    BlockedChatsActivity.this.selectedCount--;
                                }
                                BlockedChatsActivity.this.updateToolbar();
                            } else {
                                // The subject is read after removeChat, but from the adapter's row
                                // in memory, which keeps the old data until setItems below
                                // replaces it.
                                BlockedChatsActivity.this.store.removeChat(BlockedChatsAdapter.this.items.get(holder.getAdapterPosition()).getKey());
                                String unblockedSubject = BlockedChatsAdapter.this.items.get(holder.getAdapterPosition()).getSubject();
                                AlertDialog.Builder builder = new AlertDialog.Builder(BlockedChatsActivity.this);
                                builder.setMessage(BlockedChatsActivity.this.getString(R.string.txt_aviso_chat_desbloqueado, unblockedSubject));
                                builder.setPositiveButton(BlockedChatsActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.setIcon(android.R.drawable.ic_dialog_info);
                                builder.show();
                                BlockedChatsActivity.this.adapter.setItems(BlockedChatsActivity.this.store.loadChats(""));
                            }
                        } catch (Exception e) {
                            BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onBindViewHolder-onItemClick", e);
                        }
                    }
                });
                // A long press on the button toggles selection just like a long press on the row,
                // so selection mode can start from either; returning true consumes the press.
                holder.buttonUnblock.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            boolean selected = !BlockedChatsAdapter.this.isSelected(BlockedChatsAdapter.this.items.get(holder.getAdapterPosition()).getKey());
                            BlockedChatsAdapter.this.setSelected(BlockedChatsAdapter.this.items.get(holder.getAdapterPosition()).getKey(), selected);
                            if (selected) {
                                holder.viewSelected.setVisibility(View.VISIBLE);
                                BlockedChatsActivity.this.selectedCount++;
                            } else {
                                holder.viewSelected.setVisibility(View.GONE);
                                BlockedChatsActivity.this.selectedCount--;
                            }
                            BlockedChatsActivity.this.updateToolbar();
                        } catch (Exception e) {
                            BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onBindViewHolder-onItemClick", e);
                        }
                        return true;
                    }
                });
            } catch (Exception e) {
                BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onBindViewHolder", e);
            }
        }

        /**
         * Stores the flag for the key without touching counts or views; callers update
         * selectedCount and the row mark themselves.
         */
        public void setSelected(String key, boolean selected) {
            try {
                this.selectedKeys.put(key, Boolean.valueOf(selected));
            } catch (Exception e) {
                BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onCambioEstadoSeleccionado", e);
            }
        }

        /**
         * Drops all selection state: a new empty map, a full rebind so every row's mark is hidden,
         * the count reset to 0 and the toolbar back to normal mode.
         */
        public void clearSelection() {
            try {
                this.selectedKeys = new HashMap();
                notifyDataSetChanged();
                BlockedChatsActivity.this.selectedCount = 0;
                BlockedChatsActivity.this.updateToolbar();
            } catch (Exception e) {
                BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onCancelarSeleccion", e);
            }
        }

        @Override
        public int getItemCount() {
            List<NotificationRecord> list = this.items;
            if (list == null) {
                return 0;
            }
            return list.size();
        }

        /**
         * A key missing from the map counts as not selected, the same as one stored as false.
         */
        public boolean isSelected(String key) {
            boolean selected = false;
            try {
                if (this.selectedKeys.get(key) != null) {
                    selected = this.selectedKeys.get(key).booleanValue();
                }
            } catch (Exception e) {
                BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onEstaSeleccionado", e);
            }
            return selected;
        }

        /**
         * Marks each row not yet selected, adds one to selectedCount per newly marked row and
         * rebinds only that row, so rows already selected are not counted twice. Example: with 5
         * rows and 2 already selected, 3 are added, giving a count of 5.
         */
        public void selectAll() {
            try {
                for (int i = 0; i <= this.items.size() - 1; i++) {
                    if (!isSelected(this.items.get(i).getKey())) {
                        setSelected(this.items.get(i).getKey(), true);
                        BlockedChatsActivity.this.selectedCount++;
                        notifyItemChanged(i);
                    }
                }
                BlockedChatsActivity.this.updateToolbar();
            } catch (Exception e) {
                BlockedChatsActivity.this.logger.logError(BlockedChatsActivity.this.logTag, "onCancelarSeleccion", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            unregisterReceiver(this.actionReceiver);
            this.store.closeDb();
        } catch (Exception e) {
            this.logger.logError(this.logTag, "onDestroy", e);
        }
    }
}
