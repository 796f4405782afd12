/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): one call, its SIP dialog
 * and its audio medium. makeCall sends INVITE (1 CALLING; 3 EARLY on 180; 4 CONNECTING and
 * 5 CONFIRMED on 200, answered with ACK, then one active audio medium; 6 DISCONNECTED on an error
 * answer or a BYE). An incoming call is answered or refused with answer; hangup sends BYE once
 * connected, CANCEL while an outgoing call rings, and refuses an unanswered incoming one.
 */
package org.pjsip.pjsua2;

import java.net.InetSocketAddress;

import standin.SipMessage;

import static org.pjsip.pjsua2.pjsip_inv_state.*;

public class Call {
    private final Account account;
    private int id;
    int state = PJSIP_INV_STATE_NULL;
    private int lastStatusCode, cseq;
    private boolean incoming, deleted;
    private String sipCallId = "", localUri = "", localTag = "", remoteUri = "", remoteTag = "", targetUri = "";
    private InetSocketAddress peer;
    private SipMessage invite;
    private AudioMedia media;
    private long connectedAt, endedAt;

    public Call(Account acc) {
        this(acc, -1);
    }

    /** Binds the incoming call that onIncomingCall announced with this id. */
    public Call(Account acc, int callId) {
        account = acc;
        id = callId;
        synchronized (Endpoint.LOCK) {
            SipMessage in = Endpoint.instance == null ? null : Endpoint.instance.pendingIncoming.get(callId);
            if (in != null) {
                incoming = true;
                invite = in;
                sipCallId = in.callId();
                remoteUri = SipMessage.uriOf(in.header("From"));
                remoteTag = SipMessage.tag(in.header("From"));
                localUri = SipMessage.uriOf(in.header("To"));
                localTag = SipMessage.newId();
                targetUri = in.header("Contact").isEmpty() ? remoteUri : SipMessage.uriOf(in.header("Contact"));
                peer = in.source;
                state = PJSIP_INV_STATE_INCOMING;
                Endpoint.instance.calls.put(sipCallId, this);
            }
        }
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return !deleted && state != PJSIP_INV_STATE_NULL && state != PJSIP_INV_STATE_DISCONNECTED;
    }

    public CallInfo getInfo() throws Exception {
        synchronized (Endpoint.LOCK) {
            if (deleted || state == PJSIP_INV_STATE_NULL) {
                throw new Exception("Invalid call");
            }
            CallMediaInfoVector mediaInfo = new CallMediaInfoVector();
            if (media != null) {
                mediaInfo.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
            }
            long end = endedAt > 0 ? endedAt : System.currentTimeMillis();
            return new CallInfo(state, lastStatusCode, remoteUri, new TimeVal(connectedAt > 0 ? end - connectedAt : 0), mediaInfo);
        }
    }

    public Media getMedia(long index) {
        return index == 0 ? media : null;
    }

    public AudioMedia getAudioMedia(int index) throws Exception {
        if (getMedia(index) == null) {
            throw new Exception("No active audio medium " + index);
        }
        return media;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        synchronized (Endpoint.LOCK) {
            Endpoint ep = Endpoint.get();
            if (state != PJSIP_INV_STATE_NULL) {
                throw new Exception("The call is already in use");
            }
            peer = SipMessage.address(SipMessage.parseUri(dstUri, true));
            localUri = account.idUri();
            id = ep.newCallId();
            sipCallId = SipMessage.newId();
            localTag = SipMessage.newId();
            remoteUri = targetUri = dstUri;
            invite = request("INVITE");
            for (SipHeader header : prm.getTxOption().getHeaders()) {
                invite.header(header.getHName(), header.getHValue());
            }
            ep.calls.put(sipCallId, this);
            ep.send(invite, peer);
            setState(PJSIP_INV_STATE_CALLING);
        }
    }

    public void answer(CallOpParam prm) throws Exception {
        synchronized (Endpoint.LOCK) {
            if (!incoming || state > PJSIP_INV_STATE_EARLY || deleted) {
                throw new Exception("Not an unanswered incoming call");
            }
            int code = prm.getStatusCode() == 0 ? 200 : prm.getStatusCode();
            reply(invite, code);
            if (code < 200) {
                setState(PJSIP_INV_STATE_EARLY);
            } else if (code < 300) {
                setState(PJSIP_INV_STATE_CONNECTING);
            } else {
                disconnect(code);
            }
        }
    }

    public void hangup(CallOpParam prm) throws Exception {
        synchronized (Endpoint.LOCK) {
            if (!isActive()) {
                throw new Exception("The call is not active");
            }
            if (incoming && state <= PJSIP_INV_STATE_EARLY) {
                int code = prm.getStatusCode() >= 300 ? prm.getStatusCode() : 603;
                reply(invite, code);
                disconnect(code);
            } else if (state <= PJSIP_INV_STATE_EARLY) {
                SipMessage cancel = SipMessage.request("CANCEL", targetUri);
                for (String name : new String[]{"Via", "From", "To", "Call-ID"}) {
                    cancel.header(name, invite.header(name));
                }
                Endpoint.get().send(cancel.header("CSeq", invite.cseq() + " CANCEL"), peer);
            } else {
                Endpoint.get().send(request("BYE"), peer);
            }
        }
    }

