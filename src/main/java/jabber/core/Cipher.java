package jabber.core;

/**
 * Text coding for the wire. encode makes any text ASCII by turning every character above 127 into
 * a character reference, so a string's length is also its byte count; escape escapes the XML
 * specials so the text can stand inside an element. XmlParser decodes both.
 */
public class Cipher {

    public static String encode(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > 127)
                sb.append("&#").append((int) c).append(';');
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /** A '&' that starts a character reference made by encode stays as it is. */
    public static String escape(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && !text.startsWith("&#", i))
                sb.append("&amp;");
            else if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else if (c == '"')
                sb.append("&quot;");
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
