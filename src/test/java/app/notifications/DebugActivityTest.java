/*
 * Drives DebugActivity by typing a code into its field and clicking OK, then checks what each code
 * left in the shared preferences or showed as a toast or dialog. The values are seeded before
 * launch in the preference file named after the package, which is the file the assertions expect
 * the activity to change.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import com.lumaticsoft.wimlow.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    /**
     * Opened with the package name as the file name and mode 0 (private); the test both seeds and
     * reads the values through this handle.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0);

    private static void enter(DebugActivity a, String code) {
        ((EditText) a.findViewById(R.id.editTextPantDebugCode)).setText(code);
        a.findViewById(R.id.buttonPantDebugOK).performClick();
        // Idling the main looper runs whatever the click posted, so toasts, dialogs and preference
        // writes exist before the next assertion reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void supportCodesResetWhatTheyName() {
        // commit() writes synchronously, so every seeded value is in place before the activity is
        // built.
        prefs.edit().putLong("10000", 123L).putBoolean("7000", true).putBoolean("2210", true).putBoolean("20", true).commit();
        DebugActivity a = Robolectric.buildActivity(DebugActivity.class).setup().get();

        enter(a, "1312");
        assertEquals(0L, prefs.getLong("10000", -1));
        enter(a, "1212");
        assertFalse(prefs.getBoolean("7000", true));
        enter(a, "4321");
        // A code the activity does not handle, such as 4321, only raises an "Error" toast, and the
        // next line shows it left "2210" untouched.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("2210", false));

        // billing answers unpaid: nothing to consume, so "20" stays and only "2210" is cleared
        enter(a, "1292");
        assertEquals("Error !1292", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs.getBoolean("2210", true));
        assertTrue(prefs.getBoolean("20", false));
        // Confirming the dialog finishes the activity; the looper is idled so the click's effects
        // run before isFinishing is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
