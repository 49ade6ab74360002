package app.notifications;

import java.util.ArrayList;

/**
 * Mutable holder for a group of stored items plus summary fields. count is set on its own and is
 * not derived from entries.size().
 */
class NotificationBatch {
    private ArrayList<StoredItem> entries = new ArrayList<>();
    private int count = 0;
    private long startTime = 0;
    private long endTime = 0;
    private String title = "";
    private boolean enabled = false;

    public void addEntry(StoredItem item) {
        entries.add(item);
    }

    public int getCount() {
        return count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the live list, so changes made by callers affect this batch.
     */
    public ArrayList<StoredItem> getEntries() {
        return entries;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getTitle() {
        return title;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
