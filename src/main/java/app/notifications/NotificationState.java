package app.notifications;

class NotificationState {
    private String label;
    private boolean active;
    private int count;

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public boolean isActive() {
        return active;
    }

    public void setCount(int cantidad_no_leidas) {
        this.count = cantidad_no_leidas;
    }

    public void setActive(boolean es_active) {
        this.active = es_active;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
