/*
 * Runs HollyPhoneManager's call and callServiceNumber flows end to end. The manager checks its
 * parameters and asks Android to start PjsipMainActivity; the test then launches that screen and
 * waits until it finishes. One SIP server and one API server are started for the whole class, and
 * ApiConfig is pointed at the API server. Outcomes are read from the API server's request log, the
 * last broadcast, the last toast, and the "serviceURL" preferences, whose writes cacheWatcher
 * records in cachedServers.
 */
package com.caltavex.pjsip.utils;

import static app.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.caltavex.pjsip.broadcast.PJSipErrorBroadcast;
import com.caltavex.pjsip.page.PjsipMainActivity;
import com.caltavex.pjsip.page.ServerSelectRunnable;
import com.caltavex.pjsip.page.ServiceNumberCallback;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net.ApiConfig;
import app.util.AppHelper;
import standin.ApiServerStandIn;
import standin.SipServerStandIn;

/** The login and service-number flows, from HollyPhoneManager through PjsipMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HollyPhoneManagerTest {
    static SipServerStandIn sip;
    static ApiServerStandIn api;

    Application app;
    HollyPhoneManager manager;
    /**
     * Values written to the "serviceURL" preferences, in write order; as an instance field it
     * starts empty for each test.
     */
    final List<String> cachedServers = new ArrayList<>();
    final SharedPreferences.OnSharedPreferenceChangeListener cacheWatcher = (prefs, key) -> {
        // A change with a null key is reported when the preferences are cleared; skipping it
        // records only stored values.
        if (key != null) {
            cachedServers.add(prefs.getString(key, ""));
        }
    };

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Started once and shared by all tests; the API server is given the SIP server's domain to
        // hand out in its answers.
        sip = new SipServerStandIn();
        api = new ApiServerStandIn(sip.getDomain());
    }

    @AfterClass
    public static void stopStandIns() {
        api.close();
        sip.close();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // These are static, so the API URL, remembered domain, last account and broadcast receiver
        // are reset for each test to keep earlier runs from leaking in.
        ApiConfig.domainUrl = api.getDomainUrl();
        ApiConfig.defaultDomain = "";
        PjsipMainActivity.setLastAccount("");
        AppHelper.setBroadcast("");
        manager = HollyPhoneManager.getInstance(app);
        // SharedPreferences holds listeners weakly, so the listener is kept in a field for the
        // test's lifetime.
        app.getSharedPreferences("serviceURL", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(cacheWatcher);
    }

    /**
     * Pairs consecutive arguments as key then value; an odd count throws at the last key.
     */
    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Launches the screen the manager asked Android to start, and waits until it closes. */
    PjsipMainActivity runStartedScreen() throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each call launches the next
        // screen the manager requested.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PjsipMainActivity.class.getName(), started.getComponent().getClassName());
        PjsipMainActivity screen = Robolectric.buildActivity(PjsipMainActivity.class, started).setup().get();
        // The screen finishes only after its asynchronous lookup or login ends, so isFinishing is
        // polled.
        await("the screen to close", screen::isFinishing);
        return screen;
    }

    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws on an empty list; it is only called after something has been broadcast.
        return sent.get(sent.size() - 1);
    }

    long domainLookups() {
        // Each "domain " entry in the API server's log is one domain lookup.
        return api.getLog().stream().filter(l -> l.startsWith("domain ")).count();
    }

    @Test
    public void callLooksUpTheDomainOnceAndEndsWhereTheLoginAnswerStopsIt() throws Exception {
        long before = domainLookups();
        // The part of loginName after @ selects what is looked up: "acme" resolves, while "nobody"
        // fails and a name without @ is rejected as malformed.
        manager.call(params("loginName", "1001@acme", "password", "secret", "phoneNum", "10086", "extraParams", "{\"a\":\"1\"}"));
        runStartedScreen();
        assertEquals(before + 1, domainLookups());
        // A successful lookup stores the API base URL with "/commonInte" appended as
        // defaultDomain.
        assertEquals(api.getBaseUrl() + "/commonInte", ApiConfig.defaultDomain);
        // The last request the API server saw is a flag 20 request, made after the lookup.
        assertTrue(api.getLog().get(api.getLog().size() - 1).startsWith("flag 20"));
        // The login answer's SIP keys are hidden in ApiClient, so the flow ends in its error path.
        assertEquals(PJSipErrorBroadcast.PJSIP_LOGIN_ERROR_ACTION, lastBroadcast().getAction());
        assertEquals("获取Voxline sip信息失败", lastBroadcast().getStringExtra("errorMessage"));

        // Calling again with the same loginName leaves the lookup count unchanged, so the earlier
        // domain is reused.
        manager.call(params("loginName", "1001@acme", "password", "secret", "phoneNum", "10086"));
        runStartedScreen();
        assertEquals("the same account skips the lookup", before + 1, domainLookups());
    }

    @Test
    public void failedDomainLookupIsBroadcastAndShown() throws Exception {
        // An unknown company after @ fails the lookup; the failure is both broadcast and shown as
        // a toast.
        manager.call(params("loginName", "1001@nobody", "password", "secret", "phoneNum", "10086"));
        runStartedScreen();
        assertEquals("获取Voxline网络电话域名失败", lastBroadcast().getStringExtra("errorMessage"));
        assertEquals("账户不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceNumberCallCachesTheServerAndAFailedLoginClearsIt() throws Exception {
        // 42 is the icon resource passed along, and AppHelper holds it afterwards.
        manager.callServiceNumber(params("account", "acme", "serviceNumber", "4008001234", "phoneNum", "13800000000"), 42);
        runStartedScreen();
        assertEquals(42, AppHelper.getIconRes());
        // With nothing cached, a flag 1139 request fetches the service number's SIP server, and
        // exactly that domain is written to the cache.
        assertTrue(api.getLog().stream().anyMatch(l -> l.startsWith("flag 1139")));
        assertEquals(List.of(sip.getDomain()), cachedServers);
        // SipEngine.login's URI parts are hidden, so the anonymous login fails and drops the cache.
        assertEquals("呼叫服务号失败", ShadowToast.getTextOfLatestToast());
        // After the failed login, the cache entry for this service number is gone.
        assertNull(AppHelper.getStringPref("serviceURL", "4008001234", null));

        // The log size marks where the second call's requests begin, so only later entries are
        // searched.
        long lookups = api.getLog().size();
        AppHelper.putStringPref("serviceURL", "4008001234", sip.getDomain());
        manager.callServiceNumber(params("account", "acme", "serviceNumber", "4008001234", "phoneNum", "13800000000"), 42);
        runStartedScreen();
        assertFalse("a cached server needs no lookup", api.getLog().subList((int) lookups, api.getLog().size()).stream().anyMatch(l -> l.startsWith("flag 1139")));
    }

    @Test
    public void serverChoiceTakesTheMainThenTheStandbyElseReportsACallError() throws Exception {
        ApiConfig.defaultDomain = "unused";
        PjsipMainActivity screen = Robolectric.buildActivity(PjsipMainActivity.class, new Intent().putExtra("type", 2)).setup().get();
        ServiceNumberCallback callback = new ServiceNumberCallback(screen, "4008001234", "13800000000");

        new ServerSelectRunnable(callback, params("pbxSipServer", "127.0.0.1:5999", "pbxStandbySipServer", "127.0.0.2:5060")).run();
        new ServerSelectRunnable(callback, params("pbxSipServer", "10.1.1.1", "pbxStandbySipServer", "127.0.0.2:5060")).run();
        assertEquals(List.of("127.0.0.1:5999", "127.0.0.2:5060"), cachedServers);

        // When neither server passes, nothing is cached and a call-error broadcast reports the
        // failure.
        new ServerSelectRunnable(callback, params("pbxSipServer", "10.1.1.1", "pbxStandbySipServer", "192.168.1.20")).run();
        assertEquals(2, cachedServers.size());
        assertEquals(PJSipErrorBroadcast.PJSIP_CALL_ERROR_ACTION, lastBroadcast().getAction());
        assertEquals("呼叫服务号失败", lastBroadcast().getStringExtra("errorMessage"));
    }

    @Test
    public void checksStopTheCallWithTheirBroadcastAndToast() {
        // Without RECORD_AUDIO the call stops at a toast, before any broadcast is sent or screen
        // started.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        manager.call(params("loginName", "1001@acme", "password", "secret", "phoneNum", "10086"));
        assertEquals("请开启麦克风权限", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // Each malformed or missing parameter is broadcast with its own message, and none of these
        // calls starts the screen.
        manager.call(params("loginName", "1001", "password", "secret", "phoneNum", "10086"));
        assertEquals("账户名格式有问题", lastBroadcast().getStringExtra("errorMessage"));
        manager.call(params("loginName", "1001@acme", "phoneNum", "10086"));
        assertEquals("密码为空", lastBroadcast().getStringExtra("errorMessage"));
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        manager.callServiceNumber(params("account", "acme", "phoneNum", "13800000000"), -1);
        assertEquals("呼入服务号为空", lastBroadcast().getStringExtra("errorMessage"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void broadcastPathNamesTheReceiverClass() {
        // The second argument names a receiver class, and the error broadcast then targets that
        // class explicitly.
        manager.call(params("loginName", "", "password", "secret", "phoneNum", "10086"), "com.example.host.CallErrorReceiver");
        assertEquals("com.example.host.CallErrorReceiver", lastBroadcast().getComponent().getClassName());
        assertEquals("账户名为空", lastBroadcast().getStringExtra("errorMessage"));

        // Resetting the receiver name makes the next error go out with no component, limited to
        // this app's package.
        AppHelper.setBroadcast("");
        manager.call(params("loginName", "", "password", "secret", "phoneNum", "10086"));
        assertNull(lastBroadcast().getComponent());
        assertEquals(app.getPackageName(), lastBroadcast().getPackage());
    }
}
