/*
 * Shows one chat's stored notifications as a bubble list. The user can reply, run the
 * notification's actions, copy or delete messages, and type with a popup emoji keyboard or saved
 * quick replies. onCreate reads the notification key, loads the chat header from
 * NotificationStore, registers notificationReceiver and asks the service for the chat's actions.
 * onStart calls reloadChat, which builds a new MessageAdapter from two database pages. Requests go
 * to the service as broadcasts tagged with an ACCION_FILTER code, and answers come back into
 * notificationReceiver. The adapter's items list, newest entry at index 0, is shared by the
 * receiver, the scroll listener, the unread badge and the selection code.
 */
package app.notifications;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.emoji.widget.EmojiAppCompatEditText;
import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lumaticsoft.wimlow.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the emoji grid's selection callback, so onEmojiSelected receives each emoji tapped in
 * the popup keyboard that setupEmojiPopup builds.
 */
public class ChatActivity extends AppCompatActivity implements EmojiGridAdapter.EmojiSelectListener
{
    /**
     * Every errorLogger.logError call in the activity passes this as its first argument, next to a
     * label for the call site, so logged errors can be grouped by screen.
     */
    private String logTag = "PantChat"; //Nombre de etiqueta para errores

    //estadísticas
    private boolean premiumUser = false;
    /**
     * Counts replies sent since the last interstitial. sendMessage raises it, onStop writes it to
     * preference 10100 for non-premium users, onStart reads it back, and onDestroy resets it to 0
     * when it shows an interstitial.
     */
    private int messagesSinceInterstitial = 0;

    /**
     * One floating button with two roles. When hasMessageText is true a tap sends the text;
     * otherwise the tap opens or closes the action buttons. The text watcher swaps its icon
     * between the two roles.
     */
    private FloatingActionButton actionsButton;
    /**
     * onScrolled schedules this button to appear 110 ms after the first visible position rises
     * above 0, and hides it again at index 0. A tap smooth-scrolls to index 0.
     */
    private FloatingActionButton scrollToEndButton;
    /**
     * True while findFirstVisibleItemPosition reports 0, and recomputed on every onScrolled call.
     * addItem and the list's layout listener read it to decide whether to follow new entries down
     * to the bottom.
     */
    private boolean atBottom = true;
    /**
     * Badge over the scroll-to-end button. It shows unreadCount, capped at the text "+99", and
     * only while that button is visible.
     */
    private TextView unreadCountView;
    /**
     * Date label over the list, refreshed while the user drags. hideDateTask hides it one second
     * after scrolling stops.
     */
    private TextView floatingDateView;
    /**
     * Paging state for the list. reloadChat stores the unread count and separator position from
     * the unread page. reloadChat and loadMoreItems both store the last id, last date and lastPage
     * flag of the latest older page.
     */
    private NotificationBatch messageListState;
    /**
     * reloadChat resets this to false, and the list's first layout sets it to true. Until then
     * updateUnreadBadge returns at once, and the layout listener runs its first-load jump exactly
     * once.
     */
    private boolean initialLoadDone = false;
    /**
     * Last position used for the floating date. The label is only reformatted when the top visible
     * row changes or the label is hidden.
     */
    private int lastDateIndex = 0;
    /**
     * True from SCROLL_STATE_DRAGGING until SCROLL_STATE_IDLE. The floating date is refreshed only
     * during a user drag, not during programmatic scrolls such as scrollToPosition.
     */
    private boolean userScrolling = false;
    /**
     * Set before loadMoreItems runs and cleared when it finishes, so onScrolled starts at most one
     * page load at a time even though scroll events keep arriving.
     */
    private boolean loadingMore = false;
    private EmojiAppCompatEditText messageInput;
    /**
     * Whether the input holds non-blank text. The text watcher animates the action button only
     * when this value flips, and the send button reads it to choose between sending and toggling
     * the actions.
     */
    private boolean hasMessageText = false;

    /**
     * Number of list entries whose isEnabled flag is set. Any value above 0 puts the list in
     * selection mode, where taps toggle bubbles instead of opening images or audio. The value is
     * kept in step by every toggle and reset by cancel, copy and delete.
     */
    private int selectedCount = 0;
    /**
     * Shows the chat title in normal mode and the selection count in selection mode, as set by
     * updateSelectionActions.
     */
    private EmojiAppCompatTextView subjectView;
    /**
     * Layouts and labels 1 to 5 pair with quickActions indexes 0 to 4 and with the action button
     * ids handled in onClick. openActions slides them up and closeActions slides them back down.
     */
    private LinearLayout actionLayout1;
    private LinearLayout actionLayout2;
    private LinearLayout actionLayout3;
    private LinearLayout actionLayout4;
    private LinearLayout actionLayout5;
    private TextView actionLabel1;
    private TextView actionLabel2;
    private TextView actionLabel3;
    private TextView actionLabel4;
    private TextView actionLabel5;
    /**
     * Full-screen view shown while the action buttons are open. A tap on it closes them through
     * onClick.
     */
    private View actionsBackdrop;

    /**
     * Switches between the emoji popup and the system keyboard. It is disabled when the service
     * reports that the chat cannot be answered.
     */
    private ImageView emojiToggleButton;
    /**
     * Created once in setupEmojiPopup. The touch, key, layout and destroy handlers can all dismiss
     * it, and its dismiss listener restores the toggle icon and hides the spacer.
     */
    private PopupWindow emojiPopupWindow;
    /**
     * Spacer sized to emojiPopupHeight. Making it visible pushes the input up by the popup's
     * height when the popup opens while the system keyboard is down.
     */
    private View emojiSpacerView;
    private View emojiPopupView;
    private LinearLayout rootLayout;
    /**
     * Popup height in pixels. It is read per orientation from preferences, falls back to a third
     * of the display height, and is replaced by the measured keyboard height when the root layout
     * shrinks outside multi-window mode.
     */
    private int emojiPopupHeight=0;

    /**
     * Set by the root layout listener whenever more than 250 px of the root view lie outside the
     * visible display frame.
     */
    boolean keyboardVisible = false;
    /**
     * Read once in onCreate, on API 24 and up. In multi-window mode the keyboard is forced on
     * touch, and the popup height comes from the layout instead of preferences.
     */
    boolean multiWindowMode = false;

    /**
     * Quick reply settings read from preferences in onCreate. They decide whether the chips exist
     * at all, whether they hide after a send, whether a tap sends directly and whether they appear
     * when the chat loads.
     */
    boolean quickRepliesEnabled = false;
    boolean hideQuickRepliesAfterSend = false;
    boolean quickReplyDirectSend = false;
    boolean showQuickRepliesOnLoad = false;
    /**
     * Set in reloadChat when the unread page has entries. showQuickReplies treats it the same as
     * showQuickRepliesOnLoad.
     */
    boolean hasUnreadOnLoad = false;
    /**
     * True until the first showQuickReplies call or a "cannot reply" answer from the service. The
     * first showing decides visibility and scroll position; later showings only make the chips
     * visible.
     */
    boolean quickRepliesPending = true;

    /**
     * Opened in onCreate and closed in onDestroy. Every load, save, state update and delete in
     * this activity goes through it.
     */
    private NotificationStore notificationDatabase;
    private RecyclerView recyclerView;
    private LinearLayoutManager chatLayoutManager;
    /**
     * Kept so the next reloadChat can remove this listener from the RecyclerView before adding its
     * replacement.
     */
    private View.OnLayoutChangeListener chatLayoutListener;
    private MessageAdapter messageAdapter;
    /**
     * SQL condition selecting this package and key. onCreate builds it from escaped values, and
     * every loadNotifications call receives it.
     */
    private String messageQuery = "";
    /**
     * Package of the app that posted the chat, taken from the header row. It is matched against
     * new-message broadcasts and used for the app icon, media detection, blocking and launching
     * the app.
     */
    private String packageName="";

    /**
     * Guard for markNotificationsRead, so onStop and onBackPressed write the read mark at most
     * once after each reloadChat.
     */
    private boolean notificationsRead = false;
    private boolean actionsOpen = false;
    /**
     * Key of the chat, taken from the launching intent. Every incoming broadcast is matched
     * against it before it may change this screen.
     */
    private String notificationKey = "";
    private String chatTitle = "";
    /**
     * Chat icon bytes from the header row. They are decoded for the title image, stored with a
     * blocked chat and passed to saveNotification with each reply.
     */
    private byte[] iconBytes = null;
    /**
     * Becomes true once the service reports that replies are enabled. After that, new messages
     * show the quick replies instead of asking the service for the actions again.
     */
    private boolean canReply=false;

    /**
     * Number of unread entries below the first visible row, shown in the badge. addItem adds one
     * for each entry that arrives while the list is scrolled up; updateUnreadBadge recounts it.
     */
    private int unreadCount = 0;
    /**
     * 999999999 marks that no unread position has been set yet. Any index findFirstVisibleItemPosition reports is below it,
     * so the first check in updateUnreadBadge always recomputes.
     */
    private int firstUnreadIndex = 999999999;
    /**
     * Set when the scroll-to-end button is tapped, so updateUnreadBadge stays quiet while the
     * smooth scroll runs. It is cleared by a user drag, by reaching index 0 with the button
     * visible, and by reloadChat.
     */
    private boolean scrollToEndPending = false;
    /**
     * Interstitial filled by loadInterstitialAd. adLoading stays true from the load request until
     * the ad shows or fails to load. adLoaded is true only while a loaded ad waits to be shown.
     */
    private InterstitialAd interstitialAd;
    private boolean adLoading = false;
    private boolean adLoaded = false;
    /**
     * Frame that holds the banner AdView. It is visible while a banner is requested and hidden
     * again if the banner fails to load.
     */
    private FrameLayout adContainer;
    /**
     * Guards loadBannerAd so only one AdView is added while a banner is pending or shown. Only a
     * failed load clears it.
     */
    private boolean bannerLoading = false;
    /**
     * Five action slots behind the floating buttons. onCreate fills every slot, either through
     * setActionButton or clearAction, so openActions and runAction can read any index from 0 to 4.
     */
    private NotificationState[] quickActions = new NotificationState[5];
    /**
     * A non-null handler means hideDateTask is pending. Each scroll event cancels it, and the next
     * idle state schedules it again.
     */
    private Handler dateHideHandler;
    /**
     * A non-null handler means showScrollButtonTask is pending, which keeps onScrolled from
     * queuing the task a second time.
     */
    private Handler scrollButtonHandler;
    private AppHelper chatHelper;
    private ErrorLogger errorLogger;

    /**
     * Map from emoji string to number of uses. setupEmojiPopup fills it from file, onEmojiSelected
     * raises the counts and onDestroy writes it back. An empty map makes the popup open on page 1.
     */
    private Map<String, Integer> emojiUsage = new HashMap<>();//Variable que indica todos los emojis utilizados previamente

    /******************************************************************/
    /** PROCEDIMIENTOS Y FUNCIONES                                   **/
    /******************************************************************/

    /******************************************************************/
    /** DESCRIPCIÓN: Carga de emojis utilizados                      **/
    /** PARÁMETROS  : Sin parámetros                  **/
    /** RETORNO     : Sin retorno                                             **/
    /******************************************************************/
    private void loadEmojiUsage() {
        // Reads the map that saveEmojiUsage wrote with Java serialization. Any failure, including
        // no file on first use, is ignored, and emojiUsage keeps its current contents.
        try
        {
            // The file name must match the one in saveEmojiUsage, or counts saved on destroy are
            // never read back.
            FileInputStream file = openFileInput("WDEmojisGuar.ppg");
            ObjectInputStream inputStream = new ObjectInputStream(file);
            Map<String, Integer> savedMap = (Map<String, Integer>) inputStream.readObject();
            inputStream.close();
            file.close();

            //Se guarda el mapeo
            if (savedMap!=null) {
                // Only a non-null result replaces the map, so a file holding null leaves the empty
                // map in place.
                emojiUsage = savedMap;
            }
        } catch (Exception ignored) {}
    }

