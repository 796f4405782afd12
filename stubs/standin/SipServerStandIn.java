/*
 * Stand-in for the call centre's SIP server, which cannot be had here: a small working registrar
 * and PBX on loopback UDP, its users, passwords and the numbers it answers in
 * sip-server.properties beside this file. REGISTER is challenged (digest) and answered 200 for a
 * known user with the right password (the contact is kept), 403 otherwise. An INVITE to "9" + a
 * number it answers rings (180) and is answered (200), one to a number that only rings stays
 * ringing until CANCEL (487); other numbers get 404. BYE, INFO and
 * OPTIONS get 200, and what they carried is logged. It can also call a registered user.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SipServerStandIn implements Closeable {
    private static final String REALM = "standin";
    /** A PBX takes a moment to route a call, and a while to answer it. */
    private static final long ROUTE_MILLIS = 30, RING_MILLIS = 200;

    private final Properties data = new Properties();
    private final DatagramSocket socket;
    private final String nonce = SipMessage.newId();
    private final Map<String, InetSocketAddress> contacts = new ConcurrentHashMap<>();
    private final Map<String, SipMessage> ringing = new ConcurrentHashMap<>();
    private final Map<String, SipMessage> placed = new ConcurrentHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    /** Starts on a free loopback port. */
    public SipServerStandIn() throws IOException {
        try (InputStream in = SipServerStandIn.class.getResourceAsStream("sip-server.properties")) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread receiver = new Thread(this::receive, "sip-server-stand-in");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** The SIP domain to give the code: this server's host and port. */
    public String getDomain() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    /** One line for each request handled: method, whom it is for, and what it carried. */
    public List<String> getLog() {
        return log;
    }

    public boolean isRegistered(String user) {
        return contacts.containsKey(user);
    }

    /** Calls a registered user from "9" + callerNumber; returns the Call-ID. */
    public String call(String user, String callerNumber) throws IOException {
        InetSocketAddress contact = contacts.get(user);
        if (contact == null) {
            throw new IllegalStateException(user + " is not registered");
        }
        String callId = SipMessage.newId(), caller = "sip:9" + callerNumber + "@" + getDomain();
        SipMessage invite = SipMessage.request("INVITE", "sip:" + user + "@" + contact.getHostString() + ":" + contact.getPort())
                .header("Via", "SIP/2.0/UDP " + getDomain() + ";branch=z9hG4bK" + SipMessage.newId())
                .header("From", "<" + caller + ">;tag=" + SipMessage.newId())
                .header("To", "<sip:" + user + "@" + getDomain() + ">")
                .header("Call-ID", callId)
                .header("CSeq", "1 INVITE")
                .header("Contact", "<" + caller + ">");
        placed.put(callId, invite);
        invite.send(socket, contact);
        return callId;
    }

    @Override
    public void close() {
        socket.close();
        timer.shutdownNow();
    }

    private void receive() {
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            try {
                socket.receive(packet);
                handle(SipMessage.parse(packet));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    log.add("error " + e);
                }
            }
        }
    }

    private void handle(SipMessage msg) throws Exception {
        if (!msg.isRequest()) {
            answerToPlacedCall(msg);
            return;
        }
        String to = SipMessage.userOf(SipMessage.uriOf(msg.header("To")));
        switch (msg.method()) {
            case "REGISTER":
                register(msg, to);
                break;
            case "INVITE":
                invite(msg);
                break;
            // ACK is taken without any check, and a 200 to an INVITE is never resent while waiting
            // for one.
            case "ACK":
                break;
            case "CANCEL":
                reply(msg, 200, "OK", "");
                SipMessage invite = ringing.remove(msg.callId());
                if (invite != null) {
                    reply(invite, 487, "Request Terminated", "");
                }
                log.add("CANCEL " + to);
                break;
            case "INFO":
                reply(msg, 200, "OK", "");
                log.add("INFO " + to + " " + msg.body.split("\r\n")[0]);
                break;
            case "BYE":
            case "OPTIONS":
                reply(msg, 200, "OK", "");
                log.add(msg.method() + " " + to);
                break;
            // This 405 carries no Allow header, which SIP requires on that response.
            default:
                reply(msg, 405, "Method Not Allowed", "");
        }
    }

    private void register(SipMessage msg, String user) throws Exception {
        String password = data.getProperty("user." + user);
        String auth = msg.header("Authorization");
        if (password != null && auth.isEmpty()) {
            SipMessage challenge = msg.response(401, "Unauthorized").toTag(SipMessage.newId());
            challenge.header("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5").send(socket, msg.source);
            return;
        }
        String expected = password == null ? null : SipMessage.digest(user, REALM, password, nonce, "REGISTER", SipMessage.param(auth, "uri"));
        if (expected == null || !user.equals(SipMessage.param(auth, "username")) || !nonce.equals(SipMessage.param(auth, "nonce"))
                || !expected.equals(SipMessage.param(auth, "response"))) {
            reply(msg, 403, "Forbidden", "");
            log.add("REGISTER " + user + " 403");
            return;
        }
        // Only the Expires header counts, with 300 when it is absent. An expires parameter on the
        // Contact is ignored. A binding stays until a REGISTER with Expires 0 removes it, unlike a
        // SIP registrar, which drops bindings once they expire.
        String expires = msg.header("Expires").isEmpty() ? "300" : msg.header("Expires");
        if ("0".equals(expires)) {
            contacts.remove(user);
        } else {
            contacts.put(user, SipMessage.address(SipMessage.parseUri(SipMessage.uriOf(msg.header("Contact")), false)));
        }
        SipMessage ok = msg.response(200, "OK").toTag(SipMessage.newId());
        ok.header("Contact", msg.header("Contact") + ";expires=" + expires).header("Expires", expires).send(socket, msg.source);
        log.add("REGISTER " + user + " 200");
    }

    private void invite(SipMessage msg) throws Exception {
        String dialled = SipMessage.userOf(msg.requestUri());
        log.add("INVITE " + dialled + " ServiceParameters: " + msg.header("ServiceParameters"));
        Thread.sleep(ROUTE_MILLIS);
        String number = dialled.startsWith("9") ? dialled.substring(1) : "";
        if (!data.containsKey("answer." + number) && !data.containsKey("ring." + number)) {
            reply(msg, 404, "Not Found", SipMessage.newId());
            return;
        }
        String tag = SipMessage.newId();
        reply(msg, 180, "Ringing", tag);
        ringing.put(msg.callId(), msg);
        if (!data.containsKey("answer." + number)) {
            return;
        }
        timer.schedule(() -> {
            if (ringing.remove(msg.callId()) != null) {
                try {
                    SipMessage ok = msg.response(200, "OK").toTag(tag);
                    ok.header("Contact", "<sip:" + dialled + "@" + getDomain() + ">").send(socket, msg.source);
                } catch (IOException e) {
                    log.add("error " + e);
                }
            }
        }, RING_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void answerToPlacedCall(SipMessage res) throws IOException {
        SipMessage invite = placed.get(res.callId());
        if (invite == null || !"INVITE".equals(res.method()) || res.code() < 200) {
            return;
        }
        SipMessage ack = SipMessage.request("ACK", invite.requestUri());
        for (String name : new String[]{"Via", "From", "Call-ID"}) {
            ack.header(name, invite.header(name));
        }
        ack.header("To", res.header("To")).header("CSeq", "1 ACK").send(socket, res.source);
        log.add("call to " + SipMessage.userOf(invite.requestUri()) + " answered " + res.code());
        if (res.code() >= 300) {
            placed.remove(res.callId());
        }
    }

    /**
     * Each response is sent once over UDP, and so is the INVITE in call. Unlike SIP's transaction
     * layer, nothing is retransmitted, so a lost datagram is not recovered.
     */
    private void reply(SipMessage req, int code, String reason, String tag) throws IOException {
        SipMessage res = req.response(code, reason);
        if (!tag.isEmpty()) {
            res.toTag(tag);
        }
        res.send(socket, req.source);
    }
}
