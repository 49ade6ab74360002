package app.notifications;

import android.graphics.drawable.Drawable;

/**
 * Menu entry whose fields are set once in the constructor and only read afterwards. It holds a
 * normal and a selected icon next to the selected flag, plus the owning fragment.
 */
public class MenuItem2 {

    private PackageNotificationsFragment owner;
    private String title;
    private String subtitle;
    private Drawable icon;
    private Drawable selectedIcon;
    private boolean selected;

    public MenuItem2(PackageNotificationsFragment oOwner, String oTitle, String oSubTitulo, Drawable oIcon, Drawable oSelectedIcon, boolean oSelected) {
        owner = oOwner;
        title = oTitle;
        subtitle = oSubTitulo;
        icon = oIcon;
        selectedIcon = oSelectedIcon;
        selected = oSelected;
    }

    public Drawable getSelectedIcon() {
        return selectedIcon;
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

    public boolean isSelected() {
        return selected;
    }
}
