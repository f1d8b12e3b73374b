/*
 * Wraps a parsed attribute table and derives JID parts from its "jid" entry. If that entry is
 * absent, the toString call throws a NullPointerException.
 */
package jabber.core;

import java.util.Hashtable;

public class StanzaAttributes {
    private Hashtable attributes;

    public StanzaAttributes(Hashtable value) {
        attributes = value;
    }

    public String getBareJid() {
        String username = ((String) attributes.get("jid")).toString();
        int slash = username.indexOf('/');
        // Case is kept, so "Ann@host/x" gives "Ann@host".
        return slash == -1 ? username : username.substring(0, slash);
    }

    public String getJidUser() {
        String username = ((String) attributes.get("jid")).toString();
        int end = username.indexOf('@');
        return end == -1 ? null : username.substring(0, end);
    }

    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }
}
