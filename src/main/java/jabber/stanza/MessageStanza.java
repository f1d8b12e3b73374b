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
        setAttribute("to", msgto);
        setAttribute("type", type);

        if (body != null) {
            setBody(body);
        }
    }

    /** Create a new PGP message stanza */
    public MessageStanza(String msgto, String body, String type, RSAKeyParameters pgpKey) {
        setAttribute("to", msgto);
        setAttribute("type", type);

        if (body != null) {
            sendEncrypted(body, pgpKey);
        }
    }

    /** Creates a message Stanza from a Attribute */
    public MessageStanza(Attribute parent, Hashtable props) {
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
                timeStamp.set(Calendar.YEAR, Integer.parseInt(stamp
                        .substring(0, 4)));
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

                Date dXX = timeStamp.getTime();
                dXX.setTime(dXX.getTime() + (gmtOffset * 60 * 60 * 1000));

                timeStamp.setTime(dXX);
                dXX = null;
                System.gc();
                String time = padTwoDigits(timeStamp
                        .get(Calendar.HOUR_OF_DAY))
                        + ":" + padTwoDigits(timeStamp.get(Calendar.MINUTE));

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
            byte[] bytes = body.getBytes();
            out = new PGPLiteralDataGenerator().open(
                    byteOut,
                    PGPLiteralData.TEXT,
                    "Colibry",
                    bytes.length,
                    PGPLiteralDataGenerator.NOW);
            out.write(bytes);
            out.close();            

            ByteArrayOutputStream out_aa = new ByteArrayOutputStream();
            byte[] src;
            OutputStream out_b64 = new ArmoredOutputStream(out_aa);
            PGPEncryptedDataGenerator edGen = new PGPEncryptedDataGenerator(
                    new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.CAST5)
                            .setWithIntegrityPacket(false)
                            .setSecureRandom(new SecureRandom()));
            // a version 3 key: its id is the low 64 bits of the modulus
            edGen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(new PGPPublicKey(
                    new PublicKeyPacket(PublicKeyPacket.VERSION_3, PublicKeyAlgorithmTags.RSA_GENERAL, new Date(0),
                            new RSAPublicBCPGKey(pgpKey.getModulus(), pgpKey.getExponent())),
                    new BcKeyFingerprintCalculator())));

            src = byteOut.toByteArray();
            OutputStream cOut = edGen.open(out_b64, src.length);            
            cOut.write(src);
            cOut.close();
            out_b64.close();

            Attribute bodyAtt = new Attribute(
                    "body",
                    null,
                    null);
            bodyAtt.setText(new String(out_aa.toByteArray()));
            addChild(bodyAtt);
            byteOut.close();
            out_aa.close();
        } catch (Exception ex) {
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
        BCPGInputStream pgpF = null;
        try {
            bytIn = new ByteArrayInputStream(findChildText("body").getBytes());
            in = new ArmoredInputStream(bytIn);

            pgpF = new BCPGInputStream(in);
            Packet o = pgpF.readPacket();
            PublicKeyEncSessionPacket rs = null;
            SymmetricEncDataPacket compData = null;
            SymmetricEncIntegrityPacket mu_p = null;
            byte[] sessionData = null;
            byte fallback[] = null;
            byte[] hash_c = null;
            String decipher = null;

            try {
                while (o != null) {
                    if (o instanceof PublicKeyEncSessionPacket) {
                        PublicKeyEncSessionPacket rs_2 = rs = (PublicKeyEncSessionPacket) o;
                        // compare keyIDs trying to decode
                        long keyID = dekey.getModulus().longValue();
                        if (keyID != rs_2.getKeyID()) {
                            rs = null;
                        }
                    } else if (o instanceof SymmetricEncDataPacket) {
                        compData = (SymmetricEncDataPacket) o;
                        hash_c = compData.getInputStream().readAll();
                    }
                    if (o instanceof SymmetricEncIntegrityPacket) {
                        mu_p = (SymmetricEncIntegrityPacket) o;
                        hash_c = mu_p.getInputStream().readAll();
                    }
                    o = pgpF.readPacket();
                }
            } catch (Exception ex) {
            }

            if (rs != null) {
                RSAEngine pgpRSA = new RSAEngine();
                PKCS1Encoding rs_eng = new PKCS1Encoding(
                        pgpRSA);
                rs_eng.init(false, dekey);
                byte[] bt = rs.getEncSessionKey()[0];

                // skip the MPI's two length bytes
                bt = rs_eng.processBlock(bt, 2, bt.length - 2);

                // first byte names the symmetric algorithm
                if (bt[0] != SymmetricKeyAlgorithmTags.CAST5) {
                    colibry.display.setCurrent(new Alert("PGP dec",
                            "Wrong Algorithm for encrypt, must CAST5!", null, null));
                    return findChildText("body");
                }

                byte[] buff = new byte[bt.length - 3];
                System.arraycopy(bt, 1, buff, 0, buff.length);
                KeyParameter sessionKey = new KeyParameter(
                        buff);
                BufferedBlockCipher rs_cip = null;
                if (compData != null) {
                    rs_cip = new DefaultBufferedBlockCipher(
                            new PGPCFBBlockCipher(
                                    new CAST5Engine(), true));
                    rs_cip.init(
                            false,
                            new ParametersWithIV(
                                    sessionKey,
                                    new byte[rs_cip.getBlockSize()]));
                    hash_c = runCipher(hash_c, rs_cip);
                    ByteArrayInputStream bytes_in = new ByteArrayInputStream(
                            hash_c);
                    decipher = readPlainBody(bytes_in);
                    if (decipher == null) {
                        decipher = findChildText("body");
                    }
                    bytes_in.close();
                } else if (mu_p != null) {
                    rs_cip = new DefaultBufferedBlockCipher(
                            new CFBBlockCipher(
                                    new CAST5Engine(), 64));
                    int length = rs_cip.getBlockSize() + 2;
                    rs_cip.init(
                            false,
                            new ParametersWithIV(
                                    sessionKey,
                                    new byte[rs_cip.getBlockSize()]));
                    hash_c = runCipher(hash_c, rs_cip);

                    byte[] myblock = new byte[length];
                    byte[] bt2 = new byte[hash_c.length - length];
                    System.arraycopy(hash_c, 0, myblock, 0, length);
                    System.arraycopy(hash_c, length, bt2, 0, bt2.length);

                    // hash of prefix and data, without the stored hash
                    Digest digest = new SHA1Digest();
                    digest.update(myblock, 0, myblock.length);
                    digest.update(bt2, 0, bt2.length - 20);
                    myblock = new byte[digest.getDigestSize()];
                    digest.doFinal(myblock, 0);

                    if (bt2[bt2.length - 22] != (byte) 0xd3
                    || bt2[bt2.length - 21] != 20) // length 20
                     {
                        throw new Exception("\nMDC packet missing or invalid");
                    }

                    for (int j = 0; j < 20; j++) {
                        if (myblock[j] != bt2[bt2.length - 20 + j]) {
                            throw new Exception(
                                    "\nInvalid hash in MDC packet. The message has potentially been tampered with.");
                        }
                    }
                    ByteArrayInputStream bytes_in = new ByteArrayInputStream(bt2, 0, bt2.length
                            - 22); // drop hash
                    decipher = readPlainBody(bytes_in);
                    if (decipher == null) {
                        decipher = findChildText("body");
                    }
                    bytes_in.close();
                }

            } else {

                colibry.display.setCurrent(new Alert("PGP dec",
                        "Wrong PubPGPKey for encrypt", null, null));
                decipher = findChildText("body");
            }
            in.close();
            pgpF.close();
            bytIn.close();
            return XmlParser.decodeString(decipher);
        } catch (Exception ex) {

            try {
                in.close();
                pgpF.close();
                bytIn.close();
            } catch (Exception e) {
            }
            return findChildText("body");
        }

    }

    /**
     * Run cipher on a givem stream bytes
     * 
     * @param buff
     *            bytes stream
     * @param pgpRSA
     *            cipher engine
     * @return byte[] buff
     * 
     */
    public static byte[] runCipher(byte[] buff, BufferedBlockCipher pgpRSA)
            throws InvalidCipherTextException {

        int buffLen = pgpRSA.getOutputSize(buff.length);
        byte[] buffCip_2 = new byte[buffLen];
        int pos = pgpRSA.processBytes(buff, 0, buff.length, buffCip_2, 0);
        pos += pgpRSA.doFinal(buffCip_2, pos);
        if (pos < buffLen) {
            byte[] bTmp = new byte[pos];
            System.arraycopy(buffCip_2, 0, bTmp, 0, pos);
            buffCip_2 = bTmp;
        }
        return buffCip_2;
    }

    /**
     * Reads a PGP packet stream and returns the literal body text
     * 
     * @param bytes_in
     *            the decrypted packet stream
     * 
     * @return body String, or null if none was found
     * 
     */
    public String readPlainBody(InputStream bytes_in) {

        BCPGInputStream pgpF = null;
        try {
            pgpF = new BCPGInputStream(bytes_in);
            Packet o = pgpF.readPacket();
            String body = null;
            while (o != null) {
                if (o instanceof CompressedDataPacket) {
                    body = null;
                    break;
                }
                if (!(o instanceof LiteralDataPacket)) {
                    o = pgpF.readPacket();
                    continue;
                }
                LiteralDataPacket pld = (LiteralDataPacket) o;
                byte[] bind = new byte[pld.getInputStream().available()];
                pld.getInputStream().readFully(bind, 0, bind.length);
                body = new String(bind);
                break;
            }
            pgpF.close();
            return body;
        } catch (Exception ex) {
        }
        return null;
    }

    public String getTagName() {
        return "message";
    }
}
