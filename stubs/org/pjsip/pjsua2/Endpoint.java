/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): the SIP endpoint. One UDP
 * socket on a free loopback port and one receiving thread that hands answers and requests to their
 * accounts and calls: plain SIP text, no SDP, RTP, retransmissions or transaction layer. What it
 * sends and receives goes, as log entries, to the LogWriter of the LogConfig.
 */
package org.pjsip.pjsua2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.SipMessage;

public class Endpoint {
    /** One lock for all SIP state; callbacks run while it is held, as pjsua runs them under its own. */
    static final Object LOCK = new Object();
    static Endpoint instance;

    private final AudDevManager audDevManager = new AudDevManager();
    private DatagramSocket socket;
    private LogWriter logWriter;
    private int nextCallId = 0;
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Account> registrations = new HashMap<>();
    final Map<String, Call> calls = new HashMap<>();
    final Map<Integer, SipMessage> pendingIncoming = new HashMap<>();

    static Endpoint get() throws Exception {
        if (instance == null || instance.socket == null) {
            throw new Exception("pjsua is not started");
        }
        return instance;
    }

    public void libCreate() throws Exception {
        instance = this;
    }

    public void libInit(EpConfig epConfig) throws Exception {
        logWriter = epConfig.getLogConfig().getWriter();
    }

    public void transportCreate(int type, TransportConfig config) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        log("UDP transport bound to " + address());
    }

    public void libStart() throws Exception {
        Thread receiver = new Thread(this::receive, "pjsua-worker");
        receiver.setDaemon(true);
        receiver.start();
    }

    public void libDestroy() throws Exception {
        if (socket != null) {
            socket.close();
        }
        instance = null;
    }

    public void delete() {
    }

    /** The stand-in is plain Java: every thread may use it once the library is started. */
    public boolean libIsThreadRegistered() {
        return socket != null;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    String contact(String user) {
        return "<sip:" + (user.isEmpty() ? "" : user + "@") + address() + ">";
    }

    String via() {
        return "SIP/2.0/UDP " + address() + ";branch=z9hG4bK" + SipMessage.newId();
    }

    int newCallId() {
        return nextCallId++;
    }

    void send(SipMessage msg, InetSocketAddress to) throws IOException {
        log("TX to " + to.getHostString() + ":" + to.getPort() + "\n" + msg);
        msg.send(socket, to);
    }

    void log(String msg) {
        if (logWriter != null) {
            logWriter.write(new LogEntry(4, msg));
        }
    }

    private void receive() {
        DatagramSocket own = socket;
        while (!own.isClosed()) {
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            try {
                own.receive(packet);
                SipMessage msg = SipMessage.parse(packet);
                synchronized (LOCK) {
                    log("RX from " + msg.source.getHostString() + ":" + msg.source.getPort() + "\n" + msg);
                    dispatch(msg);
                }
            } catch (Exception e) {
                if (!own.isClosed()) {
                    log("Error handling a message: " + e);
                }
            }
        }
    }

    private void dispatch(SipMessage msg) throws Exception {
        Account account = registrations.get(msg.callId());
        Call call = calls.get(msg.callId());
        if (account != null && !msg.isRequest()) {
            account.onRegisterResponse(msg);
        } else if (call != null) {
            call.onMessage(msg);
        } else if ("INVITE".equals(msg.method()) && msg.isRequest()) {
            incoming(msg);
        } else if (msg.isRequest() && !"ACK".equals(msg.method())) {
            send(msg.response(481, "Call/Transaction Does Not Exist"), msg.source);
        }
    }

    /** A new INVITE: the account it is for gets onIncomingCall, then its call state 2 INCOMING. */
    private void incoming(SipMessage invite) throws Exception {
        String user = SipMessage.userOf(invite.requestUri());
        Account target = null;
        for (Account account : accounts) {
            if (account.user().equals(user)) {
                target = account;
            }
        }
        if (target == null) {
            send(invite.response(404, "Not Found").toTag(SipMessage.newId()), invite.source);
            return;
        }
        int id = newCallId();
        pendingIncoming.put(id, invite);
        target.onIncomingCall(new OnIncomingCallParam(id));
        pendingIncoming.remove(id);
        Call call = calls.get(invite.callId());
        if (call != null && call.state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            call.onCallState(new OnCallStateParam());
        }
    }
}
