/*
 * Keeps a process-wide list of SipAccount objects and remembers which one is current. Callers
 * obtain the singleton through getInstance, create accounts, then activate one, which stores it as
 * current and starts its registration. Removing an account hangs up its calls and deletes it on
 * the SIP side before dropping it from the list. release removes every account, clears the current
 * account and drops the singleton, so the next getInstance builds a fresh manager.
 */
package app.pjsip.core;

import java.util.ArrayList;
import java.util.List;

/**
 * <PRE>
 * SIP账户管理器
 * </PRE>
 */
public class AccountManager {

    private static AccountManager instance;
    private List<SipAccount> accounts;
    private SipAccount currentAccount;

    private AccountManager() {
        accounts = new ArrayList<>();
    }

    public synchronized static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * 创建账户
     */
    public SipAccount createAccount(String userName, String password, String serveDomain) {
        SipAccount sipAccount = new SipAccount(userName, password, serveDomain);
        accounts.add(sipAccount);
        return sipAccount;
    }
    
    /**
     * 激活账号
     */
    public boolean activateAccount(SipAccount sipAccount) {
        // The current account is replaced even when null is passed, so activateAccount(null)
        // clears it and returns false.
        currentAccount = sipAccount;
        if (sipAccount != null) {
            // Returns register's result: true when account creation was submitted, false when
            // building or creating it threw.
            return sipAccount.register();
        }
        return false;
    }

    public void release() {
        removeAllAccounts();
        activateAccount(null);
        instance = null;
    }

    public void removeAccount(SipAccount sipAccount) {
        if (sipAccount != null) {
            sipAccount.deleteAccount();
            accounts.remove(sipAccount);
        }
    }

    /**
     * 获取当前账户
     */
    public SipAccount getCurrentAccount() {
        return currentAccount;
    }

    public void removeAllAccounts() {
        // 遍历副本,removeAccount会修改列表
        for (SipAccount sipAccount : new ArrayList<>(accounts)) {
            removeAccount(sipAccount);
        }
    }

    public void setCurrentAccount(SipAccount account){
        currentAccount = account;
    }
}
