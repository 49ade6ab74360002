package app.notifications;

import model.NotificationEntry;

/**
 * Pairs a NotificationEntry with an active flag. They hold null and false until set.
 */
class ListenerHolder {
    private NotificationEntry listener;
    private boolean active;

    public NotificationEntry getListener() {
        return listener;
    }

    public boolean getActive() {
        return active;
    }

    public void setListener(NotificationEntry listener) {
        this.listener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
