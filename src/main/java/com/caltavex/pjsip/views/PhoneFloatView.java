/*
 * Floating call button view that consumes every touch. A touch that stays within 10 pixels counts
 * as a tap and opens PjsipCallMainActivity; anything further moves the window. The position is
 * held in the static floatX and floatY, shared by every instance, and after each move
 * PopWindowManager is given new layout params for PHONE_WINDOW_KEY.
 */
package com.caltavex.pjsip.views;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.caltavex.pjsip.R;
import com.caltavex.pjsip.page.PjsipCallMainActivity;

import app.ui.window.PopWindowManager;
import app.util.AppHelper;

/**
 * The floating call window shown while the call screen is away. A tap reopens the call screen; a
 * drag moves the window, and its position is kept for the next time it is shown.
 */
public class PhoneFloatView extends ImageView {

    public static int floatX = 0;
    public static int floatY = 200;

    private float downX, downY;
    private int startX, startY;
    private boolean moved;

    public PhoneFloatView(Context context) {
        super(context);
        setImageResource(R.mipmap.phone_green);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used, so the window moving under the finger does not
                // shift the reference point.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = floatX;
                startY = floatY;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - downX);
                int dy = (int) (event.getRawY() - downY);
                // Once the drag passes 10 pixels it follows every later move, even small ones; a
                // finger at dx 6, dy 8 is still a tap, while at dx 12 it becomes a drag to startX
                // + 12.
                if (moved || Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                    moved = true;
                    floatX = startX + dx;
                    floatY = startY + dy;
                    PopWindowManager.getInstance().updateLayoutParams(PopWindowManager.PHONE_WINDOW_KEY, AppHelper.createFloatLayoutParams());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the view's context is not
                    // an Activity.
                    getContext().startActivity(new Intent(getContext(), PjsipCallMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
        }
        // Returning true for every action keeps the move and up events coming after the down
        // event.
        return true;
    }
}
