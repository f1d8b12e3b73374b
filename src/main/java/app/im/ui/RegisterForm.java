/*
 * Gathers data for a new account on a Jabber server in two stages. At first only a server field
 * and a default hint are shown. After loadSettings stores the server's instructions and key,
 * rebuildFields replaces everything with username, password, confirmation and profile fields.
 * isValid, buildCredentials and showConnecting then read those fields, and getServer still reads
 * the server field even though it is no longer on screen.
 */
package app.im.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class RegisterForm
extends Form {
    private TextField serverField;
    private TextField usernameField;
    private TextField passwordField;
    private TextField confirmField;
    private TextField emailField;
    private TextField firstNameField;
    private TextField lastNameField;
    private TextField nickField;
    private String instructions;
    private String key;
    private boolean registered = false;
    private Hashtable params = new Hashtable();

    public RegisterForm(String title) {
        super(title);
        this.serverField = new TextField("Jabber server", "", 256, TextField.ANY);
        this.append(this.serverField);
        this.append("jabber.org");
    }

    public boolean isValid() {
        String username = this.usernameField.getString();
        String password = this.passwordField.getString();
        String confirm = this.confirmField.getString();
        // Username, password and confirmation must all be non-empty, and the two passwords must
        // match exactly, so "abc" and "abc " fail.
        if (username == null || password == null || confirm == null || username.length() <= 0 || password.length() <= 0 || confirm.length() <= 0 || !password.equals(confirm)) {
            return false;
        }
        return true;
    }

    public void rebuildFields() {
        // This also clears the server field and hint from the display. The field object is kept,
        // so getServer still works.
        while (this.size() > 0) {
            this.delete(0);
        }
        this.append(this.instructions);
        this.usernameField = new TextField("Username *", "", 256, TextField.ANY);
        this.passwordField = new TextField("Password *", "", 64, TextField.PASSWORD);
        this.confirmField = new TextField("Confirm *", "", 64, TextField.PASSWORD);
        this.emailField = new TextField("Email", "", 64, TextField.EMAILADDR);
        this.firstNameField = new TextField("First", "", 64, TextField.ANY);
        this.lastNameField = new TextField("Last", "", 64, TextField.ANY);
        this.nickField = new TextField("Nick", "", 64, TextField.ANY);
        this.append(this.usernameField);
        this.append(this.passwordField);
        this.append(this.confirmField);
        this.append(this.emailField);
        this.append(this.firstNameField);
        this.append(this.lastNameField);
        this.append(this.nickField);
    }

    public void showConnecting() {
        // Appended below the current items, e.g. "Connecting to jabber.org". It uses the raw field
        // text, not getServer's fallback.
        this.append(new StringBuffer().append("\n\nConnecting to ").append(this.serverField.getString()).toString());
    }

    public Hashtable buildCredentials() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("username", this.usernameField.getString());
        hashtable.put("password", this.passwordField.getString());
        // The optional fields are included even when empty.
        hashtable.put("email", this.emailField.getString());
        hashtable.put("first", this.firstNameField.getString());
        hashtable.put("last", this.lastNameField.getString());
        hashtable.put("nick", this.nickField.getString());
        if (this.key != null) {
            hashtable.put("key", this.key);
        }
        return hashtable;
    }

    public String getServer() {
        String server = this.serverField.getString();
        // A value of four characters or fewer, such as "a.bc", counts as unset and gives
        // "jabber.org".
        if (server == null || server.length() <= 4) {
            server = "jabber.org";
        }
        return server;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    public void loadSettings(Hashtable hashtable) {
        this.params = hashtable;
        this.key = (String)hashtable.get("key");
        this.instructions = (String)hashtable.get("instructions");
        this.registered = hashtable.get("registered") != null;
    }
}
