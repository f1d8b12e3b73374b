/*
 * Message stanza element that builds outgoing messages, either with a plain body or with a body
 * holding an ASCII-armored PGP message encrypted to an RSA public key, and reads incoming ones.
 * Reads go through findChildText, which returns the text of the first child with a given tag.
 * formatDelayStamp turns a delayed-delivery stamp into local date text. decryptBody parses the
 * armored body's packets, unwraps the session key with the private RSA key, runs CAST5 over either
 * a plain or an integrity-protected packet, and reads the literal data out. Decryption failures
 * fall back to the stored body text, and formatting failures to an empty string, rather than
 * throwing.
 */
package jabber.stanza;

import app.im.ui.Colibry;
import app.im.xml.XmlParser;
import jabber.core.Attribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.CompressedDataPacket;
import org.bouncycastle.bcpg.LiteralDataPacket;
import org.bouncycastle.bcpg.Packet;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyEncSessionPacket;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.bcpg.RSAPublicBCPGKey;
import org.bouncycastle.bcpg.SymmetricEncDataPacket;
import org.bouncycastle.bcpg.SymmetricEncIntegrityPacket;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.PGPCFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * Convenience class to create/send/receive Message stanzas.
 * 
 */
public class MessageStanza extends Attribute {

    /** Create a new message stanza */
    public MessageStanza(String msgto, String body, String type) {
        // Attributes are set before the body child is added. A null body leaves the message
        // without any body element.
        setAttribute("to", msgto);
        setAttribute("type", type);

        if (body != null) {
            setBody(body);
        }
    }

    /** Create a new PGP message stanza */
    public MessageStanza(String msgto, String body, String type, RSAKeyParameters pgpKey) {
        // The body is encrypted to pgpKey. If encryption fails, the exception is printed and no
        // body child is added.
        setAttribute("to", msgto);
        setAttribute("type", type);

        if (body != null) {
            sendEncrypted(body, pgpKey);
        }
    }

    /** Creates a message Stanza from a Attribute */
    public MessageStanza(Attribute parent, Hashtable props) {
        // Used while parsing: parent is the enclosing element and props is the parsed attribute
        // table.
        super(parent, props);
    }

    /**
     * Sets the body (element) on this message.
     * 
     * @param val
     *            the value to set the body to
     */
    public void setBody(String val) {
        // Create the body Attribute
        Attribute body = new Attribute("body", null, null);
        // Set body text (using special setText() method).
        body.setText(val);
        // Add to message
        addChild(body);
    }

    // ----------------------------------------------------#
    // Accessors #
    // ----------------------------------------------------#

    /**
     * Return the text value of a specific child tag. If child tag does not
     * exist, return an empty string.
     */
    private String findChildText(String tag) {
        // Children are scanned in order and the first matching tag wins. No children, no match, or
        // any exception gives an empty string.
        try {
            if (children == null) {
                return "";
            }
            Attribute att;
            for (int i = 0; i < children.size(); i++) {
                att = (Attribute) children.elementAt(i);
                if (att.getTagName().equals(tag)) {
                    return att.getText();
                }
            }
            return "";

        } catch (Exception ex) {
        }
        return "";
    }

    /** Get the plain text body if no encryption */
    public synchronized String getBody() {
        return findChildText("body");

    }

