/*
 * Sets process-wide statics at startup: the application context, a main-thread handler and that
 * thread's id. It then initialises AppHelper and registers an activity tracker. The tracker counts
 * activities started minus activities stopped. When the call screen stops while the account's
 * current call is active, it shows a floating phone view through PopWindowManager, provided
 * overlay drawing is allowed.
 */
package com.caltavex.pjsip.base;

import app.pjsip.core.SipAccount;
import app.pjsip.core.SipEngine;
import app.util.AppHelper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;

import app.ui.window.PopWindowManager;

import com.caltavex.pjsip.page.PjsipCallMainActivity;
import com.caltavex.pjsip.views.PhoneFloatView;

public class PJSipApplication extends Application {

    private static int mainThreadId;
    private static Handler mainHandler;
    private static int activityCount = 0;
    public static Context context;

    /**
     * Postfix increment: returns the count before it is raised, so a caller sees 0 on the first
     * start.
     */
    public static int incrementActivityCount() {
        return activityCount++;
    }

    /**
     * Likewise returns the count before it is lowered.
     */
    public static int decrementActivityCount() {
        return activityCount--;
    }


    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static int getMainThreadId() {
        return mainThreadId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Created in onCreate, which runs on the main thread, so the handler is bound to the main
        // looper.
        mainHandler = new Handler();
        mainThreadId = Process.myTid();
        // AppHelper is set up before the tracker is registered, because the tracker's stop
        // handling uses AppHelper.getAppContext.
        AppHelper.init(this);
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        private ActivityTracker() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            incrementActivityCount();
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            decrementActivityCount();

            SipAccount accountInfo = SipEngine.getInstance().getAccountInfo();
            // The checks run in order, so getCurrentCall is only called on a non-null account and
            // isActive only on a non-null call.
            if ((activity instanceof PjsipCallMainActivity)
                    && null != accountInfo
                    && null != accountInfo.getCurrentCall()
                    && accountInfo.getCurrentCall().isActive()) {
                // The float view needs overlay permission; without it, nothing is shown and the
                // call continues with no floating view. The fixed key replaces any earlier float
                // view.
                if (Settings.canDrawOverlays(activity)) {
                    PopWindowManager.getInstance().show(PopWindowManager.PHONE_WINDOW_KEY, new PhoneFloatView(AppHelper.getAppContext()), AppHelper.createFloatLayoutParams());
                }
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}
