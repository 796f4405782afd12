/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): a SIP account. create and
 * modify with a registrar send REGISTER (answering a digest challenge with the AuthCredInfo's user
 * and password); the registrar's code and reason come back through onRegState. A config without a
 * registrar registers nothing. delete ends a live registration with REGISTER and Expires: 0. A URI
 * that is not "sip:user@host[:port]" ("sip:host[:port]" for the registrar) is refused with an
 * exception.
 */
package org.pjsip.pjsua2;

import java.net.InetSocketAddress;

import standin.SipMessage;

public class Account {
    private AccountConfig config;
    private InetSocketAddress registrar;
    private String regCallId = "", fromTag = "";
    private int regCseq;
    private boolean challenged, registered, deleting;

    public void create(AccountConfig cfg) throws Exception {
        apply(cfg);
    }

    public void modify(AccountConfig cfg) throws Exception {
        apply(cfg);
    }

    private void apply(AccountConfig cfg) throws Exception {
        synchronized (Endpoint.LOCK) {
            Endpoint ep = Endpoint.get();
            SipMessage.parseUri(cfg.getIdUri(), true);
            String registrarUri = cfg.getRegConfig().getRegistrarUri();
            String[] registrarParts = registrarUri == null || registrarUri.isEmpty() ? null : SipMessage.parseUri(registrarUri, false);
            config = cfg;
            if (!ep.accounts.contains(this)) {
                ep.accounts.add(this);
            }
            ep.registrations.remove(regCallId);
            if (registrarParts != null) {
                registrar = SipMessage.address(registrarParts);
                regCallId = SipMessage.newId();
                fromTag = SipMessage.newId();
                challenged = false;
                ep.registrations.put(regCallId, this);
                sendRegister(null);
            }
        }
    }

    private void sendRegister(String authorization) throws Exception {
        Endpoint ep = Endpoint.get();
        // Expires is fixed at 300 (0 when deleting) whatever timeout the AccountRegConfig holds,
        // and nothing sends REGISTER again before it runs out; pjsua2 registers for the configured
        // timeoutSec and refreshes the registration itself.
        SipMessage register = SipMessage.request("REGISTER", config.getRegConfig().getRegistrarUri())
                .header("Via", ep.via())
                .header("From", "<" + config.getIdUri() + ">;tag=" + fromTag)
                .header("To", "<" + config.getIdUri() + ">")
                .header("Call-ID", regCallId)
                .header("CSeq", ++regCseq + " REGISTER")
                .header("Contact", ep.contact(user()))
                .header("Expires", deleting ? 0 : 300);
        if (authorization != null) {
            register.header("Authorization", authorization);
        }
        ep.send(register, registrar);
    }

    void onRegisterResponse(SipMessage res) throws Exception {
        if (res.code() < 200) {
            return;
        }
        if (res.code() == 401 && !challenged && !config.getSipConfig().getAuthCreds().isEmpty()) {
            challenged = true;
            // Only the first credential is used, and its realm is not matched against the
            // challenge; pjsua2 picks the credential whose realm fits the one the registrar asks
            // for.
            AuthCredInfo cred = config.getSipConfig().getAuthCreds().get(0);
            String challenge = res.header("WWW-Authenticate");
            String realm = SipMessage.param(challenge, "realm"), nonce = SipMessage.param(challenge, "nonce");
            String uri = config.getRegConfig().getRegistrarUri();
            String response = SipMessage.digest(cred.getUsername(), realm, cred.getData(), nonce, "REGISTER", uri);
            sendRegister("Digest username=\"" + cred.getUsername() + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                    + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5");
            return;
        }
        challenged = false;
        if (deleting) {
            Endpoint.get().registrations.remove(regCallId);
            return;
        }
        String expires = res.header("Expires");
        long expiresSeconds = res.code() == 200 && !expires.isEmpty() ? Long.parseLong(expires) : 0;
        registered = expiresSeconds > 0;
        // A failed registration is reported once and never tried again; pjsua2 retries after the
        // account's retry interval.
        onRegState(new OnRegStateParam(res.code(), res.reason(), expiresSeconds));
    }

    String user() {
        return config == null ? "" : SipMessage.userOf(config.getIdUri());
    }

    String idUri() throws Exception {
        if (config == null) {
            throw new Exception("Account is not created");
        }
        return config.getIdUri();
    }

    public void delete() {
        synchronized (Endpoint.LOCK) {
            if (Endpoint.instance != null) {
                Endpoint.instance.accounts.remove(this);
                if (registered) {
                    deleting = true;
                    try {
                        sendRegister(null);
                        return;
                    } catch (Exception e) {
                        Endpoint.instance.log("Unregistering failed: " + e);
                    }
                }
                Endpoint.instance.registrations.remove(regCallId);
            }
        }
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }
}
