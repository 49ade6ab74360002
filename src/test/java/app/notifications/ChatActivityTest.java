/*
 * Tests the chat screen's loading, paging, live updates, replies, action fan and emoji popup.
 * setUp marks the messenger package as selected and opens two handles on the "WimLow" database:
 * the NotificationStore that save() writes through, and a raw writable database that storeOld()
 * fills directly. The screen is driven from outside by broadcasts that toChat() builds and
 * deliver() sends, and the requests it sends are read back from TestApps.sent by code. items()
 * reads the adapter's rows by reflection, so separators and send states can be checked without
 * binding views. tearDown idles first, so posted work runs before both handles close.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.lumaticsoft.wimlow.R;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest {
    private static final String WA = "com.whatsapp";
    private static final String KEY = "0|com.whatsapp|1|ana@s.whatsapp.net|10001";
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationStore store;
    private SQLiteDatabase raw;

    @Before
    public void setUp() {
        // The package is installed as a launcher app and added to the selected apps. That store is
        // closed right away, because only the state it stored is needed.
        TestApps.installLauncherApp(WA, "WhatsApp");
        SelectedAppsStore apps = new SelectedAppsStore(app);
        NotificationInfo selected = new NotificationInfo();
        selected.setPackageName(WA);
        selected.setLabel(WA);
        apps.addApp(selected);
        apps.close();
        // The raw handle writes to the same "Notificaciones" table the store reads, which lets
        // storeOld() insert hundreds of rows in one transaction.
        raw = new NotificationDatabaseHelper(app, "WimLow", null, 1).getWritableDatabase();
        store = new NotificationStore(app);
    }

    @After
    public void tearDown() {
        idle();
        store.closeDatabase();
        raw.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A message of Ana's chat as WLSN saves it (type 1 received, rank 1 unread). */
    private long save(String key, String text, int rank) {
        StoredItem item = new StoredItem();
        item.setKey(key);
        item.setPackageName(WA);
        item.setAuthor("Ana");
        item.setLabel("");
        item.setText(text);
        item.setThumbnail(new byte[0]);
        item.setType(1);
        // The rank goes to setUnreadMark; the returned value is the new row id.
        item.setUnreadMark(rank);
        return store.saveNotification(item, null);
    }

    /** Read messages m0..m(n-1) of yesterday noon, a second apart, stored straight in the table. */
    private void storeOld(int n) {
        // Yesterday at noon plus one second per row keeps every row on yesterday's date. For
        // example, 600 rows span 599 s, ending at 12:09:59, so they share one date separator.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_MONTH, -1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        long start = noon.getTimeInMillis();
        raw.beginTransaction();
        for (int i = 0; i < n; i++) {
            // Subject, group member and text are bound as byte arrays. marca_no_leida 0 makes each
            // row read, as the Javadoc says.
            raw.execSQL("INSERT INTO Notificaciones (fecha_hora, tipo_notificacion, paquete, clave_notificacion, encrip_ok, subject, integrante_grupo, texto, estado_envio, marca_no_leida) VALUES (?, 1, ?, ?, 0, ?, ?, ?, 0, 0)",
                    new Object[]{start + i * 1000L, WA, KEY, "Ana".getBytes(), "".getBytes(), ("m" + i).getBytes()});
        }
        // Without setTransactionSuccessful, endTransaction would roll every insert back.
        raw.setTransactionSuccessful();
        raw.endTransaction();
    }

    /** Starts the chat as the chat list does: an intent with the key under "mClaveNotificacion". */
    private ActivityController<ChatActivity> open(String key) {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("mClaveNotificacion", key).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() runs the screen through to resume, and idling afterwards lets its load and first
        // broadcasts finish. The controller is returned so that a test can later destroy the
        // screen.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static List<StoredItem> items(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.recyclerViewPantChat);
        List<StoredItem> found = new ArrayList<>();
        try {
            // Reads the adapter's private field "items". A renamed field turns into an
            // AssertionError, and the cast is unchecked.
            java.lang.reflect.Field field = list.getAdapter().getClass().getDeclaredField("items");
            field.setAccessible(true);
            found.addAll((List<StoredItem>) field.get(list.getAdapter()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return found;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(ChatActivity chat, int id) {
        return ((TextView) chat.findViewById(id)).getText().toString();
    }

    // Job 6
    @Test
    public void openShowsHeaderSeparatorsMarksReadAndPagesOlderMessages() {
        // The first page is 20 unread rows today, 1 unread separator, 1 date separator and 500
        // older rows: 20 + 1 + 1 + 500 = 522.
        storeOld(600);
        for (int i = 0; i < 20; i++) {
            save(KEY, "n" + i, 1);
        }
        ChatActivity chat = open(KEY).get();

        assertEquals("Ana", text(chat, R.id.textViewPantChatSubject));
        // With no avatar saved (null), the placeholder shows the subject's first letter.
        assertEquals("A", text(chat, R.id.textViewPantChatSinImagen));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.textViewPantChatSinImagen).getVisibility());
        assertNotNull(((ImageView) chat.findViewById(R.id.imageViewPantChatSubjectPaquete)).getDrawable());

        // newest at 0; the unread separator above the 20 unread, scrolled into view; then today's date
        RecyclerView list = chat.findViewById(R.id.recyclerViewPantChat);
        List<StoredItem> rows = items(chat);
        assertEquals("n19", rows.get(0).getText());
        assertEquals(11, rows.get(20).getType());
        assertEquals(10, rows.get(21).getType());
        // Index 22 is the newest old row, m599; the first page stops at m100, the 500th old row.
        assertEquals("m599", rows.get(22).getText());
        assertEquals(522, rows.size());
        assertEquals("20 " + chat.getString(R.string.txt_mensajes_sin_leer),
                text(list.findViewHolderForAdapterPosition(20).itemView, R.id.textViewPantChatItemSeparadorNotificacionesNoLeidas));
        // Opening the chat clears its unread count in both the header and the table, and sends
        // 5160 with the key.
        assertEquals(0, store.getHeader(KEY).getUnreadCount());
        assertEquals(0, store.getUnreadCount("WHERE A.clave_notificacion = '" + KEY + "'"));
        assertEquals(KEY, TestApps.sent(5160).get(0).getStringExtra("mClaveNotificacion"));

        // scrolling to the top loads the next 500 older rows, then the last 100 and yesterday's date;
        // the list is told of every row added
        int[] inserted = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        // Scrolling to the oldest row triggers the next page. Only 100 rows remain, plus
        // yesterday's date separator, so 522 + 101 = 623, and all 101 arrive as insert
        // notifications.
        list.scrollToPosition(rows.size() - 1);
        idle();
        rows = items(chat);
        assertEquals(623, rows.size());
        assertEquals(101, inserted[0]);
        assertEquals("m100", rows.get(521).getText());
        assertEquals("m99", rows.get(522).getText());
        assertEquals("m0", rows.get(621).getText());
        assertEquals(10, rows.get(622).getType());
        // The separator's text is the medium date format of the oldest message's timestamp, and it
        // sits above that day's rows.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(rows.get(621).getTimestamp()), rows.get(622).getText());

        // a key with no rows opens an empty chat
        ChatActivity empty = open("sin-filas").get();
        // An unknown key gives an empty subject and no bound rows.
        assertEquals("", text(empty, R.id.textViewPantChatSubject));
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.recyclerViewPantChat)).getChildCount());
    }

    private Intent toChat(int code, String key) {
        // The code goes under "ACCION_FILTER" and the key under "mClaveNotificacion", on the
        // action the screen listens for.
        return new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY").putExtra("ACCION_FILTER", code).putExtra("mClaveNotificacion", key);
    }

    /** A broadcast as WLSN sends it: to the app's own package. */
    private void deliver(Intent intent) {
        // Idling lets the screen's receiver run before the test asserts.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        idle();
    }

    /** The 5150 WLSN sends after storing a message. */
    private void news(String key, long id) {
        // Carries the package, the stored row id and mScrollFinal set to false.
        deliver(toChat(5150, key).putExtra("mPaquete", WA).putExtra("mIdRegistro", id).putExtra("mScrollFinal", false));
    }

    private void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.emojiAppCompatEditTextPantChat)).setText(text);
        chat.findViewById(R.id.floatingActionButtonPantChatAccionesEnviar).performClick();
        idle();
    }

    // Job 7
    @Test
    public void liveMessageAddsBubbleScrollsAtBottomElseCountsOnScrollButton() {
        storeOld(40);
        save(KEY, "m40", 0);
        ChatActivity chat = open(KEY).get();
        RecyclerView list = chat.findViewById(R.id.recyclerViewPantChat);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        int count = items(chat).size();

        // A 5150 for another key leaves this chat's rows unchanged.
        news("otro", save("otro", "No es de este chat", 1));
        assertEquals(count, items(chat).size());

        // At the bottom, a new message lands at index 0 and the list stays scrolled to it.
        news(KEY, save(KEY, "Hola", 1));
        assertEquals("Hola", items(chat).get(0).getText());
        assertEquals(0, layout.findFirstVisibleItemPosition());

        list.scrollToPosition(30);
        // idleFor advances the looper clock by 200 ms, so the scroll settles and the scroll-to-end
        // button can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.floatingActionButtonPantChatScrollAlFinal).getVisibility());
        // Away from the bottom the message is still added at 0, but the list does not jump.
        // Instead the counter on the scroll button shows one unread.
        news(KEY, save(KEY, "Sigues?", 1));
        assertEquals("Sigues?", items(chat).get(0).getText());
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.textViewPantChatCantidadNotifSinLeer).getVisibility());
        assertEquals("1", text(chat, R.id.textViewPantChatCantidadNotifSinLeer));
    }

    // Job 8
    @Test
    public void replyIsStoredPendingSentToServiceAndMarkedByTheAnswer() {
        save(KEY, "Hola", 1);
        ChatActivity chat = open(KEY).get();
        // A 5210 with mRespuestaNotificacionActiva true enables the input and sets its hint.
        deliver(toChat(5210, KEY).putExtra("mRespuestaNotificacionActiva", true));
        EditText input = chat.findViewById(R.id.emojiAppCompatEditTextPantChat);
        assertTrue(input.isEnabled());
        assertEquals(chat.getString(R.string.txt_escriba_un_mensaje), input.getHint().toString());

        // an empty reply sends nothing: the button opens the action fan instead
        type(chat, "   ");
        assertTrue(TestApps.sent(5300).isEmpty());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.viewPantChatFondoPantallaBotonesAcciones).getVisibility());
        // Tapping the dim background closes the fan before the next reply is typed.
        chat.findViewById(R.id.viewPantChatFondoPantallaBotonesAcciones).performClick();
        idle();

        // Surrounding spaces are trimmed. The request and the stored row both hold "Ya voy". The
        // row is type 2 with send state 1, it sits at index 0, and the input is cleared.
        type(chat, " Ya voy ");
        Intent request = TestApps.sent(5300).get(0);
        long id = request.getLongExtra("mIdRegistro", 0);
        assertEquals(KEY, request.getStringExtra("mClaveNotificacion"));
        assertEquals("Ya voy", request.getStringExtra("mTextoRespuesta"));
        StoredItem reply = store.getNotification(id);
        assertEquals("Ya voy", reply.getText());
        assertEquals(2, reply.getType());
        assertEquals(1, reply.getSendState());
        assertEquals(id, items(chat).get(0).getId());
        assertEquals("", input.getText().toString());

        // A 5310 answer with mResultado true moves that row to state 2. The 300 ms of looper time
        // lets a delayed update run before the state is read.
        deliver(toChat(5310, KEY).putExtra("mIdRegistro", id).putExtra("mResultado", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, store.getNotification(id).getSendState());
        assertEquals(2, items(chat).get(0).getSendState());

        type(chat, "Otra");
        long failed = TestApps.sent(5300).get(1).getLongExtra("mIdRegistro", 0);
        // A failed answer sets state 3 both in the table and on screen, and shows the reply-error
        // toast.
        deliver(toChat(5310, KEY).putExtra("mIdRegistro", failed).putExtra("mResultado", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3, store.getNotification(failed).getSendState());
        assertEquals(3, items(chat).get(0).getSendState());
        assertEquals(chat.getString(R.string.txt_error_al_responder), ShadowToast.getTextOfLatestToast());
    }

    // Job 9
    @Test
    public void barAndActionFanOfferQuickRepliesNotificationActionsAndOpenApp() {
        // "2200" holds two quick replies joined by the separator text, and with "2210" true the
        // bar gets one child per reply.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString("2200", "Hola////WatchDroidSeparadorRR////Ya voy").putBoolean("2210", true).commit();
        save(KEY, "Hola", 1);
        ChatActivity chat = open(KEY).get();
        // Opening the chat sends 5200 with the package.
        assertEquals(WA, TestApps.sent(5200).get(0).getStringExtra("mPaquete"));
        ViewGroup bar = chat.findViewById(R.id.linearLayoutPantChatItemRespuestasRapidasItems);
        assertEquals(2, bar.getChildCount());
        // The bar stays hidden until a 5210 answer says replies are possible. This answer also
        // brings one notification action.
        assertEquals(View.GONE, chat.findViewById(R.id.linearLayoutPantChatItemRespuestasRapidas).getVisibility());

        deliver(toChat(5210, KEY).putExtra("mRespuestaNotificacionActiva", true)
                .putExtra("mTengoAccion1", true).putExtra("mClaveAccion1", "Marcar como leído"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.linearLayoutPantChatItemRespuestasRapidas).getVisibility());
        // Bar child 1 sends the second stored reply.
        bar.getChildAt(1).performClick();
        idle();
        assertEquals("Ya voy", TestApps.sent(5300).get(0).getStringExtra("mTextoRespuesta"));

        // An empty send opens the action fan: slot 1 is quick replies, slot 2 the notification
        // action's label, and slot 3 opens the app, named by its launcher label. Slot 4 stays
        // hidden.
        type(chat, "");
        assertEquals(chat.getString(R.string.txt_respuestas_rapidas), text(chat, R.id.textViewPantChatAccion1));
        assertEquals("Marcar como leído", text(chat, R.id.textViewPantChatAccion2));
        assertEquals(chat.getString(R.string.txt_abrir) + " WhatsApp", text(chat, R.id.textViewPantChatAccion3));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.linearLayoutPantChatAccion3).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.linearLayoutPantChatAccion4).getVisibility());

        chat.findViewById(R.id.floatingActionButtonPantChatAccion1).performClick();
        AlertDialog replies = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // In the dialog, position 1 sends "Hola", while bar child 1 sent "Ya voy", so the two
        // lists are not indexed alike.
        replies.getListView().performItemClick(null, 1, 0);
        idle();
        assertEquals("Hola", TestApps.sent(5300).get(1).getStringExtra("mTextoRespuesta"));

        chat.findViewById(R.id.floatingActionButtonPantChatAccion2).performClick();
        idle();
        // The action request 5400 carries the key and the action label. A 5410 with mResultado
        // false shows the action-error toast naming that label.
        Intent action = TestApps.sent(5400).get(0);
        assertEquals(KEY, action.getStringExtra("mClaveNotificacion"));
        assertEquals("Marcar como leído", action.getStringExtra("mClaveAccion"));
        deliver(toChat(5410, KEY).putExtra("mClaveAccion", "Marcar como leído").putExtra("mResultado", false));
        assertEquals(chat.getString(R.string.txt_error_al_ejecutar_accion, "Marcar como leído"), ShadowToast.getTextOfLatestToast());

        chat.findViewById(R.id.floatingActionButtonPantChatAccion3).performClick();
        // The third slot starts an activity in the messenger's package.
        assertEquals(WA, shadowOf(app).getNextStartedActivity().getPackage());
    }

    // Job 10
    @Test
    public void emojiPopupShowsCategoriesInsertsTheTapAndKeepsTheMostUsed() {
        save(KEY, "Hola", 1);
        ActivityController<ChatActivity> controller = open(KEY);
        ChatActivity chat = controller.get();
        chat.findViewById(R.id.imageViewPantChatEmojiTeclado).performClick();
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewPager pager = popup.getContentView().findViewById(R.id.viewPagerTecladoEmojiPopup);
        TabLayout tabs = popup.getContentView().findViewById(R.id.tabLayoutTecladoEmojiPopup);
        // There are nine category tabs, and the last one has a custom view. With no emoji used
        // yet, the pager opens on page 1.
        assertEquals(9, tabs.getTabCount());
        assertNotNull(tabs.getTabAt(8).getCustomView());
        assertEquals(1, pager.getCurrentItem());

        GridView people = (GridView) pager.getChildAt(0);
        EditText input = chat.findViewById(R.id.emojiAppCompatEditTextPantChat);
        // The second cell of the pager's first child inserts its emoji into the input.
        people.getChildAt(1).performClick();
        assertEquals("😃", input.getText().toString());
        // The first screen runs pause, stop and destroy before the second opens, so the used emoji
        // must be kept beyond that screen.
        controller.pause().stop().destroy();

        chat = open(KEY).get();
        chat.findViewById(R.id.imageViewPantChatEmojiTeclado).performClick();
        idle();
        pager = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.viewPagerTecladoEmojiPopup);
        // Now the pager opens on page 0, and its first cell is the emoji just used.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("😃", ((GridView) pager.getChildAt(0)).getAdapter().getItem(0));
    }
}
