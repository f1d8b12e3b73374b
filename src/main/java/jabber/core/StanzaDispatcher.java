package jabber.core;

import java.util.Vector;

public class StanzaDispatcher extends Thread {
    private boolean running;
    private Connection handler;
    private Vector queue;

    /**
     * Create a StanzaDispatcher and start it up.
     */
    public StanzaDispatcher() {
        handler = null;
        queue = new Vector();
        start();// starts up the thread
    }

    /**
     * Set a connection as the handler for Attributes, exceptions and other
     * events.
     */
    public void setHandler(Connection newHandler) {
        handler = newHandler;
    }

    /**
     * Enqueue an Attribute for processing.
     */
    public void enqueue(Attribute stanza) {
        queue.addElement(stanza);
    }

    /**
     * Processes the queue & calls the handlers until stopped.
     */
    public void run() {
        running = true;
        while (running) {
            while (running && queue.size() == 0) {
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
            if (queue.size() == 0)
                break;
            Attribute stanza = (Attribute) queue.elementAt(0);
            queue.removeElementAt(0);
            if (handler != null) {
                handler.onStanza(stanza);
            }
        }
    }

    /**
     * Stops the dispatch loop.
     */
    public void stopRunning() {
        running = false;
    }

    /**
     * Notify of error in stream. Stops the dispatch loop and passes the
     * exception to the handler.
     */
    public void onError(Exception ex) {
        stopRunning();
        if (handler != null)
            handler.onConnectionError(ex);
    }

    /**
     * Notify of beginning of stream.
     */
    public void onStart() {
        if (handler != null)
            handler.sendLoginRequest();
    }

}
