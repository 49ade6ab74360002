/*
 * Gathers StoredItem entries together with values that callers set for a count, an unread
 * separator position, the last id, the last date and a last-page flag. Entries are added only
 * through addEntry. getEntries hands back the field itself, so changes made through the returned
 * list change the batch.
 */
package app.notifications;

import java.util.ArrayList;

class NotificationBatch {
    private ArrayList<StoredItem> entries = new ArrayList<>();
    /**
     * count changes only through setCount, and addEntry does not touch it, so it can differ from
     * entries.size().
     */
    private int count = 0;
    private long unreadSeparatorPosition = 0;
    private long lastId = 0;
    private String lastDate = "";
    private boolean lastPage = false;

    public void addEntry(StoredItem item) {
        entries.add(item);
    }

    public int getCount() {
        return count;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public ArrayList<StoredItem> getEntries() {
        return entries;
    }

    public long getUnreadSeparatorPosition() {
        return unreadSeparatorPosition;
    }

    public String getLastDate() {
        return lastDate;
    }

    public long getLastId() {
        return lastId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public void setUnreadSeparatorPosition(long unreadSeparatorPosition) {
        this.unreadSeparatorPosition = unreadSeparatorPosition;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }
}
