/*
 * Walks the options hub end to end in one Robolectric test. The main screen's settings button is
 * followed into the hub. The hub's notification-service line is then checked with and without
 * listener access, and with and without a reply from the service. After that every row, link, the
 * support mail, the theme picker and the result handed back on Back are exercised. The steps share
 * one activity instance and the application's started-activity and broadcast queues, so their
 * order matters. Earlier taps leave intents queued that later reads must not see.
 */
package app.notifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import com.lumaticsoft.wimlow.R;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the activities read, named after the package in private mode.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

    @After
    public void resetTheme() {
        // The default night mode is process-wide static state. The theme step changes it, so it is
        // reset after each test to keep other tests from inheriting dark mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by the given time and runs whatever falls due. idle(0)
        // runs only tasks that are already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Taps a view, drains the looper, then pops the next intent the application recorded as
     * started. That intent is null when the tap started nothing.
     */
    private Intent tapAndGetStarted(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServiceStateOpensEachScreenKeepsTheThemeAndReturnsTheAppsChange() throws Exception {
        // the main screen's settings button asks for the hub with 2308
        prefs.edit().putBoolean("1000", true).putBoolean("2000", true).commit();
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        main.findViewById(R.id.imageViewPantPrincipalBotonConfiguracion).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2308, asked.requestCode);
        // Empties the application's started queue so that later tapAndGetStarted calls see only
        // intents launched from the options screen.
        shadowOf(app).clearNextStartedActivities();
        // The hub is built from the very intent the main screen asked for, as the system would
        // launch it.
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class, asked.intent).setup();
        OptionsActivity options = controller.get();
        // Formatting with a literal "%s" keeps the placeholder in the template, so each expected
        // line is made by replacing it with the state word.
        String state = options.getString(R.string.txt_servicio_notificaciones, "%s");

        // no listener access: red line; its row explains and offers the settings
        TextView line = options.findViewById(R.id.textViewPantOpcionesServicioNotificaciones);
        assertEquals(state.replace("%s", options.getString(R.string.txt_deshabilitado)), line.getText().toString());
        assertEquals(options.getColor(R.color.colorRojoError), line.getCurrentTextColor());
        options.findViewById(R.id.linearLayoutPantOpcionesServicioNotificaciones).performClick();
        assertEquals(options.getString(R.string.txt_servicio_notificaciones_deshabilitado_mensaje),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // access granted: the service is asked (5000, 501); silent for 1 s it is "inactive", 5010 makes it "enabled"
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", new ComponentName(app, WLSN.class).flattenToString());
        shadowOf(app).clearBroadcastIntents();
        // Pausing and resuming re-runs the access check that happens on resume. The two broadcasts
        // it sends are read in order at index 0 and 1.
        controller.pause().resume();
        assertEquals(5000, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("ACCION_FILTER", 0));
        assertEquals(501, shadowOf(app).getBroadcastIntents().get(1).getIntExtra("ACCION_FILTER", 0));
        // One second with no reply lets the hub's wait run out, so the line changes to the
        // inactive word.
        idle(1_000);
        assertEquals(state.replace("%s", options.getString(R.string.txt_inactivo)), line.getText().toString());
        // The reply is sent through the application as the service would send it, and idle(0) then
        // delivers it to the hub's receiver.
        app.sendBroadcast(new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY").putExtra("ACCION_FILTER", 5010));
        idle(0);
        assertEquals(state.replace("%s", options.getString(R.string.txt_habilitado)), line.getText().toString());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                tapAndGetStarted(options, R.id.linearLayoutPantOpcionesServicioNotificaciones).getAction());

        // each row opens its screen
        int[] rows = {R.id.linearLayoutPantOpcionesAyudaDeConfiguracion, R.id.linearLayoutPantOpcionesAplicacionesSeleccionadas,
                R.id.linearLayoutPantOpcionesAudios, R.id.linearLayoutPantOpcionesChatsBloqueados, R.id.linearLayoutPantOpcionesNotificaciones,
                R.id.linearLayoutPantOpcionesRespuestasRapidas, R.id.linearLayoutPantOpcionesWimLowPlus};
        Class<?>[] screens = {SetupActivity.class, AppSelectionActivity.class, AudioOptionsActivity.class, BlockedChatsActivity.class,
                NotificationOptionsActivity.class, QuickRepliesActivity.class, PlusPurchaseActivity.class};
        // rows and screens are parallel arrays, so row i must open the class at screens[i].
        for (int i = 0; i < rows.length; i++) {
            assertEquals(screens[i].getName(), tapAndGetStarted(options, rows[i]).getComponent().getClassName());
        }
        // performLongClick returns true only if a long-click listener consumed the gesture on the
        // version text.
        assertTrue(options.findViewById(R.id.textViewPantOpcionesVersion).performLongClick());
        assertEquals(DebugActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // links
        assertEquals("https://sitio.example/privacy-policy/", tapAndGetStarted(options, R.id.linearLayoutPantOpcionesPoliticaPrivacidad).getDataString());
        assertEquals("https://sitio.example/social-media/", tapAndGetStarted(options, R.id.linearLayoutPantOpcionesRedesSociales).getDataString());

        // support mail: nothing without a mail app; with one, the subject carries the version and "N" (not Plus)
        assertNull(tapAndGetStarted(options, R.id.linearLayoutPantOpcionesEmailSoporte));
        ComponentName mailApp = new ComponentName("com.example.correo", "com.example.correo.Enviar");
        // Registers a fake mail activity with a SENDTO, DEFAULT and mailto filter so that the
        // hub's lookup finds a handler.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        Intent mail = tapAndGetStarted(options, R.id.linearLayoutPantOpcionesEmailSoporte);
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The subject joins the app name, versionName and versionCode, then "-N". For example,
        // versionName 1.0 with versionCode 3 gives "name - 1.0.3-N".
        assertEquals(options.getString(R.string.txt_nombre_aplicacion) + " - " + own.versionName + "." + own.versionCode + "-N",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("soporte@sitio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // theme: the dark row is kept in "501" and applied
        options.findViewById(R.id.linearLayoutPantOpcionesTema).performClick();
        AlertDialog themes = ShadowAlertDialog.getLatestAlertDialog();
        // Before any choice, the first theme item is the checked one.
        assertEquals(0, themes.getListView().getCheckedItemPosition());
        // Choosing the third item must store MODE_NIGHT_YES under "501" and apply it at once.
        // resetTheme undoes this afterwards.
        shadowOf(themes).clickOnItem(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("501", -1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // the set-up screen reports changed apps; Back hands that on to the main screen
        options.findViewById(R.id.linearLayoutPantOpcionesAyudaDeConfiguracion).performClick();
        ShadowActivity.IntentForResult setup = shadowOf(options).getNextStartedActivityForResult();
        // Stands in for the set-up screen finishing with RESULT_OK and the changed-apps extra set
        // to true.
        shadowOf(options).receiveResult(setup.intent, Activity.RESULT_OK, new Intent().putExtra("mModifiqueApkSeleccionadas", true));
        options.findViewById(R.id.imageViewPantOpcionesBotonVolver).performClick();
        assertTrue(options.isFinishing());
        // The hub passes the same result code and extra on to its caller when Back finishes it.
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        assertTrue(shadowOf(options).getResultIntent().getBooleanExtra("mModifiqueApkSeleccionadas", false));
    }
}
