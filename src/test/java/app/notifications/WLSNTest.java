/*
 * Tests the WLSN notification listener service and the NotificationStore it writes to. setUp()
 * selects the app's own package and WA, opens a raw handle on the same database for direct SQL,
 * then creates the service and connects it. tearDown() drains the looper before destroying the
 * service and closing both handles. Tests post notifications built by chat() and sbn() straight
 * into onNotificationPosted, and send commands as FILTER_SERVICE broadcasts with an ACCION_FILTER
 * code. They read the replies through TestApps.sent() or the action-filtered sent(). Store-only
 * tests insert rows through save() or raw SQL and check headers, pages and pin order.
 */
package app.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WLSNTest {
    private static final String WA = "com.whatsapp";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WLSN> controller;
    private WLSN service;
    private NotificationStore store;
    /**
     * A second writable handle on the store's database, used to insert rows and rewrite dates
     * directly.
     */
    private SQLiteDatabase raw;

    @Before
    public void setUp() {
        SelectedAppsStore apps = new SelectedAppsStore(app);
        // Both the app's own package and WA are selected, yet the first test shows that posts from
        // the own package are ignored, like those from an unselected one.
        for (String pkg : new String[]{app.getPackageName(), WA}) {
            NotificationInfo info = new NotificationInfo();
            info.setPackageName(pkg);
            info.setLabel(pkg);
            apps.addApp(info);
        }
        apps.close();
        // Opening with this name and version reaches the same tables the store reads, as the raw
        // inserts later rely on.
        raw = new NotificationDatabaseHelper(app, "WimLow", null, 1).getWritableDatabase();
        store = new NotificationStore(app);
        controller = Robolectric.buildService(WLSN.class).create();
        service = controller.get();
        // The service answers commands only while connected; the status test disconnects it and
        // sees no further reply.
        service.onListenerConnected();
    }

    @After
    public void tearDown() {
        // Pending tasks are drained before destroy, so posted work does not run after the service
        // and database handles are gone.
        idle();
        controller.destroy();
        store.closeDatabase();
        raw.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A chat notification as a messaging app posts it: MessagingStyle, last message from the sender. */
    private Notification chat(String sender, String text, Notification.Action... actions) {
        // The last message comes from the sender through MessagingStyle, and the same sender and
        // text also fill the title and content.
        Notification.Builder builder = new Notification.Builder(app, "chats")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(sender).setContentText(text)
                .setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Yo").build())
                        .addMessage(text, System.currentTimeMillis(), new Person.Builder().setName(sender).build()));
        for (Notification.Action action : actions) {
            builder.addAction(action);
        }
        return builder.build();
    }

    private StatusBarNotification sbn(String pkg, String tag, Notification n) {
        // Id 1, uid 10001 and initial pid 0 are fixed, so the key for tag "ana" is
        // 0|<pkg>|1|ana|10001 and only the tag tells chats apart.
        return new StatusBarNotification(pkg, pkg, 1, tag, 10001, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private String post(String pkg, String tag, Notification n) {
        StatusBarNotification sbn = sbn(pkg, tag, n);
        // Calls onNotificationPosted directly, then idles so that broadcasts and database writes
        // complete; the returned key is the one the store and the commands use.
        service.onNotificationPosted(sbn);
        idle();
        return sbn.getKey();
    }

    private Intent toService(int code, String key) {
        // Commands go to the FILTER_SERVICE action with a code and an optional chat key.
        return new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE").putExtra("ACCION_FILTER", code).putExtra("mClaveNotificacion", key);
    }

    private void deliver(Intent intent) {
        // Sent limited to this app's package, then idled so the service's receiver runs before the
        // test checks results.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        idle();
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matches by action, for the pending-intent broadcasts such as test.REPLY that carry
            // no ACCION_FILTER code.
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private long save(String key, String member, String text, int rank) {
        StoredItem item = new StoredItem();
        item.setKey(key);
        item.setPackageName(WA);
        item.setAuthor("Grupo");
        item.setLabel(member);
        item.setText(text);
        item.setThumbnail(new byte[0]);
        // A rank above 0 gives type 1 and that rank as the unread mark; rank 0 gives type 2 and
        // mark 0, which the header's unread count skips.
        item.setType(rank > 0 ? 1 : 2);
        item.setUnreadMark(rank);
        return store.saveNotification(item, null);
    }

    // Job 15
    @Test
    public void messageOfSelectedAppIsStoredOnceAndBroadcast_othersIgnored() {
        Notification n = chat("Ana", "Hola");
        String key = post(WA, "ana@s.whatsapp.net", n);
        // The same notification is posted twice, then one from an unselected package and one from
        // the app's own package.
        post(WA, "ana@s.whatsapp.net", n);
        post("com.other", "x", chat("Luis", "Hola"));
        post(app.getPackageName(), "own", chat("Luis", "Hola"));

        List<Intent> news = TestApps.sent(5150);
        // Only one 5150 is sent: the repeat and the two other packages add none, and it is
        // addressed to the app's own package.
        assertEquals(1, news.size());
        assertEquals(app.getPackageName(), news.get(0).getPackage());
        assertEquals(WA, news.get(0).getStringExtra("mPaquete"));
        assertEquals(key, news.get(0).getStringExtra("mClaveNotificacion"));
        // mIdRegistro is the stored row id, used to read the message back.
        StoredItem message = store.getNotification(news.get(0).getLongExtra("mIdRegistro", 0));
        assertEquals("Hola", message.getText());
        assertEquals("Ana", message.getAuthor());
        assertEquals(1, message.getUnreadMark());
        NotificationData header = store.getHeader(key);
        assertEquals("Ana", header.getTitle());
        assertEquals("Hola", header.getTicker());
        assertEquals(1, header.getUnreadCount());
        assertEquals(1, store.getHeaders("").size());
    }

    // Job 15
    @Test
    public void messageOfBlockedChatIsOnlyCounted() {
        BlockedChatStore blocked = new BlockedChatStore(app);
        NotificationRecord chat = new NotificationRecord();
        // The key is built through sbn() exactly as post() will build it, so the block matches the
        // later post.
        chat.setKey(sbn(WA, "ana", chat("Ana", "x")).getKey());
        chat.setPackageName(WA);
        chat.setSubject("Ana");
        blocked.blockChat(chat);

        post(WA, "ana", chat("Ana", "Hola"));

        // A blocked chat's message is counted once and sends 5180, with no 5150 and no header;
        // getHeader returns an object with a null key instead of null.
        assertEquals(1, blocked.loadChats("").get(0).getBlockedCount());
        blocked.closeDb();
        assertEquals(1, TestApps.sent(5180).size());
        assertTrue(TestApps.sent(5150).isEmpty());
        assertNull(store.getHeader(chat.getKey()).getKey());
    }

    // Job 15: a re-post carries the chat's recent history; only the messages after the newest stored are new
    @Test
    public void repostWithSeveralNewMessagesStoresEachInOrder() {
        long now = System.currentTimeMillis();
        Person ana = new Person.Builder().setName("Ana").build();
        // The style starts with one message; two more are appended later, so the second post
        // carries all three.
        Notification.MessagingStyle style = new Notification.MessagingStyle(new Person.Builder().setName("Yo").build())
                .addMessage("Hola", now, ana);
        post(WA, "ana", new Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.ic_dialog_info).setStyle(style).build());
        style.addMessage("Te paso la dirección del hotel después", now + 1, ana).addMessage("Es en la calle Dean Funes 240", now + 2, ana);
        Notification burst = new Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.ic_dialog_info).setStyle(style).build();
        post(WA, "ana", burst);
        post(WA, "ana", burst);

        List<Intent> news = TestApps.sent(5150);
        // One message from the first post, two from the burst and none from its repeat make 3;
        // entries 1 and 2 hold the appended texts in order.
        assertEquals(3, news.size());
        assertEquals("Te paso la dirección del hotel después", store.getNotification(news.get(1).getLongExtra("mIdRegistro", 0)).getText());
        assertEquals("Es en la calle Dean Funes 240", store.getNotification(news.get(2).getLongExtra("mIdRegistro", 0)).getText());
    }

    // Job 16: a chat cleared in the main list (5600) loses its own notification, and the summary goes with one chat left
    @Test
    public void clearedChatLosesOwnNotificationAndSummary() {
        String ana = post(WA, "ana", chat("Ana", "Hola"));
        post(WA, "luis", chat("Luis", "Buenas"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The two chats leave three notifications shown.
        assertEquals(3, shadowOf(manager).getAllNotifications().size());

        // The test clears the chat's rows and header itself, with the key quoted by
        // sqlEscapeString, then sends 5600 so the service updates what it shows: ids 0 and 1 go
        // and one remains.
        store.clearNotifications("WHERE clave_notificacion = " + DatabaseUtils.sqlEscapeString(ana), WA);
        store.clearHeader(ana);
        deliver(toService(5600, null));

        assertNull(shadowOf(manager).getNotification(1));
        assertNull(shadowOf(manager).getNotification(0));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    // Job 16
    @Test
    public void ownNotificationMarksChatReadAndLeavesOutChatOnScreen() throws Exception {
        String key = post(WA, "ana", chat("Ana", "Hola"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // One chat gives a single notification of the app's own.
        assertEquals(1, shown.size());

        // That notification's first action marks the chat read: the header count drops to 0 and a
        // 5160 carries the key.
        shown.get(0).actions[0].actionIntent.send();
        idle();
        assertEquals(0, store.getHeader(key).getUnreadCount());
        assertEquals(key, TestApps.sent(5160).get(0).getStringExtra("mClaveNotificacion"));

        // 5500 with the key marks the chat as open on screen: a new message there still counts
        // unread but posts no notification.
        deliver(toService(5500, key));
        post(WA, "ana", chat("Ana", "Otra"));
        assertEquals(1, store.getHeader(key).getUnreadCount());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // the next chat's own notification reuses request code 0 and carries its own key
        String luis = post(WA, "luis", chat("Luis", "Buenas"));
        // The read action of the second chat's notification acts on that chat's key, dropping its
        // count to 0.
        shadowOf(manager).getAllNotifications().get(0).actions[0].actionIntent.send();
        idle();
        assertEquals(0, store.getHeader(luis).getUnreadCount());
    }

    // Job 17
    @Test
    public void statusQueryIsAnsweredWhileConnected() {
        // While connected, 5000 is answered by exactly one 5010 on the FILTER_ACTIVITY action.
        deliver(toService(5000, null));
        assertEquals(1, TestApps.sent(5010).size());
        assertEquals("com.lumaticsoft.wimlow.FILTER_ACTIVITY", TestApps.sent(5010).get(0).getAction());

        // After disconnecting, a second 5000 leaves the 5010 count at 1.
        service.onListenerDisconnected();
        deliver(toService(5000, null));
        assertEquals(1, TestApps.sent(5010).size());
    }

    // Job 18
    @Test
    public void replyAndActionGoThroughSourceNotification() throws Exception {
        // The reply action has a RemoteInput keyed "texto" and a mutable PendingIntent, so the
        // text can be filled in; the read action is immutable and has no input.
        Notification.Action reply = new Notification.Action.Builder(null, "Responder",
                PendingIntent.getBroadcast(app, 1, new Intent("test.REPLY"), PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(new RemoteInput.Builder("texto").build()).build();
        Notification.Action read = new Notification.Action.Builder(null, "Leido",
                PendingIntent.getBroadcast(app, 2, new Intent("test.READ"), PendingIntent.FLAG_IMMUTABLE)).build();
        String key = post(WA, "ana", chat("Ana", "Hola", reply, read));

        // 5200 asks what the chat offers: 5210 reports a reply as available and the other action's
        // title under mClaveAccion1, with no second action.
        deliver(toService(5200, key));
        Intent actions = TestApps.sent(5210).get(0);
        assertTrue(actions.getBooleanExtra("mRespuestaNotificacionActiva", false));
        assertEquals("Leido", actions.getStringExtra("mClaveAccion1"));
        assertFalse(actions.getBooleanExtra("mTengoAccion2", false));

        long id = save(key, "", "Chau", 0);
        // 5300 sends the text through the reply action: test.REPLY carries it under "texto", 5310
        // reports success with the same row id, and the row's send state becomes 2.
        deliver(toService(5300, key).putExtra("mTextoRespuesta", "Chau").putExtra("mIdRegistro", id));
        Intent replied = sent("test.REPLY").get(0);
        assertEquals("Chau", RemoteInput.getResultsFromIntent(replied).getCharSequence("texto").toString());
        assertTrue(TestApps.sent(5310).get(0).getBooleanExtra("mResultado", false));
        assertEquals(id, TestApps.sent(5310).get(0).getLongExtra("mIdRegistro", 0));
        assertEquals(2, store.getNotification(id).getSendState());

        // 5400 fires the action whose title matches mClaveAccion, so test.READ is sent once.
        deliver(toService(5400, key).putExtra("mClaveAccion", "Leido"));
        assertEquals(1, sent("test.READ").size());
        assertTrue(TestApps.sent(5410).get(0).getBooleanExtra("mResultado", false));
    }

    // Job 18
    @Test
    public void replyToChatWithoutReplyActionFails() {
        String key = post(WA, "ana", chat("Ana", "Hola"));
        long id = save(key, "", "Chau", 0);
        // With no reply action, 5300 reports false and sets send state 3, and 5200 then reports
        // that no reply is available.
        deliver(toService(5300, key).putExtra("mTextoRespuesta", "Chau").putExtra("mIdRegistro", id));

        assertFalse(TestApps.sent(5310).get(0).getBooleanExtra("mResultado", true));
        assertEquals(3, store.getNotification(id).getSendState());
        deliver(toService(5200, key));
        assertFalse(TestApps.sent(5210).get(0).getBooleanExtra("mRespuestaNotificacionActiva", true));
    }

    // Job 19
    @Test
    public void voiceNoteIsCopiedAndOldCopiesGoOn5050() throws Exception {
        // A folder under cache laid out as a voice-note tree; key 6500 points at its root as a
        // file URI, and key 6610 is set to 30.
        File notes = new File(app.getCacheDir(), "WhatsApp/Media/WhatsApp Voice Notes/202401");
        assertTrue(notes.mkdirs());
        byte[] audio = {1, 2, 3, 4};
        Files.write(new File(notes, "PTT-1.opus").toPath(), audio);
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString("6500", Uri.fromFile(new File(app.getCacheDir(), "WhatsApp")).toString())
                .putInt("6610", 30).commit();
        File old = new File(app.getFilesDir(), "SWN_AUD_999_SWN_AUD.ppg");
        Files.write(old.toPath(), audio);
        // The old copy's modification time is set 31 × 86,400,000 ms back, that is 31 days.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 31L * 86400000L));

        post(WA, "ana", chat("Ana", new String(Character.toChars(127908)) + " Nota de voz (0:04)"));
        // The copy is named from the stored row id, for example id 1 gives SWN_AUD_1_SWN_AUD.ppg,
        // and holds the same bytes as the source.
        File copy = new File(app.getFilesDir(), "SWN_AUD_" + TestApps.sent(5150).get(0).getLongExtra("mIdRegistro", 0) + "_SWN_AUD.ppg");
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));

        // 5050 deletes the old copy and keeps the new one.
        deliver(toService(5050, null));
        assertFalse(old.exists());
        assertTrue(copy.exists());
    }

    // NotificationStore: header and unread count after saves
    @Test
    public void saveKeepsChatHeaderAndUnreadCount() {
        // Two messages with rank 1 and one with rank 0: title "Grupo", the ticker is the latest
        // text, unread 2 because rank 0 adds none, and the group flag is 1.
        save("g", "Ana", "Hola", 1);
        save("g", "Luis", "Buenas", 1);
        save("g", "", "Enviado", 0);

        NotificationData header = store.getHeader("g");
        assertEquals("Grupo", header.getTitle());
        assertEquals("Enviado", header.getTicker());
        assertEquals(2, header.getUnreadCount());
        assertEquals(1, header.getGroupChat());
        assertTrue(store.hasUnread(WA));
        // getUnreadCount takes a raw WHERE clause that uses alias A.
        assertEquals(2, store.getUnreadCount("WHERE A.clave_notificacion = 'g'"));
    }

    // NotificationStore: pages of 500, date separators (type 10), unread mode with placeholder (type 11)
    @Test
    public void loadNotificationsPagesWithSeparators() {
        // m0..m498 yesterday, m499 and m500 today and unread
        raw.beginTransaction();
        // 501 rows in one chat, text columns as bytes: m0 to m498 dated a day back and read, m499
        // and m500 dated now and unread.
        for (int i = 0; i < 501; i++) {
            raw.execSQL("INSERT INTO Notificaciones (fecha_hora, tipo_notificacion, paquete, clave_notificacion, encrip_ok, subject, integrante_grupo, texto, estado_envio, marca_no_leida) VALUES (?, 1, ?, 'c', 0, ?, ?, ?, 0, ?)",
                    new Object[]{System.currentTimeMillis() - (i < 499 ? 86400000L : 0), WA, "A".getBytes(), "".getBytes(), ("m" + i).getBytes(), i < 499 ? 0 : 1});
        }
        raw.setTransactionSuccessful();
        raw.endTransaction();
        // The first page goes newest first: m500, m499, a type-10 separator at index 2, then m498
        // down to m1. That is 500 messages plus 1 separator, 501 entries, and not the last page.
        NotificationBatch first = store.loadNotifications("clave_notificacion = 'c'", false, 0, "");
        List<StoredItem> rows = first.getEntries();
        assertFalse(first.isLastPage());
        assertEquals(501, rows.size());
        assertEquals("m500", rows.get(0).getText());
        assertEquals(10, rows.get(2).getType());
        assertEquals("m1", rows.get(500).getText());

        // The next page starts below the last id and is given the previous page's last date; it
        // holds m0 followed by a separator and is the last page.
        NotificationBatch second = store.loadNotifications("clave_notificacion = 'c'", false, rows.get(rows.size() - 1).getId(), first.getLastDate());
        assertTrue(second.isLastPage());
        assertEquals("m0", second.getEntries().get(0).getText());
        assertEquals(10, second.getEntries().get(1).getType());

        // Unread mode counts 2 and returns the two unread messages plus a type-11 placeholder at
        // index 2.
        NotificationBatch unread = store.loadNotifications("clave_notificacion = 'c'", true, 0, "");
        assertEquals(2, unread.getCount());
        assertEquals(3, unread.getEntries().size());
        assertEquals(11, unread.getEntries().get(2).getType());
    }

    // NotificationStore: markAsRead
    @Test
    public void markAsReadClearsUnreadAndBroadcasts5160() {
        long id = save("g", "", "Hola", 1);
        // markAsRead clears the row's mark and the header count, and broadcasts 5160 with the
        // package and key.
        store.markAsRead(WA, "g");

        assertEquals(0, store.getNotification(id).getUnreadMark());
        assertEquals(0, store.getHeader("g").getUnreadCount());
        Intent read = TestApps.sent(5160).get(0);
        assertEquals(WA, read.getStringExtra("mPaquete"));
        assertEquals("g", read.getStringExtra("mClaveNotificacion"));
    }

    // NotificationStore: pinned chats first in pin order, then newest
    @Test
    public void pinnedChatsComeFirstUntilUnpinned() {
        for (String key : new String[]{"a", "b", "c"}) {
            save(key, "", key, 0);
            // ultima_fecha_hora is set to the key's char code ('a' 97, 'b' 98, 'c' 99), so
            // newest-first alone would give c b a. Pinning puts a and b first, in pin order;
            // unpinning a gives b, then c (99), then a (97).
            raw.execSQL("UPDATE EncabezadosNotificaciones SET ultima_fecha_hora = ? WHERE clave_notificacion = ?", new Object[]{(long) key.charAt(0), key});
        }
        store.pinHeader("a");
        store.pinHeader("b");
        assertEquals("a b c ", order());
        assertTrue(store.getHeaders("").get(0).isPinned());

        store.unpinHeader("a");
        assertEquals("b c a ", order());
    }

    private String order() {
        // Joins the header keys in getHeaders order, each followed by a space.
        StringBuilder keys = new StringBuilder();
        for (NotificationData header : store.getHeaders("")) {
            keys.append(header.getKey()).append(' ');
        }
        return keys.toString();
    }
}
