package app.im.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Account registration form. Until rebuildFields runs only the server field exists, so isValid and
 * buildCredentials must be called after it.
 */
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

    public RegisterForm(String string) {
        super(string);
        this.serverField = new TextField("Jabber server", "", 256, 0);
        this.append(this.serverField);
        // Plain text shown as the default server. getServer falls back to the same name.
        this.append("jabber.org");
    }

    /**
     * All three required fields must be non-empty, and the password must equal the confirmation
     * exactly.
     */
    public boolean isValid() {
        String string = this.usernameField.getString();
        String string2 = this.passwordField.getString();
        String string3 = this.confirmField.getString();
        if (string == null || string2 == null || string3 == null || string.length() <= 0 || string2.length() <= 0 || string3.length() <= 0 || !string2.equals(string3)) {
            return false;
        }
        return true;
    }

    public void rebuildFields() {
        while (this.size() > 0) {
            this.delete(0);
        }
        // instructions comes from loadSettings and must be non-null, because Form.append(String)
        // rejects null.
        this.append(this.instructions);
        this.usernameField = new TextField("Username *", "", 256, 0);
        this.passwordField = new TextField("Password *", "", 64, 65536);
        this.confirmField = new TextField("Confirm *", "", 64, 65536);
        // 1 is TextField.EMAILADDR.
        this.emailField = new TextField("Email", "", 64, 1);
        this.firstNameField = new TextField("First", "", 64, 0);
        this.lastNameField = new TextField("Last", "", 64, 0);
        this.nickField = new TextField("Nick", "", 64, 0);
        this.append(this.usernameField);
        this.append(this.passwordField);
        this.append(this.confirmField);
        this.append(this.emailField);
        this.append(this.firstNameField);
        this.append(this.lastNameField);
        this.append(this.nickField);
    }

    /**
     * Appends below the fields; calling it twice adds the line twice.
     */
    public void showConnecting() {
        this.append(new StringBuffer().append("\n\nConnecting to ").append(this.serverField.getString()).toString());
    }

    public Hashtable buildCredentials() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("username", this.usernameField.getString());
        hashtable.put("password", this.passwordField.getString());
        hashtable.put("email", this.emailField.getString());
        hashtable.put("first", this.firstNameField.getString());
        hashtable.put("last", this.lastNameField.getString());
        hashtable.put("nick", this.nickField.getString());
        // The registration key is sent back only when the settings supplied one.
        if (this.key != null) {
            hashtable.put("key", this.key);
        }
        return hashtable;
    }

    public String getServer() {
        String string = this.serverField.getString();
        // Up to 4 characters falls back, so "a.bc" gives jabber.org here, though ContactForm would
        // accept it.
        if (string == null || string.length() <= 4) {
            string = "jabber.org";
        }
        return string;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    public void loadSettings(Hashtable hashtable) {
        this.params = hashtable;
        this.key = (String)hashtable.get("key");
        this.instructions = (String)hashtable.get("instructions");
        // Any value stored under "registered" counts as registered.
        this.registered = hashtable.get("registered") != null;
    }
}
