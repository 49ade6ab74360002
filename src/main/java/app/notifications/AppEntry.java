package app.notifications;

import android.graphics.drawable.Drawable;

/**
 * One row of the app lists in SetupActivity and AppSelectionActivity: an installed app with its
 * label and icon, and whether it is checked. Callers read the fields directly and flip selected
 * in place. The position callers pass is not kept, since nothing reads it.
 */
class AppEntry {

    final String packageName;
    final String label;
    final Drawable icon;
    boolean selected;

    AppEntry(String packageName, String label, Drawable icon, int position, boolean selected) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.selected = selected;
    }
}
