package jabber.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One XML element of the stream: tag, attributes, text and child elements. Stanza subclasses
 * name their tag through getTagName().
 */
public class Attribute {
    protected String tagName;
    protected Hashtable attributes;
    protected Attribute parent;
    protected String text;
    public Vector children;

    public Attribute(String tag, Attribute parent, Hashtable attributes) {
        this.tagName = tag;
        this.parent = parent;
        this.attributes = attributes == null ? new Hashtable() : attributes;
    }

    public Attribute(Attribute parent, Hashtable attributes) {
        this(null, parent, attributes);
    }

    public Attribute() {
        this(null, null, null);
    }

    public String getTagName() {
        return tagName;
    }

    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    /** A null value removes the attribute. */
    public void setAttribute(String name, String value) {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    public Vector getChildren() {
        return children;
    }

    public void addChild(Attribute child) {
        if (children == null)
            children = new Vector();
        children.addElement(child);
    }

    public Attribute getParent() {
        return parent;
    }

    /** The element's text, or an empty string when it has none. */
    public String getText() {
        return text == null ? "" : text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The element as XML text; attribute values and text are escaped. */
    public String toString() {
        StringBuffer sb = new StringBuffer("<").append(getTagName());
        for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            sb.append(' ').append(name).append("=\"")
                    .append(Cipher.escape((String) attributes.get(name))).append('"');
        }
        if (text == null && children == null)
            return sb.append("/>").toString();
        sb.append('>');
        if (text != null)
            sb.append(Cipher.escape(text));
        for (int i = 0; children != null && i < children.size(); i++)
            sb.append(children.elementAt(i).toString());
        return sb.append("</").append(getTagName()).append('>').toString();
    }
}
