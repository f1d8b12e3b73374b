/*
 * Tests the PGP features end to end through the user interface. A Phone logged in as a freshly
 * registered account generates or loads its key pair, takes public keys from itself or from a Peer
 * on a plain socket, and sends or reads encrypted messages. The helpers build keys and messages
 * with Bouncy Castle, so the program's output is decrypted and its input produced outside the
 * program. Account names come from Peer.newAccount, which adds a time-based number to the prefix.
 * Records still carry over between Phone starts in one JVM.
 */
package app.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.bcpg.RSAPublicBCPGKey;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.UserIDPacket;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.junit.Test;

import app.im.xml.XmlParser;
import jabber.core.Cipher;
import jabber.core.RosterItem;

/** The PGP jobs: own key pair, public keys of contacts, encrypted messages. */
public class PgpTest {
    /**
     * Mixes Cyrillic letters with the XML specials <, > and &, so it exercises both UTF-8 handling
     * and escaping.
     */
    static final String MSG = "Привет <a & b>";

    /** A phone logged in as a new account that has generated its key pair. */
    static Phone phoneWithKey(String user) throws Exception {
        Phone phone = LoginTest.loginAs(user, "secret", "");
        phone.roster();
        phone.command("Generate RSA Keys");
        ok(phone, "Generate Your RSA Key is Complete");
        return phone;
    }

    /**
     * Fails through waitFor if the text is not shown within Phone.WAIT; otherwise it fires the
     * alert's dismiss command on that screen.
     */
    static void ok(Phone phone, String text) throws Exception {
        phone.fire(Alert.DISMISS_COMMAND, phone.waitFor(text));
    }

    static void quit(Phone phone) throws Exception {
        // Waits at most 200 × 50 ms = 10 s for the roster, where Logout is offered, and then goes
        // on regardless.
        for (int t = 0; t < 200 && phone.screen() != phone.app.roster; t++)
            Thread.sleep(50);
        phone.command("Logout");
        Thread.sleep(500);
        phone.command("Exit");
    }

    /** Waits for the roster list (its title may blink) and highlights the row with this name. */
    static void pick(Phone phone, String name) throws Exception {
        List list = phone.app.roster;
        phone.roster();
        // Each pass selects the matching row again, because the roster can rebuild its rows and
        // lose the selection. The loop ends once the roster is current and shows this name
        // highlighted, or after 200 passes.
        for (int t = 0; t < 200 && (phone.screen() != list || !name.equals(selected(list))); t++) {
            Thread.sleep(50);
            synchronized (list) {
                for (int i = 0; i < list.size(); i++)
                    if (list.getString(i).equals(name))
                        list.setSelectedIndex(i, true);
            }
        }
        // The message is the current screen's text, which shows what was on screen when no row
        // matched.
        assertEquals(Phone.text(phone.screen()), name, selected(list));
    }

    /** The highlighted row's text, or null while none is; the roster's synchronized methods change the rows. */
    static String selected(List list) {
        synchronized (list) {
            return list.getSelectedIndex() < 0 ? null : list.getString(list.getSelectedIndex());
        }
    }

