/*
 * Collects account details for a chosen network (ICQ, Yahoo!, MSN or AIM) served through a Jabber
 * server. The constructor offers only the network choice. The caller then applies loadSettings
 * with the server's data, calls rebuildFields to swap in the input fields for the selected
 * network, and calls updateServiceDomain to set networkName and the service address.
 * buildCredentials reads those fields and networkName, so it works only after rebuildFields and
 * updateServiceDomain have run.
 */
package app.im.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NetworkForm
extends Form {
    private TextField usernameField;
    private TextField passwordField;
    private TextField nickField;
    private ChoiceGroup networkChoice;
    private String instructions;
    private String key = null;
    private boolean registered = false;
    private Hashtable params = new Hashtable();
    private String networkName;
    private String server;
    /**
     * Last computed address. It is returned unchanged when no network is selected.
     */
    private String serviceDomain;

    public NetworkForm(String title, String server) {
        super(title);
        this.server = server;
        if (this.server == null) {
            this.server = "jabber.org";
        }
        this.networkChoice = new ChoiceGroup("You want to see your contacts on", Choice.EXCLUSIVE);
        this.networkChoice.append("ICQ", null);
        this.networkChoice.append("Yahoo!", null);
        this.networkChoice.append("MSN", null);
        this.networkChoice.append("AIM", null);
        this.append(this.networkChoice);
    }

    public boolean isValid() {
        String username = this.usernameField.getString();
        String password = this.passwordField.getString();
        // Only username and password must be non-empty; the nickname is not checked here.
        if (username == null || password == null || username.length() <= 0 || password.length() <= 0) {
            return false;
        }
        return true;
    }

    public void rebuildFields() {
        String label;
        int constraints;
        // The choice indexes are 0 ICQ, 1 Yahoo!, 2 MSN and 3 AIM.
        int network = this.networkChoice.getSelectedIndex();
        if (network == 0) {
            label = "ICQ# *";
            constraints = TextField.NUMERIC;
        } else if (network == 3) {
            label = "Screen *";
            constraints = TextField.ANY;
        } else {
            label = "User *";
            constraints = TextField.ANY;
        }
        // Every item is removed, including the network choice, so the selection has to be read
        // before this loop.
        while (this.size() > 0) {
            this.delete(0);
        }
        // The instructions come from loadSettings, which must run first.
        this.append(this.instructions);
        this.usernameField = new TextField(label, "", 256, constraints);
        this.passwordField = new TextField("Password *", "", 64, TextField.PASSWORD);
        this.nickField = new TextField("Nickname *", "", 64, TextField.ANY);
        this.append(this.usernameField);
        this.append(this.passwordField);
        // The nickname field is shown for ICQ and MSN only, matching the network names
        // buildCredentials checks before reading it.
        if (network == 0 || network == 2) {
            this.append(this.nickField);
        }
    }

    public Hashtable buildCredentials() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("username", this.usernameField.getString());
        hashtable.put("password", this.passwordField.getString());
        // The key is sent back only when loadSettings received one.
        if (this.key != null) {
            hashtable.put("key", this.key);
        }
        if (this.networkName.equals("ICQ") || this.networkName.equals("MSN")) {
            hashtable.put("nick", this.nickField.getString());
        }
        return hashtable;
    }

    /**
     * Drops the first label of the server and adds the gateway prefix, e.g. "talk.example.org"
     * gives "icq.example.org". If the remainder has no '.', as "jabber.org" leaving "org",
     * the whole server is kept: "icq.jabber.org".
     */
    public String updateServiceDomain() {
        String prefix;
        String domain = this.server.substring(this.server.indexOf('.') + 1);
        if (domain.indexOf('.') == -1) {
            domain = this.server;
        }
        switch (this.networkChoice.getSelectedIndex()) {
            case 0: {
                this.networkName = "ICQ";
                prefix = "icq.";
                break;
            }
            case 1: {
                this.networkName = "Yahoo!";
                prefix = "yahoo.";
                break;
            }
            case 2: {
                this.networkName = "MSN";
                prefix = "msn.";
                break;
            }
            case 3: {
                this.networkName = "AIM";
                prefix = "aim.";
                break;
            }
            default: {
                return this.serviceDomain;
            }
        }
        this.serviceDomain = new StringBuffer().append(prefix).append(domain).toString();
        return this.serviceDomain;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    public void loadSettings(Hashtable hashtable) {
        this.params = hashtable;
        this.key = (String)hashtable.get("key");
        this.instructions = (String)hashtable.get("instructions");
        // Any "registered" entry counts, whatever its value.
        this.registered = hashtable.get("registered") != null;
    }
}
