/*
 * Builds outgoing stanzas as trees of Attribute elements and reads values from parsed replies. The
 * small helpers element, query, iq and presence create nodes and attach them to their parent, so a
 * public method returns only the root, and the caller serialises it with toString. The read side
 * walks children with child(), which accepts a null parent; this lets lookups such as
 * child(child(x, "error"), "text") be chained without null checks. The class keeps no state
 * besides its two constants.
 */
package jabber.core;

import app.im.ui.Colibry;
import jabber.stanza.IqStanza;
import jabber.stanza.PresenceStanza;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the stanzas the client sends and reads the parts of answers it needs.
 */
public class JidUtils {
    /** Presence shows by status index: Online, Away, NA, DND; Invisible goes out as unavailable. */
    private static final String[] SHOWS = { null, "away", "xa", "dnd" };
    /** Name of the privacy list that keeps out messages from senders not in the roster. */
    private static final String ANTISPAM_LIST = "antispam";

    /** Lower-case bare JID: "Bob@Host/Res" gives "bob@host". */
    public static String normalize(String jid) {
        // The resource is cut off before lower-casing; a JID with no slash is lower-cased as a
        // whole.
        int slash = jid.indexOf('/');
        return (slash == -1 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    /**
     * With no text and no children, the element later prints as self-closing, e.g. "<active/>".
     */
    private static Attribute element(String tag, Attribute parent, String text) {
        Attribute element = new Attribute(tag, parent, null);
        if (text != null)
            element.setText(text);
        if (parent != null)
            parent.addChild(element);
        return element;
    }

    private static Attribute query(Attribute iq, String namespace) {
        Attribute query = element("query", iq, null);
        query.setAttribute("xmlns", namespace);
        return query;
    }

    /**
     * setAttribute drops null values, so iq("get", null, "roster") carries no "to" attribute at
     * all.
     */
    private static IqStanza iq(String type, String to, String id) {
        IqStanza iq = new IqStanza(null, null);
        iq.setAttribute("type", type);
        iq.setAttribute("to", to);
        iq.setAttribute("id", id);
        return iq;
    }

    private static PresenceStanza presence(String type, String to) {
        PresenceStanza presence = new PresenceStanza();
        presence.setAttribute("type", type);
        presence.setAttribute("to", to);
        return presence;
    }

    public PresenceStanza createPresence(int status, int priority) {
        // Status 0 gives a presence with neither type nor show, and status 1 gives show "away".
        // Any status of 4 or more has no SHOWS entry, so it is sent as type "unavailable" with no
        // show.
        PresenceStanza presence = presence(status >= SHOWS.length ? "unavailable" : null, null);
        if (status < SHOWS.length && SHOWS[status] != null)
            element("show", presence, SHOWS[status]);
        // A priority is added in every case, even to an unavailable presence.
        element("priority", presence, String.valueOf(priority));
        return presence;
    }

    public PresenceStanza createLogout() {
        return presence("unavailable", null);
    }

    public IqStanza createIqQuery(String to, String namespace, String id) {
        IqStanza iq = iq("get", to, id);
        query(iq, namespace);
        return iq;
    }

    /** A jabber:iq:register set with one child per field. */
    public IqStanza createIqQuery(Hashtable fields, String to, String id) {
        IqStanza iq = iq("set", to, id);
        Attribute query = query(iq, "jabber:iq:register");
        // The order of the fields follows the Hashtable's enumeration, not the order in which they
        // were put.
        for (Enumeration e = fields.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            element(name, query, (String) fields.get(name));
        }
        return iq;
    }

    public IqStanza createRosterGet() {
        IqStanza iq = iq("get", null, "roster");
        query(iq, "jabber:iq:roster");
        return iq;
    }

    /**
     * A null name or subscription leaves that attribute out of the item.
     */
    private static IqStanza rosterSet(String jid, String name, String subscription) {
        IqStanza iq = iq("set", null, "rosterset");
        Attribute item = element("item", query(iq, "jabber:iq:roster"), null);
        item.setAttribute("jid", jid);
        item.setAttribute("name", name);
        item.setAttribute("subscription", subscription);
        return iq;
    }

    public IqStanza createRosterSet(RosterItem contact) {
        // No subscription is given, so the set adds the item or updates its name.
        return rosterSet(contact.getBareJid(), contact.getDisplayName(), null);
    }

    public IqStanza createRosterRemove(String jid) {
        // An item with subscription "remove" asks the server to delete the bare JID from the
        // roster.
        return rosterSet(normalize(jid), null, "remove");
    }

    public PresenceStanza createSubscribe(String jid) {
        return presence("subscribe", jid);
    }

    public PresenceStanza createSubscribed(String jid) {
        return presence("subscribed", jid);
    }

    public PresenceStanza createUnsubscribe(String jid) {
        return presence("unsubscribe", jid);
    }

    public PresenceStanza createUnsubscribed(String jid) {
        return presence("unsubscribed", jid);
    }

    /** Asks the server for the contact's current presence. */
    public PresenceStanza createStatusRequest(String jid) {
        return presence("probe", jid);
    }

    public IqStanza createVcardRequest(String jid) {
        IqStanza iq = iq("get", jid, "vcard");
        // The vCard request uses a vCard child in the vcard-temp namespace, not a query element.
        element("vCard", iq, null).setAttribute("xmlns", "vcard-temp");
        return iq;
    }

    public IqStanza createVersionReply(String to, String id) {
        IqStanza iq = iq("result", to, id);
        Attribute query = query(iq, "jabber:iq:version");
        element("name", query, "MIDP Jabber client");
        element("version", query, "6.1PGP");
        return iq;
    }

    /** Makes the antispam privacy list active, or no list when antiSpam is off (id "antispam"). */
    public IqStanza createAntiSpamActivation(boolean antiSpam, String ownJid) {
        IqStanza iq = iq("set", null, "antispam");
        // An active element without a name makes no privacy list active.
        Attribute active = element("active", query(iq, "jabber:iq:privacy"), null);
        if (antiSpam)
            active.setAttribute("name", ANTISPAM_LIST);
        return iq;
    }

    /**
     * Creates the antispam list (id "newas"): messages pass from contacts with a subscription and
     * from the own JID; all others are blocked.
     */
    public IqStanza createAntiSpamList(String ownJid) {
        IqStanza iq = iq("set", null, "newas");
        Attribute list = element("list", query(iq, "jabber:iq:privacy"), null);
        list.setAttribute("name", ANTISPAM_LIST);
        // The checks are tried in the order 1 to 4: the user's own bare JID first, then each
        // subscription state that links the user and a contact.
        String[][] allowed = { { "jid", normalize(ownJid) }, { "subscription", "both" },
                { "subscription", "to" }, { "subscription", "from" } };
        // The loop runs one step past the array. With 4 allowed entries, items 1 to 4 allow; item
        // 5 has no type or value, denies, and holds a <message/> child, so only messages are
        // blocked.
        for (int i = 0; i <= allowed.length; i++) {
            Attribute item = element("item", list, null);
            if (i < allowed.length) {
                item.setAttribute("type", allowed[i][0]);
                item.setAttribute("value", allowed[i][1]);
            }
            item.setAttribute("action", i < allowed.length ? "allow" : "deny");
            item.setAttribute("order", String.valueOf(i + 1));
            if (i == allowed.length)
                element("message", item, null);
        }
        return iq;
    }

    private static Attribute child(Attribute parent, String tag) {
        // A null parent or an element with no children gives null.
        Vector children = parent == null ? null : parent.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            Attribute child = (Attribute) children.elementAt(i);
            // Returns the first child with a matching tag; any later ones are ignored.
            if (child.getTagName().equals(tag))
                return child;
        }
        return null;
    }

    /** "code" (empty when the server gave none) and "condition" of the stanza's error. */
    public Hashtable parseError(Attribute iq) {
        Hashtable error = new Hashtable();
        Attribute element = child(iq, "error");
        String code = element == null ? null : element.getAttribute("code");
        // A missing error element or a missing code attribute both give "".
        error.put("code", code == null ? "" : code);
        Vector children = element == null ? null : element.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            String tag = ((Attribute) children.elementAt(i)).getTagName();
            // Each child tag other than "text" is stored as the condition, so when there are
            // several, the last one wins.
            if (!tag.equals("text"))
                error.put("condition", tag);
        }
        return error;
    }