    static AsymmetricCipherKeyPair rsa() {
        RSAKeyPairGenerator g = new RSAKeyPairGenerator();
        // Uses public exponent 17, a 1024-bit modulus and prime certainty 80.
        g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(17), new SecureRandom(), 1024, 80));
        return g.generateKeyPair();
    }

    static void sendBody(Peer peer, String to, String body) throws Exception {
        peer.send("<message to='" + to + "' type='chat'><body>" + body + "</body></message>");
    }

    /** The peer sends its public key the way the program does: a key packet and a user id, armored. */
    static void sendKey(Peer peer, String to, RSAKeyParameters key) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ArmoredOutputStream armor = new ArmoredOutputStream(bytes);
        BCPGOutputStream out = new BCPGOutputStream(armor);
        // Writes a version 4 RSA key packet dated now, followed by a user id packet that holds the
        // peer's JID.
        out.writePacket(new PublicKeyPacket(4, PublicKeyPacket.RSA_GENERAL, new Date(),
                new RSAPublicBCPGKey(key.getModulus(), key.getExponent())));
        out.writePacket(new UserIDPacket(peer.jid));
        // Closing the armor writes its checksum and END line; without that the body would hold an
        // unterminated block.
        armor.close();
        sendBody(peer, to, bytes.toString());
    }

    /** Bouncy Castle's integrity-protected CAST5 message for the v3-style key. */
    static String encrypt(RSAKeyParameters key, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ArmoredOutputStream armor = new ArmoredOutputStream(bytes);
        PGPEncryptedDataGenerator gen = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(
                SymmetricKeyAlgorithmTags.CAST5).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
        // Wraps the raw RSA key in a version 3 public key packet dated at the epoch, which gives
        // the recipient for the session key.
        gen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(new PGPPublicKey(new PublicKeyPacket(3,
                PublicKeyPacket.RSA_GENERAL, new Date(0), new RSAPublicBCPGKey(key.getModulus(), key.getExponent())),
                new BcKeyFingerprintCalculator())));
        // Opening with a 4096-byte buffer writes the encrypted data in partial-length packets.
        OutputStream enc = gen.open(armor, new byte[4096]);
        // The literal packet is text mode, with an empty file name and the current date.
        OutputStream lit = new PGPLiteralDataGenerator().open(enc, PGPLiteralData.TEXT, "", new Date(), new byte[4096]);
        lit.write(text.getBytes("UTF-8"));
        // The streams are closed from the inside out, literal then encrypted then armor, so each
        // one writes its trailer into a stream that is still open.
        lit.close();
        enc.close();
        armor.close();
        return bytes.toString();
    }

    static String decrypt(String armored, AsymmetricCipherKeyPair pair) throws Exception {
        // The decoder stream undoes the armor. The first object has to be the encrypted data list,
        // and only its first recipient is tried.
        PGPEncryptedDataList list = (PGPEncryptedDataList) new BcPGPObjectFactory(
                PGPUtil.getDecoderStream(new ByteArrayInputStream(armored.getBytes()))).nextObject();
        PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) list.get(0);
        BcPGPKeyPair key = new BcPGPKeyPair(PublicKeyPacket.RSA_GENERAL, pair, new Date());
        // The decrypted stream's first object is taken as literal data, so a compressed message
        // would fail the cast.
        PGPLiteralData lit = (PGPLiteralData) new BcPGPObjectFactory(
                data.getDataStream(new BcPublicKeyDataDecryptorFactory(key.getPrivateKey()))).nextObject();
        return new String(lit.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void generatedKeyIsSavedUnderThePromptPasswordAndLoadedAtTheNextStart() throws Exception {
        String user = Peer.newAccount("gen");
        Phone phone = phoneWithKey(user);
        RSAKeyParameters pair = phone.app.pgpKeyring.getPublicKey();
        // The generated key is 1024 bits, and its exponent matches Colibry.getPublicExponent().
        assertEquals(1024, pair.getModulus().bitLength());
        assertEquals(Colibry.getPublicExponent(), pair.getExponent());
        quit(phone);

        phone = LoginTest.loginAs(user, "secret", "");
        // After a restart with the same prompt password, both halves of the loaded pair carry the
        // generated modulus.
        assertEquals(pair.getModulus(), phone.app.pgpKeyring.getPublicKey().getModulus());
        assertEquals(pair.getModulus(), phone.app.pgpKeyring.getPrivateKey().getModulus());
        pick(phone, user);
        phone.select(user);
        phone.command("SendPubKey");
        ok(phone, "RSA PubKey was sent");
        phone.command("Cancel");
        quit(phone);

        // With a different prompt password, no public key is loaded at start.
        assertNull(Phone.login("wrong").app.pgpKeyring.getPublicKey());

        // Covers the path with no prompt password: cancel, dismiss the warning and log in with the
        // refilled form. The key is generated there, and the next start, cancelled as well, loads
        // the same key.
        phone = Phone.start();
        phone.command("Cancel");
        ok(phone, "secret key will have not the password");
        phone.waitFor("User *");
        phone.command("Login");
        phone.roster();
        phone.command("Generate RSA Keys");
        ok(phone, "Generate Your RSA Key is Complete");
        pair = phone.app.pgpKeyring.getPublicKey();
        quit(phone);
        phone = Phone.start();
        phone.command("Cancel");
        phone.waitFor("secret key will have not the password");
        assertEquals(pair.getModulus(), phone.app.pgpKeyring.getPublicKey().getModulus());
    }

    @Test
    public void sendPubKeyToSelfThenGetPubKeyKeepsItForEncryptingAfterTheNextLogin() throws Exception {
        String user = Peer.newAccount("self");
        Phone phone = phoneWithKey(user);
        pick(phone, user);
        phone.select(user);
        phone.command("SendPubKey");
        ok(phone, "RSA PubKey was sent");
        phone.command("Cancel");
        pick(phone, user);
        phone.select(user);
        // Opening the own contact shows the chat holding the armored key that was just sent to
        // self, and GetPubKey then stores it from there.
        phone.waitFor("BEGIN PGP PUBLIC KEY BLOCK");
        phone.command("GetPubKey");
        ok(phone, "The Public Key for " + user + " " + user + "@localhost is received successfully");
        phone.command("Cancel");
        quit(phone);

        phone = LoginTest.loginAs(user, "secret", "");
        pick(phone, user);
        phone.select(user);
        ((TextBox) phone.screen()).setString(MSG);
        phone.command("Send Encrypt");
        pick(phone, user);
        RosterItem self = phone.app.roster.getSelectedContact();
        // Waits up to 10 s until the own contact holds two items. The second must be the sent
        // message read back as MSG, and it still works after the restart.
        for (int t = 0; t < 200 && self.getItemCount() < 2; t++)
            Thread.sleep(50);
        phone.select(user);
        phone.waitFor(MSG);
        assertEquals(MSG, self.getItem(1).text);
    }

    static String name(Peer peer) {
        // Every Peer JID is the user name plus "@localhost", so the name is the part before '@'.
        return peer.jid.substring(0, peer.jid.indexOf('@'));
    }

    @Test
    public void showPubKeyAndDelPubKeyFollowTheContactsKey() throws Exception {
        String user = Peer.newAccount("show");
        Peer peer = Peer.login(Peer.newAccount("key"), "secret");
        Phone phone = LoginTest.loginAs(user, "secret", "");
        phone.roster();
        // The peer's plain "hi" puts the peer into the roster and its chat. GetPubKey on that
        // message gives the error alert, since it holds no key.
        sendBody(peer, user + "@localhost", "hi");
        pick(phone, name(peer));
        phone.command("ShowPubKey");
        ok(phone, "You havn't public key for this contact!");
        phone.select(name(peer));
        phone.command("GetPubKey");
        ok(phone, "Error! contact is empty or wrong RSA key");
        sendKey(peer, user + "@localhost", (RSAKeyParameters) rsa().getPublic());
        // Waits for the chat to show the peer's next message, then Next moves to the key message
        // so GetPubKey reads the key and not "hi".
        phone.waitFor(">" + name(peer));
        phone.command("Next");
        phone.command("GetPubKey");
        ok(phone, "The Public Key for " + name(peer) + " " + peer.jid + " is received successfully");
        phone.command("Cancel");
        pick(phone, name(peer));
        phone.command("ShowPubKey");
        ok(phone, "You have public key for this contact");
        // After DelPubKey, ShowPubKey reports that no key is held.
        phone.command("DelPubKey");
        phone.command("ShowPubKey");
        ok(phone, "You havn't public key for this contact!");
        phone.select(name(peer));
        phone.command("Replay");
        // The encrypt command is read from the editor's private field and fired directly, not
        // looked up by its label. With the key deleted, sending gives the not-found alert.
        Field send = MessageEditor.class.getDeclaredField("sendEncryptedCommand");
        send.setAccessible(true);
        Command encrypt = (Command) send.get(phone.screen());
        ((TextBox) phone.screen()).setString(MSG);
        phone.fire(encrypt, phone.screen());
        ok(phone, "JID isn't found or it havn't RSA PubKey");

        // The two Cancels lead back to the roster before quitting. After the restart the deleted
        // key stays absent.
        phone.command("Cancel");
        phone.command("Cancel");
        quit(phone);
        phone = LoginTest.loginAs(user, "secret", "");
        phone.roster();
        pick(phone, name(peer));
        phone.command("ShowPubKey");
        ok(phone, "You havn't public key for this contact!");
    }

    @Test
    public void sendEncryptGoesOutAsAPgpMessageForTheContactsKey() throws Exception {
        String user = Peer.newAccount("enc");
        Peer peer = Peer.login(Peer.newAccount("key"), "secret");
        AsymmetricCipherKeyPair pair = rsa();
        Phone phone = LoginTest.loginAs(user, "secret", "");
        phone.roster();
        sendKey(peer, user + "@localhost", (RSAKeyParameters) pair.getPublic());
        pick(phone, name(peer));
        phone.select(name(peer));
        phone.command("GetPubKey");
        ok(phone, "is received successfully");
        phone.command("Replay");
        ((TextBox) phone.screen()).setString(MSG);
        phone.command("Send Encrypt");
        String got = peer.waitFor("-----END PGP MESSAGE-----");
        // The message must not go out as escaped plain text.
        assertFalse(got, got.contains("a &amp; b"));
        // The armored block runs from its BEGIN line up to the closing body tag.
        String armored = got.substring(got.indexOf("-----BEGIN PGP MESSAGE"), got.indexOf("</body>"));
        // The decrypted text is XML-decoded before the comparison, so the program encrypts the
        // escaped form of MSG.
        assertEquals(MSG, XmlParser.decodeString(decrypt(armored, pair)));
    }

    @Test
    public void receivedPgpMessagesAreReadWithTheOwnKeyOnly() throws Exception {
        String user = Peer.newAccount("dec");
        Peer peer = Peer.login(Peer.newAccount("key"), "secret");
        Phone phone = phoneWithKey(user);
        // The first message is encrypted for a key that is not the phone's own, and it brings the
        // wrong-key alert.
        String other = encrypt((RSAKeyParameters) rsa().getPublic(), "x");
        sendBody(peer, user + "@localhost", other);
        ok(phone, "Wrong PubPGPKey for encrypt");
        // The second message is encrypted for the phone's own public key, with the text prepared
        // by Cipher.encode and Cipher.escape.
        sendBody(peer, user + "@localhost", encrypt(phone.app.pgpKeyring.getPublicKey(), Cipher.escape(Cipher.encode(MSG))));
        pick(phone, name(peer));
        phone.select(name(peer));
        // The chat shows the unreadable message as its raw armor, matched on the first 120
        // characters. Next then moves to the second message, which appears decrypted as MSG.
        phone.waitFor(other.substring(0, 120));
        phone.waitFor(">" + name(peer));
        phone.command("Next");
        phone.waitFor(MSG);
    }
}
