/*
 * Plain mutable holder for a label, a package name and an int code, each with a getter and setter
 * and no checks, so fields never set stay null or zero.
 */
package app.notifications;

class NotificationInfo {

    private String label;

    private String packageName;

    private int code;

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getCode() {
        return code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