    /** The error's text, else its code and condition. */
    public String getErrorText(Attribute stanza) {
        // child() returns null for a null parent, so a stanza with no error leads on to the
        // code-and-condition path.
        Attribute text = child(child(stanza, "error"), "text");
        if (text != null)
            return text.getText();
        Hashtable error = parseError(stanza);
        String condition = (String) error.get("condition");
        // Code "404" and condition "item-not-found" give "404 item-not-found". No code gives
        // "item-not-found" after trim, and neither gives "".
        return (error.get("code") + " " + (condition == null ? "" : condition)).trim();
    }

    /** Each found item's fields by tag, with its "jid". */
    public Vector parseSearchResults(Attribute iq) {
        Vector results = new Vector();
        Vector items = child(iq, "query").getChildren();
        for (int i = 0; items != null && i < items.size(); i++) {
            Attribute item = (Attribute) items.elementAt(i);
            // Only children tagged "item" are turned into results.
            if (!item.getTagName().equals("item"))
                continue;
            Hashtable fields = new Hashtable();
            Vector children = item.getChildren();
            for (int j = 0; children != null && j < children.size(); j++) {
                Attribute field = (Attribute) children.elementAt(j);
                // A later child with the same tag replaces an earlier one.
                fields.put(field.getTagName(), field.getText());
            }
            // Put last, so the item's jid attribute wins over any child tagged "jid".
            fields.put("jid", item.getAttribute("jid"));
            results.addElement(new StanzaAttributes(fields));
        }
        return results;
    }

    /** "instructions" (empty if none), "key" if given, "registered" if already registered. */
    public Hashtable parseRegisterFields(Attribute query) {
        Hashtable fields = new Hashtable();
        Attribute instructions = child(query, "instructions");
        fields.put("instructions", instructions == null ? "" : instructions.getText());
        Attribute key = child(query, "key");
        if (key != null)
            fields.put("key", key.getText());
        // The "registered" key holds only the marker "yes".
        if (child(query, "registered") != null)
            fields.put("registered", "yes");
        return fields;
    }

    /** "JID" of the card's owner and "Nick": NICKNAME, else FN, when the card has one. */
    public Hashtable parseVcard(Attribute iq, Colibry colibry) {
        Hashtable card = new Hashtable();
        card.put("JID", iq.getAttribute("from"));
        Attribute vcard = child(iq, "vCard");
        Attribute nick = child(vcard, "NICKNAME");
        // An empty NICKNAME counts as missing, so FN is tried instead.
        if (nick == null || nick.getText().length() == 0)
            nick = child(vcard, "FN");
        // If neither NICKNAME nor FN has text, the card has no "Nick" key.
        if (nick != null && nick.getText().length() > 0)
            card.put("Nick", nick.getText());
        return card;
    }
}
