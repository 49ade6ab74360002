/*
 * Drives MainScreenActivity end to end under Robolectric with native graphics. Each test seeds
 * preferences, registers two installed apps through TestApps, stores four chosen packages in a
 * SelectedAppsStore and adds chats to a NotificationStore. It then opens the screen and reads
 * tabs, list rows, the top bar and dialogs through small helpers. The tests cover tab order and
 * unread dots with the listener's state in the bar, per-tab chat lists and opening a chat,
 * selection actions, and the rating prompt. The helpers that click idle the main looper, so posted
 * work finishes before assertions run.
 */
package app.notifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.lumaticsoft.wimlow.R;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a chat without a picture shows its letter
public class MainScreenActivityTest {
    private static final String WA = "com.whatsapp";
    private static final String TG = "org.telegram.messenger";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
    /**
     * Opened in setUp and closed in tearDown; tests write chats through it and read back what the
     * screen changed.
     */
    private NotificationStore store;

    /** A returning user (terms and set-up done) who chose this app's "all" tab, WhatsApp, Telegram and an app since removed. */
    @Before
    public void setUp() {
        prefs.edit().putBoolean("1000", true).putBoolean("2000", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestApps.install(WA, "WhatsApp");
        TestApps.install(TG, "Telegram");
        SelectedAppsStore apps = new SelectedAppsStore(app);
        // The stored positions put this app's package at 0, WA at 1, TG at 2 and the removed
        // package at 3; the first test expects tabs in that order, with none for the package that
        // is not installed.
        String[] order = {TG, "com.removed", app.getPackageName(), WA};
        int[] position = {2, 3, 0, 1};
        for (int i = 0; i < order.length; i++) {
            NotificationInfo info = new NotificationInfo();
            info.setPackageName(order[i]);
            info.setLabel(order[i]);
            // setCode holds the tab position for each app.
            info.setCode(position[i]);
            apps.addApp(info);
        }
        apps.close();
        store = new NotificationStore(app);
    }

    @After
    public void tearDown() {
        store.closeDatabase();
    }

    /** Stores one message of a chat as the service does (unread when received). */
    private void chat(String pkg, String key, String title, String member, String text, boolean unread) throws Exception {
        StoredItem item = new StoredItem();
        item.setKey(key);
        item.setPackageName(pkg);
        item.setAuthor(title);
        item.setLabel(member);
        item.setText(text);
        item.setThumbnail(new byte[0]);
        item.setType(1);
        item.setUnreadMark(unread ? 1 : 0);
        store.saveNotification(item, null);
        Thread.sleep(3); // the next message is newer
    }

    private MainScreenActivity open() {
        // setup() runs create, start and resume; idling then drains the work posted while the
        // lists and bar load.
        MainScreenActivity screen = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    private static RecyclerView list(MainScreenActivity screen, int tab) {
        // The list lives in the view of each tab's fragment, which is reached by tab index through
        // the pager's adapter.
        TabPagerAdapter pages = (TabPagerAdapter) ((ViewPager) screen.findViewById(R.id.viewPagerPantPrincipal)).getAdapter();
        RecyclerView list = pages.getItem(tab).getView().findViewById(R.id.recyclerViewPantPrincipal);
        // A RecyclerView binds no view holders until it is measured and laid out, so an exact
        // 480x800 pass is forced; without it, findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String titles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Joins the subject of each row in adapter order, for example "Ana Grupo Dani", and
            // trim drops the last space.
            titles.append(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.textViewPantPrincipalFragmentTabItemSubject)).append(' ');
        }
        return titles.toString().trim();
    }

    private static View row(MainScreenActivity screen, String title) {
        RecyclerView list = list(screen, 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (text(row, R.id.textViewPantPrincipalFragmentTabItemSubject).equals(title)) {
                return row;
            }
        }
        // Fails the test with the missing title as its message instead of returning null.
        throw new AssertionError(title);
    }

    private static String bar(MainScreenActivity screen) {
        return text(screen.findViewById(R.id.linearLayoutPantPrincipalBarraSuperior), R.id.textViewPantPrincipalTextoBarra);
    }

    private static int barColour(MainScreenActivity screen) {
        // The bar's background is a ColorDrawable, and its colour is how the tests tell the
        // listener states apart: normal, red or yellow.
        return ((ColorDrawable) screen.findViewById(R.id.linearLayoutPantPrincipalBarraSuperior).getBackground()).getColor();
    }

    private static String dialogText() {
        // Reads the message of the most recently shown dialog, so after an action that opens no
        // dialog it still returns the earlier one's text.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void ok() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void menu(MainScreenActivity screen, int item) {
        // Opens the more-options popup, then calls its click listener directly with the chosen
        // item, as a tap on that entry would.
        screen.findViewById(R.id.imageViewPantPrincipalBotonMasOpciones).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(getMainLooper()).idle();
    }

    private static boolean dot(TabLayout tabs, int tab) {
        // The dot is a view inside each tab's custom view; it is visible when the tab has unread
        // chats.
        return tabs.getTabAt(tab).getCustomView().findViewById(R.id.viewPantPrincipalItemTabConNotificacionesNoLeidasBN).getVisibility() == View.VISIBLE;
    }

