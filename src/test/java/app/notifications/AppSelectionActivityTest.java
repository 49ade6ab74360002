/*
 * Checks the app-picker screen end to end: which installed launcher apps it lists and in what
 * order, how the name filter narrows them, how taps and drags change the checked set and its
 * order, and what leaving the screen stores and broadcasts. Apps are installed with TestApps and
 * pre-selected through SelectedAppsStore before the activity is built. loaded() waits for the
 * adapter before any row is read, and row() forces a layout so that view holders exist for the
 * positions the tests assert.
 */
package app.notifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.lumaticsoft.wimlow.R;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSelectionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static View row(RecyclerView list, int position) {
        // Without an exact measure and a layout pass the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.textViewPantOpcionesAplicSelecLista)).getText().toString();
    }

    /**
     * The adapter is set only once the screen's loading finishes, so the loop sleeps 10 ms and
     * then idles the main looper, up to 500 times (about 5 s). Sleeping between idles lets work
     * running off the main thread post its result. If all tries run out the list is still
     * returned, and the test's next getAdapter() call then fails with a NullPointerException.
     */
    private static RecyclerView loaded(AppSelectionActivity screen) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recyclerViewPantOpcionesAplicSelecLista);
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return list;
    }

    @Test
    public void selectedAppOutsideKnownMessengersAppearsOnce() throws Exception {
        TestApps.installLauncherApp("com.example.notas", "Notas");
        NotificationInfo notas = new NotificationInfo();
        notas.setPackageName("com.example.notas");
        notas.setLabel("Notas");
        // The selection is stored before the screen is built, so the screen reads it when it is
        // created.
        new SelectedAppsStore(app).addApp(notas);

        RecyclerView list = loaded(Robolectric.buildActivity(AppSelectionActivity.class).setup().get());
        // Notas checked at the top, then the app itself; no second, unchecked Notas among the rest
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Notas", label(row(list, 0)));
    }

    @Test
    public void filtersChecksAndReordersThenSavesWith5050() throws Exception {
        TestApps.installLauncherApp("com.whatsapp", "WhatsApp");
        TestApps.installLauncherApp("org.telegram.messenger", "Telegram");
        TestApps.installLauncherApp("com.example.notas", "Notas");
        SelectedAppsStore saved = new SelectedAppsStore(app);
        NotificationInfo whatsapp = new NotificationInfo();
        whatsapp.setPackageName("com.whatsapp");
        whatsapp.setLabel("WhatsApp");
        saved.addApp(whatsapp);

        AppSelectionActivity screen = Robolectric.buildActivity(AppSelectionActivity.class).setup().get();
        RecyclerView list = loaded(screen);
        // saved apps first, then the known messengers (the app itself among them), then the rest
        assertEquals(4, list.getAdapter().getItemCount());
        // The saved app is listed first and keeps its checked state from the store.
        assertEquals("WhatsApp", label(row(list, 0)));
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.checkBoxPantOpcionesAplicSelecLista)).isChecked());
        // The app's own row is recognised by its suffix, which is the string
        // txt_aplicaciones_seleccionadas in parentheses.
        assertTrue(label(row(list, 1)).endsWith("(" + screen.getString(R.string.txt_aplicaciones_seleccionadas) + ")"));
        assertEquals("Telegram", label(row(list, 2)));
        assertEquals("Notas", label(row(list, 3)));

        // the filter narrows the list by name; a tap checks Telegram
        EditText filter = screen.findViewById(R.id.editTextPantOpcionesAplicSelecListaFiltro);
        // "TELE" in capitals still matches the one label that contains it in other case, so the
        // filter ignores case. The title switches to the filter text behind txt_filtro.
        filter.setText("TELE");
        assertEquals(screen.getString(R.string.txt_filtro) + ": TELE",
                ((TextView) screen.findViewById(R.id.textViewPantOpcionesAplicTitulo)).getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
        // Tapping the only visible row checks it. After the filter is cleared, that row is back at
        // position 2 and is still checked.
        row(list, 0).performClick();
        screen.findViewById(R.id.textViewPantOpcionesAplicSelecListaFiltroLimpiar).performClick();
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(((CheckBox) row(list, 2).findViewById(R.id.checkBoxPantOpcionesAplicSelecLista)).isChecked());

        // Telegram is dragged to the top, one row at a time as ItemTouchHelper reports it
        OrderTouchCallback.ReorderListener drag = (OrderTouchCallback.ReorderListener) list.getAdapter();
        // Each call moves a row by one place, as a drag reports it: 2→1 and then 1→0 puts the
        // filtered app on top and pushes the saved app down to position 1.
        drag.onItemMoved(2, 1);
        drag.onItemMoved(1, 0);
        assertEquals("Telegram", label(row(list, 0)));

        // The back image saves and closes the screen. The store ends with the two checked packages
        // in on-screen order, and the other two rows are left out.
        screen.findViewById(R.id.imageViewPantOpcionesAplicVolver).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("org.telegram.messenger", "com.whatsapp"), new SelectedAppsStore(app).getPackageNames());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast goes out, to the filter-service action with code 5050. The caller
        // gets RESULT_OK with the mModifiqueApkSeleccionadas flag set.
        assertEquals(1, sent.size());
        assertEquals("com.lumaticsoft.wimlow.FILTER_SERVICE", sent.get(0).getAction());
        assertEquals(5050, sent.get(0).getIntExtra("ACCION_FILTER", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("mModifiqueApkSeleccionadas", false));
    }
}
