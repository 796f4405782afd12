/*
 * Drives PjsipCallMainActivity and its PhoneFloatView on calls placed through LiveCall. Results
 * are read from view text and visibility, background drawable ids, toasts, dialogs and started
 * intents. Each test either dials or deliberately doesn't, builds the screen with setup, then
 * clicks or touches and asserts. tearDown ends any call, so no call carries over between tests.
 * Overlay permission starts out denied, and only the floating-window test grants it before
 * building its screen.
 */
package com.caltavex.pjsip.page;

import static app.LiveCall.logged;
import static app.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.caltavex.pjsip.R;
import com.caltavex.pjsip.views.PhoneFloatView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import app.LiveCall;
import app.pjsip.core.PJSipCall;
import app.pjsip.core.SipEngine;

/** The call screen and the floating call window on a live call against the SIP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PjsipCallMainActivityTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Denied by default so that the zoom button shows the permission dialog; the
        // floating-window test grants it before its screen exists.
        ShadowSettings.setCanDrawOverlays(false);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Ends whatever call the test dialed; tests that never dial still run it.
        LiveCall.end();
    }

    static String text(PjsipCallMainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int backgroundOf(PjsipCallMainActivity screen, int id) {
        // Returns the resource the background drawable was created from, so button state is
        // compared as an R.drawable id rather than by pixels.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Only PhoneFloatView instances among the views the application's WindowManager holds; any
     * other added view is ignored.
     */
    static List<View> floatingWindows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream()
                .filter(v -> v instanceof PhoneFloatView).collect(Collectors.toList());
    }

    @Test
    public void ringingCallShowsItsStateAndHangUpClosesTheScreenASecondLater() throws Exception {
        // RINGING_ONLY keeps this call unanswered; the calling label and the hidden chronometer
        // asserted next depend on that.
        PJSipCall call = LiveCall.dial(LiveCall.RINGING_ONLY);
        PjsipCallMainActivity screen = Robolectric.buildActivity(PjsipCallMainActivity.class).setup().get();
        assertEquals("4000000000", text(screen, R.id.tv_phoneNum_PjsipCallMainActivity));
        assertEquals("正在呼叫", text(screen, R.id.tv_phoneState_PjsipCallMainActivity));
        assertEquals(View.GONE, screen.findViewById(R.id.mChronometer_PjsipCallMainActivity).getVisibility());

        // Hanging up a call that was never answered shows up in the server log as a CANCEL. The
        // logged number carries a leading 9 that the on-screen number lacks.
        screen.findViewById(R.id.mInsideImageView_call_PjsipCallMainActivity).performClick();
        // The ended state arrives asynchronously, so await polls the state label until it shows
        // the ended text.
        await("the call to end", () -> "通话结束".equals(text(screen, R.id.tv_phoneState_PjsipCallMainActivity)));
        assertTrue(logged("CANCEL 94000000000"));
        // The screen is still open here and only finishes after the main looper advances one
        // second, so the close is posted with a delay rather than done at once.
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        // After ending this way the call's phone mode reads 4.
        assertEquals(4, call.getPhoneMode());
    }

    @Test
    public void connectedCallShowsTheTimerAndItsControlsWork() throws Exception {
        // A plain number is answered, unlike RINGING_ONLY, so the screen opens in its connected
        // layout with the timer shown and the state label hidden.
        LiveCall.dial("10086");
        PjsipCallMainActivity screen = Robolectric.buildActivity(PjsipCallMainActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mChronometer_PjsipCallMainActivity).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_phoneState_PjsipCallMainActivity).getVisibility());
        // Mute starts with the normal key background; one click switches it to the white circle
        // and mutes capture on the account's current call.
        assertEquals(R.drawable.phone_key_background_normal, backgroundOf(screen, R.id.mInsideImageView_mute_PjsipCallMainActivity));

        screen.findViewById(R.id.mInsideImageView_mute_PjsipCallMainActivity).performClick();
        assertEquals(R.drawable.cricle_white, backgroundOf(screen, R.id.mInsideImageView_mute_PjsipCallMainActivity));
        assertTrue(SipEngine.getInstance().getAccountInfo().getCurrentCall().isCaptureMuted());
        screen.findViewById(R.id.mInsideImageView_speak_PjsipCallMainActivity).performClick();
        assertEquals(R.drawable.cricle_white, backgroundOf(screen, R.id.mInsideImageView_speak_PjsipCallMainActivity));

        // The keyboard button swaps the control panel for the keypad grid.
        screen.findViewById(R.id.mInsideImageView_keyboard_PjsipCallMainActivity).performClick();
        GridView keypad = screen.findViewById(R.id.gridView_key_PjsipCallMainActivity);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_opeart_PjsipCallMainActivity).getVisibility());
        // Robolectric does not lay out the GridView by itself; populateItems creates its children
        // from the adapter, without which getChildAt(9) would be null.
        shadowOf(keypad).populateItems();
        // Position 9 is the "*" key: the server logs an INFO carrying Signal=*, and the shown
        // number goes from 10086 to 10086*.
        keypad.performItemClick(keypad.getChildAt(9), 9, 9);
        await("the digit", () -> logged("INFO 910086 Signal=*"));
        assertEquals("10086*", text(screen, R.id.tv_phoneNum_PjsipCallMainActivity));

        // The menu button reverses the keyboard swap, hiding the keypad and showing the control
        // panel again.
        screen.findViewById(R.id.img_mune_PjsipCallMainActivity).performClick();
        assertEquals(View.GONE, keypad.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_opeart_PjsipCallMainActivity).getVisibility());

        // Idling the main looper delivers the broadcast to the screen's receiver; the speaker
        // button was already selected, and the assert shows it stays selected afterwards.
        app.sendBroadcast(new Intent("SpeakerphoneOn"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.cricle_white, backgroundOf(screen, R.id.mInsideImageView_speak_PjsipCallMainActivity));
    }

    @Test
    public void withoutAnAccountOrACallTheScreenCloses() throws Exception {
        // With no call dialed, setup alone shows a toast and finishes the screen.
        PjsipCallMainActivity screen = Robolectric.buildActivity(PjsipCallMainActivity.class).setup().get();
        assertEquals("当前没有登录sip账号", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void minimiseAsksForTheOverlayPermissionFirst() throws Exception {
        LiveCall.dial("10086");
        PjsipCallMainActivity screen = Robolectric.buildActivity(PjsipCallMainActivity.class).setup().get();
        // Without overlay permission the zoom button opens a confirm dialog instead of minimising.
        screen.findViewById(R.id.img_zoom_PjsipCallMainActivity).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The right button closes the dialog and starts the system overlay-permission settings for
        // a result.
        dialog.findViewById(R.id.tv_rightButton_ComfirmDialog).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        screen.findViewById(R.id.img_zoom_PjsipCallMainActivity).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // The left button only dismisses the dialog: the screen stays open and no floating window
        // is added.
        again.findViewById(R.id.tv_leftButton_ComfirmDialog).performClick();
        assertFalse(again.isShowing());
        assertFalse(screen.isFinishing());
        assertEquals(0, floatingWindows().size());
    }

    @Test
    public void minimisedCallShowsTheFloatingWindowWhichReopensTheScreen() throws Exception {
        LiveCall.dial("10086");
        // Granting the overlay before the screen is built lets the zoom button minimise at once:
        // the screen finishes and exactly one floating window appears.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<PjsipCallMainActivity> controller = Robolectric.buildActivity(PjsipCallMainActivity.class).setup();
        controller.get().findViewById(R.id.img_zoom_PjsipCallMainActivity).performClick();
        assertTrue(controller.get().isFinishing());
        assertEquals(1, floatingWindows().size());

        // Stopping the finished screen goes through the application's activity tracking, and
        // afterwards one floating window is still present.
        controller.pause().stop();
        assertEquals("the application's tracker shows it again in place of the old one", 1, floatingWindows().size());
        View floating = floatingWindows().get(0);

        // floatX and floatY are static and hold the window position across touches, so they are
        // read before the drag.
        int x = PhoneFloatView.floatX, y = PhoneFloatView.floatY;
        long now = SystemClock.uptimeMillis();
        // A down at (10,10), a move to (60,90) and an up there drag the window by (50,80). The
        // static position grows by exactly that much, and no activity starts, so a drag is not
        // treated as a tap.
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 90, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 90, 0));
        assertEquals(x + 50, PhoneFloatView.floatX);
        assertEquals(y + 80, PhoneFloatView.floatY);
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // A down and an up at the same point count as a tap, which starts the call screen through
        // the application.
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertNotNull(reopened);
        // Building the reopened screen runs its onResume, after which no floating window is left.
        Robolectric.buildActivity(PjsipCallMainActivity.class, reopened).setup();
        assertEquals("the screen's onResume removes it", 0, floatingWindows().size());
    }
}
