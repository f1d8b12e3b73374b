/*
 * Drives the program's start prompt and login form through Phone against the local server, and
 * checks what the user sees. A good login reaches the roster, and the saved account refills the
 * form at the next start. Cancelling the prompt gives a warning before the form, and bad input
 * gives alerts. loginAs is shared with the PGP tests, and records written by one Phone start are
 * read by the next.
 */
package app.im.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start and login, against the local Jabber server. */
public class LoginTest {

    /**
     * Answers the start prompt with "pw", fills the four fields found by label prefix and fires
     * Login. It returns without waiting, so the caller waits for the roster or an alert. An empty
     * ip leaves the IP field blank.
     */
    static Phone loginAs(String user, String password, String ip) throws Exception {
        Phone phone = Phone.login("pw");
        phone.type("User", user);
        phone.type("Pass", password);
        phone.type("Server", "localhost");
        phone.type("IP", ip);
        phone.command("Login");
        return phone;
    }

    @Test
    public void loginShowsRosterThenSavedAccountFillsTheFormAtNextStart() throws Exception {
        Phone phone = loginAs("alice", "secret", "");
        // The roster title must hold a pair of counts in parentheses, such as "(0/2)".
        assertTrue(phone.roster().matches(".*\\(\\d+/\\d+\\).*"));
        phone.command("Logout");
        Thread.sleep(500);
        phone.command("Exit");

        // This second start reads the account record saved by the first run, behind the same
        // prompt password.
        phone = Phone.login("pw");
        String form = Phone.text(phone.screen());
        assertTrue(form, form.contains("User * alice") && form.contains("Pass * secret") && form.contains("Server localhost"));
    }

    @Test
    public void loginThroughTheServersAddressNamesTheServerInTheStream() throws Exception {
        // roster() throws once Phone.WAIT passes without the roster, so reaching it is the whole
        // check.
        loginAs("bob", "secret", "127.0.0.1").roster();
    }

    @Test
    public void cancelAtThePromptWarnsThenShowsTheLoginForm() throws Exception {
        Phone phone = Phone.start();
        phone.command("Cancel");
        assertTrue(phone.waitFor("secret key will have not the password") instanceof Alert);
        phone.waitFor("Save password?");
    }

    @Test
    public void loginErrors() throws Exception {
        Phone phone = loginAs("", "", "");
        phone.waitFor("Insert username and password!");

        phone = loginAs("alice", "wrong", "");
        Alert alert = (Alert) phone.waitFor("Error");
        // Dismissing the error leads back to the login form, which is recognised by its "Save
        // password?" choice.
        phone.fire(Alert.DISMISS_COMMAND, alert);
        phone.waitFor("Save password?");

        phone = loginAs("a<b", "secret", "");
        phone.fire(Alert.DISMISS_COMMAND, phone.waitFor("Error"));
        phone.waitFor("Save password?");

        phone = Phone.login("pw");
        // Clears the first choice of "Save password?", so the new password "unsaved" must not
        // reach record 1 of "mimaccount", as checked below.
        phone.tick("Save password?", 0, false);
        phone.type("Pass", "unsaved");
        phone.type("IP", "127.0.0.2");
        phone.command("Login");
        phone.waitFor("Connection failed! Retry later.");
        assertFalse(new String(RecordStore.openRecordStore("mimaccount", false).getRecord(1)).contains("unsaved"));
    }
}
