/*
 * Runs the chat client end to end against an XMPP server on localhost. The tests drive the phone
 * app through Phone, and a raw Peer session plays the friend, sending literal XML and reading the
 * transcript it receives. friends() fills the shared fields me, friend, fred and phone, and most
 * tests start from it. The app works on its own threads, so the helpers poll the roster list, its
 * title or Fred's transcript until a condition holds or Phone.WAIT runs out.
 */
package app.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import app.im.xml.XmlParser;

/** The chat jobs: the phone's account and a friend's (a Peer), contacts of each other. */
public class ChatTest {
    String me, friend;
    Peer fred;
    Phone phone;

    /** Two new accounts with a mutual subscription; the phone's calls the friend "Fred". */
    void friends() throws Exception {
        me = Peer.newAccount("me");
        friend = Peer.newAccount("fr");
        Peer a = Peer.login(me, "secret"), b = Peer.login(friend, "secret");
        // This roster set names the friend "Fred" in the phone account's roster, which is why
        // later rows show "Fred" instead of the user name.
        a.send("<iq type='set' id='n'><query xmlns='jabber:iq:roster'><item jid='" + friend + "@localhost' name='Fred'/></query></iq>");
        // Two passes: each side asks and the other approves, so the subscription ends as mutual.
        // Each waitFor keeps the four steps in order.
        for (Peer[] p : new Peer[][] { { a, b }, { b, a } }) {
            p[0].send("<presence type='subscribe' to='" + p[1].jid + "'/>");
            p[1].waitFor("type='subscribe'");
            p[1].send("<presence type='subscribed' to='" + p[0].jid + "'/>");
            p[0].waitFor("type='subscribed'");
        }
        // Both raw sessions are closed so that the phone logs in by itself; fred logs back in
        // first, so the phone can see him online later.
        a.close();
        b.close();
        fred = Peer.login(friend, "secret");
        phone = LoginTest.loginAs(me, "secret", "");
        phone.roster();
    }

    int row(String name) {
        List list = phone.app.roster;
        // The list is read under its own lock, because the app's threads change it during the
        // scan.
        synchronized (list) {
            for (int i = 0; i < list.size(); i++)
                if (list.getString(i).equals(name))
                    return i;
        }
        return -1;
    }

    jabber.core.RosterItem contact(String user) {
        RosterList roster = phone.app.roster;
        return (jabber.core.RosterItem) roster.contacts.elementAt(roster.findContactIndex(user + "@localhost"));
    }

