/*
 * A presence stanza element, either parsed with a parent and an attribute table or created empty
 * for sending, whose tag name is "presence".
 */
package jabber.stanza;

import jabber.core.Attribute;

import java.util.Hashtable;

public class PresenceStanza extends Attribute
{
    public PresenceStanza(Attribute parent, Hashtable attr)
    {
        super(parent, attr);
    }

    public PresenceStanza()
    {
        // Delegates with no parent and no attributes.
        this(null, null);
    }

    public String getTagName()
    {
        return "presence";
    }
}
