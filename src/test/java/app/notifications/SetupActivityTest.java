/*
 * Walks the first-run setup wizard, starting from the main screen that requests it. mainScreen()
 * marks the terms as accepted through key 1000 and builds MainScreenActivity. wizardRequest()
 * takes that screen's start-for-result request, checks it is for SetupActivity with code 2308, and
 * the wizard is built from that same intent. tap() clicks and drains the looper, row() lays out
 * the app list so its view holders exist, and saved() reads the chosen packages back from
 * SelectedAppsStore. The long test walks every step and feeds the wizard's result back to the main
 * screen; the short one closes at the first step.
 */
package app.notifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.lumaticsoft.wimlow.R;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file the wizard and main screen use, so first-run defaults can be read
     * straight from it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

    /** The main screen after the terms: it asks for the wizard with 2308 while "2000" is unset. */
    private ActivityController<MainScreenActivity> mainScreen() {
        // commit() writes synchronously, so key 1000 is set before setup() runs the main screen's
        // lifecycle.
        prefs.edit().putBoolean("1000", true).commit();
        return Robolectric.buildActivity(MainScreenActivity.class).setup();
    }

    private List<String> saved() {
        // The store is opened fresh and closed after reading; getPackageNames returns packages in
        // their stored order.
        SelectedAppsStore store = new SelectedAppsStore(app);
        List<String> packages = store.getPackageNames();
        store.close();
        return packages;
    }

    private static ShadowActivity.IntentForResult wizardRequest(MainScreenActivity main) {
        // Takes the oldest pending start-for-result recorded by the shadow, which here is the main
        // screen's wizard request.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SetupActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(2308, asked.requestCode);
        return asked;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Draining the looper after the click lets posted work, such as a step change or a dialog,
        // finish before the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView binds no view holders until it is measured and laid out, so an exact
        // 480×800 pass is made before asking for a row's holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void firstRunWalksSixStepsSavesTheOrderedAppsAndReloadsTheMainScreen() {
        TestApps.install("com.whatsapp", "WhatsApp");
        TestApps.install("org.telegram.messenger", "Telegram");
        MainScreenActivity main = mainScreen().get();
        ShadowActivity.IntentForResult asked = wizardRequest(main);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, asked.intent).setup().get();

        // first-run defaults, and the installed messengers chosen in the store with 5050
        assertTrue(prefs.getBoolean("2000", false));
        // The 2200 string holds seven parts joined by the separator token; the test only counts
        // them.
        assertEquals(7, prefs.getString("2200", "").split("////WatchDroidSeparadorRR////").length);
        assertTrue(prefs.getBoolean("6000", false));
        assertFalse(prefs.getBoolean("6100", true));
        // Opening the wizard already saved the app's own package and both installed packages, in
        // this order.
        assertEquals(Arrays.asList(app.getPackageName(), "com.whatsapp", "org.telegram.messenger"), saved());
        // The first broadcast of the run carries ACCION_FILTER 5050, sent when the store was
        // written.
        assertEquals(5050, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("ACCION_FILTER", 0));

        assertEquals(setup.getString(R.string.txt_conf_explicacion_titulo), text(setup, R.id.textViewPantInicioConfiguracionTitulo));
        tap(setup, R.id.textViewPantInicioConfiguracionBotonDerecha);
        assertEquals(setup.getString(R.string.txt_conf_explicacion_responder_titulo), text(setup, R.id.textViewPantInicioConfiguracionTitulo));
        tap(setup, R.id.textViewPantInicioConfiguracionBotonDerecha);

        // step 3: no listener access yet; "Activar" opens the listener settings
        assertEquals(setup.getString(R.string.txt_conf_activar_notificaciones_titulo), text(setup, R.id.textViewPantInicioConfiguracionTitulo));
        // Without listener access, the right button opens the system listener settings instead of
        // advancing.
        tap(setup, R.id.textViewPantInicioConfiguracionBotonDerecha);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // access granted there: back on screen the wizard moves on to the apps by itself
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", new ComponentName(app, WLSN.class).flattenToString());
        setup.onResume();
        assertEquals(setup.getString(R.string.txt_conf_aplicaciones_seleccionadas_titulo), text(setup, R.id.textViewPantInicioConfiguracionTitulo));

        // the harmless mistake: only the app itself left checked, so "next" asks to choose one
        RecyclerView list = setup.findViewById(R.id.recyclerViewPantInicioConfiguracionAplicaciones);
        // Three rows: the app itself at position 0 and the two installed packages.
        assertEquals(3, list.getAdapter().getItemCount());
        // Clicking rows 1 and 2 unchecks both packages, leaving only position 0 checked, so next
        // shows the choose-an-app dialog and the title stays on the apps step.
        row(list, 1).performClick();
        row(list, 2).performClick();
        tap(setup, R.id.textViewPantInicioConfiguracionBotonDerecha);
        assertEquals(setup.getString(R.string.txt_selecciar_aplicacion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(setup.getString(R.string.txt_conf_aplicaciones_seleccionadas_titulo), text(setup, R.id.textViewPantInicioConfiguracionTitulo));

        // Telegram checked again and dragged to the top, row by row as ItemTouchHelper reports it
        row(list, 2).performClick();
        // The adapter itself is the ReorderListener; the moves 2→1 and then 1→0 bring the
        // rechecked last row to the top, one step per call as a drag reports it.
        OrderTouchCallback.ReorderListener drag = (OrderTouchCallback.ReorderListener) list.getAdapter();
        drag.onItemMoved(2, 1);
        drag.onItemMoved(1, 0);
        // Clearing the earlier broadcasts makes index 0 below the one sent for this save.
        shadowOf(app).clearBroadcastIntents();
        tap(setup, R.id.textViewPantInicioConfiguracionBotonDerecha);
        // Only checked apps are saved, in list order: the moved package, then the app's own; the
        // unchecked one is dropped.
        assertEquals(Arrays.asList("org.telegram.messenger", app.getPackageName()), saved());
        assertEquals(5050, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("ACCION_FILTER", 0));
        assertEquals(setup.getString(R.string.txt_conf_respuestas_rapidas_titulo), text(setup, R.id.textViewPantInicioConfiguracionTitulo));
        tap(setup, R.id.textViewPantInicioConfiguracionBotonDerecha);
        assertEquals(setup.getString(R.string.txt_generar_notificaciones), text(setup, R.id.textViewPantInicioConfiguracionTitulo));
        // The last step's right button finishes the wizard.
        tap(setup, R.id.textViewPantInicioConfiguracionBotonDerecha);

        // the end: the result tells the main screen to reload its tabs from the store
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        Intent result = shadowOf(setup).getResultIntent();
        assertTrue(result.getBooleanExtra("mModifiqueApkSeleccionadas", false));
        // Feeding the result back runs the main screen's result handling, which reloads its tabs:
        // two tabs for the two saved packages.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, result);
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tabLayoutPantPrincipal)).getTabCount());
    }

    @Test
    public void closeAtStepOneStillReportsTheFirstRunChoice() {
        TestApps.install("com.whatsapp", "WhatsApp");
        MainScreenActivity main = mainScreen().get();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, wizardRequest(main).intent).setup().get();

        // At step one the left button reads close rather than back.
        assertEquals(setup.getString(R.string.txt_cerrar), text(setup, R.id.textViewPantInicioConfiguracionBotonIzquierda));
        tap(setup, R.id.textViewPantInicioConfiguracionBotonIzquierda);
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // Closing at once still returns RESULT_OK with mModifiqueApkSeleccionadas true, since
        // opening the wizard had already saved the installed apps, so the main screen still
        // reloads.
        assertTrue(shadowOf(setup).getResultIntent().getBooleanExtra("mModifiqueApkSeleccionadas", false));
    }
}
