package app.notifications;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.os.Bundle;

/**
 * Holds a notification action's remote inputs, intent and extras.
 */
class NotificationAction {
    /**
     * Fields have no accessors; code in this package sets and reads them directly.
     */
    RemoteInput[] remoteInputs;
    PendingIntent actionIntent;
    Bundle extras;
}
