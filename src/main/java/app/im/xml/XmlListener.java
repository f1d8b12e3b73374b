package app.im.xml;

import java.util.Hashtable;

/** Receives the parts of an XML stream as XmlParser finds them. */
public interface XmlListener {
    void onStartElement(String elementName, Hashtable attributes);

    void onCharacters(String value);

    void onEndElement(String elementName);
}
