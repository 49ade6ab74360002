/*
 * Shows a dialog that cannot be cancelled. Its text comes from the "mMensaje" extra, and the
 * "mBotonComprar" extra decides whether a purchase button appears. onCreate creates the
 * ErrorLogger first and then calls showAlert, so the logger exists before any dialog failure is
 * reported. OK finishes the activity. The optional neutral button starts PlusPurchaseActivity in a
 * new task and then finishes. Each step catches its own exceptions and logs them under screenName
 * instead of letting them escape.
 */
package app.notifications;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lumaticsoft.wimlow.R;

public class AlertActivity extends androidx.appcompat.app.AppCompatActivity {
    private String screenName = "PantAlert";
    private ErrorLogger errorLogger;

    /**
     * Cancelable is false, so Back or a touch outside cannot dismiss the dialog, and the buttons
     * are the only way to leave it.
     */
    private void showAlert(String alertMessage, boolean showPlusButton) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(alertMessage);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            if (showPlusButton) {
                builder.setNeutralButton(getString(R.string.txt_pasarme_a_plus), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(getApplicationContext(), PlusPurchaseActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // Finishes after starting PlusPurchaseActivity so this screen does not remain behind
                            // it.
                            finish();
                        } catch (Exception e) {
                            errorLogger.logError(screenName, "onClick-setNeutralButton", e);
                        }
                    }
                });
            }
            // show() is called on the result of setIcon, so the icon is set and the dialog
            // displayed in a single chained call.
            builder.setIcon(android.R.drawable.ic_dialog_info).show();
        } catch (Exception e) {
            errorLogger.logError(screenName, "onMuestroAlertCerrando", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            errorLogger = new ErrorLogger(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If the intent has no extras bundle, the call here throws and is logged, and no
            // dialog appears. A missing key yields a null message or false, which means no
            // purchase button.
            showAlert(getIntent().getExtras().getString("mMensaje"), getIntent().getExtras().getBoolean("mBotonComprar"));
        } catch (Exception e) {
            errorLogger.logError(screenName, "onCreate", e);
        }
    }
}
