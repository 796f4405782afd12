/*
 * Checks the application Robolectric creates from the manifest. It verifies the application's
 * class, that AppHelper's context is that same object, and that the "call" and "system"
 * notification channels exist. It also checks that starting an activity raises PJSipApplication's
 * static activity count by one and that stopping it lowers the count again.
 */
package com.caltavex.pjsip.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.college.android.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.util.AppHelper;

/** The application from the manifest: helper context, notification channels, started activities. */
@RunWith(RobolectricTestRunner.class)
public class PJSipApplicationTest {

    /**
     * Reads the static count without leaving it changed: whatever incrementActivityCount returns,
     * the decrement undoes that step, so the tests compare only differences between two readings.
     */
    static int startedActivities() {
        int count = PJSipApplication.incrementActivityCount();
        PJSipApplication.decrementActivityCount();
        return count;
    }

    @Test
    public void startSetsUpTheHelperAndChannelsAndCountsStartedActivities() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PJSipApplication.class, app.getClass());
        assertSame(app, AppHelper.getAppContext());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("call"));
        assertNotNull(notifications.getNotificationChannel("system"));

        int before = startedActivities();
        // setup drives the activity through create, start and resume, and after that the count is
        // expected to be one higher.
        ActivityController<WXEntryActivity> screen = Robolectric.buildActivity(WXEntryActivity.class).setup();
        assertEquals(before + 1, startedActivities());
        // Pausing and then stopping brings the count back to the earlier reading.
        screen.pause().stop();
        assertEquals(before, startedActivities());
    }
}
