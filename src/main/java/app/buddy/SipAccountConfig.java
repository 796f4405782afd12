/*
 * Holds one account configuration and its buddy list, and moves them to and from a pjsua2
 * ContainerNode. The data sits in an "Account" container with a nested "buddies" array. load reads
 * the same layout that save writes.
 */
package app.buddy;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;

public class SipAccountConfig {

    public AccountConfig accountConfig = new AccountConfig();
    public ArrayList<BuddyConfig> buddyConfigs = new ArrayList<BuddyConfig>();


    /**
     * Reads the account config and its buddies from the node.
     *
     * @param node
     */
    public void load(ContainerNode node) {
        // Any exception is swallowed, so a missing or malformed node can leave accountConfig
        // partly read and the list partly filled.
        try {
            ContainerNode accCfg = node.readContainer("Account");
            accountConfig.readObject(accCfg);
            ContainerNode buddyCfgs = accCfg.readArray("buddies");
            // The list is cleared first, so a repeated load replaces it instead of appending
            // duplicates.
            buddyConfigs.clear();
            while (buddyCfgs.hasUnread()) {
                BuddyConfig budCfg = new BuddyConfig();
                budCfg.readObject(buddyCfgs);
                buddyConfigs.add(budCfg);
            }
        } catch (Exception e) {
            /*
        	 * ignore
        	 */
        }
    }

    public void save(ContainerNode node) {
        try {
            ContainerNode accCfg = node.writeNewContainer("Account");
            accountConfig.writeObject(accCfg);

            ContainerNode budCfgs = accCfg.writeNewArray("buddies");
            for (int i = 0; i < buddyConfigs.size(); i++) {
                BuddyConfig budCfg = buddyConfigs.get(i);
                budCfg.writeObject(budCfgs);
            }
        } catch (Exception e) {
            /*
        	 * ignore
        	 */
        }
    }
}
