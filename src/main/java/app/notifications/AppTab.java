package app.notifications;

import android.graphics.drawable.Drawable;

/**
 * Tab of one app on the main screen, whose fields are set once in the constructor and only read
 * afterwards. It holds a colour and a black-and-white icon next to the unread flag, plus the
 * owning fragment.
 */
public class AppTab {

    private PackageNotificationsFragment owner;
    private String title;
    private String subtitle;
    private Drawable icon;
    private Drawable grayIcon;
    private boolean hasUnread;

    public AppTab(PackageNotificationsFragment oOwner, String oTitle, String oSubtitle, Drawable oIcon, Drawable oGrayIcon, boolean oHasUnread) {
        owner = oOwner;
        title = oTitle;
        subtitle = oSubtitle;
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

    public String getTitle() {
        return title;
    }

    public PackageNotificationsFragment getOwner() {
        return owner;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean hasUnread() {
        return hasUnread;
    }
}
