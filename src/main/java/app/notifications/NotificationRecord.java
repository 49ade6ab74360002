package app.notifications;

class NotificationRecord {
    private String key;
    private String packageName;
    private String subject;
    private byte[] payload;
    private int status;

    public int getStatus() {
        return status;
    }

    public String getKey() {
        return key;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSubject() {
        return subject;
    }

    public void setStatus(int estado_envio) {
        this.status = estado_envio;
    }

    public void setKey(String clave_notificacion) {
        this.key = clave_notificacion;
    }

    public void setPayload(byte[] extra) {
        this.payload = extra;
    }

    public void setPackageName(String paquete) {
        this.packageName = paquete;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