    //Escapa las comillas simples para usar el valor dentro de una condición SQL
    private static String escapeSql(String value)
    {
        // Example: the key a'b becomes a''b, so the value stays one quoted SQL literal. A null
        // value comes back as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Shared by every chip that buildQuickReplies creates. Each chip is a TextView whose text is
     * the reply itself.
     */
    private final View.OnClickListener quickReplyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                // With direct send on, the chip text goes out at once as a new reply. Otherwise
                // the text is inserted at the cursor so the user can edit it before sending.
                TextView reply = (TextView) view;
                //////Verifico si envio directamente los mensajes
                if(quickReplyDirectSend)
                {
                    //////Envio el mensaje
                    sendMessage(reply.getText().toString());
                }
                else
                {
                    messageInput.getText().insert(messageInput.getSelectionStart(), reply.getText().toString());
                }
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"onClick", e);
            }
        }
    };

    /**
     * Registered in onCreate for two actions and unregistered in onDestroy. Each case first checks
     * the broadcast's notification key against this chat, and new messages are checked against the
     * package as well, so broadcasts for other chats change nothing here.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                //Verifico primero la acción
                switch (intent.getIntExtra("ACCION_FILTER", 0))
                {
                    //Nueva notificación del chat
                    case 5150 :
                        //Verifico primero que es el paquete
                        if (intent.getStringExtra("mPaquete").equals(packageName) && intent.getStringExtra("mClaveNotificacion").equals(notificationKey)) {
                            // Case 5150 carries only the record id, so the full row is read back
                            // from the store. The mScrollFinal extra forces the list to the
                            // bottom; without it, addItem follows atBottom.
                            StoredItem item = notificationDatabase.getNotification(intent.getLongExtra("mIdRegistro", 0));
                            messageAdapter.addItem(item, intent.getBooleanExtra("mScrollFinal", false));
                            // Recomputed after the insertion, because addItem may have raised
                            // unreadCount and shifted firstUnreadIndex.
                            updateUnreadBadge();

                            // Until the service has reported that replies work, each new message
                            // asks again for the actions with code 5200. The 5210 answer then
                            // fills the buttons.
                            if (canReply) {
                                showQuickReplies();
                            } else {
                                //Pido al servicio las acciones de la notificación
                                Intent request = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                                request.putExtra("ACCION_FILTER", 5200);
                                request.putExtra("mPaquete", packageName);
                                request.putExtra("mClaveNotificacion", notificationKey);
                                sendBroadcast(request);
                            }
                        }
                        break;
                    //Acciones disponibles de la notificación
                    case 5210:
                        // Case 5210 rebuilds the action slots from the service's answer.
                        // actionButtonIndex is the next free slot, starting at 0.
                        boolean isEnabled = intent.getBooleanExtra("mRespuestaNotificacionActiva", false);
                        int actionButtonIndex = 0;

                        //Verifico si es la notificación del chat
                        if (intent.getStringExtra("mClaveNotificacion").equals(notificationKey)) {
                            //Verifico si puede responder
                            if (!isEnabled) {
                                // With replies off, the input and the emoji button are disabled
                                // and the hint explains why. quickRepliesPending is dropped, so a
                                // later showQuickReplies call skips the first-load scroll.
                                emojiToggleButton.setEnabled(isEnabled);
                                messageInput.setEnabled(isEnabled);
                                messageInput.setHint(getString(R.string.txt_notificacion_no_se_puede_responder));
                                quickRepliesPending = false;
                            } else {
                                emojiToggleButton.setEnabled(isEnabled);
                                messageInput.setEnabled(isEnabled);
                                messageInput.setHint(getString(R.string.txt_escriba_un_mensaje));
                                messageInput.setMaxLines(4);
                                //boton respuestas rapidas
                                canReply=true;
                                // Slot 0 becomes the quick replies button and the notification
                                // actions start at slot 1. Example: replies on with actions 1 and
                                // 3 gives slot 0 quick replies, 1 action 1, 2 action 3, 3 open
                                // app. With replies off, the same actions take slots 0 and 1 and
                                // open app takes slot 2.
                                actionButtonIndex++;
                                setActionButton(0,getString(R.string.txt_respuestas_rapidas), null, 1);
                                showQuickReplies();
                            }

                            //Verifico si tengo acciones y las cargo
                            if (intent.getBooleanExtra("mTengoAccion1", false)) {
                                // Mode 2 stores the action key as the slot label. runAction later
                                // sends that label back to the service to name the action.
                                setActionButton(actionButtonIndex, intent.getStringExtra("mClaveAccion1"), intent.getByteArrayExtra("mIconoAccion1"), 2);
                                actionButtonIndex++;
                            }
                            if (intent.getBooleanExtra("mTengoAccion2", false)) {
                                setActionButton(actionButtonIndex, intent.getStringExtra("mClaveAccion2"), intent.getByteArrayExtra("mIconoAccion2"), 2);
                                actionButtonIndex++;
                            }
                            if (intent.getBooleanExtra("mTengoAccion3", false)) {
                                setActionButton(actionButtonIndex, intent.getStringExtra("mClaveAccion3"), intent.getByteArrayExtra("mIconoAccion3"), 2);
                                actionButtonIndex++;
                            }
                            // The open-app button takes the slot after the last action, so at most
                            // five slots are used: quick replies, three actions and open app.
                            setActionButton(actionButtonIndex, getString(R.string.txt_abrir), null, 3);
                        }
                        break;
                    //Resultado del envío de una respuesta
                    case 5310:
                        //Verifico primero que es la notificación
                        if (intent.getStringExtra("mClaveNotificacion").equals(notificationKey)) {

                            //Vuelvo a travesar los mensajes y verifico si el enviado fue enviado correctamente o no
                            long mensaje = intent.getLongExtra("mIdRegistro", 0);

                            //Verifico si el mensaje se actualizo o no
                            int estado = 0;
                            // Case 5310 reports a reply's outcome, and a missing mResultado extra
                            // counts as success. State 2 means sent and 3 means failed, matching
                            // the icons drawn for sent bubbles.
                            if (intent.getBooleanExtra("mResultado", true)) {
                                estado = 2;
                            } //enviado correctamente
                            else {
                                estado = 3;
                                chatHelper.showToast(getString(R.string.txt_error_al_responder));
                            } //error

                            //Se actualiza el estado del mensaje
                            notificationDatabase.setSendState(mensaje, estado);

                            //Encuentro el id por la burbuja
                            int finalEstado = estado;

                            // The stored state is written at once. The bubble is looked up by
                            // record id and repainted 300 ms later on the list's thread.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // If no item matches, the loop ends with posicion equal to
                                        // the list size and the bounds check below skips the
                                        // update. With 5 items and no match, posicion ends at 5.
                                        int posicion = 0;
                                        //se encuentra el objeto
                                        for (posicion = 0; posicion <= messageAdapter.items.size() - 1; posicion++) {
                                            // getId is the record id that sendMessage got
                                            // from saveNotification and sent out with the 5300 request.
                                            // The bubble is found by id because positions shift
                                            // every time addItem inserts at 0.
                                            if (messageAdapter.items.get(posicion).getId() == mensaje)
                                                break;
                                        }

                                        if (posicion <= messageAdapter.items.size() - 1) {
                                            // The send state is the status that the bind code
                                            // draws: 1 pending, 2 sent, 3 failed.
                                            messageAdapter.items.get(posicion).setSendState(finalEstado);
                                            messageAdapter.notifyItemChanged(posicion);
                                        }
                                    } catch (Exception e) {
                                        errorLogger.logError(logTag,"mNotificacionesGenerales-postDelayed",e);
                                    }
                                }
                            }, 300);
                        }
                        break;
                    //Resultado de la ejecución de una acción
                    case 5410:
                        // Case 5410 reports whether a notification action ran. The toast names the
                        // action key in both outcomes.
                        if (intent.getStringExtra("mClaveNotificacion").equals(notificationKey)) {
                            if (intent.getBooleanExtra("mResultado", true)) {
                                chatHelper.showToast(intent.getStringExtra("mClaveAccion") + " " + getString(R.string.txt_ok));
                            } else {
                                chatHelper.showToast(getString(R.string.txt_error_al_ejecutar_accion, intent.getStringExtra("mClaveAccion")));
                            }
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"mNotificacionesGenerales", e);
            }
        }
    };

    /******************************************************************/
    /** DESCRIPCIÓN: Adaptador de los mensajes del chat              **/
    /** PARÁMETROS  : Sin parametros                  **/
    /** RETORNO     : Adaptador                                             **/
    /******************************************************************/
    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Index 0 holds the newest entry and higher indexes go back in time. The list is drawn
         * with setReverseLayout(true), so index 0 sits at the bottom of the screen. Each item's type field is
         * its view type: 1 received, 2 sent, 10 date separator, 11 unread separator. isEnabled
         * marks a selected item.
         */
        private final List<StoredItem> items = new ArrayList<>();

        /**
         * Copies the initial entries into items. reloadChat passes the unread page followed by the
         * older page, so index 0 starts as the newest unread entry.
         */
        public MessageAdapter(ArrayList<StoredItem> initialData)
        {
            try
            {
                //Agrego los items
                items.addAll(initialData);
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"RecyclerListAdapter", e);
            }
        }

        /**
         * Puts a received or sent entry at index 0, with a date separator first when the day
         * changes. It then either scrolls to the bottom or counts the entry as unread.
         */
        public void addItem(StoredItem item, boolean moveToEnd)
        {
            try
            {
                //Si estoy abajo siempre desplazo al final
                boolean shouldScroll = moveToEnd || atBottom;

                //Fecha del mensaje más reciente
                String fechaMensajeAnterior = "";
                // Days are compared as yyyy-MM-dd strings in the default locale. With an empty
                // list the previous day is the empty string, which matches no date, so the first
                // entry always gets a separator.
                if (items.size() > 0)
                    fechaMensajeAnterior = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(items.get(0).getTimestamp());

                    //si los días son diferente
                if(!fechaMensajeAnterior.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(item.getTimestamp())))
                {
                    //Agrego un separador de fecha
                    StoredItem dateSeparator = new StoredItem();
                    // Type 10 is the separator's view type. Its text is the formatted date, which
                    // the date header binds.
                    dateSeparator.setId(0);
                    // Separator rows carry id 0, the entry's timestamp and type 10, with no
                    // thumbnail or payload and send and unread state 0. The bind code reads only
                    // their text.
                    dateSeparator.setTimestamp(item.getTimestamp());
                    dateSeparator.setType(10);
                    dateSeparator.setPackageName(packageName);
                    dateSeparator.setKey(notificationKey);
                    dateSeparator.setAuthor(chatTitle);
                    dateSeparator.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.getTimestamp()));
                    dateSeparator.setThumbnail(null);
                    dateSeparator.setPayload(null);
                    dateSeparator.setSendState(0);
                    dateSeparator.setUnreadMark(0);

                    // The separator goes in at 0, and the entry is then inserted at 0 above it.
                    // The separator therefore ends at index 1, drawn just above the entry in the
                    // reversed layout.
                    items.add(0, dateSeparator);
                    notifyItemInserted(0);
                }

                //Agrego el mensaje
                items.add(0, item);
                // shouldScroll was read before the insertion. If the user was at the bottom, or
                // the caller forced it, the list jumps to 0. Otherwise the badge count grows by
                // one and firstUnreadIndex moves up one to follow the shifted positions.
                notifyItemInserted(0);

                // Auto-scroll si estaba al final del mensaje
                if (shouldScroll)
                {
                    //Scroll al final
                    recyclerView.scrollToPosition(0);
                }
                else
                {
                    //Actualizar badge de no leídos
                    unreadCount = unreadCount + 1;

                    //Agrego un lugar más de notificacion no leida
                    firstUnreadIndex = firstUnreadIndex + 1;

                    //Actualizo el campo
                    unreadCountView.setText(String.valueOf(unreadCount));
                }
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"onAgregarItem", e);
            }
        }

        /**
         * Older entries go to the end of the list, which is the top of the screen. The paging
         * state carries the last id and date from one page to the next.
         */
        public void loadMoreItems()
        {
            // Asks the store for the page after the saved last id and date, copies the new paging
            // values and appends the entries at the end of items.
            try
            {
                // Cargar más mensajes antiguos
                NotificationBatch result = notificationDatabase.loadNotifications(messageQuery, false, messageListState.getLastId(), messageListState.getLastDate());
                messageListState.setLastId(result.getLastId());
                messageListState.setLastDate(result.getLastDate());
                messageListState.setLastPage(result.isLastPage());

                //Agrego los nuevos mensajes
                items.addAll(result.getEntries());
                // The inserted range starts at the old size. Example: 80 entries plus a page of 20
                // gives a range that starts at 80 and holds 20 items.
                notifyItemRangeInserted(items.size() - result.getEntries().size(), result.getEntries().size());

                //seteo la carga como terminada
                loadingMore = false;
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"onAgregarMasItems", e);
            }
        }

        public void cancelSelection()
        {
            // Clears the flag on every selected entry and repaints only those rows. It then resets
            // the count and restores the normal header through updateSelectionActions.
            try
            {
                //recorro todos los items para encontrar los seleccionados
                for (int u = items.size() - 1; u >= 0; u--)
                {
                    /////verifico si esta seleccionado
                    if (items.get(u).isEnabled() && selectedCount>0) {
                        //Se deselleciona el mensaje
                        items.get(u).setEnabled(false);
                        //Se repinta
                        notifyItemChanged(u);
                    }
                }

                //Seteo el contador
                selectedCount = 0;

                //Reviso luego las opciones
                updateSelectionActions();
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"onCancelarSeleccion", e);
            }
        }

        public void copySelectedItems()
        {
            // Collects the text of every selected entry and clears the selection in the same pass.
            // The loop runs from the highest index down, which is top to bottom on screen, so the
            // text comes out in reading order. Example: selected entries 5 and 2 give the text of
            // 5, a line break, the text of 2 and a final line break.
            try
            {
                //recorro todos los items para encontrar los seleccionados
                String mMensaje="";
                for (int u = items.size() - 1; u >= 0; u--)
                {
                    /////verifico si esta seleccionado
                    if (items.get(u).isEnabled() && selectedCount>0)
                    {
                        //Se deselleciona el mensaje
                        items.get(u).setEnabled(false);
                        //Se repinta
                        notifyItemChanged(u);
                        //Se arma el mensaje
                        mMensaje = mMensaje + items.get(u).getText() + "\n";
                    }
                }

                //Seteo el contador
                selectedCount = 0;

                //Reviso luego las opciones
                updateSelectionActions();

                //Se genera el mensaje y se pega
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is the application info name, and the content is the joined text
                // built above.
                clipboard.setPrimaryClip(ClipData.newPlainText(getApplicationInfo().name, mMensaje));
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"onEliminarItemsSeleccionados", e);
            }
        }

        public void deleteSelectedItems()
        {
            // Removes every selected entry from the store and from the list, then drops separators
            // left without a message next to them.
            try
            {
                //Se eliminan los mensajes
                for (int i = 0; i < items.size(); i++)
                {
                    // After a removal the entry that was above moves down onto i. The i-- at the
                    // end of this branch makes the loop check index i again.
                    if (items.get(i).isEnabled())
                    {
                        // The row is deleted first, then the list entry at i is removed, so after
                        // the removal i points to the entry that used to be above it.
                        notificationDatabase.deleteNotification(items.get(i).getId());
                        items.remove(i);
                        notifyItemRemoved(i);

                        //Eliminar separador de no leídas
                        if (i < items.size() && items.get(i).getType() == 11)
                        {
                            // An unread separator that now sits at i goes too, since the message
                            // drawn under it was removed.
                            items.remove(i);
                            notifyItemRemoved(i);
                        }

                        //Verifico si tengo separador de fecha
                        if (i < items.size() && items.get(i).getType() == 10)
                        {
                            //Si es el primero, se elimina aún así
                            if (i == 0)
                            {
                                // A date separator at i is dropped when the deleted message was
                                // the newest entry (i is 0), or when the entry at i - 1 belongs to
                                // another day. In both cases the separator no longer heads any
                                // message of its day. Example: [msgA day2, sep day2, msgB day1]
                                // with msgA selected: msgA goes, the separator moves to 0 and is
                                // dropped, leaving msgB.
                                items.remove(i);
                                notifyItemRemoved(i);
                            } else
                            {
                                //En caso de que no sea el primero se verifica si el día es el mismo
                                if (!(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(items.get(i).getTimestamp())).equals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(items.get(i - 1).getTimestamp())))
                                {
                                    items.remove(i);
                                    notifyItemRemoved(i);
                                }
                            }
                        }
                        //Vuelvo a verificar la misma posición
                        i--;
                    }
                }

                //////Cancelo la selección
                selectedCount = 0;

                //Se repinta las opciones de copiar y eliminar
                updateSelectionActions();
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"onEliminarItemsSeleccionados", e);
            }
        }

        public void selectAllItems()
        {
            // Flags every entry that is not selected yet and counts only those, so selectedCount
            // ends equal to the number of flagged entries.
            try
            {
                //recorro todos los items para encontrar los seleccionados
                for (int u = 0; u <= messageAdapter.items.size() - 1; u++)
                {
                    ///verifico si esta seleccionado
                    if (!messageAdapter.items.get(u).isEnabled())
                    {
                        //Se selecciona el mensaje
                        messageAdapter.items.get(u).setEnabled(true);
                        //Se suma la selección
                        selectedCount = selectedCount + 1;
                        //Se repinta
                        messageAdapter.notifyItemChanged(u);
                    }
                }

                //Reviso luego las opciones
                updateSelectionActions();
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"onCancelarSeleccion", e);
            }
        }

        //Muestra las opciones de copiar y eliminar según la selección
        private void updateSelectionActions()
        {
            // Switches the header between two modes. With no selection it shows the icon, the
            // title and the options button. With a selection it shows the select-all, copy and
            // delete buttons and puts the count in the title. The views are swapped only on
            // entering selection mode, which is detected by the icon still being visible; later
            // calls only update the number.
            try
            {
                FrameLayout largeIconLayout = findViewById(R.id.frameLayoutPantChatLargeIcon);
                ImageView optionsButton = findViewById(R.id.imageViewPantChatBotonOpciones);
                ImageView selectAllButton = findViewById(R.id.imageViewPantChatBotonSeleccionarTodos);
                ImageView copyButton = findViewById(R.id.imageViewPantChatBotonCopiar);
                ImageView deleteButton = findViewById(R.id.imageViewPantChatBotonEliminar);

                if (selectedCount == 0)
                {
                    largeIconLayout.setVisibility(View.VISIBLE);
                    subjectView.setText(chatTitle);
                    optionsButton.setVisibility(View.VISIBLE);
                    selectAllButton.setVisibility(View.GONE);
                    copyButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                }
                else
                {
                    if (largeIconLayout.getVisibility() == View.VISIBLE)
                    {
                        largeIconLayout.setVisibility(View.GONE);
                        optionsButton.setVisibility(View.GONE);
                        selectAllButton.setVisibility(View.VISIBLE);
                        copyButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                    // Example: three selected bubbles show "3" where the chat title was.
                    subjectView.setText(String.valueOf(selectedCount));
                }
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"onVerificarOpcionesCopiarEliminar", e);
            }
        }

        /**
         * Holder for type 10 rows; only the date text is bound.
         */
        public class DateHeaderViewHolder extends RecyclerView.ViewHolder
        {
            public final TextView dateView;

            public DateHeaderViewHolder(View itemView) {
                super(itemView);
                dateView = itemView.findViewById(R.id.textViewPantChatItemSeparadorFecha);
            }
        }

        /**
         * Holder for type 11 rows. Its text is the unread count from the paging state followed by
         * a fixed label.
         */
        public class UnreadHeaderViewHolder extends RecyclerView.ViewHolder
        {
            public final TextView unreadView;

            public UnreadHeaderViewHolder(View itemView) {
                super(itemView);
                unreadView = itemView.findViewById(R.id.textViewPantChatItemSeparadorNotificacionesNoLeidas);
            }
        }

        /**
         * Holder for type 2 rows, with an icon for the send state.
         */
        public class SentViewHolder extends RecyclerView.ViewHolder
        {
            public final LinearLayout bubbleLayout;
            public final View selectedOverlay;
            public final TextView textView;
            public final ImageView statusIcon;
            public final TextView timeView;

            public SentViewHolder(View itemView)
            {
                super(itemView);
                bubbleLayout = itemView.findViewById(R.id.linearLayoutPantChatItemEnviadaBurbuja);
                textView = itemView.findViewById(R.id.textViewPantChatItemEnviadaTexto);
                statusIcon = itemView.findViewById(R.id.imageViewPantChatItemEnviadaEstadoEnvio);
                timeView = itemView.findViewById(R.id.textViewPantChatItemEnviadaHora);
                selectedOverlay = itemView.findViewById(R.id.viewPantChatItemEnviadaSeleccionado);
            }
        }

        /**
         * Holder for type 1 rows: an optional label, an optional image and a play button for audio
         * entries.
         */
        public class ReceivedViewHolder extends RecyclerView.ViewHolder
        {
            public final LinearLayout bubbleLayout;
            public final View selectedOverlay;
            public final TextView groupNameView;
            public final ImageView imageView;
            public final TextView textView;
            public final TextView timeView;

            public final FloatingActionButton searchFileButton;

            public ReceivedViewHolder(View itemView)
            {
                super(itemView);
                bubbleLayout = itemView.findViewById(R.id.linearLayoutPantChatItemRecibidaBurbuja);
                groupNameView = itemView.findViewById(R.id.textViewPantChatItemRecibidaIntegranteGrupo);
                imageView = itemView.findViewById(R.id.imageViewPantChatItemRecibida);
                textView = itemView.findViewById(R.id.textViewPantChatItemRecibidaTexto);
                timeView = itemView.findViewById(R.id.textViewPantChatItemRecibidaHora);
                searchFileButton = itemView.findViewById(R.id.floatingActionButtonPantChatItemRecibidaBuscarArchivo);
                selectedOverlay = itemView.findViewById(R.id.viewPantChatItemRecibidaSeleccionado);
            }

        }

        /**
         * The view type is the item's type field: 1, 2, 10 or 11.
         */
        @Override
        public int getItemViewType(int position)
        {
            return items.get(position).getType();
        }

        @Override
        public int getItemCount()
        {
            // Each entry, separators included, is one row.
            return items == null ? 0 : items.size();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
        {
            // Binding has two passes. The first switch fills the row by view type; the second
            // attaches click and long-click listeners to message rows only. Holders are recycled,
            // so every visibility, text and listener is set again on each bind.
            try
            {
                //Obtengo el tipo de objeto
                int viewType = holder.getItemViewType();
                //Verifico de acuerdo al tipo
                switch (viewType)
                {
                    //Mensaje recibido
                    case 1:
                        //Obtenemos la burbuja de mensaje recibida
                        final ReceivedViewHolder receivedHolder = (ReceivedViewHolder) holder;
                        //Seteo el layout de la burbuja
                        receivedHolder.bubbleLayout.requestLayout();
                        // Each child view is asked to lay out again, since a recycled row may now
                        // hold text of another length.
                        receivedHolder.groupNameView.requestLayout();
                        receivedHolder.imageView.requestLayout();
                        receivedHolder.textView.requestLayout();
                        receivedHolder.timeView.requestLayout();
                        receivedHolder.searchFileButton.requestLayout();

                        //Obtengo los textos
                        if (!items.get(position).getLabel().trim().equals(""))
                        {
                            // A non-blank label is shown above the text and tinted with a color
                            // that chatHelper picks from its first character. If the color lookup
                            // fails, the error is logged and the default color stays.
                            receivedHolder.groupNameView.setVisibility(View.VISIBLE);
                            receivedHolder.groupNameView.setText(items.get(position).getLabel());
                            try {
                                //Verifico si esta el caracter en las tablas de colores
                                if (!items.get(position).getLabel().trim().equals(""))
                                    receivedHolder.groupNameView.setTextColor(getResources().getColor(chatHelper.getColorForCharacter(items.get(position).getLabel().trim().substring(0, 1))));

                            } catch (Exception e)
                            {
                                errorLogger.logError(logTag,"onBindViewHolder-getColorColorPorCaracter", e);
                            }
                        }
                        else
                        {
                            receivedHolder.groupNameView.setVisibility(View.GONE);
                        }

                        // A thumbnail longer than one byte is decoded and shown as an image.
                        // Otherwise the image view is hidden.
                        if (items.get(position).getThumbnail().length>1)
                        {
                            // In selection mode, tapping the image toggles the entry like a bubble
                            // tap. Otherwise it opens ImagePreviewActivity with the raw bytes. A
                            // long press on the image always toggles, which starts selection mode
                            // from an image.
                            receivedHolder.imageView.setVisibility(View.VISIBLE);
                            receivedHolder.imageView.setImageBitmap(BitmapFactory.decodeByteArray(items.get(position).getThumbnail(), 0, items.get(position).getThumbnail().length));

                            //Seteo el click de la imagen
                            final View.OnClickListener clickPasado = new View.OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {
                                    try
                                    {
                                        //Verifico si ya estoy en selección o no
                                        if (selectedCount > 0)
                                        {
                                            //Cambio el estado del objeto
                                            boolean objetoSeleccionado = false;
                                            // The index is read through holder.getAdapterPosition() at click time.
                                            // The position passed to the bind method goes stale
                                            // once addItem inserts at index 0.
                                            if (!items.get(holder.getAdapterPosition()).isEnabled())
                                                objetoSeleccionado = true;

                                            items.get(holder.getAdapterPosition()).setEnabled(objetoSeleccionado);

                                            //verifico si lo selecciono o lo dejo de seleccionar
                                            if (objetoSeleccionado)
                                            {
                                                receivedHolder.selectedOverlay.setVisibility(View.VISIBLE);
                                                selectedCount++;
                                            }
                                            else
                                            {
                                                receivedHolder.selectedOverlay.setVisibility(View.GONE);
                                                selectedCount--;
                                            }

                                            //Reviso luego las opciones
                                            updateSelectionActions();
                                        }
                                        else
                                        {
                                            // The preview opens without a transition: NO_ANIMATION
                                            // is set on the intent and
                                            // overridePendingTransition(0, 0) follows the start.
                                            Intent imagen = new Intent(getApplicationContext(), ImagePreviewActivity.class);
                                            imagen.setFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                                            Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                            Bundle extras = new Bundle();
                                            extras.putByteArray("mImagen", items.get(holder.getAdapterPosition()).getThumbnail());
                                            imagen.putExtras(extras);

                                            startActivity(imagen);
                                            overridePendingTransition(0, 0);
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        errorLogger.logError(logTag,"onClick pic", e);
                                    }
                                }};
                            receivedHolder.imageView.setOnClickListener(clickPasado);

                            //Me fijo el evento largo
                            final View.OnLongClickListener longClickPasado = new View.OnLongClickListener()
                            {
                                @Override
                                public boolean onLongClick(View view)
                                {
                                    try
                                    {
                                        //Cambio el estado del objeto
                                        boolean objetoSeleccionado = false;
                                        if (!items.get(holder.getAdapterPosition()).isEnabled())
                                            objetoSeleccionado = true;

                                        // Same toggle as a bubble long press: flip the flag, show
                                        // or hide this holder's overlay, change selectedCount by
                                        // one and refresh the header.
                                        items.get(holder.getAdapterPosition()).setEnabled(objetoSeleccionado);
                                        //verifico si lo selecciono o lo dejo de seleccionar
                                        if (objetoSeleccionado)
                                        {
                                            receivedHolder.selectedOverlay.setVisibility(View.VISIBLE);
                                            //seteo
                                            selectedCount++;
                                        }
                                        else
                                        {
                                            receivedHolder.selectedOverlay.setVisibility(View.GONE);
                                            selectedCount--;
                                        }

                                        //Reviso luego las opciones
                                        updateSelectionActions();
                                    }
                                    catch (Exception e)
                                    {
                                        errorLogger.logError(logTag,"onBindViewHolder-onItemClick", e);
                                    }
                                    return true;
                                }};
                            receivedHolder.imageView.setOnLongClickListener(longClickPasado);
                            }
                        else
                        {
                            receivedHolder.imageView.setVisibility(View.GONE);
                        }
                        // The time is shown as HH:mm in the default locale; the day comes from the
                        // date separators.
                        receivedHolder.textView.setText(items.get(position).getText());
                        receivedHolder.timeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(items.get(position).getTimestamp()));

                        //Seteo el fondo de la burbuja
                        if (position < items.size() - 1)
                        {
                            // position + 1 is the older neighbour, drawn above. A neighbour of the
                            // same type gives the secondary style, so in a run of received bubbles
                            // only the topmost gets the primary style. Example: received at 3 and
                            // 4, sent at 5: entry 3 is secondary, entry 4 primary. The last index
                            // has no neighbour and gets primary.
                            if (items.get(position).getType() == items.get(position + 1).getType())
                                receivedHolder.bubbleLayout.setBackgroundResource(R.drawable.estilo_burbuja_recibida_secundaria);
                            else
                                receivedHolder.bubbleLayout.setBackgroundResource(R.drawable.estilo_burbuja_recibida_primaria);
                        }
                        else
                        {
                            receivedHolder.bubbleLayout.setBackgroundResource(R.drawable.estilo_burbuja_recibida_primaria);
                        }

                        //Seteo el margen
                        int mMargenAWDP = getResources().getDimensionPixelSize(R.dimen.dimen_burbuja_margen);
                        // Set after the background, so the dimension resource, not padding taken
                        // from the drawable, decides the inset.
                        receivedHolder.bubbleLayout.setPadding(mMargenAWDP, mMargenAWDP, mMargenAWDP, mMargenAWDP);

                        //////////////////verifico si tengo archivo adjunto para reproducir
                        receivedHolder.searchFileButton.setVisibility(View.GONE);
                        // The play button starts hidden on every bind and is shown only for the
                        // two audio kinds that detectMediaType reports.
                        switch (detectMediaType(items.get(position).getText()))
                        {
                            case "MULTIMEDIA_WHATSAPP_AUDIO_ENVIADO":
                            case "MULTIMEDIA_WHATSAPP_NOTA_DE_VOZ":
                                /////////Avisamos que tengo archivo adjunto
                                receivedHolder.searchFileButton.setVisibility(View.VISIBLE);
                                receivedHolder.searchFileButton.setImageResource(R.drawable.icono_reproducir);
                                /////Lanzo el intent si estan pulsando el archivo adjunto
                                final View.OnClickListener clickAdjuntoPasado = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        //Verifico si el archivo ya existe de manera local
                                        boolean existeArchivoLocal = false;
                                        // The local file name comes from the record id. Id 42
                                        // gives SWN_AUD_42_SWN_AUD.ppg in the app's files
                                        // directory.
                                        String nombreArchivo = "SWN_AUD_"  + String.valueOf(items.get(holder.getAdapterPosition()).getId()) + "_SWN_AUD.ppg";
                                        try
                                        {
                                            //Verifico si ya existe el archivo
                                            File file = new File(getApplicationContext().getFilesDir(), nombreArchivo);

                                            // If that file exists, SavedAudioActivity opens it by
                                            // name. Otherwise the other audio activity receives
                                            // the package, the entry's timestamp, the type audio
                                            // and the media kind.
                                            existeArchivoLocal = file.exists();
                                        }
                                        catch (Exception e)
                                        {
                                            errorLogger.logError(logTag,"onClick pic", e);
                                        }
                                        //Cargamos al afirmar el tipo de archivo local o general
                                        try
                                        {
                                            Intent mActividad;
                                            //Se crean las variables
                                            Bundle mVariables = new Bundle();
                                            //Verifico si tengo la activity local o remota
                                            if(existeArchivoLocal)
                                            {
                                                mActividad = new Intent(getApplicationContext(), SavedAudioActivity.class);
                                                mVariables.putString("mNombreAudio", nombreArchivo);
                                                mVariables.putString("mClaveNotificacion", notificationKey);
                                            }
                                            else
                                            {
                                                mActividad = new Intent(getApplicationContext(), WhatsAppAudioActivity.class);
                                                mVariables.putString("mPaquete", packageName);
                                                mVariables.putLong("mFechaHora", items.get(holder.getAdapterPosition()).getTimestamp());
                                                mVariables.putString("mTipoArchivo", "audio");
                                                mVariables.putString("mRetornoEvaluarArchivoMultimedia", detectMediaType(items.get(holder.getAdapterPosition()).getText()));
                                            }
                                            //Las agregamos al intent
                                            mActividad.putExtras(mVariables);
                                            mActividad.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            //Se agrega los datos
                                            startActivity(mActividad);
                                        }
                                        catch(Exception e)
                                        {
                                            errorLogger.logError(logTag,"onClick pic", e);
                                        }
                                    }};
                                receivedHolder.searchFileButton.setOnClickListener(clickAdjuntoPasado);
                        }

                        //////Verifico si ya fue seleccionado
                        if (items.get(position).isEnabled())
                            receivedHolder.selectedOverlay.setVisibility(View.VISIBLE);
                        else
                            receivedHolder.selectedOverlay.setVisibility(View.GONE);
                        break;

                    //Mensaje enviado
                    case 2:
                        // Sent bubbles show only text, time, send state and selection; they have
                        // no image or audio controls.
                        final SentViewHolder sentHolder = (SentViewHolder) holder;

                        //Seteo el layout de la burbuja
                        sentHolder.bubbleLayout.requestLayout();
                        sentHolder.textView.requestLayout();
                        sentHolder.timeView.requestLayout();

                        //Obtengo los textos
                        sentHolder.textView.setText(items.get(position).getText());
                        sentHolder.timeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(items.get(position).getTimestamp()));

                        //Seteo el estado del envio
                        switch (items.get(position).getSendState())
                        {
                            //Respuesta pendiente
                            case 1:
                                // States 1, 2 and 3 map to the pending, sent and error icons.
                                // sendMessage creates entries in state 1, and the 5310 answer
                                // moves them to 2 or 3.
                                sentHolder.statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icono_estado_envio_pendiente));
                                break;
                            //Respuesta exitosa
                            case 2:
                                sentHolder.statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icono_estado_envio_exitoso));
                                break;
                            //Error al responder
                            case 3:
                                sentHolder.statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icono_estado_envio_error));
                                break;
                        }

                        //Seteo el fondo de la burbuja
                        if (position < items.size() - 1)
                        {
                            // Same neighbour rule as for received bubbles: in a run of sent
                            // entries only the topmost gets the primary style.
                            if (items.get(position).getType() == items.get(position + 1).getType())
                                sentHolder.bubbleLayout.setBackgroundResource(R.drawable.estilo_burbuja_enviada_secundaria);
                            else
                                sentHolder.bubbleLayout.setBackgroundResource(R.drawable.estilo_burbuja_enviada_primaria);
                        }
                        else
                        {
                            sentHolder.bubbleLayout.setBackgroundResource(R.drawable.estilo_burbuja_enviada_primaria);
                        }

                        //Seteo el margen
                        int mMargenEWDP = getResources().getDimensionPixelSize(R.dimen.dimen_burbuja_margen);
                        sentHolder.bubbleLayout.setPadding(mMargenEWDP, mMargenEWDP, mMargenEWDP, mMargenEWDP);

                        //////Verifico si ya fue seleccionado
                        if (items.get(position).isEnabled())
                            sentHolder.selectedOverlay.setVisibility(View.VISIBLE);
                        else
                            sentHolder.selectedOverlay.setVisibility(View.GONE);
                        break;

                    //Separador de fecha
                    case 10:
                        // The text was formatted as a medium date when the separator was created.
                        DateHeaderViewHolder dateHeaderHolder = (DateHeaderViewHolder) holder;
                        dateHeaderHolder.dateView.setText(items.get(position).getText());
                        break;

                    //Separador de notificaciones no leídas
                    case 11:
                        UnreadHeaderViewHolder unreadHeaderHolder = (UnreadHeaderViewHolder) holder;
                        // Uses the count stored by reloadChat, not the live unreadCount, so the
                        // line keeps the number found when the chat was loaded.
                        String cantidadMensaje = String.valueOf(messageListState.getCount()) + " " + getString(R.string.txt_mensajes_sin_leer);
                        unreadHeaderHolder.unreadView.setText(cantidadMensaje);
                        break;
                }

                //Para el click y el click largo
                switch (viewType)
                {
                    // The listeners are replaced on every bind and read the position through the
                    // holder at click time.
                    case 1:
                        //Me fijo en el evento click
                        holder.itemView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                try
                                {
                                    //Obtengo la burbuja de mensaje recibida
                                    final ReceivedViewHolder clickedHolder = (ReceivedViewHolder) holder;
                                    //Verifico si ya estoy en selección o no
                                    if (selectedCount > 0)
                                    {
                                        //Cambio el estado del objeto
                                        boolean objetoSeleccionado = false;
                                        // In selection mode a tap toggles the entry, flips its
                                        // overlay and changes selectedCount by one.
                                        if (!items.get(clickedHolder.getAdapterPosition()).isEnabled())
                                            objetoSeleccionado = true;

                                        items.get(clickedHolder.getAdapterPosition()).setEnabled(objetoSeleccionado);
                                        //verifico si lo selecciono o lo dejo de seleccionar
                                        if (objetoSeleccionado)
                                        {
                                            clickedHolder.selectedOverlay.setVisibility(View.VISIBLE);
                                            //seteo
                                            selectedCount++;
                                        }
                                        else
                                        {
                                            clickedHolder.selectedOverlay.setVisibility(View.GONE);
                                            selectedCount--;
                                        }

                                        //Reviso luego las opciones
                                        updateSelectionActions();
                                    }
                                    else
                                    {
                                        //////Verifico si tengo audios para reproducir
                                        switch (detectMediaType(items.get(clickedHolder.getAdapterPosition()).getText()))
                                        {
                                            // Outside selection mode, a tap on a received audio
                                            // entry opens the same player as its play button. Taps
                                            // on other received entries do nothing.
                                            case "MULTIMEDIA_WHATSAPP_AUDIO_ENVIADO":
                                            case "MULTIMEDIA_WHATSAPP_NOTA_DE_VOZ":
                                                //Verifico si el archivo ya existe de manera local
                                                boolean existeArchivoLocal = false;
                                                // Same file name rule and the same choice between
                                                // local and fetched audio as in the play button's
                                                // listener.
                                                String nombreArchivo = "SWN_AUD_"  + String.valueOf(items.get(clickedHolder.getAdapterPosition()).getId()) + "_SWN_AUD.ppg";
                                                try
                                                {
                                                    //Verifico si ya existe el archivo
                                                    File file = new File(getApplicationContext().getFilesDir(), nombreArchivo);

                                                    existeArchivoLocal = file.exists();
                                                }
                                                catch (Exception e)
                                                {
                                                    errorLogger.logError(logTag,"onClick pic", e);
                                                }
                                                //Cargamos al afirmar el tipo de archivo local o general
                                                try
                                                {
                                                    Intent mActividad;
                                                    //Se crean las variables
                                                    Bundle mVariables = new Bundle();
                                                    //Verifico si tengo la activity local o remota
                                                    if(existeArchivoLocal)
                                                    {
                                                        mActividad = new Intent(getApplicationContext(), SavedAudioActivity.class);
                                                        mVariables.putString("mNombreAudio", nombreArchivo);
                                                        mVariables.putString("mClaveNotificacion", notificationKey);
                                                    }
                                                    else
                                                    {
                                                        mActividad = new Intent(getApplicationContext(), WhatsAppAudioActivity.class);
                                                        mVariables.putString("mPaquete", packageName);
                                                        mVariables.putLong("mFechaHora", items.get(clickedHolder.getAdapterPosition()).getTimestamp());
                                                        mVariables.putString("mTipoArchivo", "audio");
                                                        mVariables.putString("mRetornoEvaluarArchivoMultimedia", detectMediaType(items.get(clickedHolder.getAdapterPosition()).getText()));
                                                    }
                                                    //Las agregamos al intent
                                                    mActividad.putExtras(mVariables);
                                                    mActividad.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    //Se agrega los datos
                                                    startActivity(mActividad);
                                                }
                                                catch(Exception e)
                                                {
                                                    errorLogger.logError(logTag,"onClick setOnClickListener", e);
                                                }
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    errorLogger.logError(logTag,"onBindViewHolder-onItemClick", e);
                                }
                            }});
                        // A long press always toggles selection, so it is the way into selection
                        // mode from a bubble.
                        holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
                        {
                            @Override
                            public boolean onLongClick(View view)
                            {
                                try
                                {
                                    //Obtengo la burbuja de mensaje recibida
                                    final ReceivedViewHolder clickedHolder = (ReceivedViewHolder) holder;
                                    //Cambio el estado del objeto
                                    boolean objetoSeleccionado = false;
                                    if (!items.get(clickedHolder.getAdapterPosition()).isEnabled())
                                        objetoSeleccionado = true;

                                    items.get(clickedHolder.getAdapterPosition()).setEnabled(objetoSeleccionado);
                                    //verifico si lo selecciono o lo dejo de seleccionar
                                    if (objetoSeleccionado)
                                    {
                                        clickedHolder.selectedOverlay.setVisibility(View.VISIBLE);
                                        //seteo
                                        selectedCount++;
                                    }
                                    else
                                    {
                                        clickedHolder.selectedOverlay.setVisibility(View.GONE);
                                        selectedCount--;
                                    }

                                    //Reviso luego las opciones
                                    updateSelectionActions();
                                }
                                catch (Exception e)
                                {
                                    errorLogger.logError(logTag,"onBindViewHolder-onLongClick", e);
                                }
                                return true;
                            }});
                        break;
                    case 2:
                        // Sent bubbles react to a plain tap only in selection mode, since there is
                        // nothing to open for them.
                        holder.itemView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                try
                                {
                                    //Obtengo la burbuja de mensaje enviada
                                    final SentViewHolder clickedHolder = (SentViewHolder) holder;

                                    //Verifico si ya estoy en selección o no
                                    if (selectedCount > 0)
                                    {
                                        //Cambio el estado del objeto
                                        boolean objetoSeleccionado = false;
                                        if (!items.get(clickedHolder.getAdapterPosition()).isEnabled())
                                            objetoSeleccionado = true;

                                        items.get(clickedHolder.getAdapterPosition()).setEnabled(objetoSeleccionado);
                                        //verifico si lo selecciono o lo dejo de seleccionar
                                        if (objetoSeleccionado)
                                        {
                                            clickedHolder.selectedOverlay.setVisibility(View.VISIBLE);
                                            //seteo
                                            selectedCount++;
                                        }
                                        else
                                        {
                                            clickedHolder.selectedOverlay.setVisibility(View.GONE);
                                            selectedCount--;
                                        }

                                        //Reviso luego las opciones
                                        updateSelectionActions();
                                    }
                                }
                                catch (Exception e)
                                {
                                    errorLogger.logError(logTag,"onBindViewHolder-onItemClick", e);
                                }
                            }});
                        holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
                        {
                            @Override
                            public boolean onLongClick(View view)
                            {
                                try
                                {
                                    //Obtengo la burbuja de mensaje enviada
                                    final SentViewHolder clickedHolder = (SentViewHolder) holder;
                                    //Cambio el estado del objeto
                                    boolean objetoSeleccionado = false;
                                    if (!items.get(clickedHolder.getAdapterPosition()).isEnabled())
                                        objetoSeleccionado = true;

                                    items.get(clickedHolder.getAdapterPosition()).setEnabled(objetoSeleccionado);
                                    //verifico si lo selecciono o lo dejo de seleccionar
                                    if (objetoSeleccionado)
                                    {
                                        clickedHolder.selectedOverlay.setVisibility(View.VISIBLE);
                                        //seteo
                                        selectedCount++;
                                    }
                                    else
                                    {
                                        clickedHolder.selectedOverlay.setVisibility(View.GONE);
                                        selectedCount--;
                                    }

                                    //Reviso luego las opciones
                                    updateSelectionActions();
                                }
                                catch (Exception e)
                                {
                                    errorLogger.logError(logTag,"onBindViewHolder-onLongClick", e);
                                }
                                return true;
                            }});
                        break;
                }
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"onBindViewHolder", e);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            //Verifico el tipo de view
            switch (viewType)
            {
                // View types 1, 2 and 10 get their own layouts. Every other type, 11 included,
                // falls through to the unread separator layout below.
                case 1:
                    View receivedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pant_chat_item_recibida,parent,false);
                    return new ReceivedViewHolder(receivedView);
                case 2:
                    View sentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pant_chat_item_enviada,parent,false);
                    return new SentViewHolder(sentView);
                case 10:
                    View dateSeparator = LayoutInflater.from(parent.getContext()).inflate(R.layout.pant_chat_item_separador_fecha, parent, false);
                    return new DateHeaderViewHolder(dateSeparator);
            }

            //Separador de notificaciones no leídas
            View unreadSeparator = LayoutInflater.from(parent.getContext()).inflate(R.layout.pant_chat_item_separador_notificaciones_no_leidas, parent, false);
            return new UnreadHeaderViewHolder(unreadSeparator);
        }

        //Se obtiene el tipo del archivo multimedia
        private String detectMediaType(String mensaje)
        {
            // Returns a media kind only for the two package names checked. Otherwise, or when the
            // trimmed text is shorter than two characters, it returns the empty string, which
            // matches no case in the callers' switches. The code points given to Character.toChars
            // lie above U+FFFF and become two-char surrogate pairs, which is why the first two
            // chars are compared.
            String mTipo ="";

            try
            {
                //Si no es de whatsapp salimos
                if (packageName.equals("com.whatsapp") || packageName.equals("com.whatsapp.w4b"))
                {
                    //verifico que la longitud sea la minima indicada
                    if (mensaje.trim().length()>=2) {
                        //Verifico el texto
                        if (mensaje.substring(0, 2).equals(new String(Character.toChars(127908)))) //Nota de voz
                            mTipo = "MULTIMEDIA_WHATSAPP_NOTA_DE_VOZ";
                        else if (mensaje.substring(0, 2).equals(new String(Character.toChars(127925)))) //Audio Enviado
                            mTipo = "MULTIMEDIA_WHATSAPP_AUDIO_ENVIADO";
                    }
                }
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"onVeificarArchivoMultimedia", e);
            }
            //Retorno el valor
            return mTipo;
        }
    }

    ///////////////////////////////////////
    //Eventos click
    ///////////////////////////////////////
    public void onClick(View v)
    {
        // Click handler for the header, send, action, selection and scroll buttons, dispatched on
        // the view id.
        try
        {
            switch (v.getId())
            {
                case R.id.imageViewPantChatBotonVolver:
                    //////Cancelamos
                    finish();
                    break;
                case R.id.imageViewPantChatBotonOpciones:
                    // The options menu offers clearing and blocking. Both use the same builder to
                    // ask for confirmation, and any other item returns without showing a dialog.
                    PopupMenu opcionesMenu = new PopupMenu(this, v);
                    opcionesMenu.getMenuInflater().inflate(R.menu.menu_pant_chat, opcionesMenu.getMenu());
                    opcionesMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            try
                            {
                                AlertDialog.Builder dialogoAlerta = new AlertDialog.Builder(ChatActivity.this);
                                switch (item.getItemId())
                                {
                                    case R.id.menu_chat_vaciar:
                                        dialogoAlerta.setMessage(getString(R.string.txt_pregunta_limpiar));
                                        dialogoAlerta.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialogoAlerta, int which)
                                            {
                                                try
                                                {
                                                    synchronized (this)
                                                    {
                                                        // Deletes this chat's rows, then reloadChat rebuilds
                                                        // the adapter and the list from the store.
                                                        notificationDatabase.clearNotifications("WHERE clave_notificacion = '" + escapeSql(notificationKey) + "'", packageName);
                                                        reloadChat();
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    errorLogger.logError(logTag,"onClick-menu_chat_vaciar", e);
                                                }
                                            }});
                                        dialogoAlerta.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialogoAlerta, int which)
                                            {
                                            }});
                                        dialogoAlerta.setIcon(android.R.drawable.ic_dialog_info);
                                        break;
                                    case R.id.menu_chat_bloquear:
                                        dialogoAlerta.setMessage(getString(R.string.txt_pregunta_bloquear));
                                        dialogoAlerta.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialogoAlerta, int which)
                                            {
                                                try
                                                {
                                                    //////Guardamos todo el bloqueo
                                                    BlockedChatStore chatStore = new BlockedChatStore(getApplicationContext());
                                                    // Blocking stores the chat's key, package, title and
                                                    // icon with a count of 0 and closes that store. It
                                                    // then deletes the chat's messages and header before
                                                    // telling the user, and OK on that dialog finishes
                                                    // the activity.
                                                    NotificationRecord nuevoContacto = new NotificationRecord();
                                                    nuevoContacto.setKey(notificationKey);
                                                    nuevoContacto.setPackageName(packageName);
                                                    nuevoContacto.setSubject(chatTitle);
                                                    nuevoContacto.setIcon(iconBytes);
                                                    nuevoContacto.setBlockedCount(0);
                                                    chatStore.blockChat(nuevoContacto);
                                                    chatStore.closeDb();
                                                    notificationDatabase.clearNotifications("WHERE clave_notificacion = '" + escapeSql(notificationKey) + "'", packageName);
                                                    notificationDatabase.clearHeader(notificationKey);

                                                    //Mostramos el cartel del chat bloqueado
                                                    AlertDialog.Builder dialogoBloqueado = new AlertDialog.Builder(ChatActivity.this);
                                                    dialogoBloqueado.setMessage(getString(R.string.txt_chat_bloqueado, chatTitle));
                                                    dialogoBloqueado.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialogoAlerta, int which)
                                                        {
                                                            finish();
                                                        }});
                                                    dialogoBloqueado.setIcon(android.R.drawable.ic_dialog_info);
                                                    dialogoBloqueado.show();
                                                }
                                                catch (Exception e)
                                                {
                                                    errorLogger.logError(logTag,"onClick-menu_chat_bloquear", e);
                                                }
                                            }});
                                        dialogoAlerta.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialogoAlerta, int which)
                                            {
                                            }});
                                        dialogoAlerta.setIcon(android.R.drawable.ic_dialog_info);
                                        break;
                                    default:
                                        return true;
                                }
                                dialogoAlerta.show();
                            }
                            catch (Exception e)
                            {
                                errorLogger.logError(logTag,"onMenuItemClick", e);
                            }
                            return true;
                        }});
                    opcionesMenu.show();
                    break;
                // The same button sends when there is text and otherwise toggles the action
                // buttons.
                case R.id.floatingActionButtonPantChatAccionesEnviar:
                    //primero verifico si tengo texto para enviar
                    if (hasMessageText)
                    {
                        ////Enviamos el mensaje
                        sendMessage(messageInput.getText().toString().trim());
                        // Clearing the input fires the text watcher, which turns the icon back
                        // into the actions symbol.
                        messageInput.setText("");
                    }
                    else if(!actionsOpen)
                        openActions();
                    else
                        closeActions();
                    break;
                case R.id.viewPantChatFondoPantallaBotonesAcciones:
                    closeActions();
                    break;
                case R.id.floatingActionButtonPantChatAccion1:
                    runAction(0);
                    break;
                case R.id.floatingActionButtonPantChatAccion2:
                    runAction(1);
                    break;
                case R.id.floatingActionButtonPantChatAccion3:
                    runAction(2);
                    break;
                case R.id.floatingActionButtonPantChatAccion4:
                    runAction(3);
                    break;
                case R.id.floatingActionButtonPantChatAccion5:
                    runAction(4);
                    break;
                // Starts a smooth scroll to the newest entry and hides the badge.
                // scrollToEndPending keeps updateUnreadBadge from showing the badge again during
                // the scroll.
                case R.id.floatingActionButtonPantChatScrollAlFinal:
                    recyclerView.smoothScrollToPosition(0);
                    unreadCountView.setVisibility(View.GONE);
                    scrollToEndPending = true;
                    break;
                case R.id.imageViewPantChatBotonCopiar:
                    messageAdapter.copySelectedItems();
                    break;
                case R.id.imageViewPantChatBotonSeleccionarTodos:
                    messageAdapter.selectAllItems();
                    break;
                case R.id.imageViewPantChatBotonEliminar:
                    messageAdapter.deleteSelectedItems();
                    break;
                // Tapping the chat image shows its current drawable enlarged in a dialog.
                case R.id.imageViewPantChatSubject:
                    ImageView mImagePreview = (ImageView)v;

                    AlertDialog.Builder dialogoAlertaSW = new AlertDialog.Builder(ChatActivity.this);

                    LayoutInflater layoutInflaterAndroid = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    View mView = layoutInflaterAndroid.inflate(R.layout.pant_imagen_popup, (ViewGroup) findViewById(R.id.linearLayoutPantPopupImagen));

                    ImageView mImagePopup = mView.findViewById(R.id.imageViewPantPopupImage);
                    mImagePopup.setImageDrawable(mImagePreview.getDrawable());

                    //Se agrega
                    dialogoAlertaSW.setView(mView);
                    //Muestro el cartel
                    AlertDialog alertDialogSW = dialogoAlertaSW.create();
                    alertDialogSW.show();
                 break;
                }
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onClick", e);
        }
    }

    /******************************************************************/
    /** DESCRIPCIÓN: Creación de la pantalla de chat                 */
    /******************************************************************/
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Cargo las clases helper
        try
        {
            // If the helpers cannot be created, finish() is requested; the blocks below still run
            // with their own exception handlers.
            errorLogger = new ErrorLogger(getApplicationContext());
            chatHelper = new AppHelper(getApplicationContext());

        }
        catch (Exception e)
        {
            e.printStackTrace();
            finish();
        }

        /////////Cargo las notificaiones
        try
        {
            //Seteo la activity
            setContentView(R.layout.pant_chat);

            //Obtengo el bundle
            Bundle extras = getIntent().getExtras();
            // The key is the only extra read. Package, title and icon come from the header row
            // stored under that key.
            notificationKey = extras.getString("mClaveNotificacion");

            //Abro la bdd
            notificationDatabase = new NotificationStore(getApplicationContext());
            NotificationData chatRecord = notificationDatabase.getHeader(notificationKey);
            packageName = chatRecord.getPackageName();
            chatTitle = chatRecord.getTitle();
            iconBytes = chatRecord.getIconData();
            // Example: package a.b with key k'1 gives paquete = 'a.b' AND clave_notificacion =
            // 'k''1'.
            messageQuery = "paquete = '" + escapeSql(packageName) + "' AND clave_notificacion = '" + escapeSql(notificationKey) + "'";

            subjectView = findViewById(R.id.textViewPantChatSubject);
            subjectView.setText(chatTitle);
            // Without decodable icon bytes, a letter avatar shows the first character of the
            // trimmed title on a background chosen from that character. A blank title makes
            // substring throw, which leaves the avatar text empty.
            Bitmap imagenIcono = iconBytes == null ? null : BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
            if (imagenIcono != null)
            {
                ImageView mImageView = findViewById(R.id.imageViewPantChatSubject);
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageBitmap(imagenIcono);
            }
            else
            {
                TextView mImageTextView = findViewById(R.id.textViewPantChatSinImagen);
                mImageTextView.setVisibility(View.VISIBLE);

                String nombreConGlobo = "";
                try
                {
                    if (!(chatTitle.trim().substring(0, 1)).trim().equals(""))
                        nombreConGlobo = chatTitle.trim().substring(0, 1);
                }
                catch (Exception e)
                {
                }
                mImageTextView.setText(nombreConGlobo);
                mImageTextView.setBackgroundResource(chatHelper.getDrawableForCharacter(nombreConGlobo));
            }

            try
            {
                //Obtengo el icono de la aplicación
                PackageManager packageManager = getPackageManager();
                // The posting app's icon is shown next to the title. If the package is not
                // installed, the error is logged and the view keeps its default.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                //Obtengo el icono y se lo seteo
                ImageView packageIconView = findViewById(R.id.imageViewPantChatSubjectPaquete);
                Drawable mDrawable = packageManager.getApplicationIcon(applicationInfo).mutate();
                packageIconView.setImageDrawable(mDrawable);
            }
            catch (Exception e)
            {
                errorLogger.logError(logTag,"onCreate-Icono-mPaquete", e);
            }

            //Creo el evento para recibir los avisos del servicio
            IntentFilter eventoFiltro = new IntentFilter();
            //Agrego los filtros que voy a usar en el BroadCast
            eventoFiltro.addAction("com.lumaticsoft.wimlow.FILTER_ACTIVITY");
            eventoFiltro.addAction("com.lumaticsoft.wimlow.FILTER_ACTIVITY_CHAT");
            //En caso de que la version sea Tiramisu debo agregar el parametro
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // On API 33 and up the receiver is registered as not exported, so other apps'
                // broadcasts are not delivered to it.
                registerReceiver(notificationReceiver, eventoFiltro, Context.RECEIVER_NOT_EXPORTED);
            } else
            {
                registerReceiver(notificationReceiver, eventoFiltro);
            }

            //Inicializo los botones
            setActionButton(0, getString(R.string.txt_abrir), null, 3);
            // Slot 0 starts as "open app" and slots 1 to 4 as inactive, so the buttons work before
            // the 5210 answer to the request below arrives and rebuilds them.
            clearAction(1);
            clearAction(2);
            clearAction(3);
            clearAction(4);
            //Pido al servicio las acciones de la notificación
            Intent intent = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
            // Asks the service for this chat's reply state and actions; the answer arrives as case
            // 5210.
            intent.putExtra("ACCION_FILTER", 5200);
            intent.putExtra("mPaquete", packageName);
            intent.putExtra("mClaveNotificacion", notificationKey);
            sendBroadcast(intent);

            // setActionButton looks its views up by itself, which is why the calls above can run
            // before these fields are assigned.
            actionsButton = findViewById(R.id.floatingActionButtonPantChatAccionesEnviar);
            scrollToEndButton = findViewById(R.id.floatingActionButtonPantChatScrollAlFinal);
            unreadCountView = findViewById(R.id.textViewPantChatCantidadNotifSinLeer);
            actionLayout1 = findViewById(R.id.linearLayoutPantChatAccion1);
            actionLayout2 = findViewById(R.id.linearLayoutPantChatAccion2);
            actionLayout3 = findViewById(R.id.linearLayoutPantChatAccion3);

            actionLayout4 = findViewById(R.id.linearLayoutPantChatAccion4);
            actionLayout5 = findViewById(R.id.linearLayoutPantChatAccion5);
            actionLabel1 = findViewById(R.id.textViewPantChatAccion1);
            actionLabel2 = findViewById(R.id.textViewPantChatAccion2);
            actionLabel3 = findViewById(R.id.textViewPantChatAccion3);
            actionLabel4 = findViewById(R.id.textViewPantChatAccion4);
            actionLabel5 = findViewById(R.id.textViewPantChatAccion5);
            floatingDateView = findViewById(R.id.textViewPantChatFechaFlotante);
            actionsBackdrop = findViewById(R.id.viewPantChatFondoPantallaBotonesAcciones);
            messageInput = findViewById(R.id.emojiAppCompatEditTextPantChat);
            // Watches the input to swap the main button between the actions icon and the send
            // icon.
            messageInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    try
                    {
                        //Verifico primero si cierro el action
                        if (actionsOpen)
                            closeActions();

                        //Verifico si tengo o no texto
                        if (s.toString().trim().length() == 0)
                        {
                            // Only a change between blank and non-blank text animates. Typing more
                            // characters into non-blank text returns here.
                            if (!hasMessageText)
                                return;

                            //Ya no tengo texto
                            hasMessageText = false;
                            // The button turns half a turn; when the animation ends, its rotation
                            // resets to 0 and the icon changes. Clearing the listener keeps later
                            // animations of the button, such as the one in openActions, from
                            // swapping the icon again.
                            actionsButton.animate().rotationBy(180).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {}

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try {
                                        actionsButton.setRotation(0.0f);
                                        actionsButton.setImageResource(R.drawable.icono_mas_acciones);
                                        actionsButton.animate().setListener(null);
                                    } catch (Exception e) {
                                        errorLogger.logError(logTag,"onAnimationEnd", e);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                        }
                        else
                        {
                            //Si el valor es el anterior no sigo
                            if (hasMessageText)
                                return;

                            //Ahora tengo texto
                            hasMessageText = true;
                            actionsButton.animate().rotationBy(180).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {}

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try {
                                        actionsButton.setRotation(0.0f);
                                        actionsButton.setImageResource(R.drawable.icono_enviar);
                                        actionsButton.animate().setListener(null);
                                    } catch (Exception e) {
                                        errorLogger.logError(logTag,"onAnimationEnd", e);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                        }
                    }
                    catch (Exception e)
                    {
                        errorLogger.logError(logTag,"onTextChanged", e);
                    }
                }
            });

            rootLayout=(LinearLayout)findViewById(R.id.linearLayoutPadrePantChat);
            emojiSpacerView = findViewById(R.id.viewPantChatEspacioPopupTecladoEmoji);
            // The popup view is inflated here, before setupEmojiPopup builds the PopupWindow
            // around it.
            emojiPopupView = getLayoutInflater().inflate(R.layout.teclado_emoji_popup, null);


            //Verifico primero si estoy o no en multiventana
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            {
                multiWindowMode = isInMultiWindowMode();
            }

            //Seteo el teclado para que se pueda ver y configuro el popup
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

            //primero vemos si no estoy en multiventana (el diseño es distinto)
            if (!multiWindowMode)
            {
                // Outside multi-window mode, the saved keyboard height is read per orientation
                // from preference keys 600 (portrait) and 610 (otherwise). A value of 0 means
                // nothing has been saved yet.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    emojiPopupHeight = prefs.getInt("600", 0);
                }
                else
                {
                    emojiPopupHeight = prefs.getInt("610", 0);
                }
            }

            //si no hay un valor le pongo uno por defecto y lo ajusto luego
            if (emojiPopupHeight == 0)
            {
                //Seteo el heigh
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Example: a display 2400 px tall gives an initial height of 800 px. The layout
                // listener replaces it once the keyboard has been measured.
                emojiPopupHeight = metrics.heightPixels / 3;
            }

            // The spacer gets the same height as the popup, so it reserves that room when made
            // visible.
            setEmojiPopupHeight(emojiPopupHeight);


            //Agrego el evento de apertura del text
            messageInput.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    try
                    {
                        // On touch release the popup closes so the system keyboard can take its
                        // place; in multi-window mode the keyboard is also shown explicitly.
                        // Returning false lets the text field handle the touch as usual.
                        if (MotionEvent.ACTION_UP == event.getAction())
                        {
                            //verifico si estoy en multiventana
                            if (multiWindowMode) {
                                //Forzamos la vista del teclado
                                messageInput.setFocusableInTouchMode(true);
                                messageInput.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                            }

                            //Verifico si estoy abierto el teclado o no
                            if (emojiPopupWindow.isShowing()) {
                                emojiPopupWindow.dismiss();  // Hides the popup automatically
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        errorLogger.logError(logTag,"onCreate-onTouch-mEmojiAppCompatEditTextPantChat", e);
                    }
                    return false;
                }
            });

            //Creamos el popup de emojis
            setupEmojiPopup();

            //Cargamos el evento onclick del emoji
            emojiToggleButton = (ImageView)findViewById(R.id.imageViewPantChatEmojiTeclado);
            emojiToggleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Focus moves to the input before either branch, so emoji insertion and
                        // the keyboard both target it.
                        messageInput.setFocusableInTouchMode(true);
                        messageInput.requestFocus();
                        if(!emojiPopupWindow.isShowing())
                        {
                            //verifico si estoy en multiventana
                            if (multiWindowMode)
                            {
                                //verifico si estoy abierto el teclado
                                View focus = getCurrentFocus();
                                // In multi-window mode the system keyboard is hidden before the
                                // popup opens, and the spacer appears 100 ms later.
                                if (focus != null) {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                                }

                                //Lanzo mi teclado
                                emojiPopupWindow.setHeight(emojiPopupHeight);
                                emojiPopupWindow.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
                                emojiToggleButton.setImageResource(R.drawable.icono_teclado_teclado);

                                //Seteo con valores extras
                                rootLayout.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            emojiSpacerView.setVisibility(View.VISIBLE);
                                        }
                                        catch (Exception e)
                                        {
                                            errorLogger.logError(logTag,"onCreate-postDelayed", e);
                                        }
                                    }
                                }, 100L);
                            }
                            else
                            {
                                //verifico si estoy abierto el teclado o no, para poner el espaciador
                                if(keyboardVisible)
                                    emojiSpacerView.setVisibility(View.GONE);
                                else
                                    emojiSpacerView.setVisibility(View.VISIBLE);

                                //Lanzo mi teclado
                                emojiPopupWindow.setHeight(emojiPopupHeight);
                                // Outside multi-window mode the spacer is shown only while the
                                // system keyboard is down; with the keyboard up it stays hidden.
                                // The popup is then shown at the bottom of the root layout.
                                emojiPopupWindow.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
                                emojiToggleButton.setImageResource(R.drawable.icono_teclado_teclado);
                            }
                        }
                        else
                        {
                            // Closing the popup runs its dismiss listener, which restores the
                            // emoji icon and hides the spacer. The system keyboard is then forced
                            // open.
                            emojiPopupWindow.dismiss();
                            //forzo el abrir el teclado original
                            messageInput.setFocusableInTouchMode(true);
                            messageInput.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(messageInput, InputMethodManager.SHOW_FORCED);
                        }
                    }
                    catch (Exception e)
                    {
                        errorLogger.logError(logTag,"onCreate-onClick-mImageViewPantChatEmojiTeclado", e);
                    }
                }
            });


            rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) 
                {
                    //verifico si estoy abierto el teclado o no
                    try
                    {
                        // Keyboard detection: the hidden height is the root view height minus the
                        // visible frame height. Example: a 2400 px root with a 1500 px visible
                        // frame hides 900 px, above the 250 px threshold, so the keyboard counts
                        // as visible.
                        Rect r = new Rect();
                        rootLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootLayout.getRootView().getHeight();
                        int hiddenHeight = screenHeight - (r.bottom - r.top);
                        keyboardVisible = hiddenHeight > 250;
                    }
                    catch (Exception e)
                    {
                        errorLogger.logError(logTag,"onCreate-onLayoutChange", e);
                    }

                    //Revisamos el evento de cierre del teclado
                    try
                    {
                        //Sea que se salga del app o se reduzca el teclado, por emoji, debe reducirse el espacio de emoji y cerrarse
                        //primero obtenemos si estamos o no en modo multiventana
                        if(oldBottom == 0 && multiWindowMode)
                        {
                            // In multi-window mode the first layout (oldBottom 0) sets the popup
                            // height to a third of the root layout's bottom edge.
                            emojiPopupHeight = bottom / 3;
                            setEmojiPopupHeight(emojiPopupHeight);
                        }

                        //Reviso si se achica el layout (se abre el teclado)
                        if(bottom < oldBottom && !multiWindowMode)
                        {
                            //Guardo el alto anterior del popup de emojis
                            int mValorAnterior = emojiPopupHeight;

                            //Seteo el tamaño de emoji popup
                            emojiPopupHeight = oldBottom - bottom;
                            // When the root shrinks outside multi-window mode, the shrink is taken
                            // as the keyboard height. It is saved per orientation when positive
                            // and different from before. Example: bottom going from 2000 to 1200
                            // stores 800. The popup then closes whenever the root grows or
                            // shrinks, and the spacer hides once the popup is closed.
                            if(emojiPopupHeight > 0 && emojiPopupHeight!=mValorAnterior)
                            {
                                //////Guardo el alto
                                SharedPreferences.Editor mlpsEditor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                    mlpsEditor.putInt("600", emojiPopupHeight);
                                else
                                    mlpsEditor.putInt("610", emojiPopupHeight);

                                //Aplicamos el SP
                                mlpsEditor.apply();

                                //Seteo el tamaño de la ventana de emoji
                                setEmojiPopupHeight(emojiPopupHeight);
                            }
                        }

                        //Cierro el emojiPopupWindow si sube el teclado
                        if( !multiWindowMode && bottom < oldBottom && emojiPopupWindow.isShowing())
                            emojiPopupWindow.dismiss();

                        //Cierro el emojiPopupWindow si baja el teclado
                        if( !multiWindowMode && bottom > oldBottom && emojiPopupWindow.isShowing())
                            emojiPopupWindow.dismiss();

                        //Si se cerro todo entonces oculto el espaciador
                        if( !emojiPopupWindow.isShowing() && emojiSpacerView.getVisibility() != View.GONE)
                            emojiSpacerView.setVisibility(View.GONE);

                    }
                    catch (Exception e)
                    {
                        errorLogger.logError(logTag,"onCreate-onLayoutChange", e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onCreate", e);
        }

        ////////cargo las repuestas rapidas
        try
        {
            // Preference keys 2210, 2220, 2240 and 2230 hold the quick reply settings; absent keys
            // take the defaults shown.
            SharedPreferences prefsSP = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // The quick reply preferences default to disabled, not hidden after send, direct send
            // on, and shown on load.
            quickRepliesEnabled = prefsSP.getBoolean("2210", false);
            hideQuickRepliesAfterSend = prefsSP.getBoolean("2220", false);
            quickReplyDirectSend = prefsSP.getBoolean("2240", true);
            showQuickRepliesOnLoad = prefsSP.getBoolean("2230", true);
            if (quickRepliesEnabled)
                buildQuickReplies();


            // Until the rating prompt is done, each creation raises its stored counter by one.
            boolean ratingPromptDone = prefsSP.getBoolean("7000", false);
            //////Si la llave no está, sumo el contador
            if (!ratingPromptDone)
            {
                SharedPreferences.Editor mlpsEditorC = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                //Agrego el valor
                mlpsEditorC.putInt("7010", prefsSP.getInt("7010", 0) + 1);
                //Aplicamos el SP
                mlpsEditorC.apply();
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onCreate RespuestasRapidas", e);
        }

        ////////cargo los anuncios
        try {

            // The container must be looked up before loadBannerAd, which shows it and adds the
            // banner to it.
            adContainer = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantChat);

            loadBannerAd();
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onCreate CargarAds", e);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // If ads are allowed and an interstitial has finished loading, it is shown as the activity
        // goes away. The counter is reset and saved, and both flags cleared, before show is
        // called.
        try
        {
            //Verifico si es premium o no
            if (chatHelper.shouldShowAd(false)) {
                //Se verifica si se cargo o no
                if (adLoaded) {
                    messagesSinceInterstitial = 0;
                    SharedPreferences.Editor mlpsEditorC = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();

                    //Agrego el valor
                    mlpsEditorC.putInt("10100", messagesSinceInterstitial);
                    mlpsEditorC.apply();

                    //Seteo que todo es falso
                    adLoading = false;
                    adLoaded = false;
                    interstitialAd.show(this);
                }
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onDestroy Inter", e);
        }

        try
        {
            //Remueve el receptor de avisos
            unregisterReceiver(notificationReceiver);
            // The receiver is removed before the store closes, so no later broadcast reaches a
            // closed database.
            notificationDatabase.closeDatabase();
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onDestroy", e);
        }

        try
        {
            if (emojiPopupWindow.isShowing()) {
                emojiPopupWindow.dismiss();  // Hides the popup automatically
            }
            // The popup is closed before the usage map is written to file.
            saveEmojiUsage();
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onDestroy", e);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the popup shows, any key press only closes it and is reported as not handled;
        // otherwise normal key handling runs.
        if(emojiPopupWindow.isShowing()) {
            emojiPopupWindow.dismiss();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        try
        {
            // Aviso al servicio que el chat está en primer plano
            Intent intent = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
            // Code 5500 tells the service this chat is in the foreground, and onStop sends 5510.
            // reloadChat then rebuilds the list from the store on every start, so entries saved
            // while the activity was stopped appear.
            intent.putExtra("ACCION_FILTER", 5500);
            intent.putExtra("mClaveNotificacion", notificationKey);
            sendBroadcast(intent);

            //Se cargan las notificaciones
            reloadChat();

            //Verifico si soy pro o no
            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // The premium flag is read again on each start. Only non-premium users get their saved
            // counter back and an interstitial preload.
            premiumUser = AppHelper.isPremiumUser(getApplicationContext());

            //si no soy pro, verifico cuando anuncio puedo mostrar
            if (!premiumUser)
            {
                //Verifico el contador de anuncios
                messagesSinceInterstitial = prefs.getInt("10100", 0);
                loadInterstitialAd();
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onStart", e);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        try
        {
            // Aviso al servicio que el chat dejó de estar en primer plano
            Intent intent = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
            // Code 5510 ends the foreground period that onStart began with 5500.
            intent.putExtra("ACCION_FILTER", 5510);
            intent.putExtra("mClaveNotificacion", notificationKey);
            sendBroadcast(intent);

            // Marks the chat read at most once per load, then saves the interstitial counter for
            // non-premium users.
            markNotificationsRead();

            //Solo guardo el valor si no soy pro
            if (!premiumUser)
            {
                SharedPreferences.Editor mlpsEditor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                mlpsEditor.putInt("10100", messagesSinceInterstitial);
                mlpsEditor.apply();
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onStop", e);
        }
    }

    private void loadInterstitialAd() {
        // Requests an interstitial only for non-premium users, when no load is in flight and
        // chatHelper allows ads. adLoading stays true after a successful load, so no second ad is
        // requested until the loaded one is shown.
        try
        {
            //Verifico si es permitido cargarlo o no
            if (!premiumUser && !adLoading && chatHelper.shouldShowAd(false)) {

                adLoading = true;

                InterstitialAd.load(
                        this,
                        getString(R.string.id_admob_intersticial),
                        new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                            @Override public void onAdFailedToLoad(LoadAdError e) {
                                //En caso de que falle

                                try {
                                    // Seteo que todo sea falso
                                    adLoading = false;
                                    // A failed load clears both flags so the next call can try
                                    // again, then logs an analytics event.
                                    adLoaded = false;

                                    //Registro el error de carga
                                    FirebaseAnalytics mFirebaseAnalytics;
                                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Err_Carga_Intert");
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "RespChat");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                } catch (Exception ex) {
                                    errorLogger.logError(logTag,"onAdFailedToLoad", ex);
                                }
                            }
                            @Override public void onAdLoaded(InterstitialAd ad) {

                                try {
                                    //Se carga el interstital
                                    interstitialAd = ad;
                                    // The loaded ad is kept for onDestroy, which shows it while
                                    // adLoaded is true.
                                    adLoaded = true;

                                    // Set the fullscreen callback
                                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Called when fullscreen content is shown.
                                            interstitialAd = null;
                                            // Clearing the flags once the ad shows allows a new
                                            // load.
                                            adLoading = false;
                                            adLoaded = false;
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            // Called when fullscreen content failed to show.
                                        }

                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                        }
                                    });
                                } catch (Exception ex) {
                                    errorLogger.logError(logTag,"onAdLoaded", ex);
                                }
                            }
                        });
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onVerificarCargoPublicidad", e);
        }
    }

    private void loadBannerAd() {
        // Adds one anchored adaptive banner to the container when chatHelper allows ads.
        try {
            if (chatHelper.shouldShowAd(false)) {
                //verifico si no lo estoy cargando
                if (!bannerLoading) {
                    bannerLoading = true;
                    adContainer.setVisibility(View.VISIBLE);

                    // Initialize the Mobile Ads SDK.
                    MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });
                    //Obtengo la cantidad de dp en relacion px
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    float mDensidadDP = displayMetrics.density;
                    // The width is converted to dp for the adaptive size. Example: 1080 px at
                    // density 2.75 gives 392 dp.
                    int mWidthPixels = displayMetrics.widthPixels;
                    //Convertimos los pixeles en dp
                    int mWidthDP = (int) (mWidthPixels / mDensidadDP);

                    // Create a new ad View.
                    AdView adView = new AdView(this);
                    adView.setAdUnitId(getString(R.string.id_admob_banner));
                    // The view is added to the container before its size and request are set. The
                    // failure listener is attached after loadAd.
                    adContainer.addView(adView);

                    // Create an ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // Tamaño del anuncio según el ancho de pantalla
                    adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, mWidthDP));

                    // Start loading the ad.
                    adView.loadAd(adRequest);

                    //Agrego el listener del ad
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {

                            try {
                                //Si falla, oculto el contenedor
                                bannerLoading = false;
                                // On failure the container collapses and bannerLoading is cleared;
                                // nothing here retries the load.
                                adContainer.setVisibility(View.GONE);
                            } catch (Exception e) {
                                //No pasa nada
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onVerificarPremium", e);
        }
    }

    private void updateUnreadBadge() {
        // Recounts the unread entries below the first visible row and shows the badge only while
        // the scroll-to-end button is visible.
        try {
            // No actualizo si la lista no terminó de cargar o se pidió ir al final
            if (!initialLoadDone || scrollToEndPending) return;

            // Recalculate unread count when scrolling
            if (firstUnreadIndex > chatLayoutManager.findFirstVisibleItemPosition())
            {
                // firstUnreadIndex only ever moves down to the value findFirstVisibleItemPosition reports. Items below that
                // index with unread mark 1 are then counted again as unread.
                firstUnreadIndex = chatLayoutManager.findFirstVisibleItemPosition();
                // Example: first visible position 3, with unread marks 1, 0 and 1 at indexes 0 to
                // 2, gives an unreadCount of 2.
                unreadCount = 0;
                for (int i = 0; i <= chatLayoutManager.findFirstVisibleItemPosition() - 1; i++) {
                    if (messageAdapter.items.get(i).getUnreadMark() == 1) unreadCount++;
                }
            }

            // Muestro el contador solo si el botón de ir al final está visible
            if (scrollToEndButton.getVisibility() == View.VISIBLE)
            {
                // Counts above 99 show "+99", and a count of 0 hides the badge.
                if (unreadCount > 0) {
                    unreadCountView.setVisibility(View.VISIBLE);
                    if (unreadCount > 99) {
                        unreadCountView.setText("+99");
                    } else {
                        unreadCountView.setText(String.valueOf(unreadCount));
                    }
                    unreadCountView.requestLayout(); // Force size update
                }
                else
                {
                    unreadCountView.setVisibility(View.GONE);
                }
            } else {
                // With the button hidden, the badge is hidden whatever the count.
                unreadCountView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            errorLogger.logError(logTag,"onRevisarNotificacionesSinLeer", e);
        }
    }

    private void reloadChat() {
        // Rebuilds the whole list from the store and resets the scroll and unread state. onStart
        // and the clear-chat option both call it.
        try {
            //Limpiar variables de estado
            notificationsRead = false;
            initialLoadDone = false;
            scrollToEndButton.setVisibility(View.GONE);
            scrollToEndPending = false;
            unreadCount = 0;

            //Reinicio el índice de notificaciones no leídas
            firstUnreadIndex = 999999999;

            // Oculta el badge
            unreadCountView.setVisibility(View.GONE);
            unreadCountView.setText("");

            // Cargar mensajes no leídos desde NotificationStore
            messageListState = new NotificationBatch();
            // Two pages are loaded: first the unread ones, then older messages starting from the
            // unread page's last id and date. Unread entries therefore come first, at the low
            // indexes.
            NotificationBatch result = notificationDatabase.loadNotifications(messageQuery, true, 0L, "");
            // The count and separator position from the unread page feed the separator text, the
            // first-load jump and showQuickReplies.
            messageListState.setCount(result.getCount());
            messageListState.setUnreadSeparatorPosition(result.getUnreadSeparatorPosition());

            unreadCount = result.getCount();
            if (unreadCount > 0) {
                hasUnreadOnLoad = true;
            }

            //Cargar los mensajes anteriores y agregarlos a la lista
            NotificationBatch olderResult = notificationDatabase.loadNotifications(messageQuery, false, result.getLastId(), result.getLastDate());
            // The older entries are appended to the unread page's own list, so unread entries keep
            // the low indexes near the bottom.
            ArrayList<StoredItem> items = result.getEntries();
            items.addAll(olderResult.getEntries());
            messageListState.setLastId(olderResult.getLastId());
            messageListState.setLastDate(olderResult.getLastDate());
            messageListState.setLastPage(olderResult.isLastPage());

            //Marcar las notificaciones relacionadas como leídas
            notificationDatabase.markAsRead(packageName, notificationKey);

            // Adaptador con datos iniciales
            messageAdapter = new MessageAdapter(items);

            // Configurar RecyclerView
            recyclerView = findViewById(R.id.recyclerViewPantChat);
            // setReverseLayout(true) makes index 0 the bottom row. All the position logic above depends on that
            // order.
            chatLayoutManager = new LinearLayoutManager(this);
            chatLayoutManager.setReverseLayout(true); // lista invertida
            recyclerView.setLayoutManager(chatLayoutManager);
            recyclerView.setAdapter(messageAdapter);
            // Sin animaciones de items
            recyclerView.setItemAnimator(null);

            // Scroll inicial si hay mensajes nuevos
            // Each reload replaces the listeners of the previous one instead of adding to them.
            recyclerView.removeOnLayoutChangeListener(chatLayoutListener);
            // clearOnScrollListeners removes every scroll listener on this RecyclerView, not only
            // the one added by the previous reload.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnLayoutChangeListener(chatLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    try
                    {
                        //Vemos el evento primera carga (esto solo lo vamos a hacer en la primera carga)
                        if (!initialLoadDone) {
                            // Runs once per reload. When there are unread entries, the list jumps
                            // 10 ms later to the stored separator position.
                            initialLoadDone = true;
                            if (messageListState.getCount() > 0) {
                                //Me posiciono en el primer elemento no leído
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The unread page's separator position is the list
                                            // position here. It is cast to int for the first-load
                                            // jump.
                                            recyclerView.scrollToPosition((int) messageListState.getUnreadSeparatorPosition());
                                        } catch (Exception e) {
                                            errorLogger.logError(logTag,"onCargoLista-onLayoutChange-run-mVerifiquePrimeraCarga", e);
                                        }
                                    }
                                }, 10);
                            }
                        }

                        //Evitar que se vaya por debajo el scroll
                        if (bottom < oldBottom) {
                            // When the list gets shorter, for example as the keyboard opens, and
                            // the user was at the bottom, the list is pinned to index 0 again
                            // after 100 ms.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        //Si estoy abajo desciendo al último mensaje
                                        if (atBottom) {
                                            recyclerView.scrollToPosition(0);
                                        }
                                    } catch (Exception e) {
                                        errorLogger.logError(logTag,"onCargoLista-onLayoutChange-run", e);
                                    }
                                }
                            }, 100);
                        }
                    }
                    catch (Exception e)
                    {
                        errorLogger.logError(logTag,"onCargoLista-onLayoutChange", e);
                    }
                }
            });

            // Detectar scroll para paginación
            recyclerView.addOnScrollListener(
                    new RecyclerView.OnScrollListener()
                    {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            try {
                                //Reviso si estoy arrastrando (1)
                                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                                    // A user drag cancels a pending scroll-to-end so the badge is
                                    // recomputed at once.
                                    userScrolling = true;
                                    scrollToEndPending = false;
                                    updateUnreadBadge();
                                }
                                //Reviso si dejo de hacer scroll (0)
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    // When scrolling stops, any pending hide is replaced by a new
                                    // one that hides the floating date after one second.
                                    userScrolling = false;
                                    //borro el tiempo si es que lo tuviera
                                    if (dateHideHandler != null) {
                                        dateHideHandler.removeCallbacks(hideDateTask);
                                        dateHideHandler = null;
                                    }

                                    //Se le agrega uno nuevo para ocultarlo
                                    dateHideHandler = new Handler();
                                    dateHideHandler.postDelayed(hideDateTask, 1000);
                                }
                            } catch (Exception e) {
                                errorLogger.logError(logTag,"onScrollStateChanged", e);
                            }
                        }

                        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                        {
                            super.onScrolled(recyclerView, dx, dy);

                            try
                            {
                                //Reviso si estoy o no abajo
                                atBottom = chatLayoutManager.findFirstVisibleItemPosition() == 0;

                                // Paginación: cargar más mensajes antiguos
                                if (   chatLayoutManager.findLastVisibleItemPosition() >= (messageAdapter.getItemCount() - 50)
                                        && !loadingMore && !messageListState.isLastPage()) {
                                    // The flag is set before loading, so scroll events fired
                                    // during the load cannot start a second load. Paging starts
                                    // once findLastVisibleItemPosition reaches within 50 of the item count: with 120 items,
                                    // from 70 on. It only runs while the paging state's lastPage
                                    // flag is unset.
                                    loadingMore = true;
                                    // loadMoreItems appends at the end of items, the top of the
                                    // screen, so the rows the user is looking at keep their
                                    // positions.
                                    messageAdapter.loadMoreItems();
                                }

                                // Check if there are unseen messages
                                if (chatLayoutManager.findFirstVisibleItemPosition() > 0) {

                                    // Muestro el botón si no está visible y no está programado
                                    if (scrollToEndButton.getVisibility() != View.VISIBLE && scrollButtonHandler == null)
                                    {
                                        // Shows the scroll-to-end button after 110 ms. The handler
                                        // field marks the task as pending.
                                        scrollButtonHandler = new Handler();
                                        scrollButtonHandler.postDelayed(showScrollButtonTask, 110); // 110 ms
                                    }
                                } else {
                                    // Cancelar cualquier handler anterior
                                    if (scrollButtonHandler != null)
                                    {
                                        // Back at index 0, any pending show is cancelled, and a
                                        // visible button hides, which also ends a pending
                                        // scroll-to-end.
                                        scrollButtonHandler.removeCallbacks(showScrollButtonTask);
                                        scrollButtonHandler = null;
                                    }

                                    // Hide button if there is no indexes to take care of
                                    if (scrollToEndButton.getVisibility() == View.VISIBLE)
                                    {
                                        scrollToEndButton.hide();
                                        scrollToEndPending = false;
                                    }
                                }

                                updateUnreadBadge();

                                // Refresh fecha if scrolling up
                                if (userScrolling)
                                {
                                    // Check if we scrolled up to refresh fecha
                                    if (chatLayoutManager.findLastVisibleItemPosition() != (messageAdapter.getItemCount() - 1))
                                    {
                                        // The floating date is redrawn only when findLastVisibleItemPosition changes or the
                                        // label is hidden. It stays hidden when findLastVisibleItemPosition is the last
                                        // index, getItemCount() - 1.
                                        if (lastDateIndex != chatLayoutManager.findLastVisibleItemPosition() || floatingDateView.getVisibility() != View.VISIBLE)
                                        {
                                            // In the reversed layout the last visible position is
                                            // the topmost row, so the label shows the date of the
                                            // oldest visible entry.
                                            String fecha = DateFormat.getDateInstance(DateFormat.MEDIUM).format(messageAdapter.items.get(chatLayoutManager.findLastVisibleItemPosition()).getTimestamp());
                                            if(floatingDateView.getVisibility() == View.INVISIBLE)
                                                floatingDateView.setVisibility(View.VISIBLE);
                                            floatingDateView.setText(fecha);
                                        }
                                    }
                                    else
                                    {
                                        //ocultar fecha
                                        if(floatingDateView.getVisibility() == View.VISIBLE)
                                            floatingDateView.setVisibility(View.INVISIBLE);
                                    }

                                    lastDateIndex = chatLayoutManager.findLastVisibleItemPosition();
                                }

                                if (dateHideHandler != null)
                                {
                                    // Each scroll event cancels the pending hide, and the next
                                    // idle state schedules a new one, so the date stays up while
                                    // scrolling continues.
                                    dateHideHandler.removeCallbacks(hideDateTask);
                                    dateHideHandler = null;
                                }
                            }
                            catch(Exception e)
                            {
                                errorLogger.logError(logTag,"onScrolled", e);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            errorLogger.logError(logTag,"onCargoLista", e);
        }
    }

    private void markNotificationsRead ()
    {
        // reloadChat resets notificationsRead, so the read mark is written at most once per load.
        try {
            if (!notificationsRead) {
                notificationsRead = true;
                notificationDatabase.markAsRead(packageName, notificationKey);
            }
        } catch (Exception e) {
            errorLogger.logError(logTag,"onMarcarNotificacionesComoLeidas", e);
        }
    }

    private void buildQuickReplies() {
        // Creates one chip per saved reply inside the horizontal strip. Preference 2200 holds all
        // replies joined by the separator string used in split.
        try {
            //Obtengo el layout con las respuestas rápidas y se las agregamos
            LinearLayout mContenedorLLSW = (LinearLayout) findViewById(R.id.linearLayoutPantChatItemRespuestasRapidasItems);


            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = 15;
            // The margins are 15 px on the left, top and right and 10 px at the bottom.
            params.setMargins(margin, margin, margin, margin - 5);

            //Separo todas las respuestas rapidas
            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            String mCRR = prefs.getString("2200", "");
            String[] mArrayRispeustasRapidas = mCRR.split("////WatchDroidSeparadorRR////");

            //Se recorre y agrega texto
            for (String itemText : mArrayRispeustasRapidas)
            {
                //Inflate a new TextView
                EmojiAppCompatTextView textView = new EmojiAppCompatTextView(this);

                //Add the string to it
                textView.setText(itemText);

                //Configuramos el text view
                textView.setTextSize(17);
                // Padding is in raw pixels: 50 on each side and 30 above and below.
                textView.setPadding(50, 30, 50, 30);
                textView.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
                textView.setAllCaps(false);

                textView.setBackgroundResource(R.drawable.estilo_burbuja_respuesta_rapida);

                //Seteamos el evento
                textView.setOnClickListener(quickReplyClickListener);

                // The addView call below passes params, which replace these layout params.
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                //Requerimos el layout
                textView.requestLayout();
                //Invalidamos
                textView.invalidate();

                //Add it
                mContenedorLLSW.addView(textView, params);
                //Requerimos el layout
                mContenedorLLSW.requestLayout();
                //Invalidamos
                mContenedorLLSW.invalidate();
            }

            HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewPantChatItemRespuestasRapidas);
            // The strip scrolls to its right end after the chips are added.
            horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
        } catch (Exception e) {
            errorLogger.logError(logTag,"onCrearRespuestasRapidas", e);
        }
    }

    private final Runnable showScrollButtonTask = new Runnable() {
        @Override
        public void run() {
            // Shows the button and refreshes the badge now that the button is visible. Clearing
            // the handler lets onScrolled schedule the task again.
            try {
                scrollToEndButton.show();
                updateUnreadBadge();

                //Limpiar handler
                scrollButtonHandler.removeCallbacks(showScrollButtonTask);
                scrollButtonHandler = null;
            } catch (Exception e) {
                errorLogger.logError(logTag,"mEscondoTextViewPantChatSeparadorFechaFlotante", e);
            }
        }
    };

    private final Runnable hideDateTask = new Runnable() {
        @Override
        public void run() {
            // Hides the date and clears the handler field, so onScrolled sees no pending task.
            try {
                floatingDateView.setVisibility(View.INVISIBLE);

                //Limpiar handler
                dateHideHandler.removeCallbacks(hideDateTask);
                dateHideHandler = null;
            } catch (Exception e) {
                errorLogger.logError(logTag,"mEscondoTextViewPantChatSeparadorFechaFlotante", e);
            }
        }
    };

    private void openActions()
    {
        try {
            // Slot 0 always appears; slots 1 to 4 appear only when active. Each layout slides up
            // by its own dimension while its label fades in, and the main button turns half a
            // turn.
            actionsOpen = true;

            //Mostramos el actionsBackdrop
            actionsBackdrop.setVisibility(View.VISIBLE);

            //Rotamos el botón de acciones
            actionsButton.animate().rotationBy(180);

            //Animación accion 1
            actionLayout1.setVisibility(View.VISIBLE);
            actionLayout1.animate().translationY(-getResources().getDimension(R.dimen.dimen_desplazamiento_boton_accion_1));
            actionLabel1.animate().alpha(1.0f);

            //Accion 2
            if (quickActions[1].isActive())
            {
                //Animación accion 2
                actionLayout2.setVisibility(View.VISIBLE);
                actionLayout2.animate().translationY(-getResources().getDimension(R.dimen.dimen_desplazamiento_boton_accion_2));
                actionLabel2.animate().alpha(1.0f);
            }

            //Accion 3
            if (quickActions[2].isActive())
            {
                //Animación accion 3
                actionLayout3.setVisibility(View.VISIBLE);
                actionLayout3.animate().translationY(-getResources().getDimension(R.dimen.dimen_desplazamiento_boton_accion_3));
                actionLabel3.animate().alpha(1.0f);
            }
            //Accion 4
            if (quickActions[3].isActive())
            {
                //Animación accion 4
                actionLayout4.setVisibility(View.VISIBLE);
                actionLayout4.animate().translationY(-getResources().getDimension(R.dimen.dimen_desplazamiento_boton_accion_4));
                actionLabel4.animate().alpha(1.0f);
            }
            //Accion 5
            if (quickActions[4].isActive())
            {
                //Animación accion 5
                actionLayout5.setVisibility(View.VISIBLE);
                actionLayout5.animate().translationY(-getResources().getDimension(R.dimen.dimen_desplazamiento_boton_accion_5));
                actionLabel5.animate().alpha(1.0f);
            }
        } catch (Exception e)
        {
            errorLogger.logError(logTag,"onAbrirMenuAcciones", e);
        }
    }

    private void closeActions()
    {
        try {
            // Every layout slides back and every label fades out, whatever was shown, and the main
            // button's rotation resets to 0.
            actionsOpen = false;

            //Ocultamos el fondo
            actionsBackdrop.setVisibility(View.GONE);
            actionsButton.animate().rotation(0.0f);
            actionLayout1.animate().translationY(0.0f);
            actionLayout2.animate().translationY(0.0f);
            actionLayout3.animate().translationY(0.0f);

            actionLayout4.animate().translationY(0.0f);
            actionLayout5.animate().translationY(0.0f);
            actionLabel1.animate().alpha(0.0f);
            actionLabel2.animate().alpha(0.0f);
            actionLabel3.animate().alpha(0.0f);
            actionLabel4.animate().alpha(0.0f);
            actionLabel5.animate().alpha(0.0f);

            //Cuando termina la animación ocultamos las acciones
            actionLayout1.animate().translationY(0.0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The layouts are hidden only if the actions are still closed when the slide
                    // of layout 1 ends, so reopening during the animation keeps them visible. The
                    // listener then removes itself so it does not fire on the next animation of
                    // that layout.
                    try {
                        //Se ocultan las acciones
                        if (!actionsOpen) {
                            actionLayout1.setVisibility(View.GONE);
                            actionLayout2.setVisibility(View.GONE);
                            actionLayout3.setVisibility(View.GONE);
                            actionLayout4.setVisibility(View.GONE);
                            actionLayout5.setVisibility(View.GONE);
                        }

                        //Quitamos el listener
                        actionLayout1.animate().setListener(null);
                    } catch (Exception e) {
                        errorLogger.logError(logTag, "onAnimationEnd", e);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }catch (Exception e) {
            errorLogger.logError(logTag,"onBackPressed", e);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the actions first, then a selection; only when neither is open does the
        // activity go back. The chat is marked read in every case.
        try
        {
            //Si los botones estas abiertos los cerramos
            if (actionsOpen)
            {
                closeActions();
            }
            else
            {
                //Si estoy en modo seleccionar solo cancelo la selección, si no se sale
                if (selectedCount>0)
                    messageAdapter.cancelSelection();
                else
                    super.onBackPressed();
            }

            markNotificationsRead();
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onBackPressed", e);
        }
    }

    private void setActionButtonIcon (String packageName, FloatingActionButton actionButton, TextView actionLabel)
    {
        // Appends the posting app's label to the label text. Example: the text "Open" and the app
        // label "Notes" give "Open Notes". Any error is ignored, leaving the text and icon as they
        // were.
        try
        {
            //Obtengo el icono de la aplicación
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            String labelName = (String) packageManager.getApplicationLabel(applicationInfo);

            if (labelName != null)
            {
                actionLabel.setText(actionLabel.getText() + " " + labelName);
            }

            Drawable mDrawable = packageManager.getApplicationIcon(applicationInfo);
            actionButton.setImageDrawable(mDrawable);
        }
        catch (Exception e)
        {

        }
    }

    private void clearAction (int index)
    {
        // An inactive slot holds an empty label and mode 0; openActions hides it and runAction
        // skips it.
        try
        {
            NotificationState action = new NotificationState();
            action.setActive(false);
            action.setLabel("");
            action.setMode(0);

            quickActions[index] = action;
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onLimpiarAccion", e);
        }
    }

    //mode: 1 respuestas rápidas, 2 acción de la notificación, 3 abrir la aplicación
    private void setActionButton(int index, String label, byte[] icon, int mode)
    {
        //Obtengo el activo
        FloatingActionButton actionButton;
        // Stores the slot and sets up its button. Mode 2 decodes the action icon when one is
        // given, mode 1 uses the quick replies icon, and mode 3 uses the posting app's icon and
        // label. Index 0, and any index outside 1 to 4, maps to the first button's views.
        TextView actionLabel;
        switch (index)
        {
            case 1:
                actionLabel = findViewById(R.id.textViewPantChatAccion2);
                actionButton = findViewById(R.id.floatingActionButtonPantChatAccion2);
                break;
            case 2:
                actionLabel = findViewById(R.id.textViewPantChatAccion3);
                actionButton = findViewById(R.id.floatingActionButtonPantChatAccion3);
                break;
            case 3:
                actionLabel = findViewById(R.id.textViewPantChatAccion4);
                actionButton = findViewById(R.id.floatingActionButtonPantChatAccion4);
                break;
            case 4:
                actionLabel = findViewById(R.id.textViewPantChatAccion5);
                actionButton = findViewById(R.id.floatingActionButtonPantChatAccion5);
                break;
            default:
                actionLabel = findViewById(R.id.textViewPantChatAccion1);
                actionButton = findViewById(R.id.floatingActionButtonPantChatAccion1);
        }

        try
        {
            //Se agrega la acción
            NotificationState action = new NotificationState();
            action.setActive(true);
            action.setLabel(label);
            action.setMode(mode);

            quickActions[index] = action;

            //Aplicamos el icono
            actionLabel.setText(label);
            switch (mode)
            {
                case 2:
                    if (icon != null)
                        actionButton.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
                    break;

                case 1:
                    actionButton.setImageResource(R.drawable.icono_respuestas_rapidas);
                    break;

                case 3:
                    setActionButtonIcon(packageName, actionButton, actionLabel);
                    break;
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onAsignarAccion", e);
        }
    }

    private void runAction(int index)
    {
        try
        {
            //Verifico si la acción está activa
            if (quickActions[index].isActive())
            {
                // Only an active slot runs its mode, and closeActions runs in every case.
                int mode = quickActions[index].getMode();
                String label = quickActions[index].getLabel();
                //Ejecutamos la acción
                switch (mode)
                {
                    //Acción de la notificación
                    case 2:
                        // Mode 2 asks the service to run the notification action named by the
                        // label; the result comes back as case 5410.
                        Intent intent = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                        intent.putExtra("ACCION_FILTER", 5400);
                        intent.putExtra("mClaveNotificacion", notificationKey);
                        intent.putExtra("mClaveAccion", label);
                        sendBroadcast(intent);
                        break;
                    //Respuestas rápidas
                    case 1:
                        //Obtengo las respuestas rapidas
                        SharedPreferences prefsRR = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        // Mode 1 lists the saved replies in a dialog, split the same way as in
                        // buildQuickReplies.
                        final String mCRR = prefsRR.getString("2200", "");
                        final String[] mArrayRispeustasRapidas = mCRR.split("////WatchDroidSeparadorRR////");

                        //Abrimos el dialog
                        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(ChatActivity.this);
                        mAlertDialog.setTitle(getString(R.string.txt_respuestas_rapidas));
                        mAlertDialog.setItems(mArrayRispeustasRapidas, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The dialog sends directly only when quick replies are enabled
                                // and direct send is on; otherwise the reply is inserted at the
                                // cursor. which - 1 is used as the array index, because the list
                                // receives a header view before the dialog is shown.
                                try
                                {
                                    //Verifico si envio directamente los mensajes
                                    if (quickRepliesEnabled && quickReplyDirectSend)
                                    {
                                        //////Envio el mensaje
                                        sendMessage(mArrayRispeustasRapidas[which - 1]);
                                    }
                                    else
                                    {
                                        messageInput.getText().insert(messageInput.getSelectionStart(), mArrayRispeustasRapidas[which - 1]);
                                    }
                                }
                                catch (Exception e)
                                {
                                    errorLogger.logError(logTag,"onEjecutarAccion-Selecc-RespuestaRapida", e);
                                }
                            }});
                        mAlertDialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogoAlerta, int which)
                            {
                            }});

                        //Creamos el dialogo, luego sus divisiones y aplicamos el color
                        AlertDialog mDialogo = mAlertDialog.create();
                        try
                        {
                            ListView mListView = mDialogo.getListView();
                            mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.colorContrasteAlFondoMedio)));
                            mListView.setDividerHeight(1);
                            // A header and a footer that cannot be selected are added around the
                            // list.
                            mListView.addHeaderView(new View(getApplicationContext()), null, false);
                            mListView.addFooterView(new View(getApplicationContext()), null, false);
                        }
                        catch (Exception e)
                        {
                            errorLogger.logError(logTag,"onEjecutarAccion-mAlertDialog", e);
                        }
                        //Muestro el cartel
                        mDialogo.show();
                        break;
                    //Abrir la aplicación
                    case 3:
                        try {
                            // Mode 3 launches the posting app. A package without a launch intent
                            // makes startActivity throw, and the error is logged.
                            startActivity(getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName));
                        } catch (Exception e) {
                            errorLogger.logError(logTag,"onEjecutarAccion-ACCION_ABRIR_APLICACION", e);
                        }
                        break;
                }
            }
            //Se cierra el submenu
            closeActions();
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onEjecutarAccion", e);
        }
    }

    private void sendMessage(String text) {
        // Saves the reply as a pending sent entry, shows it, and asks the service to send it. The
        // 5310 answer later marks it as sent or failed.
        try {
            // Crear item del mensaje enviado
            StoredItem newItem = new StoredItem();
            // Type 2 is a sent bubble and send state 1 is the pending status. The empty thumbnail keeps
            // the image branch off.
            newItem.setType(2);
            newItem.setPackageName(packageName);
            newItem.setKey(notificationKey);
            newItem.setAuthor(chatTitle);
            newItem.setLabel("");
            newItem.setText(text);
            newItem.setThumbnail(new byte[0]);
            newItem.setPayload(null);
            newItem.setSendState(1);
            newItem.setUnreadMark(0);

            //Guardamos el item en la BDD y obtenemos su ID
            long itemId = notificationDatabase.saveNotification(newItem, iconBytes);

            //Obtenemos el item ya creado con su ID y lo agregamos a la UI
            messageAdapter.addItem(notificationDatabase.getNotification(itemId), true);

            //Pido al servicio que envíe la respuesta
            Intent request = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
            // The record id travels with the request, so the 5310 answer can update both the
            // stored row and the bubble. The bubble was read back from the store by that same id.
            request.putExtra("ACCION_FILTER", 5300);
            request.putExtra("mClaveNotificacion", notificationKey);
            request.putExtra("mTextoRespuesta", text);
            request.putExtra("mIdRegistro", itemId);
            sendBroadcast(request);

            //Lanzo estadísticas de envío y anuncio (si toca)
            try {
                //Verifico si soy premium o no y lanzo contador
                if (!premiumUser) {
                    // Non-premium sends raise the counter and try to preload an interstitial.
                    // Every send logs one analytics event.
                    messagesSinceInterstitial++;
                    loadInterstitialAd();
                }
                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Evento");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Resp");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            } catch (Exception e) {
                errorLogger.logError(logTag,"onEnviarMensaje-AdMob", e);
            }

            //Ocultar respuestas rápidas si está activado
            if (hideQuickRepliesAfterSend) {
                // With the hide-after-send setting on, the whole quick reply strip is hidden after
                // each reply.
                LinearLayout mlnRespuestasRapidas = (LinearLayout)findViewById(R.id.linearLayoutPantChatItemRespuestasRapidas);
                mlnRespuestasRapidas.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            errorLogger.logError(logTag,"onEnviarMensaje", e);
        }
    }


    /******************************************************************/
    /** DESCRIPCIÓN: Muestra las respuestas rápidas si corresponde.  **/
    /** PARÁMETROS  : Sin parametros                  **/
    /** RETORNO     : Sin retorno                                             **/
    /******************************************************************/
    private void showQuickReplies() {
        // The first call after loading shows the strip only if there were unread entries or
        // show-on-load is set. When it does, the list scrolls 10 ms later to one row below the
        // unread separator position; example: separator at 7 scrolls to 6. Later calls always show
        // the strip.
        try {
            if (quickRepliesEnabled)
            {
                if (quickRepliesPending)
                {
                    quickRepliesPending = false;
                    if (hasUnreadOnLoad || showQuickRepliesOnLoad)
                    {
                        LinearLayout quickRepliesContainer = findViewById(R.id.linearLayoutPantChatItemRespuestasRapidas);
                        quickRepliesContainer.setVisibility(View.VISIBLE);
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    recyclerView.scrollToPosition((int) messageListState.getUnreadSeparatorPosition() - 1);
                                } catch (Exception e) {
                                    errorLogger.logError(logTag,"onVerificarSiMuestroRespuestasRapidas-onLayoutChange-run-mVerifiquePrimeraCarga", e);
                                }
                            }
                        }, 10);
                    }
                }
                else
                {
                    LinearLayout quickRepliesContainer = findViewById(R.id.linearLayoutPantChatItemRespuestasRapidas);
                    quickRepliesContainer.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            errorLogger.logError(logTag,"onVerificarSiMuestroRespuestasRapidas", e);
        }
    }

    /******************************************************************/
    /** DESCRIPCIÓN: Cambia el alto del espacio del popup de emojis. **/
    /** PARÁMETROS  : Nuevo alto                      **/
    /** RETORNO     : Sin retorno                                             **/
    /******************************************************************/
    private void setEmojiPopupHeight (int mNuevoHeight)
    {
        // Only the spacer's height changes here; the popup window takes emojiPopupHeight when it
        // is shown.
        try
        {
            //Seteamos los proporciones
            LinearLayout.LayoutParams mLLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mNuevoHeight);
            emojiSpacerView.setLayoutParams(mLLParams);
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onCambiarAltoEspacioPopupEmoji", e);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void setupEmojiPopup()
    {
        // Usage counts load first so the empty check below can pick the starting page; with no
        // saved counts, page 1 opens instead of page 0.
        try
        {
            //Cargamos todos los emojis
            loadEmojiUsage();

            //Cargamos el pager y lo creamos
            ViewPager pager = (ViewPager) emojiPopupView.findViewById(R.id.viewPagerTecladoEmojiPopup);
            pager.setOffscreenPageLimit(1);

            //Ahora cargamos el adaptador
            EmojiPagerAdapter adapter = new EmojiPagerAdapter(getApplicationContext(), this, this);
            pager.setAdapter(adapter);

            //Cargo primero el Personas de no tener emojis usados
            if (emojiUsage.isEmpty())
                pager.setCurrentItem ( 1 );


            // Creamos el PopupWindow
            emojiPopupWindow = new PopupWindow(emojiPopupView, ViewGroup.LayoutParams.MATCH_PARENT, emojiPopupHeight, false);

            //Cargamos el tablayout
            TabLayout mTabLayoutSW = (TabLayout) emojiPopupView.findViewById(R.id.tabLayoutTecladoEmojiPopup);

            //Configuramos el TabLayout con el ViewPager
            mTabLayoutSW.setupWithViewPager(pager);

            //Recorremos los títulos de todos los tabs
            for (int i = 0; i < adapter.getCount(); i++)
            {
                // Each tab gets a custom icon view: indexes 0 to 7 have their own icons, and any
                // further index uses the last one.
                View tab = getLayoutInflater().inflate(R.layout.teclado_emoji_icono_tab_categoria, null);
                ImageView mImageView = (ImageView) tab.findViewById(R.id.imageViewTecladoEmojiTabCategoria);
                switch (i)
                {
                    case 0: //Más usados
                        mImageView.setImageDrawable(getResources().getDrawable(R.drawable.estilo_icono_teclado_emoji_usados));
                        break;
                    case 1: //Personas
                        mImageView.setImageDrawable(getResources().getDrawable(R.drawable.estilo_icono_teclado_emoji_personas));
                        break;
                    case 2: //Animales
                        mImageView.setImageDrawable(getResources().getDrawable(R.drawable.estilo_icono_teclado_emoji_animales));
                        break;
                    case 3: //Comidas
                        mImageView.setImageDrawable(getResources().getDrawable(R.drawable.estilo_icono_teclado_emoji_comidas));
                        break;
                    case 4: //Deportes
                        mImageView.setImageDrawable(getResources().getDrawable(R.drawable.estilo_icono_teclado_emoji_deportes));
                        break;
                    case 5: //Transportes
                        mImageView.setImageDrawable(getResources().getDrawable(R.drawable.estilo_icono_teclado_emoji_transportes));
                        break;
                    case 6: //Objetos
                        mImageView.setImageDrawable(getResources().getDrawable(R.drawable.estilo_icono_teclado_emoji_objetos));
                        break;
                    case 7: //Simbolos
                        mImageView.setImageDrawable(getResources().getDrawable(R.drawable.estilo_icono_teclado_emoji_simbolos));
                        break;
                    default: //Banderas
                        mImageView.setImageDrawable(getResources().getDrawable(R.drawable.estilo_icono_teclado_emoji_banderas));
                        break;
                }

                // setupWithViewPager created one tab per adapter page, so getTabAt(i) exists for
                // each i in the loop.
                mTabLayoutSW.getTabAt(i).setCustomView(tab);
            }


            // Every dismissal, whatever triggered it, hides the spacer and restores the emoji
            // icon.
            emojiPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    try
                    {
                        //Se cierra el teclado de emojis
                        emojiSpacerView.setVisibility(View.GONE);
                        emojiToggleButton.setImageResource(R.drawable.icono_teclado_emoji);
                    }
                    catch (Exception e)
                    {
                        errorLogger.logError(logTag,"onCrearYCargarPopupEmoji-onDismiss", e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"onCrearYCargarPopupEmoji", e);
        }
    }

    /******************************************************************/
    /** DESCRIPCIÓN: Guarda los emojis utilizados.                   **/
    /** PARÁMETROS  : Sin parametros                  **/
    /** RETORNO     : Sin retorno                                             **/
    /******************************************************************/
    private void saveEmojiUsage() {
        // Writes the whole map to the private file that loadEmojiUsage reads, replacing its
        // previous contents. Failures are logged.
        try {
            // Escribir el mapa en el archivo utilizando ObjectOutputStream
            FileOutputStream fos = openFileOutput("WDEmojisGuar.ppg", MODE_PRIVATE);
            ObjectOutputStream outputStream = new ObjectOutputStream(fos);
            outputStream.writeObject(emojiUsage);
            outputStream.close();
            fos.close();
        } catch (Exception e) {
            errorLogger.logError(logTag,"onGuardarMapEmojisGuardados", e);
        }
    }

    @Override
    public void onEmojiSelected(String emoji) {
        // Inserts the emoji at the cursor and raises its count: the first use stores 1, the next
        // one 2.
        try
        {
            //Se inserta el texto
            messageInput.getText().insert(messageInput.getSelectionStart(), emoji);

            //////Obtenemos el contador del emoji y se sube
            Integer useCount = emojiUsage.get(emoji);
            //Si es vacio entonces se carga uno
            if (useCount==null)
                emojiUsage.put(emoji,1);
            else
                emojiUsage.put(emoji,emojiUsage.get(emoji) + 1);
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag,"keyClickedIndex", e);
        }
    }
}
