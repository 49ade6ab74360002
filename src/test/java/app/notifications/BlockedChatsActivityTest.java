/*
 * Tests the blocked-chats screen against a BlockedChatStore filled before the screen starts. Each
 * row shows a subject and a blocked count, and a row's button unblocks that one chat. A long press
 * starts a multi-select whose count appears in the bar, and the bar's button unblocks the whole
 * selection. The test ends by blocking a chat and counting a notification for it while the screen
 * is open, then checks that the list picks up the change.
 */
package app.notifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.lumaticsoft.wimlow.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BlockedChatsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a chat record with an empty icon, a fixed package and the given blocked count, then
     * hands it to the store.
     */
    private static void block(BlockedChatStore store, String key, String subject, int count) {
        NotificationRecord chat = new NotificationRecord();
        chat.setKey(key);
        chat.setPackageName("com.whatsapp");
        chat.setSubject(subject);
        chat.setIcon(new byte[0]);
        chat.setBlockedCount(count);
        store.blockChat(chat);
    }

    private static View row(RecyclerView list, int position) {
        // Without an exact measure and a layout pass no view holders are bound, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsBlockedChatsUnblocksOneOrTheSelectedAndRefreshesOn5180() {
        BlockedChatStore store = new BlockedChatStore(app);
        block(store, "k-ana", "Ana", 2);
        block(store, "k-beto", "Beto", 0);
        block(store, "k-caro", "Caro", 1);
        BlockedChatsActivity screen = Robolectric.buildActivity(BlockedChatsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewPantOpcionesChatBloqueados);
        TextView bar = screen.findViewById(R.id.textViewPantOpcionesChatBloqueadosTextoBarra);
        // The first chat blocked here is at position 0, with its count of 2 shown in front of the
        // label text.
        assertEquals(3, list.getAdapter().getItemCount());
        View ana = row(list, 0);
        assertEquals("Ana", text(ana, R.id.textViewPantOpcionesChatsBloqueadosSubject));
        assertEquals("2 " + screen.getString(R.string.txt_cant_notificaciones_bloqueadas),
                text(ana, R.id.textViewPantOpcionesChatsBloqueadosNotificacionesBloqueadas));

        // the row's button unblocks that chat at once
        ana.findViewById(R.id.imageViewPantOpcionesChatBloqueadosBotonDesbloquearChatItem).performClick();
        assertEquals(screen.getString(R.string.txt_aviso_chat_desbloqueado, "Ana"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Only the tapped chat leaves the store; the others stay, and the list drops to two rows.
        assertTrue(!store.isBlocked("k-ana") && store.isBlocked("k-beto"));
        assertEquals(2, list.getAdapter().getItemCount());

        // a long press starts selection, a tap adds the next chat, the bar unblocks both
        row(list, 0).performLongClick();
        assertEquals("1", bar.getText().toString());
        row(list, 1).performClick();
        assertEquals("2", bar.getText().toString());
        screen.findViewById(R.id.imageViewPantOpcionesChatBloqueadosBotonDesbloquearChat).performClick();
        assertEquals(screen.getString(R.string.txt_aviso_chats_desbloqueados, "2"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Unblocking both empties the store. The bar goes back to the screen title, the empty view
        // shows, and the bar button hides because nothing is selected.
        assertTrue(store.loadChats("").isEmpty());
        assertEquals(screen.getString(R.string.txt_chats_bloqueados), bar.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutPantOpcionesChatBloqueadosVacia).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.imageViewPantOpcionesChatBloqueadosBotonDesbloquearChat).getVisibility());

        // a notification of a blocked chat is counted by the service (5180) and the list reloads
        block(store, "k-dani", "Dani", 0);
        // The new chat starts at a count of 0 and the increment makes it 1. Idling the main looper
        // lets the screen react before the list is read.
        store.incrementBlockedCount("k-dani");
        shadowOf(getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1 " + screen.getString(R.string.txt_cant_notificaciones_bloqueadas),
                text(row(list, 0), R.id.textViewPantOpcionesChatsBloqueadosNotificacionesBloqueadas));
        // The list is visible again once it has a row, after the empty state.
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
