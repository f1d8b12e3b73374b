/*
 * Shows one message of a roster contact at a time and lets the user step through its items, reply,
 * save, copy, clear, or import a PGP public key from the text. show records the screen to return
 * to, binds the contact and renders the chosen item. navigate moves messageIndex, marks items read
 * through markRead and re-renders. setNextVisible and setPrevVisible keep the Next and Prev
 * commands and the "<" / ">" title markers in step, and both redraw the title via setHeader. The
 * owner supplies the display, roster, chat partner list and clipboard shared with the rest of the
 * client.
 */
package app.im.ui;

import app.crypto.engine.params.PgpKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import jabber.core.RosterItem;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.BCPGKey;
import org.bouncycastle.bcpg.Packet;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.bcpg.RSAPublicBCPGKey;
import org.bouncycastle.bcpg.SecretKeyPacket;
import org.bouncycastle.bcpg.UserIDPacket;

class MessageForm
extends Form implements CommandListener {
    private Colibry owner = null;
    private Font font = null;
    private int historyCount = 0;
    private int messageCount = 0;
    private int mode = 0;
    private Command cancelCommand;
    /**
     * Header text without the "<" and ">" markers. It is kept so that setHeader can rebuild the
     * title when Next or Prev visibility changes, without stacking markers.
     */
    private String title = null;
    private String messageText;
    private String currentTitle;
    private boolean nextEnabled = false;
    private boolean prevEnabled = false;
    private boolean viewOnly = false;
    private boolean closed = false;
    private Command saveCommand = null;
    private Command nextCommand = null;
    private Command replayCommand = null;
    private Command prevCommand = null;
    private Command getPubKeyCommand = null;
    private Command copyCommand = null;
    private Command clearCommand = null;
    private int lastIndex = 0;
    /**
     * Screen that was current when show was called. Cancel returns to it.
     */
    private Displayable previousScreen;
    private RosterItem contact = null;
    /**
     * Index of the contact item being shown, moved by navigate and recorded by markRead.
     */
    int messageIndex = 0;
    int unreadCount = 0;
    int totalCount = 0;

    public MessageForm(Colibry owner) {
        super("");
        this.owner = owner;
        this.title = "";
        // A lower priority number is placed more prominently. Next and Prev are added only when a
        // message exists in that direction.
        this.nextCommand = new Command("Next", Command.SCREEN, 1);
        this.prevCommand = new Command("Prev", Command.SCREEN, 2);
        this.replayCommand = new Command("Replay", Command.SCREEN, 3);
        this.cancelCommand = new Command("Cancel", Command.EXIT, 97);
        this.saveCommand = new Command("Save", Command.OK, 98);
        this.getPubKeyCommand = new Command("GetPubKey", Command.OK, 99);
        this.copyCommand = new Command("Copy", Command.OK, 4);
        this.clearCommand = new Command("Clear", Command.OK, 5);
        this.addCommand(this.saveCommand);
        this.addCommand(this.cancelCommand);
        this.addCommand(this.replayCommand);
        this.addCommand(this.copyCommand);
        this.addCommand(this.clearCommand);
        this.addCommand(this.getPubKeyCommand);
        this.setCommandListener(this);
    }

    public void setMessage(String text, String subject) {
        this.messageText = new String("");
        // e.g. subject "Hi" and text "there" give "Hi\nthere". With no subject, only the text is
        // shown.
        if (subject != null && subject.length() > 0) {
            this.messageText = new StringBuffer().append(this.messageText).append(subject).append('\n').toString();
        }
        this.messageText = new StringBuffer().append(this.messageText).append(text).toString();
        // The form holds just this one string item, so the older content is removed first.
        this.deleteAll();
        this.append(this.messageText);
    }

    public void setHeader(String string) {
        String string2 = "";
        // Prev adds "<" and Next adds ">", so with both enabled the title "Bob" shows as "<>Bob".
        if (this.prevEnabled) {
            string2 = new StringBuffer().append(string2).append("<").toString();
        }
        if (this.nextEnabled) {
            string2 = new StringBuffer().append(string2).append(">").toString();
        }
        this.title = new String(string);
        this.setTitle(new String(new StringBuffer().append(string2).append(string).toString()));
    }

    public void setNextVisible(boolean visible) {
        this.nextEnabled = visible;
        // Any exception from adding or removing the command is ignored, so the header still gets
        // refreshed below.
        try {
            if (this.nextEnabled) {
                this.addCommand(this.nextCommand);
            } else {
                this.removeCommand(this.nextCommand);
            }
        }
        catch (Exception exception) {
        }
        this.setHeader(this.title);
    }

    public void setPrevVisible(boolean visible) {
        this.prevEnabled = visible;
        try {
            if (this.prevEnabled) {
                this.addCommand(this.prevCommand);
            } else {
                this.removeCommand(this.prevCommand);
            }
        }
        catch (Exception exception) {
        }
        this.setHeader(this.title);
    }

    private void replyToContact() {
        if (!this.closed) {
            this.owner.chatOpener.openForContact(this.contact, "", "chat");
        }
    }

    private void markRead() {
        // Records the current index as the contact's read position and re-adds the contact to the
        // roster.
        this.contact.setMaxIndex(this.messageIndex);
        this.owner.roster.addContact(this.contact);
        // Once the contact has nothing new, it leaves the chat partner list. When that list
        // empties, the roster title alert is cleared and, if LEDs are enabled, the alert player is
        // set not silent.
        if (!this.contact.hasNewItems()) {
            if (this.owner.chatPartners.indexOf(this.contact.getBareJid()) != -1) {
                this.owner.chatPartners.removeElement(this.contact.getBareJid());
            }
            if (this.owner.chatPartners.size() < 1) {
                this.owner.roster.setTitleAlert(false);
                if (this.owner.ledsEnabled) {
                    AlertPlayer.setSilent(false);
                }
            }
        }
    }

    public void navigate(int n) {
        if (this.closed) {
            return;
        }
        // A positive n moves forward and any other value moves back. The bounds are tested on the
        // contact's selected index, not on messageIndex.
        if (n > 0) {
            if (this.contact.getSelectedIndex() < this.contact.getItemCount() - 1) {
                ++this.messageIndex;
            }
        } else if (this.contact.getSelectedIndex() != 0) {
            --this.messageIndex;
        }
        this.markRead();
        this.setHeader(this.contact.getItem(this.messageIndex).title);
        this.setMessage(this.contact.getItem(this.messageIndex).text, this.contact.getItem(this.messageIndex).subject);
        this.currentTitle = this.contact.getItem(this.messageIndex).title;
        this.owner.roster.addContact(this.contact);
        // Both commands are hidden first and then re-added by the same tests as in show, so the
        // shown set matches the new position.
        this.setNextVisible(false);
        this.setPrevVisible(false);
        if (this.contact.getSelectedIndex() < this.contact.getItemCount() - 1) {
            this.setNextVisible(true);
        }
        if (this.contact.getSelectedIndex() != 0) {
            this.setPrevVisible(true);
        }
    }

    private void restorePrevious() {
        this.owner.display.setCurrent(this.previousScreen);
        this.contact = null;
        this.messageText = null;
    }

    public RosterItem getContact() {
        return this.contact;
    }

    /**
     * n is the item index to open; bl is stored as viewOnly.
     */
    public void show(RosterItem rosterItem, int n, boolean bl) {
        this.previousScreen = this.owner.display.getCurrent();
        this.messageIndex = n;
        this.closed = false;
        this.viewOnly = bl;
        this.contact = rosterItem;
        // The header must be set before the visibility calls, because each of those redraws the
        // title from this.title.
        this.setHeader(rosterItem.getItem(n).title);
        this.setMessage(rosterItem.getItem(n).text, rosterItem.getItem(n).subject);
        this.setNextVisible(false);
        this.setPrevVisible(false);
        if (this.contact.getSelectedIndex() < this.contact.getItemCount() - 1) {
            this.setNextVisible(true);
        }
        if (this.contact.getSelectedIndex() != 0) {
            this.setPrevVisible(true);
        }
        this.owner.display.setCurrent(this);
        System.gc();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            // The saved record is the header, a space, and the full message text including any
            // subject line.
            RecordStoreHelper.saveMessage(new StringBuffer().append(this.title).append(" ").append(this.messageText).toString());
            this.owner.display.setCurrent(new Alert("Save", "Message was Saved", null, null));
        } else if (command == this.nextCommand) {
            this.navigate(1);
        } else if (command == this.prevCommand) {
            this.navigate(-1);
        } else if (command == this.replayCommand) {
            this.replyToContact();
        } else if (command == this.cancelCommand) {
            this.restorePrevious();
        } else if (command == this.clearCommand) {
            // Removes the contact's items. This form is not redrawn here.
            this.contact.clearItems();
        } else if (command == this.copyCommand) {
            // Copy puts the whole message text into owner.clipboard.
            this.owner.clipboard = new String(this.messageText);
        } else if (command == this.getPubKeyCommand) {
            try {
                BCPGKey publicKey = null;
                // The message text is read as an ASCII-armored PGP block. Every packet is read;
                // when several match, the last public key and the last user id win.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.messageText.getBytes());
                InputStream inputStream = new ArmoredInputStream(byteArrayInputStream);
                BCPGInputStream packetReader = new BCPGInputStream(inputStream);
                Packet packet = packetReader.readPacket();
                long l = 0;
                String string2 = null;
                while (packet != null) {
                    if (packet instanceof PublicKeyPacket) {
                        // Secret key packets are skipped, so only public key material is taken.
                        if (!(packet instanceof SecretKeyPacket)) {
                            publicKey = ((PublicKeyPacket)packet).getKey();
                            // the key id is the low 64 bits of the modulus
                            l = ((RSAPublicBCPGKey)publicKey).getModulus().longValue();
                        }
                    } else if (packet instanceof UserIDPacket) {
                        string2 = ((UserIDPacket)packet).getID();
                    }
                    packet = packetReader.readPacket();
                }
                if (string2 == null) {
                    string2 = "Unknown";
                }
                // A zero id counts as no usable key, and so does a missing contact, which
                // restorePrevious sets to null.
                if (this.contact == null || publicKey == null || l == 0) {
                    this.owner.display.setCurrent(new Alert("Public RSA Key", "Error! contact is empty or wrong RSA key", null, null));
                } else {
                    // Builds the key from the RSA modulus, the public exponent and the id derived
                    // above, attaches it to the contact, and persists all contact keys through
                    // RecordStoreHelper.
                    PgpKey pgpKey = new PgpKey(false, ((RSAPublicBCPGKey)publicKey).getModulus(), ((RSAPublicBCPGKey)publicKey).getPublicExponent(), l);
                    this.contact.setPgpKey(pgpKey);
                    RecordStoreHelper.saveContactKeys(this.owner);
                    this.owner.display.setCurrent(new Alert("Public RSA Key", new StringBuffer().append("The Public Key for ").append(this.contact.getDisplayName()).append(" ").append(string2).append(" is received successfully").toString(), null, null));
                }
                inputStream.close();
                packetReader.close();
                byteArrayInputStream.close();
                System.gc();
            }
            catch (Exception exception) {
                // Any failure while parsing, including malformed armor or a non-RSA key, is shown
                // as an alert with the exception text.
                this.owner.display.setCurrent(new Alert("Public RSA Key", new StringBuffer().append("Error ").append(exception).toString(), null, null));
            }
        }
    }
}
