/*
 * Drives the notification options screen under Robolectric by tapping its rows. It checks that
 * each switch value is written to the preferences file named after the package, and that the
 * sound, vibration and light controls follow the master switch. The master row is turned off and
 * back on before the other three rows are tapped, so the later checks depend on that order. Every
 * tap is also expected to send one broadcast, and the closing loop counts and inspects them.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;
import com.lumaticsoft.wimlow.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationOptionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchesAreStoredAndSubSwitchesFollowTheMaster() {
        // setup() runs the activity through create, start and resume, so the switches already show
        // their stored or default values.
        NotificationOptionsActivity screen = Robolectric.buildActivity(NotificationOptionsActivity.class).setup().get();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        Switch master = screen.findViewById(R.id.switchPantOpcionesNotificacionesGenerarNotificacionesPropias);
        // With nothing stored yet, the master switch starts checked and the sound row starts
        // enabled.
        assertTrue(master.isChecked());
        assertTrue(screen.findViewById(R.id.linearLayoutPantOpcionesNotificacionesSonido).isEnabled());

        // The click goes to the row layout rather than the switch, so the row's own listener must
        // flip the switch and write the preference.
        screen.findViewById(R.id.linearLayoutPantOpcionesNotificacionesGenerarNotificacionesPropias).performClick();
        assertFalse(master.isChecked());
        // Reading with a default of true makes this pass only if false was actually written under
        // "6000".
        assertFalse(prefs.getBoolean("6000", true));
        for (int id : new int[]{R.id.linearLayoutPantOpcionesNotificacionesSonido, R.id.switchPantOpcionesNotificacionesVibracion,
                R.id.textViewPantOpcionesNotificacionesLuz}) {
            assertFalse(screen.findViewById(id).isEnabled());
        }

        // Turns the master back on first, because the three rows below were just shown disabled.
        screen.findViewById(R.id.linearLayoutPantOpcionesNotificacionesGenerarNotificacionesPropias).performClick();
        screen.findViewById(R.id.linearLayoutPantOpcionesNotificacionesSonido).performClick();
        screen.findViewById(R.id.linearLayoutPantOpcionesNotificacionesVibracion).performClick();
        screen.findViewById(R.id.linearLayoutPantOpcionesNotificacionesLuz).performClick();
        assertTrue(prefs.getBoolean("6000", false));
        // Once the master is on again, the light switch is enabled, not only its row.
        assertTrue(screen.findViewById(R.id.switchPantOpcionesNotificacionesLuz).isEnabled());
        assertTrue(prefs.getBoolean("6100", false));
        assertTrue(prefs.getBoolean("6200", false));
        assertTrue(prefs.getBoolean("6300", false));

        // each change tells the service to reload (5050)
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Five taps in all: master off, master on, sound, vibration and light. Each tap sends
        // exactly one intent, so any extra or missing broadcast changes this count.
        assertEquals(5, sent.size());
        for (Intent intent : sent) {
            assertEquals("com.lumaticsoft.wimlow.FILTER_SERVICE", intent.getAction());
            assertEquals(5050, intent.getIntExtra("ACCION_FILTER", 0));
        }
    }
}
