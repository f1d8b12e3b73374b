package app.chat;

/** One stored message of a contact, as MessageForm shows it. */
public class ChatItem {
    /** The header: who wrote it. */
    public String title;
    /** The message body. */
    public String text;
    /** The line above the body: its time stamp. */
    public String subject;

    public ChatItem(String text, String stamp, String sender, int unused, int colour, int index) {
        this.text = text;
        this.subject = stamp;
        this.title = sender;
    }
}
