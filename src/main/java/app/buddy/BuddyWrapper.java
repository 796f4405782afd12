/*
 * Wraps a pjsua2 Buddy so its presence can be shown as short text, and forwards its state changes
 * to the listener held by SipEventHub. The config given at construction stays on the public field.
 */
package app.buddy;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsua_buddy_status;

public class BuddyWrapper extends Buddy {
    public BuddyConfig config;

    public BuddyWrapper(BuddyConfig config) {
        this.config = config;
    }

    /**
     * Returns "?" if getInfo throws, an empty string unless the presence subscription is active,
     * and otherwise "Online" (or the server's status text), "Offline" or "Unknown".
     */
    public String getStatusText() {
        String ret;
        BuddyInfo info;

        try {
            info = getInfo();
        } catch (Exception e) {
            return "?";
        }

        if (info.getSubState() == pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE) {
            if (info.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE) {
                ret = info.getPresStatus().getStatusText();
                // A null or empty status text falls back to "Online".
                if (ret == null || ret.length() == 0)
                    ret = "Online";
            } else if (info.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE)
                ret = "Offline";
            else
                ret = "Unknown";
        } else {
            ret = "";
        }

        return ret;
    }

    @Override
    public void onBuddyState() {
        SipEventHub.listener.onBuddyStateChanged(this);
    }
}
