/*
 * Builds an add or edit form for a roster contact and turns what the user typed into a new
 * RosterItem. The first constructor starts empty for a network type and server, and the second
 * fills the fields from an existing item. Both set protocol, which decides the fields shown and
 * how buildContact forms the address. Type 0 (Jabber) shows user and server fields, while types 1
 * to 4 show only a user field and carry a fixed domain. buildContact then joins the encoded user
 * name and the domain with '@', and encodes the nick.
 */
package app.im.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import jabber.core.Cipher;
import jabber.core.RosterItem;

public class ContactForm
extends Form {
    private TextField userField;
    private TextField serverField;
    private TextField nickField;
    /**
     * Network type from 0 to 4. Any other value creates only the nick field and leaves userField
     * null.
     */
    private int protocol;
    /**
     * Fixed domain for types 1 to 4, set at construction. For type 0, buildContact reads it from
     * serverField instead.
     */
    private String domain;

    public ContactForm(int networkType, String server) {
        super("Contact");
        this.protocol = networkType;
        if (protocol == 0) {
            this.setTitle("Jabber contact");
            this.userField = new TextField("User *", "", 256, TextField.ANY);
            this.serverField = new TextField("Server", "", 256, TextField.ANY);
            this.append(this.userField);
            this.append(this.serverField);
        } else if (protocol == 1) {
            this.setTitle("ICQ contact");
            // ICQ numbers are limited to 16 characters.
            this.userField = new TextField("ICQ# *", "", 16, TextField.NUMERIC);
            // The domain is the prefix plus the given server, e.g. server "jabber.org" gives
            // "icq.jabber.org".
            this.domain = new StringBuffer().append("icq.").append(server).toString();
            this.append(this.userField);
        } else if (protocol == 2) {
            this.setTitle("Yahoo! Messenger contact");
            this.userField = new TextField("User *", "", 256, TextField.ANY);
            this.domain = new StringBuffer().append("yahoo.").append(server).toString();
            this.append(this.userField);
        } else if (protocol == 3) {
            this.setTitle("MSN contact");
            this.userField = new TextField("User *", "", 256, TextField.ANY);
            this.domain = new StringBuffer().append("msn.").append(server).toString();
            this.append(this.userField);
        } else if (protocol == 4) {
            this.setTitle("AIM contact");
            this.userField = new TextField("Screen *", "", 256, TextField.ANY);
            this.domain = new StringBuffer().append("aim.").append(server).toString();
            this.append(this.userField);
        }
        this.nickField = new TextField("Nick", "", 64, TextField.ANY);
        this.append(this.nickField);
    }

    public ContactForm(RosterItem rosterItem) {
        super("Contact");
        this.protocol = rosterItem.getNetworkType();
        if (protocol == 0) {
            this.setTitle("Jabber contact");
            this.userField = new TextField("User *", rosterItem.getUserName(), 256, TextField.ANY);
            this.serverField = new TextField("Server", rosterItem.getDomain(), 256, TextField.ANY);
            this.append(this.userField);
            this.append(this.serverField);
        } else if (protocol == 1) {
            this.setTitle("ICQ contact");
            this.userField = new TextField("ICQ# *", rosterItem.getUserName(), 16, TextField.NUMERIC);
            // Editing keeps the item's stored domain rather than rebuilding it from a server name,
            // so the domain cannot be changed on this form.
            this.domain = rosterItem.getDomain();
            this.append(this.userField);
        } else if (protocol == 2) {
            this.setTitle("Yahoo! contact");
            this.userField = new TextField("User *", rosterItem.getUserName(), 256, TextField.ANY);
            this.domain = rosterItem.getDomain();
            this.append(this.userField);
        } else if (protocol == 3) {
            this.setTitle("MSN contact");
            this.userField = new TextField("User *", rosterItem.getUserName(), 256, TextField.ANY);
            this.domain = rosterItem.getDomain();
            this.append(this.userField);
        } else if (protocol == 4) {
            this.setTitle("AIM contact");
            this.userField = new TextField("User *", rosterItem.getUserName(), 256, TextField.ANY);
            this.domain = rosterItem.getDomain();
            this.append(this.userField);
        }
        this.nickField = new TextField("Nick", rosterItem.getDisplayName(), 64, TextField.ANY);
        this.append(this.nickField);
    }

    public RosterItem buildContact() {
        if (protocol == 0) {
            this.domain = this.serverField.getString();
            if (this.domain == null || this.domain.length() < 4) {
                this.domain = "jabber.org";
            }
        }
        String userName = Cipher.encode(this.userField.getString());
        String fullAddress = new StringBuffer().append(userName).append('@').append(this.domain).toString();
        String displayName = Cipher.encode(this.nickField.getString());
        return new RosterItem(fullAddress, displayName);
    }
}
