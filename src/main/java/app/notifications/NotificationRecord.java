/*
 * Plain mutable holder for a blocked chat entry, shaped like the ChatsBloqueados columns: key,
 * package, subject, icon bytes and a blocked count, each set and read separately.
 */
package app.notifications;

class NotificationRecord {
    private String key;
    private String packageName;
    private String subject;
    private byte[] icon;
    private int blockedCount;

    public int getBlockedCount() {
        return blockedCount;
    }

    public String getKey() {
        return key;
    }

    public byte[] getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSubject() {
        return subject;
    }

    public void setBlockedCount(int blockedCount) {
        this.blockedCount = blockedCount;
    }

    public void setKey(String clave_notificacion) {
        this.key = clave_notificacion;
    }

    /**
     * Stores the array reference itself, so later changes to the caller's array show through
     * getIcon.
     */
    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public void setPackageName(String paquete) {
        this.packageName = paquete;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
