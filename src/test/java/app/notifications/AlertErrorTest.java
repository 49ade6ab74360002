/*
 * Drives two small screens through Robolectric. AlertActivity shows the message passed in its
 * intent and can offer a button that leads to PlusPurchaseActivity. ErrorActivity prints a text
 * passed in its intent and closes when its button is pressed. Each test builds its screen with
 * setup(), so the dialog or view is already showing before the asserts run.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.lumaticsoft.wimlow.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertErrorTest {

    @Test
    public void alertShowsTheMessageAndItsPlusButtonOpensThePlusScreen() {
        // Setting "mBotonComprar" to true is what gives the dialog the neutral button that the
        // test presses below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class)
                .putExtra("mMensaje", "Límite alcanzado").putExtra("mBotonComprar", true);
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Límite alcanzado", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The dialog delivers a button click to its listener through a message on the main looper,
        // so the looper is idled before the started activity and the finishing state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlusPurchaseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void errorScreenShowsTheTextAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class).putExtra("mTexto", "java.lang.Exception: fallo");
        ErrorActivity a = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals("java.lang.Exception: fallo", ((TextView) a.findViewById(R.id.textViewPantDebugMostrarError)).getText().toString());
        a.findViewById(R.id.buttonPantDebugMostrarError).performClick();
        assertTrue(a.isFinishing());
    }
}
