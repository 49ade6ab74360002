/*
 * Plain mutable holder pairing a label with an active flag and an integer mode; there are no
 * checks, so any int is accepted as a mode.
 */
package app.notifications;

class NotificationState {
    private String label;
    private boolean active;
    private int mode;

    public int getMode() {
        return mode;
    }

    public String getLabel() {
        return label;
    }

    public boolean isActive() {
        return active;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setActive(boolean es_active) {
        this.active = es_active;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
