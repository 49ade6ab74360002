package app.notifications;

import androidx.documentfile.provider.DocumentFile;

/**
 * Pairs a DocumentFile with an active flag. They hold null and false until set.
 */
class ListenerHolder {
    private DocumentFile file;
    private boolean active;

    public DocumentFile getFile() {
        return file;
    }

    public boolean getActive() {
        return active;
    }

    public void setFile(DocumentFile file) {
        this.file = file;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