    /** Each digit goes in an INFO of its own. */
    public void sendDtmf(CallSendDtmfParam prm) throws Exception {
        synchronized (Endpoint.LOCK) {
            if (state != PJSIP_INV_STATE_CONFIRMED || deleted) {
                throw new Exception("The call is not confirmed");
            }
            // INFO is used for every digit whatever the parameter asks; pjsua2 by default sends
            // DTMF as RFC 2833 events in the RTP stream.
            for (char digit : prm.getDigits().toCharArray()) {
                SipMessage info = request("INFO").header("Content-Type", "application/dtmf-relay");
                info.body = "Signal=" + digit + "\r\nDuration=160\r\n";
                Endpoint.get().send(info, peer);
            }
        }
    }

    public void sendRequest(CallSendRequestParam prm) throws Exception {
        synchronized (Endpoint.LOCK) {
            if (!isActive()) {
                throw new Exception("The call is not active");
            }
            Endpoint.get().send(request(prm.getMethod()), peer);
        }
    }

    public void delete() {
        synchronized (Endpoint.LOCK) {
            deleted = true;
            if (Endpoint.instance != null && Endpoint.instance.calls.get(sipCallId) == this) {
                Endpoint.instance.calls.remove(sipCallId);
            }
        }
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    /** An answer or a request inside this call, from the endpoint's receiving thread. */
    void onMessage(SipMessage msg) throws Exception {
        if (msg.isRequest()) {
            switch (msg.method()) {
                case "ACK":
                    if (state == PJSIP_INV_STATE_CONNECTING) {
                        confirm();
                    }
                    break;
                case "BYE":
                    reply(msg, 200);
                    disconnect(200);
                    break;
                case "CANCEL":
                    reply(msg, 200);
                    if (incoming && state <= PJSIP_INV_STATE_EARLY) {
                        reply(invite, 487);
                        disconnect(487);
                    }
                    break;
                default:
                    // Any other request, a re-INVITE or UPDATE among them, gets a bare 200 that
                    // leaves the call unchanged; pjsua2 handles re-INVITEs and UPDATEs as session
                    // refreshes or media changes.
                    reply(msg, 200);
            }
            return;
        }
        int code = msg.code();
        if ("BYE".equals(msg.method()) && code >= 200) {
            disconnect(code);
        }
        if (!"INVITE".equals(msg.method()) || state == PJSIP_INV_STATE_DISCONNECTED) {
            return;
        }
        if (code < 200) {
            if (code > 100 && state == PJSIP_INV_STATE_CALLING) {
                setState(PJSIP_INV_STATE_EARLY);
            }
            return;
        }
        remoteTag = SipMessage.tag(msg.header("To"));
        Endpoint.get().send(request("ACK"), peer);
        if (code >= 300) {
            disconnect(code);
        } else if (state < PJSIP_INV_STATE_CONNECTING) {
            lastStatusCode = code;
            setState(PJSIP_INV_STATE_CONNECTING);
            confirm();
        }
    }

    private SipMessage request(String method) throws Exception {
        Endpoint ep = Endpoint.get();
        int number = "ACK".equals(method) ? invite.cseq() : ++cseq;
        return SipMessage.request(method, targetUri)
                .header("Via", ep.via())
                .header("From", "<" + localUri + ">;tag=" + localTag)
                .header("To", "<" + remoteUri + ">" + (remoteTag.isEmpty() ? "" : ";tag=" + remoteTag))
                .header("Call-ID", sipCallId)
                .header("CSeq", number + " " + method)
                .header("Contact", ep.contact(account.user()));
    }

    private void reply(SipMessage req, int code) throws Exception {
        SipMessage res = req.response(code, reason(code)).toTag(localTag);
        if ("INVITE".equals(req.method()) && code < 300) {
            res.header("Contact", Endpoint.get().contact(account.user()));
        }
        Endpoint.get().send(res, req.source);
    }

    private static String reason(int code) {
        switch (code) {
            case 180: return "Ringing";
            case 200: return "OK";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 603: return "Decline";
            default: return code < 300 ? "OK" : "Error";
        }
    }

    private void setState(int newState) {
        state = newState;
        // The param carries no SIP event, while pjsua2 fills its e with the event that caused the
        // change.
        onCallState(new OnCallStateParam());
    }

    private void confirm() {
        connectedAt = System.currentTimeMillis();
        // The port carries no sound and no SDP offer or answer was exchanged; in pjsua2 the active
        // audio medium comes out of SDP negotiation and streams RTP to the peer.
        media = new AudioMedia();
        setState(PJSIP_INV_STATE_CONFIRMED);
        onCallMediaState(new OnCallMediaStateParam());
    }

    private void disconnect(int code) throws Exception {
        if (state == PJSIP_INV_STATE_DISCONNECTED) {
            return;
        }
        lastStatusCode = code;
        endedAt = System.currentTimeMillis();
        if (media != null) {
            Endpoint.get().audDevManager().getCaptureDevMedia().stopTransmit(media);
            media = null;
        }
        Endpoint.get().calls.remove(sipCallId);
        setState(PJSIP_INV_STATE_DISCONNECTED);
    }
}
