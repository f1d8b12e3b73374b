package jabber.core;

/** Receives what a connection's StanzaDispatcher delivers. */
public interface Connection {
    /** A complete stanza arrived. */
    void onStanza(Attribute stanza);

    /** The stream failed or ended; ex may be null. */
    void onConnectionError(Exception ex);

    /** The server opened its stream, so the session id is known: time to log in. */
    void sendLoginRequest();
}
