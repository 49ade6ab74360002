/*
 * Checks the Plus purchase screen against the billing client as it behaves under Robolectric. Buy
 * and try are tapped on a fresh screen, and purchase lists are handed straight to
 * onPurchasesUpdated. Each case reads the newest alert's message and the shared preferences. Only
 * an acceptable purchase may write keys "20", "21" and "22", so the failure cases assert that none
 * of them exist.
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
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lumaticsoft.wimlow.R;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlusPurchaseTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0);

    /** Opened as the Plus icon, the Options row, the quick-reply options and the alert do. */
    private PlusPurchaseActivity open() {
        // Built as an explicit intent with NEW_TASK, matching how it is opened from outside an
        // activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlusPurchaseActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PlusPurchaseActivity a = Robolectric.buildActivity(PlusPurchaseActivity.class, intent).setup().get();
        // Runs the work posted to the main looper during start-up, so billing and ad callbacks
        // have settled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String alert() {
        // Idles first, because the alert is shown from a posted task and would not exist yet
        // otherwise.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static Purchase purchase(String json) throws Exception {
        // The Purchase is parsed from the JSON text. The signature string is only carried along.
        return new Purchase(json, "signature");
    }

    private static BillingResult ok() {
        // Response code 0 is the billing library's OK code, so only the purchase list decides the
        // outcome.
        return BillingResult.newBuilder().setResponseCode(0).build();
    }

    @Test
    public void buyShowsBillingsAnswerAndTryShowsTheNoticeWhenNoAdLoads() {
        PlusPurchaseActivity a = open();
        // The ad frame is hidden once no ad has loaded.
        assertEquals(View.GONE, a.findViewById(R.id.frameLayoutAdViewPantCompraPlus).getVisibility());

        a.findViewById(R.id.textViewPantComprarPlusComprar).performClick();
        // With no real billing service, the buy attempt reports a problem whose message starts
        // with response code 3.
        assertTrue(alert().startsWith("Problem: 3"));

        a.findViewById(R.id.textViewPantComprarPlusProbar).performClick();
        assertEquals(a.getString(R.string.txt_admob_error_carga_aviso), alert());
        // Neither tapping buy nor failing to show an ad may grant anything.
        assertFalse(prefs.contains("20") || prefs.contains("22") || prefs.contains("10000"));
    }

    @Test
    public void aPurchaseHandedInSetsPlusAndItsOrder() throws Exception {
        PlusPurchaseActivity a = open();
        // Two purchases: a one-time product with an order id, and a monthly one whose empty order
        // id leads to the stored "21" text being built from purchaseTime.
        a.onPurchasesUpdated(ok(), Arrays.asList(
                purchase("{\"orderId\":\"GPA.1\",\"productId\":\"wimlow_plus\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}"),
                purchase("{\"orderId\":\"\",\"productId\":\"monthly_payment\",\"purchaseState\":0,\"purchaseTime\":1700000000000,\"purchaseToken\":\"t2\"}")));
        assertEquals(a.getString(R.string.txt_pasar_plus_ok), alert());
        assertTrue(prefs.getBoolean("20", false));
        assertTrue(prefs.getBoolean("22", false));
        // The empty orderId gives "Promo code: " followed by the purchaseTime 1700000000000.
        assertEquals("Promo code: 1700000000000", prefs.getString("21", null));

        // Confirming the success alert finishes the screen once the looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void unacknowledgedOrPendingPurchasesGrantNothing() throws Exception {
        PlusPurchaseActivity a = open();
        // A purchase marked acknowledged false is rejected with a validation message, even though
        // the response was OK.
        a.onPurchasesUpdated(ok(), Arrays.asList(purchase(
                "{\"orderId\":\"GPA.2\",\"productId\":\"monthly_payment\",\"purchaseState\":0,\"acknowledged\":false,\"purchaseToken\":\"t3\"}")));
        assertTrue(alert().startsWith("Problem validation billing: "));
        // purchaseState 4 is expected to be treated as pending and to grant nothing.
        a.onPurchasesUpdated(ok(), Arrays.asList(purchase(
                "{\"orderId\":\"GPA.3\",\"productId\":\"wimlow_plus\",\"purchaseState\":4,\"purchaseToken\":\"t4\"}")));
        assertEquals(a.getString(R.string.txt_compra_con_estado_pendiente), alert());
        // A non-OK response with a null list must still produce an alert, here the text for
        // response code 7.
        a.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(7).build(), null);
        assertEquals("Problem: The user already owns this item", alert());
        assertFalse(prefs.contains("20") || prefs.contains("22") || prefs.contains("21"));
    }
}
