/*
 * Plain holder for one blocked chat: its id, subject text and icon bytes, each stored by a setter
 * and handed back by the matching getter without checks.
 */
package app.notifications;

public class BlockedChatItem {
    private String chatId;
    private String subject;
    private byte[] icon;

    public byte[] getIcon() {
        return icon;
    }

    public String getChatId() {
        return chatId;
    }

    public String getSubject() {
        return subject;
    }


    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }
}
