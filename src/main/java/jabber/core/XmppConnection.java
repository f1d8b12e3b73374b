package jabber.core;

import app.im.ui.Colibry;
import app.im.ui.RecordStoreHelper;
import app.im.ui.RosterList;
import app.im.xml.XmlListener;
import app.im.xml.XmlParser;
import jabber.stanza.IqStanza;
import jabber.stanza.MessageStanza;
import jabber.stanza.PresenceStanza;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Represents a Jabber XMPP connection.
 */
public class XmppConnection implements XmlListener, Runnable {

    private OutputStream outputStream;
    private InputStream inputStream;
    private StanzaDispatcher dispatcher;
    private Attribute currentStanza;
    /** Keep track if 'close' has been called */
    public boolean closed = false;
    /** Our Jabber session id. */
    public String sessionId;
    private XmlParser parser;
    // Keep track of iq:roster
    private int rosterState = 0;
    private boolean loggedIn = false;
    private boolean reconnecting = false;
    // Communications queue
    private Vector outQueue;
    private StreamConnection socket;
    long lastActivity;
    private Colibry listener = null;
    String url = null;
    String host = null;

    public synchronized void connect() {
        try {
            socket = (StreamConnection) Connector.open(url,
                    Connector.READ_WRITE);
            synchronized (socket) {
                inputStream = socket.openInputStream();
                outputStream = socket.openOutputStream();
                // Create queue and dispatcher
                outQueue = new Vector();
                dispatcher = new StanzaDispatcher();
                parser = new XmlParser(inputStream, this);
                // Keep-alive functionality ------------------------------
                lastActivity = System.currentTimeMillis();
                // Register the listener as stanza handler
                setHandler(listener);

                StringBuffer buffer = new StringBuffer(
                        "<stream:stream to=\"");
                buffer.append(host).append(
                        "\" xmlns=\"jabber:client\" "
                                + "xmlns:stream=\"http://etherx.jabber.org/streams\">");
                send(buffer.toString());
            }
        } catch (IOException e) {
            listener.onConnectionFailed();
        }
    }

    public synchronized void open(String server, int port, Colibry listener) {
        this.listener = listener;
        StringBuffer sb = new StringBuffer("socket://");
        sb.append(server).append(":").append(port);
        url = new String(sb.toString());
        host = Colibry.serverName;
        socket = null;
        closed = false;
        System.gc();
        Thread connectionThread = new Thread(this);
        connectionThread.setPriority(Thread.MIN_PRIORITY);
        connectionThread.start();
    }

    public void run() {
        if (socket == null)
            connect();
        try {
            String message;
            while (!closed) {
                if (!outQueue.isEmpty()) {
                    message = (String) outQueue.firstElement();
                    if (!message.equals("")) {
                        try {
                            synchronized (this) {
                                outputStream.write(message.getBytes());
                                outputStream.flush();
                            }
                        } catch (IOException e) {
                            listener.roster.setGroupMode(6);
                            listener.roster.updateTitle("Error Con");
                            disconnect();
                        }
                        lastActivity = System.currentTimeMillis();
                    }

                    outQueue.removeElementAt(0);
                }
                // Send a keep-alive space after two minutes of silence
                if ((System.currentTimeMillis() - lastActivity) >= 120000L) {
                    outQueue.addElement(new String(" "));
                }
                Thread.yield();
                parser.readNext();
                Thread.yield();
            } // end of while(!closed)
        } catch (Exception e) {
            // The stream broke under the reader: reported as a failed write is
            if (!closed && dispatcher != null) {
                listener.roster.setGroupMode(6);
                listener.roster.updateTitle("Error Con");
                disconnect();
            }
        }

    }

    /**
     * Disconnects from the server.
     */
    public void disconnect() {
        try {
            // Terminate dispatcher and connections
            dispatcher.onError(null);
            dispatcher.setHandler(null);
            // Unset parameters
            closed = true;
            inputStream.close();
            outputStream.close();
            socket.close();
            inputStream = null;
            outputStream = null;
            socket = null;
            parser = null;
            dispatcher = null;
            rosterState = 0;
            System.gc();
            listener.roster.setTitleUnread(false);
            int count = listener.roster.contacts.size();

            for (int i = 0; i < count; i++) {
                int s = ((RosterItem) listener.roster.contacts
                        .elementAt(i)).getSubscription();
                int status = RosterList.STATUS_OFFLINE;
                if (s == 3 || s == 1) {
                    status = RosterList.STATUS_OFFLINE;
                } else {
                    status = RosterList.STATUS_UNAVAILABLE;
                }
                ((RosterItem) listener.roster.contacts.elementAt(i))
                        .avatarIndex(status);
            }
            listener.roster.rebuildList();

        } catch (IOException e) {
        }
    }