    /**
     * Is this PGP-message encrypted or not
     * 
     */
    public boolean isEncrypted() {
        try {
            String text = findChildText("body");
            // Detection is only a substring test for the armor header, so any body containing that
            // text counts as encrypted.
            if (text.indexOf("BEGIN PGP MESSAGE") >= 0)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Format x:delay into a time and date stamp string. Given the offset
     * correction will return something like 06.11.2004 16:25
     */
    public synchronized String formatDelayStamp(int gmtOffset) {
        // The stamp comes from the last x child in the jabber:x:delay namespace. An x child
        // without xmlns raises an exception, which ends in an empty result.
        try {
            String stamp = "";
            if (children == null) {
                return "";
            }
            Attribute att;
            for (int i = 0; i < children.size(); i++) {
                att = (Attribute) children.elementAt(i);
                if (att.getTagName().equals("x")) {
                    if (att.getAttribute("xmlns").equals("jabber:x:delay")) {
                        stamp = att.getAttribute("stamp");
                    }
                }
            }

            if (stamp.length() > 0) {
                Calendar timeStamp = Calendar.getInstance();
                // Fixed offsets expect a stamp shaped like 20041106T15:25:00: year 0-4, month 4-6,
                // day 6-8, hour 9-11, minute 12-14, second 15-17. A shorter or non-numeric stamp
                // throws and yields an empty string.
                timeStamp.set(Calendar.YEAR, Integer.parseInt(stamp
                        .substring(0, 4)));
                // Calendar months count from 0, so 1 is subtracted here and added back when
                // formatting.
                timeStamp.set(Calendar.MONTH, Integer.parseInt(stamp.substring(
                        4, 6)) - 1);
                timeStamp.set(Calendar.DATE, Integer.parseInt(stamp.substring(6,
                        8)));

                timeStamp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stamp
                        .substring(9, 11)));
                timeStamp.set(Calendar.MINUTE, Integer.parseInt(stamp.substring(
                        12, 14)));
                timeStamp.set(Calendar.SECOND, Integer.parseInt(stamp.substring(
                        15, 17)));

                Date date = timeStamp.getTime();
                // The offset is in whole hours and is added as milliseconds. For example,
                // 20041106T15:25:00 with offset 1 gives 16:25. Crossing midnight rolls the date
                // through Calendar.
                date.setTime(date.getTime() + (gmtOffset * 60 * 60 * 1000));

                timeStamp.setTime(date);
                date = null;
                System.gc();
                String time = padTwoDigits(timeStamp
                        .get(Calendar.HOUR_OF_DAY))
                        + ":" + padTwoDigits(timeStamp.get(Calendar.MINUTE));

                // Result shape is DD.MM.YYYY HH:MM, for example 06.11.2004 16:25.
                stamp = padTwoDigits(timeStamp.get(Calendar.DATE)) + "."
                        + padTwoDigits(timeStamp.get(Calendar.MONTH) + 1) + "."
                        + String.valueOf(timeStamp.get(Calendar.YEAR)) + " "
                        + time;
                return stamp;

            } else
                return "";

        } catch (Exception ex) {
        }
        return "";
    }

    public static String padTwoDigits(int time) {
        // Only values below 10 get a leading zero: 7 gives "07" and 12 stays "12".
        if (time < 10) {
            return "0" + String.valueOf(time);
        } else {
            return String.valueOf(time);
        }
    }

    /**
     * Encrypts a message with PGP and adds it as the body of this message.
     * 
     */
    public void sendEncrypted(String body, RSAKeyParameters pgpKey) {
        try {            
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            OutputStream out;
            // getBytes uses the platform default charset, and readPlainBody decodes with the same
            // default.
            byte[] bytes = body.getBytes();
            // The text is first wrapped as a literal data packet of the declared length, stamped
            // with the current time.
            out = new PGPLiteralDataGenerator().open(
                    byteOut,
                    PGPLiteralData.TEXT,
                    "Colibry",
                    bytes.length,
                    PGPLiteralDataGenerator.NOW);
            out.write(bytes);
            out.close();            

            ByteArrayOutputStream armored = new ByteArrayOutputStream();
            byte[] src;
            OutputStream armorOut = new ArmoredOutputStream(armored);
            // Session encryption is CAST5 without an integrity packet, so the result is a plain
            // symmetrically encrypted packet. decryptBody handles that case with
            // PGPCFBBlockCipher.
            PGPEncryptedDataGenerator edGen = new PGPEncryptedDataGenerator(
                    new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.CAST5)
                            .setWithIntegrityPacket(false)
                            .setSecureRandom(new SecureRandom()));
            // a version 3 key: its id is the low 64 bits of the modulus
            edGen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(new PGPPublicKey(
                    new PublicKeyPacket(PublicKeyPacket.VERSION_3, PublicKeyAlgorithmTags.RSA_GENERAL, new Date(0),
                            new RSAPublicBCPGKey(pgpKey.getModulus(), pgpKey.getExponent())),
                    new BcKeyFingerprintCalculator())));

            // The literal packet bytes are encrypted through the armoring stream, so the output
            // ends up as armored text.
            src = byteOut.toByteArray();
            OutputStream cOut = edGen.open(armorOut, src.length);            
            cOut.write(src);
            cOut.close();
            // The armor stream is closed only after cOut, which finishes the encrypted packet
            // first. Closing the armor stream then writes its trailer.
            armorOut.close();

