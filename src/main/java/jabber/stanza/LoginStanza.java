/*
 * Builds a jabber:iq:auth set request as text at construction and returns it from toString. Each
 * given value is escaped, and any null field is left out.
 */
package jabber.stanza;

import jabber.core.Attribute;
import jabber.core.Cipher;

/**
 * Builds a jabber:iq:auth login request.
 */
public class LoginStanza extends Attribute {
	private String xml;

	public LoginStanza (String username, String password, String resource) {
	  // Every login request built here carries the same id, 1000.
	  StringBuffer sb = new StringBuffer("<iq id=\"1000\" type=\"set\">");
      sb.append("<query xmlns=\"jabber:iq:auth\">");

      if (username != null) {
        sb.append("<username>");
        sb.append(Cipher.escape(username));
        sb.append("</username>");
      }
      if (password != null) {
        // The password goes into a digest element exactly as passed in, only escaped. No hashing
        // is done at this point.
        sb.append("<digest>");
        sb.append(Cipher.escape(password));
        sb.append("</digest>");
      }
      if (resource != null) {
        sb.append("<resource>");
        sb.append(Cipher.escape(resource));
        sb.append("</resource>");
      }
      sb.append("</query></iq>");

      xml=sb.toString();
	}

	public String toString() {
      return xml;
	}

	public String getStartTag() {
	  return "<login>";
	}

	public String getEndTag() {
	  return "</login>";
	}
}
