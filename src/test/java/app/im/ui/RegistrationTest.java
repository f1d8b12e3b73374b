/*
 * Drives the phone UI end to end against the local server and gateway. It covers a new account (a
 * local error, a server error, then a success and a login), a gateway registered from the roster,
 * and gateway users found by search, added and renamed. The helpers wrap repeated UI steps:
 * dismissing an alert, walking the new-account form up to Register, and running a search that
 * returns the results text. Peer sessions speak XMPP directly to set gateway data and to see what
 * the server pushes. unique() keeps names and UINs apart between runs against the same server.
 */
package app.im.ui;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New account, gateway registration and gateway search, against the local server and gateway. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the account tests first: nothing saved an account yet
public class RegistrationTest {

    /**
     * The alert with this text must appear before its dismiss command is fired; a non-Alert screen
     * fails the cast.
     */
    static void dismiss(Phone phone, String text) throws Exception {
        phone.fire(Alert.DISMISS_COMMAND, (Alert) phone.waitFor(text));
    }

    static String unique() {
        // The modulo keeps at most eight digits of the nanosecond clock, e.g. 123456789012 gives
        // 56789012; the "" turns the long into a String.
        return "" + System.nanoTime() % 100000000;
    }

    /** New account on the login form: Submit connects to the server typed in; its fields come. */
    static Phone accountForm(Phone phone, String user, String password, String confirm) throws Exception {
        phone.command("New account");
        phone.waitFor("Jabber server");
        phone.type("Jabber server", "localhost");
        phone.command("Submit");
        // The server's registration form is recognised by its "Confirm *" field, and its text must
        // carry the instructions and the Username field.
        String form = Phone.text(phone.waitFor("Confirm *"));
        assertTrue(form, form.contains("Choose a username and password") && form.contains("Username *"));
        phone.type("Username", user);
        phone.type("Password", password);
        phone.type("Confirm", confirm);
        phone.command("Register");
        return phone;
    }

    @Test
    public void accountErrors() throws Exception {
        // secret and secret2 differ, so the first Register yields an error; after Confirm is
        // fixed, the server must reject "alice" as existing, so that name has to be registered
        // already.
        Phone phone = accountForm(Phone.login("pw"), "alice", "secret", "secret2");
        dismiss(phone, "Registration error");
        phone.waitFor("Confirm");
        phone.type("Confirm", "secret");
        phone.command("Register");
        phone.waitFor("User already exists");
    }

    @Test
    public void accountIsRegisteredOnAFreshInstallThenLogsInFromTheLoginForm() throws Exception {
        // A name made fresh on every run lets the registration succeed each time.
        String user = "new" + unique();
        Phone phone = accountForm(Phone.login("pw"), user, "pass1", "pass1");
        dismiss(phone, "Registration OK");
        // The login form is recognised by its "Save password?" item; the new credentials typed
        // there must reach the roster.
        phone.waitFor("Save password?");
        phone.type("User", user);
        phone.type("Pass", "pass1");
        phone.type("Server", "localhost");
        phone.command("Login");
        phone.roster();
    }

    @Test
    public void gatewayIsRegisteredOnceFromTheRoster() throws Exception {
        // A fresh account has no gateway yet, so the final "already registered" message comes only
        // from this test's own registration.
        Phone phone = LoginTest.loginAs(Peer.newAccount("gw"), "secret", "");
        phone.roster();
        phone.command("New gateway");
        phone.waitFor("You want to see");
        phone.tick("You want to see your contacts on", 0, true);
        phone.command("New gateway");
        phone.waitFor("Enter your ICQ number");
        phone.type("ICQ#", unique());
        phone.type("Nickname", "Ann");
        phone.command("Register");
        // The first Register has no password, so an error comes back; the form keeps ICQ#, and
        // only the password is added.
        dismiss(phone, "Registration error");
        phone.waitFor("ICQ#");
        phone.type("Password", "icqpass");
        phone.command("Register");
        dismiss(phone, "Gateway OK");
        phone.roster();
        // Repeating the flow after success must now stop at "Gateway already registered".
        phone.command("New gateway");
        phone.waitFor("You want to see");
        phone.command("New gateway");
        phone.waitFor("Gateway already registered");
    }

    /** Registers the peer's account with the gateway under this UIN and nick. */
    static Peer icqUser(Peer peer, String uin, String nick) throws Exception {
        // The nick doubles as the iq id, so waiting for that id matches this request's reply;
        // calling again with the same UIN re-registers under a new nick.
        peer.send("<iq type='set' to='icq.localhost' id='" + nick + "'><query xmlns='jabber:iq:register'><username>"
                + uin + "</username><password>p</password><nick>" + nick + "</nick></query></iq>");
        peer.waitFor("id='" + nick + "'");
        return peer;
    }

    static String search(Phone phone, String field, String value) throws Exception {
        phone.command("Search");
        phone.waitFor("UIN");
        phone.type(field, value);
        phone.command("Join");
        return Phone.text(phone.waitFor("Founded"));
    }

    @Test
    public void searchListsGatewayUsersAddsOneAndInfoRenamesItFromItsVcard() throws Exception {
        // Both nicks contain uin (Ann+uin, Bob+uin), so a nick search for uin finds both users.
        String uin = unique(), uin2 = unique(), nick = "Ann" + uin, user = Peer.newAccount("search");
        Peer icq = icqUser(Peer.login(Peer.newAccount("icq"), "secret"), uin, nick);
        icqUser(Peer.login(Peer.newAccount("icq"), "secret"), uin2, "Bob" + uin).close();
        Phone phone = LoginTest.loginAs(user, "secret", "");
        Peer me = Peer.login(user, "secret");
        phone.roster();
        String found = search(phone, "Nick", uin);
        // Each UIN must stand on its own line of the results.
        assertTrue(found, found.contains("\n" + uin + "\n") && found.contains("\n" + uin2 + "\n"));
        phone.select(uin);
        String info = Phone.text(phone.waitFor("Show"));
        assertTrue(info, info.contains("nick: " + nick + "\n") && info.contains("status: offline"));
        dismiss(phone, "Show");
        phone.waitFor("Founded");
        phone.command("Add");
        // The second session of the same account sees the roster push for the added contact, then
        // its subscription of 'to'.
        me.waitFor("jid='" + uin + "@icq.localhost'");
        me.waitFor("subscription='to'");
        phone.roster();
        phone.waitFor(nick);

        // Re-registering gives the gateway user the nick Anna+uin; Info followed by Cancel must
        // carry that name into the roster.
        icqUser(icq, uin, "Anna" + uin);
        search(phone, "UIN", uin);
        phone.command("Info");
        phone.command("Cancel");
        phone.roster();
        phone.waitFor("Anna" + uin);
        // No user has the UIN "1"+uin, so the results text ends right after its header.
        assertTrue(search(phone, "UIN", "1" + uin).endsWith("Founded\n"));
    }
}
