/*
 * Checks four parts of the buddy package without a SIP server: BuddyWrapper's presence text, its
 * state callback, SipAccountConfig saving to and loading from a ContainerNode, and LogPrinter's
 * output. Each test builds its own objects. The listener test also replaces the static
 * SipEventHub.listener, which stays set after that test ends.
 */
package app.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.ContainerNode;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsua_buddy_status;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import app.pjsip.core.SipAccount;

/** Buddies, their presence and state changes, the saved account config and the stdout log writer. */
public class BuddyTest {

    @Test
    public void presenceTextFollowsTheSubscriptionAndStatus() throws Exception {
        BuddyWrapper buddy = new BuddyWrapper(new BuddyConfig());
        BuddyInfo info = buddy.getInfo();
        // Before the subscription is active the text is empty.
        assertEquals("", buddy.getStatusText());
        info.setSubState(pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE);
        info.getPresStatus().setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE);
        assertEquals("Online", buddy.getStatusText());
        info.getPresStatus().setStatusText("In a meeting");
        // A status text set on an online buddy is shown in place of the word Online.
        assertEquals("In a meeting", buddy.getStatusText());
        info.getPresStatus().setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE);
        // Going offline shows Offline even though the status text set above is still present;
        // among these cases, the custom text is shown only while the buddy is online.
        assertEquals("Offline", buddy.getStatusText());
        info.getPresStatus().setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN);
        assertEquals("Unknown", buddy.getStatusText());
    }

    @Test
    public void buddyStateIsHandedToTheHubsListener() {
        List<BuddyWrapper> changed = new ArrayList<>();
        // The listener is static and global; only onBuddyStateChanged records anything here.
        SipEventHub.listener = new SipEventListener() {
            public void onStarted() {
            }

            public void onEvent(int level, String data, long len) {
            }

            public void onBuddyStateChanged(BuddyWrapper bud) {
                changed.add(bud);
            }

            public void onAccountStateChanged(SipAccount acc) {
            }

            public void onIncomingCall(SipAccount acc) {
            }

            public void onAccountCreated(SipAccount acc) {
            }
        };
        BuddyWrapper buddy = new BuddyWrapper(new BuddyConfig());
        // One state change gives exactly one callback, and that callback carries the same wrapper
        // object.
        buddy.onBuddyState();
        assertEquals(1, changed.size());
        assertSame(buddy, changed.get(0));
    }

    @Test
    public void savedConfigLoadsBack() {
        SipAccountConfig saved = new SipAccountConfig();
        saved.accountConfig.setIdUri("sip:1001@127.0.0.1:5060");
        for (String uri : new String[]{"sip:1002@127.0.0.1", "sip:1003@127.0.0.1"}) {
            BuddyConfig buddy = new BuddyConfig();
            buddy.setUri(uri);
            saved.buddyConfigs.add(buddy);
        }
        ContainerNode node = new ContainerNode();
        // The id URI and both buddy configs are written into the node, and loading into a fresh
        // config must bring them back in the same order, so index 1 is the 1003 buddy.
        saved.save(node);

        SipAccountConfig loaded = new SipAccountConfig();
        loaded.load(node);
        assertEquals("sip:1001@127.0.0.1:5060", loaded.accountConfig.getIdUri());
        assertEquals(2, loaded.buddyConfigs.size());
        assertEquals("sip:1003@127.0.0.1", loaded.buddyConfigs.get(1).getUri());
    }

    @Test
    public void logPrinterPrintsTheEntry() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Printed text is captured by swapping System.out; the finally block restores it even if
        // write throws.
        System.setOut(new PrintStream(printed, true));
        try {
            new LogPrinter().write(new LogEntry(4, "TX REGISTER"));
        } finally {
            System.setOut(out);
        }
        // Only the message and a line end are printed; the level 4 given to the entry does not
        // appear.
        assertEquals("TX REGISTER" + System.lineSeparator(), printed.toString());
    }
}
