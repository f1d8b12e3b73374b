/*
 * Offers a search form of ten text fields and converts the filled ones into a jabber:iq:search set
 * request. buildSearchQuery pairs form item i with fieldNames[i], so the order of the
 * constructor's appends must match the order of that array.
 */
package app.im.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import jabber.core.Attribute;
import jabber.core.Cipher;
import jabber.stanza.IqStanza;

public class SearchForm
extends Form {
    /**
     * Names sent in the query, in the same order as the fields the constructor appends; "username"
     * pairs with the UIN field.
     */
    private String[] fieldNames = new String[]{"username", "email", "nick", "first", "last", "age_min", "age_max", "city", "sex", "online"};

    public SearchForm(String title) {
        // The title argument is unused; the form is always titled "Search".
        super("Search");
        this.append(new TextField("UIN ", "", 50, TextField.NUMERIC));
        this.append(new TextField("Email ", "", 50, TextField.ANY));
        this.append(new TextField("Nick ", "", 50, TextField.ANY));
        this.append(new TextField("First ", "", 50, TextField.ANY));
        this.append(new TextField("Last ", "", 50, TextField.ANY));
        this.append(new TextField("Age Min ", "", 10, TextField.NUMERIC));
        this.append(new TextField("Age Max ", "", 10, TextField.NUMERIC));
        this.append(new TextField("City ", "", 256, TextField.ANY));
        this.append(new TextField("Sex ", "", 7, TextField.ANY));
        this.append(new TextField("Online ", "", 7, TextField.ANY));
    }

    /**
     * Builds a jabber:iq:search set addressed to "icq." plus server, e.g. "jabber.org" gives
     * "icq.jabber.org". The id is always "1010", and non-empty values pass through Cipher.encode.
     */
    public IqStanza buildSearchQuery(String server) {
        IqStanza iqStanza = new IqStanza(null, null);
        Attribute query = new Attribute("query", iqStanza, null);
        iqStanza.setAttribute("id", "1010");
        iqStanza.setAttribute("type", "set");
        iqStanza.setAttribute("to", new StringBuffer().append("icq.").append(server).toString());
        query.setAttribute("xmlns", "jabber:iq:search");
        // Reads items 0 to 9 by position and casts each to TextField, so inserting any other item
        // before them breaks the pairing or throws ClassCastException.
        for (int i = 0; i <= 9; ++i) {
            Attribute field = new Attribute(this.fieldNames[i], null, null);
            // empty fields are left out of the query
            if ("".equals(((TextField)this.get(i)).getString())) continue;
            field.setText(Cipher.encode(((TextField)this.get(i)).getString()));
            query.addChild(field);
        }
        iqStanza.addChild(query);
        return iqStanza;
    }
}