            Attribute bodyAtt = new Attribute(
                    "body",
                    null,
                    null);
            bodyAtt.setText(new String(armored.toByteArray()));
            addChild(bodyAtt);
            byteOut.close();
            armored.close();
        } catch (Exception ex) {
            // Failure is only printed. The message then carries no body child.
            System.out.println(ex.toString());
        }
    }

    /**
     * Decrypts a PGP message body. Looks for the public key ID in the message
     * and compares it to the ID of the given key.
     * 
     * @param dekey
     *            key for decrypting the PGP session key
     * @param colibry
     *            just for showing Alerts
     * @return the decrypted body text, or the original body if decryption
     *         fails
     * 
     */
    public String decryptBody(RSAKeyParameters dekey, Colibry colibry) {
        InputStream in = null;
        ByteArrayInputStream bytIn = null;
        BCPGInputStream packetReader = null;
        try {
            // The armored body text is turned back into bytes, and ArmoredInputStream strips the
            // armor before packets are read.
            bytIn = new ByteArrayInputStream(findChildText("body").getBytes());
            in = new ArmoredInputStream(bytIn);

            packetReader = new BCPGInputStream(in);
            Packet packet = packetReader.readPacket();
            PublicKeyEncSessionPacket sessionPacket = null;
            SymmetricEncDataPacket encData = null;
            SymmetricEncIntegrityPacket integrityData = null;
            byte[] data = null;
            String decipher = null;

            // A read error ends the scan but keeps whatever packets were already found.
            try {
                while (packet != null) {
                    // The session packet is kept only when its key id equals the low 64 bits of
                    // the private modulus, the id a version 3 key gets on the sending side.
                    // Otherwise it is dropped and an alert follows.
                    if (packet instanceof PublicKeyEncSessionPacket) {
                        sessionPacket = (PublicKeyEncSessionPacket) packet;
                        // compare keyIDs trying to decode
                        long keyID = dekey.getModulus().longValue();
                        if (keyID != sessionPacket.getKeyID()) {
                            sessionPacket = null;
                        }
                    } else if (packet instanceof SymmetricEncDataPacket) {
                        // The whole encrypted content is read into memory. A later data packet
                        // replaces an earlier one.
                        encData = (SymmetricEncDataPacket) packet;
                        data = encData.getInputStream().readAll();
                    }
                    if (packet instanceof SymmetricEncIntegrityPacket) {
                        integrityData = (SymmetricEncIntegrityPacket) packet;
                        data = integrityData.getInputStream().readAll();
                    }
                    packet = packetReader.readPacket();
                }
            } catch (Exception ex) {
            }

            if (sessionPacket != null) {
                RSAEngine rsaEngine = new RSAEngine();
                PKCS1Encoding rsa = new PKCS1Encoding(
                        rsaEngine);
                // false selects decryption. dekey must be the private key matching the session
                // packet.
                rsa.init(false, dekey);
                // Only the first MPI of the encrypted session key is used, since RSA produces a
                // single value.
                byte[] bt = sessionPacket.getEncSessionKey()[0];

                // skip the MPI's two length bytes
                bt = rsa.processBlock(bt, 2, bt.length - 2);

                // first byte names the symmetric algorithm
                if (bt[0] != SymmetricKeyAlgorithmTags.CAST5) {
                    // Any session algorithm other than CAST5 shows an alert and returns the body
                    // unchanged.
                    colibry.display.setCurrent(new Alert("PGP dec",
                            "Wrong Algorithm for encrypt, must CAST5!", null, null));
                    return findChildText("body");
                }

                // The unwrapped block is an algorithm byte, then the key, then a two-byte
                // checksum. Dropping the first byte and the last two leaves the key, so 19 bytes
                // give a 16-byte CAST5 key.
                byte[] buff = new byte[bt.length - 3];
                System.arraycopy(bt, 1, buff, 0, buff.length);
                KeyParameter sessionKey = new KeyParameter(
                        buff);
                BufferedBlockCipher blockCipher = null;
                // A plain encrypted packet uses OpenPGP's resynchronising CFB from a zero IV,
                // matching what sendEncrypted writes.
                if (encData != null) {
                    blockCipher = new DefaultBufferedBlockCipher(
                            new PGPCFBBlockCipher(
                                    new CAST5Engine(), true));
                    blockCipher.init(
                            false,
                            new ParametersWithIV(
                                    sessionKey,
                                    new byte[blockCipher.getBlockSize()]));
                    data = runCipher(data, blockCipher);
                    ByteArrayInputStream plainIn = new ByteArrayInputStream(
                            data);
                    decipher = readPlainBody(plainIn);
                    // Compressed or unreadable plaintext gives null, and the armored body is used
                    // instead.
                    if (decipher == null) {
                        decipher = findChildText("body");
                    }
                    plainIn.close();
                } else if (integrityData != null) {
                    // The integrity-protected packet uses ordinary 64-bit CFB, also from a zero
                    // IV. Its output starts with a random prefix of block size plus two bytes,
                    // which is 8 + 2 = 10 for CAST5.
                    blockCipher = new DefaultBufferedBlockCipher(
                            new CFBBlockCipher(
                                    new CAST5Engine(), 64));
                    int length = blockCipher.getBlockSize() + 2;
                    blockCipher.init(
                            false,
                            new ParametersWithIV(
                                    sessionKey,
                                    new byte[blockCipher.getBlockSize()]));
                    data = runCipher(data, blockCipher);

                    byte[] myblock = new byte[length];
                    // Output shorter than the prefix makes this size negative and throws, which
                    // reaches the outer catch and returns the body.
                    byte[] content = new byte[data.length - length];
                    System.arraycopy(data, 0, myblock, 0, length);
                    System.arraycopy(data, length, content, 0, content.length);

                    // hash of prefix and data, without the stored hash
                    Digest digest = new SHA1Digest();
                    digest.update(myblock, 0, myblock.length);
                    digest.update(content, 0, content.length - 20);
                    myblock = new byte[digest.getDigestSize()];
                    digest.doFinal(myblock, 0);

                    // The tail must be the modification detection packet: header bytes 0xd3 and
                    // 20, followed by the 20-byte SHA-1. Any mismatch throws, and the outer catch
                    // returns the stored body.
                    if (content[content.length - 22] != (byte) 0xd3
                    || content[content.length - 21] != 20) // length 20
                     {
                        throw new Exception("\nMDC packet missing or invalid");
                    }

                    // Compares the computed digest byte by byte with the stored one.
                    for (int j = 0; j < 20; j++) {
                        if (myblock[j] != content[content.length - 20 + j]) {
                            throw new Exception(
                                    "\nInvalid hash in MDC packet. The message has potentially been tampered with.");
                        }
                    }
                    // Only the bytes before the 22-byte detection packet are parsed as plaintext
                    // packets.
                    ByteArrayInputStream plainIn = new ByteArrayInputStream(content, 0, content.length
                            - 22); // drop hash
                    decipher = readPlainBody(plainIn);
                    if (decipher == null) {
                        decipher = findChildText("body");
                    }
                    plainIn.close();
                }

            } else {

                // No session packet matched the key, so an alert is shown and the armored body is
                // kept.
                colibry.display.setCurrent(new Alert("PGP dec",
                        "Wrong PubPGPKey for encrypt", null, null));
                decipher = findChildText("body");
            }
            in.close();
            packetReader.close();
            bytIn.close();
            // Every non-exception path, fallbacks included, goes through XmlParser.decodeString.
            // The exception path returns the raw body.
            return XmlParser.decodeString(decipher);
        } catch (Exception ex) {

            try {
                in.close();
                packetReader.close();
                bytIn.close();
            } catch (Exception e) {
            }
            // On any exception the streams are closed quietly, so callers get the armored text
            // back instead of an exception.
            return findChildText("body");
        }

    }

    /**
     * Run cipher on a givem stream bytes
     * 
     * @param buff
     *            bytes stream
     * @param cipher
     *            cipher engine
     * @return byte[] buff
     * 
     */
    public static byte[] runCipher(byte[] buff, BufferedBlockCipher cipher)
            throws InvalidCipherTextException {

        // Output is sized by getOutputSize and then trimmed to the bytes actually written. For
        // example, room for 40 with 37 written gives a 37-byte array.
        int buffLen = cipher.getOutputSize(buff.length);
        byte[] out = new byte[buffLen];
        int pos = cipher.processBytes(buff, 0, buff.length, out, 0);
        // doFinal flushes any buffered partial block into the output after what processBytes
        // wrote.
        pos += cipher.doFinal(out, pos);
        if (pos < buffLen) {
            byte[] bTmp = new byte[pos];
            System.arraycopy(out, 0, bTmp, 0, pos);
            out = bTmp;
        }
        return out;
    }

    /**
     * Reads a PGP packet stream and returns the literal body text
     * 
     * @param plainIn
     *            the decrypted packet stream
     * 
     * @return body String, or null if none was found
     * 
     */
    public String readPlainBody(InputStream plainIn) {

        BCPGInputStream packetReader = null;
        try {
            packetReader = new BCPGInputStream(plainIn);
            Packet packet = packetReader.readPacket();
            String body = null;
            while (packet != null) {
                // Compressed content is not unpacked, so the result is null and callers fall back
                // to the armored body.
                if (packet instanceof CompressedDataPacket) {
                    body = null;
                    break;
                }
                // Other packets are skipped. The data of the first literal packet becomes the
                // body.
                if (!(packet instanceof LiteralDataPacket)) {
                    packet = packetReader.readPacket();
                    continue;
                }
                LiteralDataPacket literal = (LiteralDataPacket) packet;
                byte[] literalBytes = new byte[literal.getInputStream().available()];
                literal.getInputStream().readFully(literalBytes, 0, literalBytes.length);
                // Decoded with the platform default charset, matching how sendEncrypted encodes.
                body = new String(literalBytes);
                break;
            }
            packetReader.close();
            return body;
        } catch (Exception ex) {
        }
        // Any parse error also yields null.
        return null;
    }

    public String getTagName() {
        return "message";
    }
}
