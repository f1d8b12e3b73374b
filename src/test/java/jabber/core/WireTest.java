/*
 * Checks the wire format. Cipher.encode followed by escape must turn any text into one byte per
 * character with escaped markup, and XmlParser.decodeString resolves entities and numeric
 * references. The stream parser is fed through Trickle, which exposes more bytes only as its limit
 * is raised, and must report only complete tags and text. JidUtils must read an error's code and
 * text from an iq's error child.
 */
package jabber.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.junit.Test;

import app.im.xml.XmlListener;
import app.im.xml.XmlParser;

/** The wire format the jobs rest on: text coding and the incremental stream parser. */
public class WireTest {
    /**
     * Mixes non-ASCII letters, markup characters and text that already looks like entities.
     */
    static final String TEXT = "Grüße, мир <a & b> \"q\" &lt; &#65;";

    @Test
    public void textSurvivesEncodingEscapingAndDecoding() {
        String wire = Cipher.escape(Cipher.encode(TEXT));
        // Equal char and byte counts show every character became a single byte, with non-ASCII
        // written as references.
        assertEquals(wire.length(), wire.getBytes().length);
        assertEquals("a &amp; b &#1084;", Cipher.escape(Cipher.encode("a & b м")));
        assertEquals("x & y < z", XmlParser.decodeString("x &amp; y &lt; z"));
        // Decimal and hex references are decoded, while a bare & and ; stay as they are.
        assertEquals("Aé & ;", XmlParser.decodeString("&#65;&#xe9; & ;"));
    }

    /** Hands out the bytes a piece at a time, as a socket does. */
    static class Trickle extends InputStream {
        final byte[] data;
        /**
         * limit is how many bytes are readable so far; read returns -1 at limit even when data
         * remains, like a socket with nothing yet.
         */
        int pos, limit;

        Trickle(byte[] data) {
            this.data = data;
        }

        public int available() {
            return limit - pos;
        }

        public int read() {
            return pos < limit ? data[pos++] & 0xff : -1;
        }
    }

    @Test
    public void parserDeliversOnlyCompletePartsAndWaitsForTheRest() throws Exception {
        byte[] xml = "<m a='1>2' b=\"&lt;\"><body>Привет &amp;</body><x/></m>".getBytes("UTF-8");
        StringBuffer events = new StringBuffer();
        Trickle in = new Trickle(xml);
        XmlParser parser = new XmlParser(in, new XmlListener() {
            public void onStartElement(String name, Hashtable attributes) {
                events.append("<" + name + attributes.get("a") + attributes.get("b"));
            }

            public void onCharacters(String value) {
                events.append("[" + value + "]");
            }

            public void onEndElement(String name) {
                events.append("/" + name);
            }
        });
        // The first 8 bytes end just after the > inside a quoted value, which must not close the
        // tag, so no event comes.
        in.limit = 8;
        parser.readNext();
        assertEquals("", events.toString());
        // 29 bytes stop in the middle of the first two-byte letter of the body text, so only the
        // two start tags come, with b's &lt; already decoded.
        in.limit = 29;
        parser.readNext();
        assertEquals("<m1>2<<bodynullnull", events.toString());
        in.limit = xml.length;
        parser.readNext();
        parser.readNext();
        assertEquals("<m1>2<<bodynullnull[Привет &]/body<xnullnull/x/m", events.toString());
    }

    @Test
    public void errorsGiveTheirCodeAndText() {
        JidUtils factory = new JidUtils();
        Attribute iq = new Attribute("iq", null, null), error = new Attribute("error", iq, null);
        iq.addChild(error);
        error.addChild(new Attribute("conflict", error, null));
        // Without a code attribute the code is "", and the text falls back to the condition
        // element's name.
        assertEquals("", factory.parseError(iq).get("code"));
        assertEquals("conflict", factory.getErrorText(iq));
        error.setAttribute("code", "409");
        Attribute text = new Attribute("text", error, null);
        text.setText("User already exists");
        error.addChild(text);
        // Once the code attribute and the text child exist, they are returned instead.
        assertEquals("409", factory.parseError(iq).get("code"));
        assertEquals("User already exists", factory.getErrorText(iq));
    }
}
