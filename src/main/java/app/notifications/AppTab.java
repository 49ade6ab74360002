package app.notifications;

import android.graphics.drawable.Drawable;

/**
 * Tab of one app on the main screen, whose fields are set once in the constructor and only read
 * afterwards. It holds a colour and a black-and-white icon next to the unread flag, plus the
 * owning fragment.
 */
public class AppTab {

    private PackageNotificationsFragment owner;
    private String packageName;
    private String label;
    private Drawable icon;
    private Drawable grayIcon;
    private boolean hasUnread;

    public AppTab(PackageNotificationsFragment oOwner, String oPackageName, String oLabel, Drawable oIcon, Drawable oGrayIcon, boolean oHasUnread) {
        owner = oOwner;
        packageName = oPackageName;
        label = oLabel;
        icon = oIcon;
        grayIcon = oGrayIcon;
        hasUnread = oHasUnread;
    }

    public Drawable getGrayIcon() {
        return grayIcon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public PackageNotificationsFragment getOwner() {
        return owner;
    }

    public String getLabel() {
        return label;
    }

    public boolean hasUnread() {
        return hasUnread;
    }
}
