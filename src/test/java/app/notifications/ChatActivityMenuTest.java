/*
 * Exercises the chat screen's selection toolbar, overflow menu, picture and avatar views, and
 * voice-note rows against a NotificationStore that save() fills before each screen opens. All
 * messages share one key. rows() counts what is left in the table for that key through a separate
 * database helper. open() builds the screen from an intent, and list() forces a layout so bubbles
 * can be read by position. click(), menu() and confirm() each idle the main looper after they act.
 * The store opened in setUp is closed in tearDown.
 */
package app.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.lumaticsoft.wimlow.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 11-14 of ChatActivity: selection, chat menu, pictures and WhatsApp voice notes. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityMenuTest {
    private static final String WA = "com.whatsapp";
    // Keys are arbitrary text (StatusBarNotification keys); the quote must survive the SQL the screen builds.
    private static final String KEY = "0|com.whatsapp|1|o'neil@s.whatsapp.net|10001";
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationStore store;

    @Before
    public void setUp() {
        store = new NotificationStore(app);
    }

    @After
    public void tearDown() {
        store.closeDatabase();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A received message as WLSN stores it: picture (or empty) and the chat avatar. */
    private long save(String text, byte[] picture, byte[] avatar) {
        StoredItem item = new StoredItem();
        item.setKey(KEY);
        item.setPackageName(WA);
        item.setAuthor("Ana");
        item.setLabel("");
        item.setText(text);
        item.setThumbnail(picture);
        item.setType(1);
        item.setUnreadMark(0);
        // Returns the row id from saveNotification; tests keep it to read the message back or to
        // name its audio file.
        return store.saveNotification(item, avatar);
    }

    private static byte[] png(int color) {
        // An 8×8 bitmap filled with one colour and encoded as PNG. The block test compares a
        // stored icon with a second call, so two calls with the same colour must give equal bytes.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Opens the chat as PackageNotificationsFragment does. */
    private ChatActivity open(String key) {
        // The key goes in a Bundle under "mClaveNotificacion". The screen is then set up and the
        // looper idled, so its load finishes before the test reads it.
        Intent intent = new Intent(app, ChatActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putString("mClaveNotificacion", key);
        intent.putExtras(extras);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        return chat;
    }

    private static RecyclerView list(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.recyclerViewPantChat);
        // Without an exact measure and a layout pass no view holders are bound, and bubble() would
        // get null from findViewHolderForAdapterPosition.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Index 0 is the newest message (bottom of the screen). */
    private static View bubble(ChatActivity chat, int position) {
        return list(chat).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String subject(ChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.textViewPantChatSubject)).getText().toString();
    }

    private static void click(ChatActivity chat, int id) {
        chat.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog confirm() {
        // Presses the positive button of the dialog most recently shown, so the caller must have
        // just opened one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private void menu(ChatActivity chat, int item) {
        click(chat, R.id.imageViewPantChatBotonOpciones);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item's click goes straight to the popup's listener, with the item picked by its menu
        // id, instead of tapping a view.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    private long rows() {
        // A separate helper on the "WimLow" database, version 1, counts this key's rows with a
        // bound argument, so the quote in KEY needs no escaping here. The database is closed after
        // each count.
        SQLiteDatabase db = new NotificationDatabaseHelper(app, "WimLow", null, 1).getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "Notificaciones", "clave_notificacion = ?", new String[]{KEY});
        db.close();
        return count;
    }

    // Job 11
    @Test
    public void selectCopySelectAllAndDeleteMessages() {
        long hola = save("Hola", new byte[0], null);
        save("Chau", new byte[0], null);
        ChatActivity chat = open(KEY);
        assertEquals(3, list(chat).getAdapter().getItemCount()); // Chau, Hola, date separator

        // long press starts the selection, then a tap adds to it
        bubble(chat, 0).performLongClick();
        // The tap adds the second bubble. The subject line then shows the selection count, and the
        // copy button replaces the options button.
        bubble(chat, 1).performClick();
        assertEquals("2", subject(chat));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.imageViewPantChatBotonCopiar).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.imageViewPantChatBotonOpciones).getVisibility());

        click(chat, R.id.imageViewPantChatBotonCopiar);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying writes the selected texts oldest first, each followed by a newline, even though
        // bubble 0 is the newest. It also ends selection, so the subject and the options button
        // return.
        assertEquals("Hola\nChau\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Ana", subject(chat));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.imageViewPantChatBotonOpciones).getVisibility());

        // delete the newest only: its row goes, the other stays under its date
        bubble(chat, 0).performLongClick();
        click(chat, R.id.imageViewPantChatBotonEliminar);
        assertEquals(2, list(chat).getAdapter().getItemCount());
        // One row is left in the table, and the older message can still be read by its id.
        assertEquals(1, rows());
        assertEquals("Hola", store.getNotification(hola).getText());

        // select all (the separator too) and delete: the day is left empty, so its separator goes
        bubble(chat, 0).performLongClick();
        click(chat, R.id.imageViewPantChatBotonSeleccionarTodos);
        assertEquals("2", subject(chat));
        click(chat, R.id.imageViewPantChatBotonEliminar);
        // Deleting everything leaves no rows, and selection ends, so the subject returns.
        assertEquals(0, list(chat).getAdapter().getItemCount());
        assertEquals(0, rows());
        assertEquals("Ana", subject(chat));
    }

    // Job 12
    @Test
    public void clearThenBlockTheChatAndReopenItsKeyEmpty() {
        save("Hola", new byte[0], png(Color.BLUE));
        save("Chau", new byte[0], png(Color.BLUE));
        ChatActivity chat = open(KEY);

        // Clearing asks with txt_pregunta_limpiar. After confirming, the rows are gone but the
        // chat header keeps its title.
        menu(chat, R.id.menu_chat_vaciar);
        assertEquals(chat.getString(R.string.txt_pregunta_limpiar), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals(0, rows());
        assertEquals(0, list(chat).getAdapter().getItemCount());
        assertEquals("Ana", store.getHeader(KEY).getTitle());

        // A fresh message gives the block something to copy: its package, its subject and the
        // avatar bytes go to the blocked store.
        save("Otra", new byte[0], png(Color.BLUE));
        menu(chat, R.id.menu_chat_bloquear);
        confirm();
        BlockedChatStore blocked = new BlockedChatStore(app);
        assertTrue(blocked.isBlocked(KEY));
        NotificationRecord record = blocked.loadChats("").get(0);
        blocked.closeDb();
        assertEquals(WA, record.getPackageName());
        assertEquals("Ana", record.getSubject());
        assertArrayEquals(png(Color.BLUE), record.getIcon());
        assertEquals(0, rows());
        // Unlike clearing, blocking removes the header too, so getHeader returns one with a null
        // key.
        assertNull(store.getHeader(KEY).getKey());
        assertEquals(chat.getString(R.string.txt_chat_bloqueado, "Ana"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The screen shows a notice naming the chat and stays open until that notice is confirmed.
        assertFalse(chat.isFinishing());
        confirm();
        assertTrue(chat.isFinishing());

        // a stale notification still points at the key, which now has no rows: the screen opens empty
        ChatActivity again = open(KEY);
        assertEquals(0, list(again).getAdapter().getItemCount());
        // A back key down and up finishes even the empty screen.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }

    // Job 13
    @Test
    public void pictureOpensPreviewAndAvatarOpensPopup() {
        byte[] picture = png(Color.RED);
        save("Foto", picture, png(Color.GREEN));
        save("x", new byte[]{7}, png(Color.GREEN)); // one byte is no picture
        ChatActivity chat = open(KEY);

        // Bubble 0 is the one-byte message with its image hidden; bubble 1 carries the picture.
        assertEquals(View.GONE, bubble(chat, 0).findViewById(R.id.imageViewPantChatItemRecibida).getVisibility());
        ImageView thumbnail = bubble(chat, 1).findViewById(R.id.imageViewPantChatItemRecibida);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        thumbnail.performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview screen receives the exact picture bytes under "mImagen".
        assertArrayEquals(picture, preview.getByteArrayExtra("mImagen"));

        ImageView avatar = chat.findViewById(R.id.imageViewPantChatSubject);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        avatar.performClick();
        idle();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        ImageView enlarged = popup.findViewById(R.id.imageViewPantPopupImage);
        assertNotNull(enlarged.getDrawable());
        // The popup shows the same Drawable as the header avatar. Drawable does not override
        // equals, so this compares instances.
        assertEquals(avatar.getDrawable(), enlarged.getDrawable());
    }

    // Job 14
    @Test
    public void voiceNoteOpensSavedCopyElseWhatsAppFinder() throws Exception {
        // Both voice-note texts start with the character held in mic, followed by a duration.
        String mic = new String(Character.toChars(127908));
        long saved = save(mic + " Nota de voz (0:04)", new byte[0], null);
        long missing = save(mic + " Nota de voz (0:09)", new byte[0], null);
        save("Hola", new byte[0], null);
        // Only the first note gets a file, named from its row id, in the app's files directory;
        // the second note has none.
        Files.write(new File(app.getFilesDir(), "SWN_AUD_" + saved + "_SWN_AUD.ppg").toPath(), new byte[]{1, 2});
        ChatActivity chat = open(KEY);

        // a plain text has no player button and a tap opens nothing
        assertEquals(View.GONE, bubble(chat, 0).findViewById(R.id.floatingActionButtonPantChatItemRecibidaBuscarArchivo).getVisibility());
        // Bubble order is 0 plain text, 1 the note without a file, and 2 the note with a file.
        bubble(chat, 0).performClick();
        assertNull(shadowOf(chat).getNextStartedActivity());

        // Tapping the note that has a file opens the saved-audio player with the file name and the
        // key.
        bubble(chat, 2).performClick();
        Intent player = shadowOf(chat).getNextStartedActivity();
        assertEquals(SavedAudioActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("SWN_AUD_" + saved + "_SWN_AUD.ppg", player.getStringExtra("mNombreAudio"));
        assertEquals(KEY, player.getStringExtra("mClaveNotificacion"));

        // The other note's search button opens the finder screen. It passes the package, the
        // message timestamp, the file type and the fixed string checked under
        // mRetornoEvaluarArchivoMultimedia.
        bubble(chat, 1).findViewById(R.id.floatingActionButtonPantChatItemRecibidaBuscarArchivo).performClick();
        Intent finder = shadowOf(chat).getNextStartedActivity();
        assertEquals(WhatsAppAudioActivity.class.getName(), finder.getComponent().getClassName());
        assertEquals(WA, finder.getStringExtra("mPaquete"));
        assertEquals(store.getNotification(missing).getTimestamp(), finder.getLongExtra("mFechaHora", 0));
        assertEquals("audio", finder.getStringExtra("mTipoArchivo"));
        assertEquals("MULTIMEDIA_WHATSAPP_NOTA_DE_VOZ", finder.getStringExtra("mRetornoEvaluarArchivoMultimedia"));
    }
}
