package app;

import static app.Waits.await;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;

import app.pjsip.core.PJSipCall;
import app.pjsip.core.SipAccount;
import app.pjsip.core.SipEngine;
import standin.SipServerStandIn;

/** A call placed through the SDK against the SIP server stand-in, as PjsipMainActivity places it. */
public final class LiveCall {
    private static SipServerStandIn server;

    private LiveCall() {
    }

    public static synchronized SipServerStandIn server() throws IOException {
        if (server == null) {
            server = new SipServerStandIn();
        }
        return server;
    }

    public static boolean logged(String line) {
        return server.getLog().stream().anyMatch(l -> l.startsWith(line));
    }

    /** Registers 1001 and calls the number; a number the server answers is awaited until connected. */
    public static PJSipCall dial(String number) throws Exception {
        SipEngine engine = SipEngine.getInstance();
        SipAccount account = engine.createAccount("1001", "pass1001", server().getDomain());
        engine.registerAccount(account);
        await("registration", () -> account.getRegState() == 2);
        PJSipCall call = account.makeCall(number);
        assertNotNull(call);
        if (!number.startsWith("4")) {
            await("connected", () -> call.getPhoneMode() == 3);
        }
        return call;
    }

    /** Ends the current call and drops the account. */
    public static void end() throws InterruptedException {
        SipAccount account = SipEngine.getInstance().getAccountInfo();
        if (account != null) {
            PJSipCall call = account.getCurrentCall();
            if (call != null && account.hangupCurrentCall()) {
                await("the call to end", () -> call.getPhoneMode() == 4);
            }
            SipEngine.getInstance().unregisterAccount(account);
        }
    }
}