    // Job 2: tabs in stored order (a removed app gets none) with unread dots; top bar shows the listener's state
    @Test
    public void tabsInStoredOrderWithUnreadDotsAndServiceStateInTheBar() throws Exception {
        chat(WA, "wa-ana", "Ana", "", "Hola", true);
        MainScreenActivity screen = open();
        TabLayout tabs = screen.findViewById(R.id.tabLayoutPantPrincipal);
        // Four apps are stored but only three tabs appear: the removed package, which is not
        // installed, gets none.
        assertEquals(3, tabs.getTabCount());
        String[] labels = {screen.getString(R.string.txt_nombre_aplicacion), "WhatsApp", "Telegram"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], text(tabs.getTabAt(i).getCustomView(), R.id.textViewPantPrincipalItemTabColor));
        }
        // The own tab and the WA tab show a dot because of Ana's unread message; the TG tab has
        // none yet.
        assertTrue(dot(tabs, 0) && dot(tabs, 1) && !dot(tabs, 2));

        // a Telegram message arrives: the service announces it with 5150 and the dot appears
        chat(TG, "tg-beto", "Beto", "", "Buenas", true);
        app.sendBroadcast(new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY").setPackage(app.getPackageName())
                .putExtra("ACCION_FILTER", 5150).putExtra("mPaquete", TG).putExtra("mClaveNotificacion", "tg-beto"));
        // The broadcast is delivered through the main looper, so the looper must be idled before
        // the dot updates.
        shadowOf(getMainLooper()).idle();
        assertTrue(dot(tabs, 2));

        // listener access off: red bar, warning icon and the access dialog
        View warning = screen.findViewById(R.id.imageViewPantPrincipalBotonProblemaServicio);
        // No listener access has been granted yet in this test, so the bar is red.
        assertEquals(screen.getColor(R.color.colorBarraSuperiorRojo), barColour(screen));
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(screen.getString(R.string.txt_servicio_notificaciones_deshabilitado_mensaje), dialogText());

        // access on and the service answers 5000 with 5010: normal bar
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", new ComponentName(app, WLSN.class).flattenToString());
        ServiceController<WLSN> service = Robolectric.buildService(WLSN.class).create();
        service.get().onListenerConnected();
        // A fresh screen repeats the state check against the connected service; idling for two
        // seconds lets the one-second reply window pass.
        screen = open();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.getColor(R.color.colorBarraSuperior), barColour(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.imageViewPantPrincipalBotonProblemaServicio).getVisibility());

        // access on but no answer within a second: yellow bar, and the warning explains it
        service.get().onListenerDisconnected();
        screen = open();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.getColor(R.color.colorBarraSuperiorAmarillo), barColour(screen));
        screen.findViewById(R.id.imageViewPantPrincipalBotonProblemaServicio).performClick();
        assertEquals(screen.getString(R.string.txt_servicio_notificaciones_inactivo_mensaje), dialogText());
        // Destroys the service so it does not outlive the test.
        service.destroy();
    }

    // Job 3: each tab lists its app's chats (all on the own tab), pinned first then newest; a tap opens the chat
    @Test
    public void chatListsPerTabPinnedFirstThenNewestAndTapOpensChat() throws Exception {
        // Ana (WA, read), Dani (TG, read) and Eva (a package that was not chosen, unread), then
        // two unread messages in one WA group chat, each newer than the last.
        chat(WA, "wa-ana", "Ana", "", "Hola", false);
        chat(TG, "tg-dani", "Dani", "", "Buenas", false);
        chat("com.other", "x-eva", "Eva", "", "No elegida", true);
        chat(WA, "wa-grupo", "Grupo", "Beto", "¿Vienes?", true);
        chat(WA, "wa-grupo", "Grupo", "Caro", "Sí", true);
        // Pinning Ana lifts her above Grupo, which is newer.
        store.pinHeader("wa-ana");
        MainScreenActivity screen = open();

        // The own tab shows pinned Ana, then Grupo as the newest, then Dani; Eva's package was not
        // chosen, so Eva is absent.
        assertEquals("Ana Grupo Dani", titles(list(screen, 0)));
        RecyclerView whatsapp = list(screen, 1);
        assertEquals("Ana Grupo", titles(whatsapp));
        View ana = whatsapp.findViewHolderForAdapterPosition(0).itemView;
        View grupo = whatsapp.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, ana.findViewById(R.id.imageViewPantPrincipalFragmentTabItemFijar).getVisibility());
        // Ana has no unread messages, so the count view is hidden.
        assertEquals(View.INVISIBLE, ana.findViewById(R.id.textViewPantPrincipalFragmentTabItemCantidadSinLeer).getVisibility());
        // Ana's thumbnail is empty, so the row falls back to the initial "A".
        assertEquals("A", text(ana, R.id.textViewPantPrincipalFragmentTabItemSinImagen));
        // A group row shows its latest message as "member: text", and the count 2 is its two
        // unread messages.
        assertEquals("Caro: Sí", text(grupo, R.id.textViewPantPrincipalFragmentTabItemTexto));
        assertEquals("2", text(grupo, R.id.textViewPantPrincipalFragmentTabItemCantidadSinLeer));
        // Messages stored moments ago show only two-digit hours and minutes.
        assertTrue(text(grupo, R.id.textViewPantPrincipalFragmentTabItemFechaHora).matches("\\d\\d:\\d\\d"));

        grupo.performClick();
        // Robolectric records the started intent instead of launching it.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        // ChatActivity receives the chat's key in the "mClaveNotificacion" extra.
        assertEquals("wa-grupo", opened.getStringExtra("mClaveNotificacion"));
    }

    // Job 4: long press selects; pin/unpin, select all, mark as read, block, clear; Back leaves selection
    @Test
    public void selectionPinsMarksBlocksClearsAndBackLeavesIt() throws Exception {
        chat(WA, "wa-ana", "Ana", "", "Hola", true);
        chat(WA, "wa-beto", "Beto", "", "Hola", true);
        chat(TG, "tg-caro", "Caro", "", "Hola", false);
        MainScreenActivity screen = open();
        String name = screen.getString(R.string.txt_nombre_aplicacion);
        View pin = screen.findViewById(R.id.imageViewPantPrincipalBotonFijar);

        // A long press enters selection, and the bar then shows the number of selected chats
        // instead of the app name.
        row(screen, "Caro").performLongClick();
        assertEquals("1", bar(screen));
        pin.performClick();
        // Pin acts on the selection and then leaves selection, so the bar shows the name again.
        assertEquals("[tg-caro]", store.getPinnedKeys().toString());
        assertEquals(name, bar(screen));
        // Pinning a chat that is already pinned unpins it.
        row(screen, "Caro").performLongClick();
        pin.performClick();
        assertTrue(store.getPinnedKeys().isEmpty());

        // a second tap on the only selected chat leaves selection
        row(screen, "Ana").performLongClick();
        row(screen, "Ana").performClick();
        assertEquals(name, bar(screen));
        // Leaving selection with a tap does not open the chat.
        assertNull(shadowOf(app).getNextStartedActivity());

        row(screen, "Ana").performLongClick();
        screen.findViewById(R.id.imageViewPantPrincipalBotonSeleccionarTodos).performClick();
        // Select all takes every chat in the list: Ana, Beto and Caro.
        assertEquals("3", bar(screen));
        menu(screen, R.id.menu_chat_marchar_como_leidas);
        // The confirmation text embeds the selected count, "3".
        assertEquals(screen.getString(R.string.txt_pregunta_marcar_leidos, "3"), dialogText());
        ok();
        assertFalse(store.hasUnread(WA));
        // the row reused for the read chat no longer shows a bold title
        TextView title = row(screen, "Ana").findViewById(R.id.textViewPantPrincipalFragmentTabItemSubject);
        // A null typeface is the default, which is not bold, so either case passes.
        assertTrue(title.getTypeface() == null || !title.getTypeface().isBold());

        row(screen, "Ana").performLongClick();
        menu(screen, R.id.menu_chat_bloquear);
        ok();
        // OK on the block question is followed by a second dialog that names the chat.
        assertEquals(screen.getString(R.string.txt_chat_bloqueado, "Ana"), dialogText());
        BlockedChatStore blocked = new BlockedChatStore(app);
        assertTrue(blocked.isBlocked("wa-ana"));
        // Closed so this extra database handle does not stay open.
        blocked.closeDb();

        row(screen, "Beto").performLongClick();
        screen.findViewById(R.id.imageViewPantPrincipalBotonLimpiarChat).performClick();
        ok();
        // Clearing removes the chat's header, so its key reads back as null; Ana is gone as well
        // after being blocked, which leaves only Caro.
        assertNull(store.getHeader("wa-beto").getKey());
        assertEquals("Caro", titles(list(screen, 0)));

        row(screen, "Caro").performLongClick();
        // The first Back clears the selection and keeps the screen open; the second finishes the
        // activity.
        screen.onBackPressed();
        assertEquals(name, bar(screen));
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    // Job 5: the rating prompt after more than 10 chat openings while "7000" is unset
    @Test
    public void ratingPromptAfterMoreThanTenOpenings() {
        // Opening with a count of 11 shows the prompt and resets the count to 0.
        prefs.edit().putInt("7010", 11).commit();
        open();
        assertEquals(app.getString(R.string.txt_mensaje_calificar), dialogText());
        assertEquals(0, prefs.getInt("7010", -1));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(prefs.getBoolean("7000", false));

        // At exactly 10, the latest dialog is not the prompt.
        prefs.edit().putInt("7010", 10).commit();
        open();
        assertNotEquals(app.getString(R.string.txt_mensaje_calificar), dialogText());

        prefs.edit().putInt("7010", 11).commit();
        open();
        ok();
        assertTrue(prefs.getBoolean("7000", false));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        // Once "7000" is set, even 30 openings bring no prompt.
        prefs.edit().putInt("7010", 30).commit();
        open();
        assertNotEquals(app.getString(R.string.txt_mensaje_calificar), dialogText());
    }
}
