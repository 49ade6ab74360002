package app.notifications;

import androidx.documentfile.provider.DocumentFile;

/**
 * Pairs a DocumentFile with an active flag. They hold null and false until set.
 */
class ListenerHolder {
    private DocumentFile listener;
    private boolean active;

    public DocumentFile getListener() {
        return listener;
    }

    public boolean getActive() {
        return active;
    }

    public void setListener(DocumentFile listener) {
        this.listener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