    /** Waits until the contact's row shows the icon of that status. */
    void waitIcon(String name, int status) throws InterruptedException {
        // Rows are compared to the status icon by identity, so a row counts only when it holds
        // that same Image object.
        Image icon = phone.app.roster.getIcons()[status];
        long end = System.currentTimeMillis() + Phone.WAIT;
        // The row is looked up again on each pass, because rows can move while the app updates.
        while (row(name) == -1 || phone.app.roster.getImage(row(name)) != icon) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(name + " not in status " + status + ": " + Phone.text(phone.app.roster));
            Thread.sleep(50);
        }
    }

    /** Waits for the roster title to show the text; updateContact sets it after the row. */
    void waitTitle(String shown) throws InterruptedException {
        // The title is polled; once the deadline passes, assertTrue fails with the current title
        // as its message.
        for (long end = System.currentTimeMillis() + Phone.WAIT; !phone.app.roster.titleText.contains(shown); Thread.sleep(50))
            assertTrue(phone.app.roster.titleText, System.currentTimeMillis() < end);
    }

    @Test
    public void rosterFollowsPresenceAndIsKeptForTheNextLogin() throws Exception {
        friends();
        phone.command("Update");
        waitIcon("Fred", RosterList.STATUS_ONLINE);
        // The title count reads (2/2) here and must drop to (1/2) once Fred goes offline.
        waitTitle("(2/2)");
        // Fred's away show must change only his icon, to away.
        fred.send("<presence><show>away</show><priority>99</priority></presence>");
        waitIcon("Fred", RosterList.STATUS_AWAY);
        // Closing the session ends Fred's presence, and his row must turn offline.
        fred.close();
        waitIcon("Fred", RosterList.STATUS_OFFLINE);
        waitTitle("(1/2)");
        fred = Peer.login(friend, "secret"); // priority 0
        waitIcon("Fred", RosterList.STATUS_ONLINE);
        fred.close();
        // After Logout and Exit, a fresh login must still list Fred, offline, while his session is
        // closed.
        phone.command("Logout");
        Thread.sleep(500);
        phone.command("Exit");

        phone = LoginTest.loginAs(me, "secret", "");
        phone.roster();
        waitIcon("Fred", RosterList.STATUS_OFFLINE);
    }

    /**
     * Mixes non-ASCII letters with '<', '&', '>' and quotes, so both the character-reference path
     * and the escaping path are used.
     */
    static final String TEXT = "Привет, мир <a & b> \"q\"";

    @Test
    public void messagesBothWaysKeepNonAsciiAndXmlSpecials() throws Exception {
        friends();
        phone.command("Update");
        waitIcon("Fred", RosterList.STATUS_ONLINE);
        phone.select("Fred");
        TextBox editor = (TextBox) phone.waitFor("Fred");
        // Send is pressed twice, the first time before any text is set, yet Fred must receive
        // exactly one body.
        phone.command("Send");
        editor.setString(TEXT);
        phone.select("Fred");
        editor.setString(TEXT);
        phone.command("Send");
        String got = fred.waitFor("</body>");
        // The 6 skips the "<body>" tag itself.
        String body = got.substring(got.indexOf("<body>") + 6, got.indexOf("</body>"));
        // The body is decoded with the app's own routine and must give back the text exactly.
        assertEquals(TEXT, XmlParser.decodeString(body));
        assertEquals(1, got.split("<body>").length - 1);

        // Only '&' and '<' are escaped, because '>' and quotes are allowed as they are in element
        // text.
        fred.send("<message type='chat' to='" + me + "@localhost'><body>" + TEXT.replace("&", "&amp;").replace("<", "&lt;")
                + "</body></message>");
        // An unread message must switch Fred's icon to STATUS_AVAILABLE and put '@' at index 1 of
        // the title.
        waitIcon("Fred", RosterList.STATUS_AVAILABLE);
        assertTrue(phone.app.roster.titleText.charAt(1) == '@');
        phone.select("Fred");
        phone.waitFor(TEXT);
    }

    /**
     * The text is inserted as it is, so callers must pass valid XML content.
     */
    void receive(String text) throws Exception {
        fred.send("<message type='chat' to='" + me + "@localhost'><body>" + text + "</body></message>");
    }

    @Test
    public void messageScreenPagesCopiesClearsAndReportsUndelivered() throws Exception {
        friends();
        receive("one");
        receive("two");
        waitIcon(friend, RosterList.STATUS_AVAILABLE);
        // Gives up to 200 × 50 ms = 10 s for both messages to be stored.
        for (int t = 0; t < 200 && contact(friend).getItemCount() < 2; t++)
            Thread.sleep(50);
        phone.select(friend);
        phone.waitFor("one");
        // The message screen's title is '>' followed by the sender's row name.
        assertEquals(">" + friend, phone.screen().getTitle());
        phone.command("Next");
        phone.waitFor("two");
        phone.command("Prev");
        phone.waitFor("one");
        // Copy keeps "one"; Replay opens the editor, and Paste must fill it with that text.
        phone.command("Copy");
        phone.command("Replay");
        TextBox editor = (TextBox) phone.waitFor(friend);
        phone.command("Paste");
        assertEquals("one", editor.getString());
        phone.command("Cancel");
        // Clear must empty the stored messages of the selected contact.
        phone.command("Clear");
        assertEquals(0, phone.app.roster.getSelectedContact().getItemCount());

        // An error message with the item-not-found condition must be reported by the condition's
        // name.
        fred.send("<message type='error' to='" + phone.app.ownContact.getJid() + "'><error type='cancel'>"
                + "<item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>");
        phone.waitFor("Undelivered: item-not-found");
    }

    @Test
    public void historyKeepsSavedMessages() throws Exception {
        friends();
        phone.command("History");
        // The first History call, before anything is saved, only shows the empty notice.
        phone.fire(Alert.DISMISS_COMMAND, phone.waitFor("History is Empty"));
        phone.roster();
        receive("keep me");
        waitIcon(friend, RosterList.STATUS_AVAILABLE);
        phone.select(friend);
        phone.waitFor("keep me");
        phone.command("Save");
        phone.waitFor("Message was Saved");
        // The roster is shown directly to leave the message screen.
        phone.app.display.setCurrent(phone.app.roster);
        phone.roster();
        phone.command("History");
        // Each history row reads as the sender followed by the text.
        List history = (List) phone.waitFor(friend + " keep me");
        phone.select("keep me");
        // Selecting a row opens an Alert; this loop polls without a deadline.
        while (!(phone.screen() instanceof Alert))
            Thread.sleep(50);
        phone.fire(Alert.DISMISS_COMMAND, phone.screen());
        while (phone.screen() != history)
            Thread.sleep(50);
        phone.command("Copy");
        // Copy must put the whole row text on the app's clipboard.
        assertEquals(friend + " keep me", phone.app.clipboard);
        phone.command("Delete");
        assertEquals(0, history.size());
        phone.command("Clear All");
        phone.waitFor("All records deleted");
    }

    /** Waits for the row to be shown (or gone), then selects it (or the first) once the list keeps still. */
    void waitRow(String name, boolean shown) throws InterruptedException {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (true) {
            // When shown is false, the first row (index 0) is selected instead, because row()
            // returns -1.
            if ((row(name) != -1) == shown) {
                try {
                    phone.app.roster.setSelectedIndex(Math.max(row(name), 0), true);
                    // The pause lets the list settle; the check below repeats the test, so a
                    // change made during the pause leads to another try.
                    Thread.sleep(300);
                    if ((row(name) != -1) == shown && phone.app.roster.getSelectedIndex() == Math.max(row(name), 0))
                        return;
                } catch (IndexOutOfBoundsException e) { // the list changed between the look and the pick
                }
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError(name + (shown ? " missing: " : " still there: ") + Phone.text(phone.app.roster));
            Thread.sleep(50);
        }
    }

    @Test
    public void contactsAreAddedRenamedAndDeletedInTheServerRoster() throws Exception {
        me = Peer.newAccount("me");
        friend = Peer.newAccount("fr");
        fred = Peer.login(friend, "secret");
        phone = LoginTest.loginAs(me, "secret", "");
        phone.roster();
        // Each pair gives a transport from the Add contact list and a user name. The field label
        // depends on the transport: "Screen" for AIM, "ICQ#" for ICQ and "User" for the rest, and
        // Jabber also needs a Server.
        String[][] types = { { "Jabber", friend }, { "Jabber", "x" + friend }, { "ICQ", "4711" }, { "Yahoo!", "yuser" }, { "MSN", "muser" }, { "AIM", "auser" } };
        for (String[] type : types) {
            phone.command("Add contact");
            phone.select(type[0]);
            phone.type(type[0].equals("AIM") ? "Screen" : type[0].equals("ICQ") ? "ICQ#" : "User", type[1]);
            if (type[0].equals("Jabber"))
                phone.type("Server", "localhost");
            phone.command("Add");
            waitRow(type[1], true);
        }
        // Adding the real friend must send him a subscription request.
        fred.waitFor("type='subscribe'");
        waitRow(friend, true);
        phone.command("Edit contact");
        phone.type("Nick", "Fred");
        phone.command("Add");
        waitRow("Fred", true);
        // The row must be relabelled from the user name to "Fred", not duplicated. "Fred" is
        // waited for again so that it is the selected row before Delete.
        waitRow(friend, false);
        waitRow("Fred", true);
        phone.command("Delete contact");
        waitRow("Fred", false);
    }

    @Test
    public void contactsWithUnreadMessagesKeepOneRowWhenOfflineAgain() throws Exception {
        friends();
        // The stranger is not in the phone's roster.
        String stranger = Peer.newAccount("st");
        Peer sam = Peer.login(stranger, "secret");
        phone.command("Update");
        waitIcon("Fred", RosterList.STATUS_ONLINE);
        String off = "<presence type='unavailable' to='" + me + "@localhost'/>";
        String hi = "<message type='chat' to='" + me + "@localhost'><body>hi</body></message>";
        for (Peer p : new Peer[] { fred, sam })
            p.send(hi + off + off + hi);
        for (String user : new String[] { friend, stranger }) {
            String name = user.equals(friend) ? "Fred" : user;
            waitIcon(name, RosterList.STATUS_AVAILABLE);
            // Both messages must be stored before the rows are counted.
            for (long end = System.currentTimeMillis() + Phone.WAIT; contact(user).getItemCount() < 2; Thread.sleep(50))
                assertTrue(System.currentTimeMillis() < end);
            int rows = 0;
            synchronized (phone.app.roster) {
                for (int i = 0; i < phone.app.roster.size(); i++)
                    if (phone.app.roster.getString(i).equals(name))
                        rows++;
            }
            // Each sender must still have exactly one row.
            assertEquals(Phone.text(phone.app.roster), 1, rows);
        }
    }

    @Test
    public void contactRefusedByTheServerShowsItsErrorAndKeepsTheConnection() throws Exception {
        friends();
        phone.command("Add contact");
        phone.select("Jabber");
        // Add is pressed with no user typed; the server refuses the jid, and its error text is
        // shown.
        phone.command("Add");
        phone.fire(Alert.DISMISS_COMMAND, phone.waitFor("Bad value of attribute 'jid'"));
        phone.roster();
        // The connection must still work: Update brings Fred online again, and no entry for
        // "@jabber.org" may remain.
        phone.command("Update");
        waitIcon("Fred", RosterList.STATUS_ONLINE);
        assertEquals(-1, phone.app.roster.findContactIndex("@jabber.org"));
    }

    @Test
    public void searchResultsGetARowEachAndOneWithoutNickIsAdded() throws Exception {
        friends();
        // A search result is faked from Fred's session to the phone's full JID; the first item has
        // no nick.
        fred.send("<iq type='result' id='s' to='" + phone.app.ownContact.getJid() + "'><query xmlns='jabber:iq:search'>"
                + "<item jid='away@icq.localhost'><status>away</status><authreq>no</authreq></item>"
                + "<item jid='ann@icq.localhost'><nick>Ann</nick><status>offline</status><authreq>no</authreq></item></query></iq>");
        List found = (List) phone.waitFor("Founded");
        assertEquals(Phone.text(found), 2, found.size());
        found.setSelectedIndex(0, true);
        phone.command("Add");
        // The item without a nick is added and shown under "away", its user part.
        waitRow("away", true);
    }

    @Test
    public void subscriptionRequestsAreAnswered() throws Exception {
        friends();
        // This request from a throwaway account is cancelled, so it stays pending until the last
        // login below.
        Peer.login(Peer.newAccount("st"), "secret").send("<presence type='subscribe' to='" + me + "@localhost'/>");
        phone.waitFor("Subscription request");
        phone.command("Cancel");
        phone.roster();
        String stranger = Peer.newAccount("st");
        Peer sam = Peer.login(stranger, "secret");
        sam.send("<presence type='subscribe' to='" + me + "@localhost'/>");
        // Yes must answer the stranger with subscribed and also send him a subscribe of the
        // phone's own.
        phone.waitFor("Do you authorize " + stranger);
        phone.command("Yes");
        sam.waitFor("type='subscribed'");
        sam.waitFor("type='subscribe'");

        fred.send("<presence type='unsubscribed' to='" + me + "@localhost'/>");
        jabber.core.RosterItem fredItem = contact(friend);
        // After Fred's unsubscribed, the roster push must set his subscription to 2.
        for (long end = System.currentTimeMillis() + Phone.WAIT; fredItem.getSubscription() != 2; Thread.sleep(50))
            assertTrue("no roster push", System.currentTimeMillis() < end);
        waitRow("Fred", true);
        // ReAuthorize must send Fred a new subscription request.
        phone.command("ReAuthorize");
        fred.waitFor("type='subscribe'");

        phone.command("Logout"); // the roster is saved; the request cancelled above waits on the server
        Thread.sleep(500);
        phone.command("Exit");
        phone = LoginTest.loginAs(me, "secret", "");
        phone.waitFor("Subscription request");
        phone.command("Yes");
        assertSame(phone.app.roster, phone.screen());
    }

    /** Waits until the friend has been sent n presences from the phone; returns the last. */
    String presence(int n) throws InterruptedException {
        // Presences sent by the phone are recognised by a from attribute carrying its full JID.
        String from = "from='" + phone.app.ownContact.getJid() + "'";
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (true) {
            // The whole transcript is split on every pass, so each part runs from one "<presence"
            // to the next, and part n is the nth presence from the phone.
            String[] parts = fred.received().split("<presence");
            int seen = 0;
            for (String part : parts)
                if (part.contains(from) && ++seen == n)
                    return part;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("presence " + n + " missing: " + fred.received());
            Thread.sleep(50);
        }
    }

    @Test
    public void statusChangesThePresenceOthersSee() throws Exception {
        friends();
        // The first presence after login has no show element.
        assertFalse(presence(1).contains("<show>"));
        phone.command("Status");
        phone.select("Away");
        assertTrue(presence(2).contains("<show>away</show>"));
        phone.command("Status");
        phone.select("DND");
        assertTrue(presence(3).contains("<show>dnd</show>"));
        phone.command("Status");
        ((List) phone.screen()).setSelectedIndex(4, true);
        phone.command("Set");
        assertTrue(presence(4).contains("type='unavailable'"));
        // startApp must send a presence with no show, and pauseApp must send one with show "away".
        phone.app.startApp();
        assertFalse(presence(5).contains("<show>"));
        phone.app.pauseApp();
        assertTrue(presence(6).contains("<show>away</show>"));
    }

    @Test
    public void infoShowsTheContactsNicknameAndVersionIsAnswered() throws Exception {
        friends();
        // Fred stores a vCard with a NICKNAME; Info must rename his row to "Freddie".
        fred.send("<iq type='set' id='v'><vCard xmlns='vcard-temp'><NICKNAME>Freddie</NICKNAME></vCard></iq>");
        fred.waitFor("id='v'");
        phone.command("Update");
        waitRow("Fred", true);
        phone.command("Info");
        waitRow("Freddie", true);

        // The phone must answer the version query with a result that has a non-empty name and a
        // non-empty version.
        fred.send("<iq type='get' id='ver' to='" + phone.app.ownContact.getJid() + "'><query xmlns='jabber:iq:version'/></iq>");
        String got = fred.waitFor("</version>");
        assertTrue(got, got.matches("(?s).*type='result'.*<name>.+</name><version>.+</version>.*"));
    }

    @Test
    public void logoutReconnectExitAndAbout() throws Exception {
        friends();
        phone.command("Exit");
        // Exit is refused while the connection is open.
        phone.fire(Alert.DISMISS_COMMAND, phone.waitFor("Connection must be closed by Logout!"));
        phone.roster();
        phone.command("About");
        phone.fire(Alert.DISMISS_COMMAND, phone.waitFor("Design for Mobile Phone"));
        phone.roster();
        phone.command("Logout");
        assertTrue(presence(2).contains("type='unavailable'"));
        while (!phone.app.connection.isClosed())
            Thread.sleep(50);
        // The roster stays listed after Logout, but a message sent then must fail with an alert.
        waitRow(friend, true);
        phone.select(friend);
        ((TextBox) phone.waitFor(friend)).setString("lost");
        phone.command("Send");
        phone.fire(Alert.DISMISS_COMMAND, phone.waitFor("Message isn't sent!"));
        phone.command("Cancel");
        phone.roster();
        phone.command("Reconnect");
        assertFalse(presence(3).contains("type='unavailable'"));
        // the connection breaks under the reader: reported, and a reconnect follows
        java.lang.reflect.Field socket = jabber.core.XmppConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((javax.microedition.io.Connection) socket.get(phone.app.connection)).close();
        // The break must show "Error Con" in the title, close the connection and send unavailable
        // as the fourth presence.
        waitTitle("Error Con");
        assertTrue(phone.app.connection.isClosed() && presence(4).contains("type='unavailable'"));
        phone.command("Reconnect");
        assertFalse(presence(5).contains("type='unavailable'"));
        phone.command("Logout");
        presence(6);
        while (!phone.app.connection.isClosed())
            Thread.sleep(50);
        phone.command("Exit");
        Thread.sleep(500);
        // After Exit, the running MIDlet must no longer be the Colibry app.
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Colibry);
    }
}