    /**
     * Closes the Jabber stream.
     */
    public void closeStream() {
        try {
            send("</stream:stream>");
        } catch (IOException e) {
        }
    }

    // -------------------------------------------------------------

    /**
     * Sends a String over the connection.
     * 
     * @param buffer
     *            the string to send
     * @throws IOException
     *             the stream is closed
     */
    public void send(String buffer) throws IOException {
        if (socket == null)
            throw new IOException();
        outQueue.addElement(new String(Cipher.encode(buffer)));
    }

    /**
     * Sends an Attribute over this connection.
     * 
     * @param attribute
     *            the Attribute to send.
     */
    public void sendElement(Attribute attribute) throws IOException {
        send(attribute.toString());
    }

    // -------------------------------------------------------------

    /**
     * Sets an Connection handler for this connection.
     * 
     * @param handler
     *            the handler that will handle Attributes received from this
     *            connection
     */
    public void setHandler(Connection handler) {
        dispatcher.setHandler(handler);
    }

    /**
     * Retrieves the session id.
     * 
     * @return the current session ID, or null, if the connection has not yet
     *         been initialized.
     */
    public String getSessionId() {
        return sessionId;
    }

    // -------------------------------------------------------------#
    // Parser callbacks #
    // -------------------------------------------------------------#

    /**
     * Called every time an element begin tag <element> is encountered in the
     * xml stream. The result is a new Attribute is created and added as a child
     * to the Attribute on top of the stack.
     * 
     * @param elementName
     *            The name of the element
     * @param attributes
     *            The attributes associated with this element
     */
    public void onStartElement(String elementName, Hashtable attributes) {
        if (elementName.equals("stream:stream")) {
            // Retrieve Jabber session id
            sessionId = new String(attributes.get("id").toString());
            dispatcher.onStart();
        } else if (elementName.equals("message")) {
            currentStanza = new MessageStanza(currentStanza, attributes);
        } else if (elementName.equals("iq")) {
            currentStanza = new IqStanza(currentStanza, attributes);
        } else if (elementName.equals("presence")) {
            currentStanza = new PresenceStanza(currentStanza, attributes);
        } else if (elementName.equals("query")) {
            // Do Roster processing
            String value = (String) attributes.get("xmlns");
            if (value != null) {
                if (value.equals("jabber:iq:roster")) {
                    rosterState = 4;
                }
            }
            currentStanza = new Attribute(elementName, currentStanza,
                    attributes);
        } else if (elementName.equals("item") && rosterState == 4) {

            String jid = (String) attributes.get("jid");
            if (jid != null) {
                String nickname = (String) attributes.get("name");
                String subscription = (String) attributes.get("subscription");
                listener.updateRosterItem(jid, subscription,
                        nickname);
            }
        } else {
            // Default case
            currentStanza = new Attribute(elementName, currentStanza,
                    attributes);
        }
    }

    /**
     * Called every time a string delimited between two element tags is
     * encountered in the xml stream. Add this String to the Attribute at the
     * top-of-the-stack.
     * 
     * @param value
     *            the String value
     */
    public void onCharacters(String value) {
        if (currentStanza == null)
            return;
        currentStanza.setText(value);
    }

    /**
     * Called every time an end element tag is encountered in the xml stream. If
     * the Attribute on top-of-the-stack matches the end of the Attribute
     * currently on top, remove the top Attribute and add it as a child of the
     * Attribute below.
     */
    public void onEndElement(String s) {
        if (s.equals("stream:stream")) {
            listener.roster.setGroupMode(6);
            disconnect();
        }
        if (s.equals("item") && rosterState == 4) {
            return;// Don't store element in children
        }
        if (s.equals("query")) {
            if (rosterState == 4) {
                listener.roster.rebuildList();
                int count = listener.roster.contacts.size();
                try {
                    RecordStoreHelper
                            .loadContactKeys(listener);
                } catch (Exception e) {
                }
                // Queue up requests for contact status
                for (int i = 0; i < count; i++) {
                    String jid = null;
                    jid = ((RosterItem) listener.roster.contacts
                            .elementAt(i)).getBareJid();
                    try {
                        sendElement(listener.stanzaFactory
                                .createStatusRequest(jid));
                    } catch (Exception e) {
                    }
                }
            }
            rosterState = 0;
        }
        if (currentStanza == null) {
            return; // Unmatched end-element tag
        }
        Attribute parent = currentStanza.getParent();
        if (parent == null) {
            dispatcher.enqueue(currentStanza);
        } else {
            parent.addChild(currentStanza);
        }
        currentStanza = parent;
    }

    /**
     * Is this XmppConnection closed or not?
     */
    public boolean isClosed() {
        return closed;
    }

}
