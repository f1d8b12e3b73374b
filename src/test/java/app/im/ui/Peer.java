package app.im.ui;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The other side of a chat in tests: a second Jabber account on a plain socket. */
class Peer {
    final String jid;
    private final Socket socket;
    private final OutputStream out;
    private final StringBuffer received = new StringBuffer();

    private Peer(String user) throws Exception {
        jid = user + "@localhost";
        socket = new Socket("127.0.0.1", 5222);
        out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) > 0;)
                    received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
        waitFor("id=");
    }

    /** Logs in with the resource "peer" and sends initial presence. */
    static Peer login(String user, String password) throws Exception {
        Peer peer = new Peer(user);
        peer.send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user
                + "</username><password>" + password + "</password><resource>peer</resource></query></iq>");
        peer.waitFor("id='auth'");
        peer.send("<presence/>");
        return peer;
    }

    /** Creates an account by in-band registration and returns its user name. */
    static String register(String user, String password) throws Exception {
        Peer peer = new Peer(user);
        peer.send("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + user
                + "</username><password>" + password + "</password></query></iq>");
        peer.waitFor("id='reg'");
        peer.close();
        return user;
    }

    /** A new account with a unique name. */
    static String newAccount(String prefix) throws Exception {
        return register(prefix + System.nanoTime() % 100000000, "secret");
    }

    void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits until the server has sent this text; returns all received so far. */
    String waitFor(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (received.indexOf(text) == -1) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not received: " + text + "\n" + received);
            Thread.sleep(50);
        }
        return received.toString();
    }

    String received() {
        return received.toString();
    }

    void close() throws Exception {
        send("</stream:stream>");
        socket.close();
    }
}
