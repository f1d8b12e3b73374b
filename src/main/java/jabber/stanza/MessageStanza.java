package jabber.stanza;

import app.im.ui.Colibry;
import app.im.xml.XmlParser;
import a.d.b.f.c;
import a.d.b.f.e;
import a.d.b.f.f;
import a.d.b.g;
import a.d.b.m;
import a.d.c.bb;
import a.d.c.h;
import a.d.c.i;
import a.d.c.mb;
import a.d.c.nb;
import a.d.c.o;
import a.d.c.ob;
import a.d.c.pb;
import a.d.c.rb;
import a.d.c.t;
import a.d.c.tb;
import jabber.core.Attribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;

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
    public MessageStanza(String msgto, String body, String type, c pgpKey) {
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
            if (text.indexOf("BEGIN PGP MESSAGE") > 0)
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
    public void sendEncrypted(String body, c pgpKey) {
        try {            
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            i out;
            out = (i) new tb().a(
                    byteOut,
                    't',
                    "Colibry",
                    body.length(),
                    tb.a_3);
            out.write(body.getBytes());
            out.close();            

            ByteArrayOutputStream out_aa = new ByteArrayOutputStream();
            byte[] src;
            OutputStream out_b64 = new h(out_aa);
            rb edGen = new rb(
                    1,
                    new a.c.a.a_2(),
                    "BC");
            edGen.a(
                            new o(
                                    pgpKey.a_4(),
                                    pgpKey.b()),
                                    pgpKey.a_4().c());

            src = byteOut.toByteArray();
            OutputStream cOut = edGen.a(out_b64, src.length);            
            cOut.write(src);
            cOut.close();

            Attribute bodyAtt = new Attribute(
                    "body",
                    null,
                    null);
            bodyAtt.setText(new String(out_aa.toByteArray()));
            addChild(bodyAtt);
            byteOut.close();
            out_b64.close();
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
    public String decryptBody(c dekey, Colibry colibry) {
        InputStream in = null;
        ByteArrayInputStream bytIn = null;
        a.d.c.d pgpF = null;
        try {
            bytIn = new ByteArrayInputStream(findChildText("body").getBytes());
            in = new a.d.c.c(bytIn);

            pgpF = new a.d.c.d(in);
            t o = pgpF.a();
            bb rs = null;
            ob compData = null;
            pb mu_p = null;
            byte[] sessionData = null;
            byte fallback[] = null;
            byte[] hash_c = null;
            String decipher = null;

            try {
                while (o != null) {
                    if (o instanceof bb) {
                        bb rs_2 = rs = (bb) o;
                        // compare keyIDs trying to decode
                        long keyID = dekey.a_4().c();
                        if (keyID != rs_2.a()) {
                            rs = null;
                        }
                    } else if (o instanceof ob) {
                        compData = (ob) o;
                        hash_c = compData.a_4();
                    }
                    if (o instanceof pb) {
                        mu_p = (pb) o;
                        hash_c = mu_p.a_4();
                    }
                    o = pgpF.a();
                }
            } catch (Exception ex) {
            }

            if (rs != null) {
                a.d.b.d.b pgpRSA = new a.d.b.d.b();
                a.d.b.a.a_2 rs_eng = new a.d.b.a.a_2(
                        pgpRSA);
                rs_eng.a(false, dekey);
                byte[] bt = rs.b()[0].f();

                bt = rs_eng.a(bt, 0, bt.length);

                // first byte names the symmetric algorithm
                if (bt[0] != 1) {
                    colibry.display.setCurrent(new Alert("PGP dec",
                            "Wrong Algorithm for encrypt, must CAST5!", null, null));
                    return findChildText("body");
                }

                byte[] buff = new byte[bt.length - 3];
                System.arraycopy(bt, 1, buff, 0, buff.length);
                e sessionKey = new e(
                        buff);
                m rs_cip = null;
                if (compData != null) {
                    rs_cip = new m(
                            new a.d.b.b.b(
                                    new a.d.b.d.a_2(), true));
                    rs_cip.a(
                            false,
                            new f(
                                    sessionKey,
                                    new byte[rs_cip.a()]));
                    hash_c = runCipher(hash_c, rs_cip);
                    ByteArrayInputStream bytes_in = new ByteArrayInputStream(
                            hash_c);
                    decipher = readPlainBody(bytes_in);
                    if (decipher == null) {
                        decipher = findChildText("body");
                    }
                    bytes_in.close();
                } else if (mu_p != null) {
                    rs_cip = new m(
                            new a.d.b.b.a_2(
                                    new a.d.b.d.a_2(), 64));
                    int length = rs_cip.a() + 2;
                    rs_cip.a(
                            false,
                            new f(
                                    sessionKey,
                                    new byte[rs_cip.a()]));
                    hash_c = runCipher(hash_c, rs_cip);

                    byte[] myblock = new byte[length];
                    byte[] bt2 = new byte[hash_c.length - length];
                    System.arraycopy(hash_c, 0, myblock, 0, length);
                    System.arraycopy(hash_c, length, bt2, 0, bt2.length);

                    // hash of prefix and data, without the stored hash
                    a.d.b.o digest = new a.d.b.c.c();
                    digest.a(myblock, 0, myblock.length);
                    digest.a(bt2, 0, bt2.length - 20);
                    myblock = new byte[digest.a()];
                    digest.a(myblock, 0);

                    if (bt2[bt2.length - 22] != (byte) 0xd0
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
    public static byte[] runCipher(byte[] buff, m pgpRSA)
            throws g {

        int buffLen = pgpRSA.b(buff.length);
        byte[] buffCip_2 = new byte[buffLen];
        int pos = pgpRSA.a(buff, 0, buff.length, buffCip_2, 0);
        pos += pgpRSA.a(buffCip_2, pos);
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

        a.d.c.d pgpF = null;
        try {
            pgpF = new a.d.c.d(bytes_in);
            t o = pgpF.a();
            String body = null;
            while (o != null) {
                if (o instanceof mb) {
                    body = null;
                    break;
                }
                if (!(o instanceof nb)) {
                    o = pgpF.a();
                    continue;
                }
                nb pld = (nb) o;
                byte[] bind = new byte[pld.a().available()];
                pld.a().a(bind, 0, bind.length);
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
