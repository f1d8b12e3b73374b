/*
 * Turns a byte stream into listener events without blocking. readNext appends whatever bytes are
 * waiting to the pending buffer, which is kept between calls. It then scans from the start: each
 * complete tag goes to tag(), which reports end, start or self-closing elements with their
 * attributes, and each text run goes to onCharacters after decodeString. The scan stops at the
 * first unfinished piece, and those bytes are kept for the next call. Because the state is carried
 * over this way, calls must come one after another on the same stream, never in parallel.
 */
package app.im.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Incremental parser for an endless XML stream in UTF-8. Each readNext() takes only the bytes
 * already waiting, so it never blocks, and hands every complete tag and text run to the listener;
 * an unfinished one waits for the bytes that complete it.
 */
public class XmlParser {
    private InputStream in;
    private XmlListener listener;
    /**
     * Holds the raw bytes left unconsumed by earlier calls, so a tag or a multi-byte UTF-8
     * character split across reads is decoded only once it is whole.
     */
    private ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public XmlParser(InputStream in, XmlListener listener) {
        this.in = in;
        this.listener = listener;
    }

    public void readNext() throws IOException {
        // available() counts the bytes that can be read without blocking; when it is zero the call
        // returns at once.
        int available = in.available();
        if (available <= 0)
            return;
        byte[] buffer = new byte[available];
        // Only the count that read reports is appended, because read may deliver fewer bytes than
        // available promised.
        pending.write(buffer, 0, in.read(buffer));
        // The scan runs over the kept tail plus the new bytes, starting from the beginning each
        // time.
        byte[] data = pending.toByteArray();
        int start = 0;
        while (start < data.length) {
            int end;
            if (data[start] == '<') {
                end = tagEnd(data, start);
                // There is no closing '>' yet, so the loop stops and the bytes from start on are
                // kept.
                if (end == -1)
                    break;
                // Passes only the bytes between '<' and '>'. For "<a x='1'>" at index 0, end is 8,
                // so tag receives "a x='1'".
                tag(new String(data, start + 1, end - start - 1, "UTF-8"));
                end++;
            } else {
                end = start;
                while (end < data.length && data[end] != '<')
                    end++;
                // A text run counts as complete only once the next '<' has arrived, so text at the
                // end of the buffer waits for more bytes.
                if (end == data.length)
                    break;
                listener.onCharacters(decodeString(new String(data, start, end - start, "UTF-8")));
            }
            start = end;
        }
        // Everything before start was consumed, so only data[start..] is kept.
        pending.reset();
        pending.write(data, start, data.length - start);
    }

    /** Index of the '>' that closes the tag at start, skipping quoted values; -1 if not here yet. */
    private static int tagEnd(byte[] data, int start) {
        // Holds the opening quote byte while inside an attribute value, so a '>' inside quotes
        // does not end the tag.
        byte quote = 0;
        for (int i = start + 1; i < data.length; i++) {
            if (quote != 0) {
                if (data[i] == quote)
                    quote = 0;
            } else if (data[i] == '"' || data[i] == '\'')
                quote = data[i];
            else if (data[i] == '>')
                return i;
        }
        return -1;
    }

    private void tag(String tag) {
        // Declarations such as "<?xml ...?>" and tags starting with '!' produce no events.
        if (tag.startsWith("?") || tag.startsWith("!"))
            return;
        if (tag.startsWith("/")) {
            listener.onEndElement(tag.substring(1).trim());
            return;
        }
        // A self-closing tag such as "<x/>" produces a start event followed at once by an end
        // event.
        boolean empty = tag.endsWith("/");
        if (empty)
            tag = tag.substring(0, tag.length() - 1);
        int i = 0;
        // The element name runs up to the first space or control character.
        while (i < tag.length() && tag.charAt(i) > ' ')
            i++;
        String name = tag.substring(0, i);
        Hashtable attributes = new Hashtable();
        while (true) {
            // Each pass reads one name=value pair. For "a x='1' y=\"2\"": i=1, eq=3, open=4,
            // close=6, so x maps to "1" and i becomes 7; the next pass finds y.
            int eq = tag.indexOf('=', i);
            if (eq == -1)
                break;
            int open = eq + 1;
            while (tag.charAt(open) <= ' ')
                open++;
            // The value ends at the next occurrence of the same quote character it opened with.
            int close = tag.indexOf(tag.charAt(open), open + 1);
            attributes.put(tag.substring(i, eq).trim(), decodeString(tag.substring(open + 1, close)));
            i = close + 1;
        }
        listener.onStartElement(name, attributes);
        if (empty)
            listener.onEndElement(name);
    }

    /** Replaces the five predefined entities and decimal or hex character references. */
    public static String decodeString(String text) {
        // When there is no '&', the same string is returned unchanged; a null input returns null.
        if (text == null || text.indexOf('&') == -1)
            return text;
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int semicolon = text.indexOf(';', i);
            if (c != '&' || semicolon == -1) {
                sb.append(c);
                continue;
            }
            String entity = text.substring(i + 1, semicolon);
            String value = null;
            if (entity.equals("amp"))
                value = "&";
            else if (entity.equals("lt"))
                value = "<";
            else if (entity.equals("gt"))
                value = ">";
            else if (entity.equals("quot"))
                value = "\"";
            else if (entity.equals("apos"))
                value = "'";
            else if (entity.startsWith("#")) {
                try {
                    // "#x41" is read as hex 0x41 and "#65" as decimal 65; both give "A".
                    value = entity.startsWith("#x") ? String.valueOf((char) Integer.parseInt(entity.substring(2), 16))
                            : String.valueOf((char) Integer.parseInt(entity.substring(1)));
                } catch (NumberFormatException e) {
                }
            }
            // When the entity is unknown or its number is malformed, the '&' is kept as it is and
            // scanning goes on from the next character.
            if (value == null) {
                sb.append(c);
            } else {
                sb.append(value);
                // Jumps to the ';' so that the loop's i++ continues after the entity.
                i = semicolon;
            }
        }
        return sb.toString();
    }
}
