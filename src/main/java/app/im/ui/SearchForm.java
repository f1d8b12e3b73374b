package app.im.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import jabber.core.Attribute;
import jabber.core.Cipher;
import jabber.stanza.IqStanza;

/**
 * Search form for ICQ contacts through the gateway.
 */
public class SearchForm
extends Form {
    /**
     * This order must match the text fields appended in the constructor, because buildSearchQuery
     * pairs them by index.
     */
    private String[] fieldNames = new String[]{"username", "email", "nick", "first", "last", "age_min", "age_max", "city", "sex", "online"};

    public SearchForm(String string) {
        super("Search");
        // 2 is TextField.NUMERIC, allowing digits only.
        this.append(new TextField("UIN ", "", 50, 2));
        this.append(new TextField("Email ", "", 50, 0));
        this.append(new TextField("Nick ", "", 50, 0));
        this.append(new TextField("First ", "", 50, 0));
        this.append(new TextField("Last ", "", 50, 0));
        this.append(new TextField("Age Min ", "", 10, 2));
        this.append(new TextField("Age Max ", "", 10, 2));
        this.append(new TextField("City ", "", 256, 0));
        this.append(new TextField("Sex ", "", 7, 0));
        this.append(new TextField("Online ", "", 7, 0));
    }

    /**
     * Builds a jabber:iq:search set addressed to "icq." plus iD, e.g. "jabber.org" gives
     * "icq.jabber.org". The id is always "1010", and non-empty values pass through Cipher.encode.
     */
    public IqStanza buildSearchQuery(String iD) {
        IqStanza iqStanza = new IqStanza(null, null);
        Attribute attribute = new Attribute("query", iqStanza, null);
        iqStanza.setAttribute("id", "1010");
        iqStanza.setAttribute("type", "set");
        iqStanza.setAttribute("to", new StringBuffer().append("icq.").append(iD).toString());
        attribute.setAttribute("xmlns", "jabber:iq:search");
        // Covers exactly the ten items. Adding a field means changing fieldNames, the constructor
        // and this bound together.
        for (int i = 0; i <= 9; ++i) {
            Attribute attribute2 = new Attribute(this.fieldNames[i], null, null);
            // empty fields are left out of the query
            if ("".equals(((TextField)this.get(i)).getString())) continue;
            attribute2.setText(Cipher.encode(((TextField)this.get(i)).getString()));
            attribute.addChild(attribute2);
        }
        iqStanza.addChild(attribute);
        return iqStanza;
    }
}
