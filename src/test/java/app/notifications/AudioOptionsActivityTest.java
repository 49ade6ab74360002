/*
 * Checks the audio backup options screen. Its switch row asks for confirmation only when turning
 * backup off, and its seek bar of retention marks stores a day count once the user lets go. Each
 * change is checked in three places: the widgets, the package-named shared preferences and the
 * broadcasts sent by the app.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import com.lumaticsoft.wimlow.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioOptionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backupSwitchAsksBeforeTurningOffAndTheBarStoresTheRetention() {
        AudioOptionsActivity screen = Robolectric.buildActivity(AudioOptionsActivity.class).setup().get();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        Switch backup = screen.findViewById(R.id.switchPantOpcionesAudiosBackup);
        SeekBar days = screen.findViewById(R.id.seekBarPantOpcionesAudiosBackupDiasDeResguardo);
        TextView explanation = screen.findViewById(R.id.textViewPantOpcionesAudiosBackupDiasDeResguardoMaximoTiempoBackupExp);
        assertTrue(backup.isChecked());
        // Fresh preferences give backup on and the bar at mark 4, whose explanation is the
        // maximum-time text.
        assertEquals(4, days.getProgress());
        assertEquals(screen.getString(R.string.txt_tiempo_de_resguarod_explicacion_maximo), explanation.getText().toString());

        // turning it off waits for the confirmation
        screen.findViewById(R.id.linearLayoutPantOpcionesAudiosBackup).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(backup.isChecked());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(backup.isChecked());
        // Each default passed to a getter is the opposite of the expected value, so an assert
        // passes only if the key was really written. The same holds for "6600" with false and
        // "6610" with -1 below.
        assertFalse(prefs.getBoolean("6600", true));
        assertFalse(days.isEnabled());
        assertEquals(5050, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("ACCION_FILTER", 0));

        // turning it on again needs no dialog
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.linearLayoutPantOpcionesAudiosBackup).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs.getBoolean("6600", false));
        assertTrue(days.isEnabled());

        // the user drags to the second mark (15 days) and lets go
        SeekBar.OnSeekBarChangeListener listener = shadowOf(days).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(days);
        days.setProgress(1);
        // The listener is called by hand around setProgress, the same way a drag delivers it, and
        // the asserts follow onStopTrackingTouch.
        listener.onStopTrackingTouch(days);
        assertEquals(15, prefs.getInt("6610", -1));
        assertEquals(screen.getString(R.string.txt_tiempo_de_resguarod_explicacion_días, "15"), explanation.getText().toString());
        // Three broadcasts in all: 1 after turning backup off, 1 after turning it on and 1 after
        // the bar is released.
        assertEquals(3, shadowOf(app).getBroadcastIntents().size());
    }
}
