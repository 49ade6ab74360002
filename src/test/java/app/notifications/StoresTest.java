/*
 * Checks the two database-backed stores: SelectedAppsStore, which keeps the chosen apps in an
 * order, and BlockedChatStore, which keeps blocked chats with a count. The app() helper builds a
 * NotificationInfo whose code field carries the list position. Each test opens its store on the
 * application context and closes it at the end.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private NotificationInfo app(String pkg, String label, int position) {
        NotificationInfo info = new NotificationInfo();
        info.setPackageName(pkg);
        info.setLabel(label);
        // The code is the position that getPackageNames sorts by.
        info.setCode(position);
        return info;
    }

    @Test
    public void selectedAppsKeepTheirOrderAndDropUninstalledOnes() {
        TestApps.install("com.whatsapp", "WhatsApp");
        TestApps.install("org.telegram.messenger", "Telegram");
        SelectedAppsStore store = new SelectedAppsStore(app);
        // Added in reverse with positions 2, 1 and 0, so a result in 0, 1, 2 order shows that
        // sorting is by code, not by insertion.
        store.addApp(app("org.telegram.messenger", "Telegram", 2));
        store.addApp(app("com.gone", "Gone", 1));
        store.addApp(app("com.whatsapp", "WhatsApp", 0));

        assertEquals(Arrays.asList("com.whatsapp", "com.gone", "org.telegram.messenger"), store.getPackageNames());

        // getSelectedApps drops the uninstalled package and renumbers the rest, so the second
        // package's code becomes 1, not 2, and the dropped row is also gone from getPackageNames
        // afterwards.
        ArrayList<NotificationInfo> apps = store.getSelectedApps();
        assertEquals(2, apps.size());
        assertEquals("com.whatsapp", apps.get(0).getPackageName());
        assertEquals("WhatsApp", apps.get(0).getLabel());
        assertEquals(0, apps.get(0).getCode());
        assertEquals("org.telegram.messenger", apps.get(1).getPackageName());
        assertEquals(1, apps.get(1).getCode());
        assertEquals(Arrays.asList("com.whatsapp", "org.telegram.messenger"), store.getPackageNames());

        store.clearApps();
        assertTrue(store.getPackageNames().isEmpty());
        store.close();
    }

    @Test
    public void blockedChatIsCountedAndBroadcastUntilUnblocked() {
        BlockedChatStore store = new BlockedChatStore(app);
        NotificationRecord chat = new NotificationRecord();
        chat.setKey("0|com.whatsapp|1|chat-ana|10000");
        chat.setPackageName("com.whatsapp");
        chat.setSubject("Ana");
        store.blockChat(chat);

        assertTrue(store.isBlocked(chat.getKey()));
        assertFalse(store.isBlocked("other-chat"));

        // Two increments give a count of 2 on the single stored chat.
        store.incrementBlockedCount(chat.getKey());
        store.incrementBlockedCount(chat.getKey());
        List<NotificationRecord> blocked = store.loadChats("");
        assertEquals(1, blocked.size());
        assertEquals("Ana", blocked.get(0).getSubject());
        assertEquals(2, blocked.get(0).getBlockedCount());

        // Each increment broadcasts to the FILTER_ACTIVITY action with code 5180 and the chat key;
        // the last one is checked.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.lumaticsoft.wimlow.FILTER_ACTIVITY", last.getAction());
        assertEquals(5180, last.getIntExtra("ACCION_FILTER", 0));
        assertEquals(chat.getKey(), last.getStringExtra("mClaveNotificacion"));

        // Removal clears both isBlocked and the loaded list.
        store.removeChat(chat.getKey());
        assertFalse(store.isBlocked(chat.getKey()));
        assertTrue(store.loadChats("").isEmpty());
        store.closeDb();
    }
}
