package app.notifications;

/**
 * Plain holder: fields stay null or 0 until their setters run.
 */
class NotificationInfo {

    private String packageName;

    private String subject;

    private int code;

    public String getPackageName() {
        return packageName;
    }

    public String getSubject() {
        return subject;
    }

    public int getCode() {
        return code;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
