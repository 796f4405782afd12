/*
 * Runs PhoneModule.toCall once inside Robolectric, against a SipServerStandIn and an
 * ApiServerStandIn started for the run, and prints what comes back. main checks the four
 * arguments, passes them on as system properties and runs host through JUnitCore, whose result
 * decides the exit code. host points ApiConfig.domainUrl at the API server, grants the microphone
 * permission and calls toCall with a callback that prints. It then hands the main thread to
 * runAndroid for five seconds. runAndroid plays Android's part: it runs queued main-thread work,
 * brings up the screens and services the code asks for, tears them down when they end, and prints
 * each event.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.example.mylibrary.PhoneModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.net.ApiConfig;
import io.dcloud.feature.uniapp.UniSDKInstance;
import standin.ApiServerStandIn;
import standin.SipServerStandIn;

/**
 * The uni-app host's part, and no more: PhoneModule.toCall(loginName, password, phoneNum, extra)
 * called as the host calls it, with the SIP and API stand-ins on loopback and Robolectric as
 * Android. It prints what the user and the script see: JS callback messages, toasts, screens.
 * Start: example/run.sh LOGIN_NAME PASSWORD PHONE_NUM EXTRA_JSON
 */
@RunWith(RobolectricTestRunner.class)
public class CallFromJs {
    public static void main(String[] commandLine) {
        // Any count other than four stops before Robolectric starts, with exit status 2, so 0 and
        // 1 stay free for the test's outcome.
        if (commandLine.length != 4) {
            System.out.println("usage: example/run.sh LOGIN_NAME PASSWORD PHONE_NUM EXTRA_JSON");
            System.exit(2);
        }
        // Robolectric loads this class again in its sandbox: the values cross as properties.
        for (int i = 0; i < 4; i++) {
            System.setProperty("example.arg" + i, commandLine[i]);
        }
        // JUnitCore has RobolectricTestRunner build the test in its sandbox, where host reads the
        // arguments back from example.arg0 to example.arg3.
        Result result = new JUnitCore().run(CallFromJs.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("host: " + failure.getTrace());
        }
        // Exit status 0 only when host finished without a failure; each failure's trace has
        // already been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws Exception {
        // Both servers are closed when this block ends, which is after runAndroid has returned;
        // the API server is given the SIP server's domain to hand out.
        try (SipServerStandIn sip = new SipServerStandIn(); ApiServerStandIn api = new ApiServerStandIn(sip.getDomain())) {
            ApiConfig.domainUrl = api.getDomainUrl();
            Application app = RuntimeEnvironment.getApplication();
            // Granted before toCall, so a check for RECORD_AUDIO made during the call finds it
            // held.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            PhoneModule module = new PhoneModule();
            module.mUniSDKInstance = new UniSDKInstance(app);
            // An exception from toCall is printed rather than thrown, so runAndroid still runs and
            // shows whatever the call had already started.
            try {
                module.toCall(System.getProperty("example.arg0"), System.getProperty("example.arg1"), System.getProperty("example.arg2"),
                        System.getProperty("example.arg3"), data -> System.out.println("JS callback: " + data));
            } catch (Exception e) {
                System.out.println("toCall threw " + e);
            }
            runAndroid(app, 5000);
        }
    }

    /** Runs the main looper and starts what the code asks Android to start, for a while. */
    private static void runAndroid(Application app, long millis) throws Exception {
        // Controllers of what was brought up, kept so that finished screens and stopped services
        // can be torn down in later passes.
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        int toasts = 0;
        // Each pass ends with a 20 ms sleep, so 5000 ms allows at most about 250 passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs everything posted to the main looper so far, including work other threads
            // posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("screen opened: " + intent.getComponent().getShortClassName());
                // The Intent's target class is loaded by name and built with that Intent; setup
                // takes the new activity through create, start and resume.
                screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("service started: " + intent.getComponent().getShortClassName());
                // The service is only created here and kept until a matching stop arrives.
                services.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create());
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                String stopped = intent.getComponent().getClassName();
                System.out.println("service stopped: " + intent.getComponent().getShortClassName());
                // Iterates over a copy because matching controllers are removed inside the loop;
                // every running controller of the stopped class is destroyed.
                for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
                    if (service.get().getClass().getName().equals(stopped)) {
                        service.destroy();
                        services.remove(service);
                    }
                }
            }
            // Compares with the count seen in the previous pass; if several toasts appear within
            // one pass, only the latest text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                // A screen that has called finish is taken through pause, stop and destroy here,
                // as Android would do after it finishes.
                if (screen.get().isFinishing()) {
                    System.out.println("screen closed: " + screen.get().getClass().getSimpleName());
                    screen.pause().stop().destroy();
                    screens.remove(screen);
                }
            }
        }
        // Services still running when time is up are destroyed; screens are left as they are.
        services.forEach(ServiceController::destroy);
    }
}
