/*
 * An iq stanza element built from a parent and an attribute table, whose tag name is "iq".
 */
package jabber.stanza;

import jabber.core.Attribute;

import java.util.Hashtable;

public class IqStanza extends Attribute
{
    public IqStanza (Attribute parent, Hashtable attr)
    {
		super(parent, attr);
    }

    public String getTagName()
    {
       return "iq";
    }
}
