/*
 * Checks that the quick-reply options screen is gated on Plus status and that it writes its
 * choices to the app's default shared preferences. Each test opens the activity through open(),
 * which builds it from a new-task intent and drains the main looper. It then finds option rows
 * through view(), which builds resource names around P. The first test stays without Plus and
 * follows the gating dialog's neutral button to the purchase screen. The second reaches Plus
 * through a purchase and toggles the options. It then reopens the screen to see the same values
 * read back from prefs.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lumaticsoft.wimlow.R;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QuickReplyOptionsTest {
    /**
     * Shared middle part of the option view ids; callers add a widget prefix and an option suffix,
     * for example "linearLayout" + P + "Esconder".
     */
    private static final String P = "PantOpcionesRespuestasRapidasOpciones";
    /**
     * The file named after the package, opened in mode 0, is the one the screen writes, so
     * assertions read keys such as 2210 straight from it.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0);

    /** Opened as QuickRepliesActivity's config icon does. */
    private QuickReplyOptionsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickReplyOptionsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        QuickReplyOptionsActivity a = Robolectric.buildActivity(QuickReplyOptionsActivity.class, intent).setup().get();
        // Idling runs the tasks posted during setup so the views show the stored preferences
        // before any assertion reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static View view(QuickReplyOptionsActivity a, String name) {
        // Looks the id up by its string name, which lets P be joined into names that R fields
        // cannot express.
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    @Test
    public void unpaidUserGetsThePlusDialogInsteadOfTheMasterSwitch() {
        QuickReplyOptionsActivity a = open();
        // Without Plus, the hide row starts disabled and the not-Plus banner is visible.
        assertFalse(view(a, "linearLayout" + P + "Esconder").isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutPantOpcionesRespuestasRapidasNoEsPlus).getVisibility());

        // Clicking the activate row opens the Plus-only dialog instead of toggling: the switch
        // stays off and key 2210 is never written.
        view(a, "linearLayout" + P + "Activar").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.txt_opcion_solo_plus), shadowOf(dialog).getMessage().toString());
        assertFalse(((Switch) view(a, "switch" + P + "GenerarNotificacionesPropias")).isChecked());
        assertFalse(prefs.contains("2210"));

        // The dialog's neutral button leads to PlusPurchaseActivity, read from the shadow's queue
        // of started activities.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlusPurchaseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plusUserTurnsQuickRepliesOnAndSetsTheOptions() throws Exception {
        // the only way to Plus: a purchase handed to the purchase screen's onPurchasesUpdated
        PlusPurchaseActivity plus = Robolectric.buildActivity(PlusPurchaseActivity.class).setup().get();
        // Response code 0 is the billing library's OK code, and the single purchase is handed over
        // as the purchase screen's own callback would receive it.
        plus.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(
                new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"wimlow_plus\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "s")));

        QuickReplyOptionsActivity a = open();
        // With Plus, the banner is gone and the activate row toggles the switch, stores true under
        // 2210 and enables the hide row.
        assertEquals(View.GONE, a.findViewById(R.id.linearLayoutPantOpcionesRespuestasRapidasNoEsPlus).getVisibility());
        view(a, "linearLayout" + P + "Activar").performClick();
        assertTrue(((Switch) view(a, "switch" + P + "GenerarNotificacionesPropias")).isChecked());
        assertTrue(prefs.getBoolean("2210", false));
        assertTrue(view(a, "linearLayout" + P + "Esconder").isEnabled());

        // Each click is stored at once: hide writes true to 2220; the other two rows write false
        // to 2230 and 2240, which are read with a default of true so a missing key fails.
        view(a, "linearLayout" + P + "Esconder").performClick();
        view(a, "linearLayout" + P + "MensajesNuevos").performClick();
        view(a, "linearLayout" + P + "AgregarTexto").performClick();
        assertTrue(prefs.getBoolean("2220", false));
        assertFalse(prefs.getBoolean("2230", true));
        assertFalse(prefs.getBoolean("2240", true));

        // a new start reads them back
        QuickReplyOptionsActivity again = open();
        // A fresh instance restores every value written above as checked controls, and the two
        // radio rows exclude their alternatives.
        assertTrue(((Switch) view(again, "switch" + P + "Esconder")).isChecked());
        assertTrue(((RadioButton) view(again, "radioButton" + P + "MensajesNuevos")).isChecked());
        assertFalse(((RadioButton) view(again, "radioButton" + P + "SiempreActivas")).isChecked());
        assertTrue(((RadioButton) view(again, "radioButton" + P + "AgregarTexto")).isChecked());
    }
}
