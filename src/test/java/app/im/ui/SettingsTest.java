/*
 * Checks two things. Settings saved through the form survive a logout, exit and restart, as seen
 * on the app object, in the form text and in choice groups read by position. Turning antispam on
 * or off decides whether a message from a sender outside the roster shows up. The antispam case
 * reuses ChatTest's logged-in phone, and a second session of the same account waits until the
 * server holds the privacy list.
 */
package app.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Settings, saved in the record store and in force at the next start. */
public class SettingsTest {

    @Test
    public void savedSettingsAreInForceAtTheNextStart() throws Exception {
        String me = Peer.newAccount("me");
        Phone phone = LoginTest.loginAs(me, "secret", "");
        phone.roster();
        phone.command("Settings");
        phone.waitFor("JPriority");
        phone.tick("Show", 0, false);
        phone.tick("Auto Login?", 0, true);
        phone.tick("Sound Type:", 2, true);
        phone.tick("Using Vibra:", 0, true);
        phone.type("GMT+", "3");
        phone.type("LocGMT+", "2");
        phone.type("ChatServer:", "conference.localhost");
        phone.type("ChatNick:", "nick");
        phone.type("JPriority", "5");
        phone.command("Save");
        phone.roster();
        phone.command("Logout");
        // Polls every 50 ms with no limit until the connection closes, so Exit and the next start
        // don't overlap the old session.
        while (!phone.app.connection.isClosed())
            Thread.sleep(50);
        phone.command("Exit");

        // The new start asks for the password in a text box; with Auto Login ticked, Yes is
        // expected to lead straight to the roster.
        phone = Phone.start();
        ((TextBox) phone.screen()).setString("pw");
        phone.command("Yes");
        phone.roster();
        assertEquals(me + "@localhost", phone.app.ownContact.getBareJid());
        // Show was unticked, so offline contacts are hidden after the restart.
        assertFalse(phone.app.roster.isShowOffline());
        assertEquals(5, phone.app.priority);
        phone.command("Settings");
        String form = Phone.text(phone.waitFor("JPriority"));
        assertTrue(form, form.contains("GMT+ : 3\nLocGMT+ : 2\nChatServer: conference.localhost\nChatNick: nick\n"));
        Form settings = (Form) phone.screen();
        // Form items are read by position: index 3 is the sound type and index 4 the vibra choice,
        // so reordering the form breaks these checks.
        assertEquals(2, ((ChoiceGroup) settings.get(3)).getSelectedIndex());
        assertTrue(((ChoiceGroup) settings.get(4)).isSelected(0));
    }

    @Test
    public void antispamKeepsOutMessagesFromSendersNotInTheRoster() throws Exception {
        ChatTest chat = new ChatTest();
        chat.friends();
        Phone phone = chat.phone;
        String stranger = Peer.newAccount("st");
        Peer sam = Peer.login(stranger, "secret");
        phone.command("Settings");
        phone.tick("Using AntiSpam:", 0, true);
        phone.command("Save");
        Peer me = Peer.login(chat.me, "secret");
        // Asks for the privacy lists up to 100 times, 200 ms apart, until an empty list named
        // antispam appears.
        for (int i = 0; !me.received().contains("<list name='antispam'/>"); i++) {
            assertTrue("no antispam list", i < 100);
            me.send("<iq type='get' id='pl'><query xmlns='jabber:iq:privacy'/></iq>");
            Thread.sleep(200);
        }
        Thread.sleep(500);
        // Spam from the stranger is followed by ham from a friend; once the friend shows as
        // available and 300 ms pass, the stranger must still have no roster row (-1).
        sam.send("<message type='chat' to='" + chat.me + "@localhost'><body>spam</body></message>");
        chat.receive("ham");
        chat.waitIcon(chat.friend, RosterList.STATUS_AVAILABLE);
        Thread.sleep(300);
        assertEquals(-1, chat.row(stranger));

        phone.roster();
        phone.command("Settings");
        phone.tick("Using AntiSpam:", 0, false);
        phone.command("Save");
        Thread.sleep(500);
        sam.send("<message type='chat' to='" + chat.me + "@localhost'><body>spam</body></message>");
        // With antispam off, the same message must make a row for the stranger appear.
        chat.waitIcon(stranger, RosterList.STATUS_AVAILABLE);
    }
}
