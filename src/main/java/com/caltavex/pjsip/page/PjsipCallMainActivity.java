/*
 * Shows and controls the current SIP call of the engine's logged-in account: the number line, a
 * state text or running timer, mute and speaker toggles, a DTMF keypad and hang-up. onCreate runs
 * initialize, which fills the keypad keys, binds the views and adds a CallStateListener to the
 * current call. Call-state callbacks are posted to the main thread and passed to updateCallView,
 * which redraws the screen and schedules finish one second after the call ends. Leaving the screen
 * during an active call, through finish or onPause, shows a floating phone window when overlay
 * permission is granted, and onResume removes it again. A "SpeakerphoneOn" broadcast keeps the
 * speaker button in step with the audio router.
 */
package com.caltavex.pjsip.page;

import app.pjsip.core.AccountManager;
import app.pjsip.core.AudioRouter;
import app.pjsip.core.PJSipCall;
import app.pjsip.core.SipAccount;
import app.pjsip.core.SipEngine;
import app.pjsip.listener.DialogListener;
import app.pjsip.ui.ViewHolder;
import app.util.AppHelper;
import app.ui.dialog.ConfirmDialog;
import app.ui.window.PopWindowManager;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.caltavex.pjsip.R;
import com.caltavex.pjsip.adapter.CommonAdapter;
import com.caltavex.pjsip.views.InsideImageView;
import com.caltavex.pjsip.views.PhoneFloatView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PjsipCallMainActivity extends AppCompatActivity {
    private TextView tvPhoneNum;
    private TextView tvPhoneState;
    private Chronometer mChronometer;
    private GridView gridView;
    private KeypadAdapter adapter;
    private LinearLayout linearLayout;
    private InsideImageView mute;
    private InsideImageView speaker;
    private InsideImageView phone;
    private ImageView menu;
    /**
     * Digits shown on the keypad; a grid position is used as an index into this list to choose the
     * digit that is sent.
     */
    private List<String> keys;
    /**
     * Engine singleton; account and call are looked up through it again at each use rather than
     * cached, so a call that has ended since the last click is seen as null.
     */
    private SipEngine callManager;
    /**
     * The one listener instance that initialize adds to the call and onDestroy removes, so both
     * calls must use this same object.
     */
    private CallStateListener callListener;
    private SpeakerReceiver speakerReceiver;



    /**
     * Every finish passes through here, including the zoom button and the delayed finish after a
     * call ends. If a call is active and overlay permission is missing, a dialog is shown and the
     * method returns without finishing, so the activity stays open.
     */
    @Override
    public void finish() {
        SipAccount account = SipEngine.getInstance().getAccountInfo();
        if (account != null && account.getCurrentCall()!=null) {
            if (account.getCurrentCall().isCallActive()) {
                if (!Settings.canDrawOverlays(this)) {
                    new ConfirmDialog(this, "悬浮框权限未获取", "你的手机没有授权获取悬浮权限，voxa 电话最小化不能正常进行", "取消", "去设置", new DialogListener() {
                        @Override
                        public void onDialogShow(Dialog dialog) {
                            // Opens the system overlay-permission page for this package; nothing
                            // here re-checks the permission when that page returns.
                            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 0);
                            dialog.dismiss();
                        }

                        @Override
                        public void onDialogDismiss(Dialog dialog) {
                            dialog.dismiss();
                        }
                    }).show();
                    return;
                } else {
                    // The window is stored under PHONE_WINDOW_KEY so onResume can remove it by the
                    // same key.
                    PopWindowManager.getInstance().show(PopWindowManager.PHONE_WINDOW_KEY, new PhoneFloatView(AppHelper.getAppContext()), AppHelper.createFloatLayoutParams());
                }
            }

        }
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pjsip_call_main);
        // initialize may already have called finish when there is no account or call; onCreate
        // still goes on to register the receiver, and onDestroy unregisters it.
        initialize();
        //注册监听
        speakerReceiver = new SpeakerReceiver();
        // This action string must match the one the sender broadcasts and the check in onReceive.
        IntentFilter intentFilter = new IntentFilter("SpeakerphoneOn");
        registerReceiver(speakerReceiver, intentFilter);
    }

    /**
     * 监听耳机的状态，听筒还是扬声器
     */
    public class SpeakerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("SpeakerphoneOn".equals(action)) {
                // Reads the audio router rather than the call, so the button follows the real
                // route; a white circle with a black icon means on, the normal background with a
                // white icon means off.
                speaker.setBackgroundResource(AudioRouter.getInstance(AppHelper.getAppContext()).isSpeakerphoneOn() ? R.drawable.cricle_white : R.drawable.phone_key_background_normal);
                speaker.setInsideDrawable(AudioRouter.getInstance(AppHelper.getAppContext()).isSpeakerphoneOn() ? R.mipmap.speak_black : R.mipmap.speak_white);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // If a call still exists, only this screen's listener is detached and the call is not hung
        // up; with no call, the account is unregistered.
        SipAccount account = AccountManager.getInstance().getCurrentAccount();
        if (account != null) {
            PJSipCall call = account.getCurrentCall();
            if (call != null) {
                call.removeListener(callListener);
            } else {
                callManager.unregisterAccount(account);
            }
        }
        if (speakerReceiver != null) {
            unregisterReceiver(speakerReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlike finish, no permission dialog appears here: without overlay permission no floating
        // window is shown.
        SipAccount account = SipEngine.getInstance().getAccountInfo();
        if (account != null && account.getCurrentCall()!=null) {
            if (account.getCurrentCall().isCallActive()) {
                if (Settings.canDrawOverlays(this)) {
                    PopWindowManager.getInstance().show(PopWindowManager.PHONE_WINDOW_KEY, new PhoneFloatView(AppHelper.getAppContext()), AppHelper.createFloatLayoutParams());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removes by key whether or not a window was shown, pairing with the show calls in onPause
        // and finish.
        PopWindowManager.getInstance().removePopWindow(PopWindowManager.PHONE_WINDOW_KEY);
    }

    private void bindViews() {
        ImageView zoomImg = findViewById(R.id.img_zoom_PjsipCallMainActivity);
        ImageView ivIcon = findViewById(R.id.service_icon);
        tvPhoneNum = findViewById(R.id.tv_phoneNum_PjsipCallMainActivity);
        tvPhoneState = findViewById(R.id.tv_phoneState_PjsipCallMainActivity);
        mChronometer = findViewById(R.id.mChronometer_PjsipCallMainActivity);
        gridView = findViewById(R.id.gridView_key_PjsipCallMainActivity);
        linearLayout = findViewById(R.id.ll_opeart_PjsipCallMainActivity);
        mute = findViewById(R.id.mInsideImageView_mute_PjsipCallMainActivity);
        RelativeLayout keyboard = findViewById(R.id.mInsideImageView_keyboard_PjsipCallMainActivity);
        speaker = findViewById(R.id.mInsideImageView_speak_PjsipCallMainActivity);
        phone = findViewById(R.id.mInsideImageView_call_PjsipCallMainActivity);
        menu = findViewById(R.id.img_mune_PjsipCallMainActivity);
        // -1 means no custom icon; updateCallView applies the same check to choose what the number
        // line shows.
        if (AppHelper.getIconRes() != -1) {
            ivIcon.setBackgroundResource(AppHelper.getIconRes());
        }
        // The screen starts with the state text visible and the timer hidden until updateCallView
        // sees mode 3.
        tvPhoneState.setVisibility(View.VISIBLE);
        mChronometer.setVisibility(View.GONE);
        adapter = new KeypadAdapter(this, keys, R.layout.item_phone_key);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Sends the digit at the tapped position, for example position 9 sends "*" and
                // position 10 sends "0", then redraws so the number line includes the sent digits.
                SipAccount account = callManager.getAccountInfo();
                if (account != null && account.getCurrentCall()!=null) {
                    account.getCurrentCall().sendDigits(keys.get(position));
                    updateCallView(account.getCurrentCall());
                }
            }
        });
        // The control row starts visible and the keypad hidden; the keyboard and menu buttons swap
        // the two.
        gridView.setVisibility(View.GONE);
        linearLayout.setVisibility(View.VISIBLE);
        // Both buttons start from the call's own mute and speaker flags; later speaker redraws
        // read the audio router instead.
        if (callManager.getAccountInfo() != null&&callManager.getAccountInfo().getCurrentCall() != null) {
            mute.setBackgroundResource(callManager.getAccountInfo().getCurrentCall().isCaptureMuted() ? R.drawable.cricle_white : R.drawable.phone_key_background_normal);
            mute.setInsideDrawable(callManager.getAccountInfo().getCurrentCall().isCaptureMuted() ? R.mipmap.mute_black : R.mipmap.mute_white);
            speaker.setBackgroundResource(callManager.getAccountInfo().getCurrentCall().isSpeakerphoneOn() ? R.drawable.cricle_white : R.drawable.phone_key_background_normal);
            speaker.setInsideDrawable(callManager.getAccountInfo().getCurrentCall().isSpeakerphoneOn() ? R.mipmap.speak_black : R.mipmap.speak_white);
        }
        menu.setVisibility(View.GONE);
        // One listener serves all six controls and dispatches on view id.
        ControlClickListener clickListener = new ControlClickListener();
        zoomImg.setOnClickListener(clickListener);
        mute.setOnClickListener(clickListener);
        keyboard.setOnClickListener(clickListener);
        speaker.setOnClickListener(clickListener);
        phone.setOnClickListener(clickListener);
        menu.setOnClickListener(clickListener);
    }

    /**
     * 初始化数据和页面
     */
    private void initialize() {
        // keys must be filled before bindViews, which hands this list to the keypad adapter. A
        // grid position is used as an index into it to pick the digit that is sent, so
        // reordering the list changes which digit each cell sends.
        keys = new ArrayList<String>();
        keys.addAll(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"));
        callManager = SipEngine.getInstance();
        callListener = new CallStateListener();
        bindViews();
        // After finish the method returns normally, so onCreate still goes on and registers the
        // speaker receiver.
        SipAccount account = callManager.getAccountInfo();
        if (account == null) {
            AppHelper.showToast(AppHelper.getAppContext(), "当前没有登录sip账号");
            finish();
        } else {
            if (account.getCurrentCall()==null) {
                AppHelper.showToast(AppHelper.getAppContext(), "当前通话已经结束");
                finish();
            } else {
                account.getCurrentCall().addListener(callListener);
                updateCallView(account.getCurrentCall());
            }
        }
    }

    /**
     * 具体更新
     *
     * @param currentPJSipCall
     */
    private void updateCallView(PJSipCall currentPJSipCall) {
        // Mode 1 shows "正在呼叫", 2 shows "来电", 3 shows the running timer and 4 shows "通话结束" and
        // closes the screen; any other mode changes only the number line.
        Log.i("Voxa","currentPJSipCall="+currentPJSipCall);
        if(currentPJSipCall!=null){
            int phoneMode = currentPJSipCall.getPhoneMode();
            if (AppHelper.getIconRes() != -1) {
                // With a custom icon only the sent digits are shown; otherwise the record's phone
                // is followed by the digits, e.g. phone "100" and digits "12" give "10012".
                tvPhoneNum.setText(currentPJSipCall.getSentDigits());
            } else {
                tvPhoneNum.setText(currentPJSipCall.getCallRecord().getPhone() + currentPJSipCall.getSentDigits());
            }
            if (phoneMode == 1) {
                tvPhoneState.setText("正在呼叫");
                tvPhoneState.setVisibility(View.VISIBLE);
                mChronometer.setVisibility(View.GONE);
            } else if (phoneMode == 2) {
                tvPhoneState.setText("来电");
                tvPhoneState.setVisibility(View.VISIBLE);
                mChronometer.setVisibility(View.GONE);
            } else if (phoneMode == 3) {
                tvPhoneState.setVisibility(View.GONE);
                mChronometer.setVisibility(View.VISIBLE);
                // The base is set back by the duration so the timer shows time already spent on
                // the call: a duration of 65 gives a base 65000 ms earlier, and the timer reads
                // 01:05. Multiplying by 1000L treats getDuration as seconds, and each callback in
                // mode 3 resets the base from the latest duration.
                mChronometer.setBase(SystemClock.elapsedRealtime() - currentPJSipCall.getDuration() * 1000L);
                mChronometer.start();
            } else if (phoneMode == 4) {
                tvPhoneState.setText("通话结束");
                tvPhoneState.setVisibility(View.VISIBLE);
                mChronometer.setVisibility(View.GONE);
                mChronometer.stop();
                // The one-second delay leaves the end text on screen before finish runs.
                AppHelper.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        }else {
            tvPhoneState.setText("通话结束");
            tvPhoneState.setVisibility(View.VISIBLE);
            mChronometer.setVisibility(View.GONE);
            mChronometer.stop();
            callManager.unregisterAccount(callManager.getAccountInfo());
            AppHelper.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }
        
    }



    /**
     * Binds each key string to the item's text view, in the order of the keys list.
     */
    public class KeypadAdapter extends CommonAdapter<String> {

        public KeypadAdapter(Context context, List<String> datas, int layoutId) {
            super(context, datas, layoutId);
        }

        @Override
        public void setView(ViewHolder commonViewHolder, int position, String item) {
            ((TextView) commonViewHolder.getView(R.id.tv_phone_item_phone_key)).setText(item);
        }
    }

    public class ControlClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // Without overlay permission this shows the same dialog as finish; with it, finish
            // runs and shows the floating window if the call is active.
            if (viewId == R.id.img_zoom_PjsipCallMainActivity) {//返回
                if (!Settings.canDrawOverlays(PjsipCallMainActivity.this)) {
                    new ConfirmDialog(PjsipCallMainActivity.this, "悬浮框权限未获取", "你的手机没有授权获取悬浮权限，voxa 电话最小化不能正常进行", "取消", "去设置", new DialogListener() {
                        @Override
                        public void onDialogShow(Dialog dialog) {
                            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 0);
                            dialog.dismiss();
                        }

                        @Override
                        public void onDialogDismiss(Dialog dialog) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    PjsipCallMainActivity.this.finish();
                }
            } else if (viewId == R.id.mInsideImageView_mute_PjsipCallMainActivity) {//mute
                SipAccount account = callManager.getAccountInfo();
                if (account == null||account.getCurrentCall()==null) {
                    AppHelper.showToast(PjsipCallMainActivity.this, "当前暂无通话");
                    return;
                }
                // Reads the current mute flag and writes its inverse; the button is then redrawn
                // from the value read back from the call.
                callManager.getAccountInfo().getCurrentCall().setCaptureMuted(!callManager.getAccountInfo().getCurrentCall().isCaptureMuted());
                mute.setBackgroundResource(callManager.getAccountInfo().getCurrentCall().isCaptureMuted() ? R.drawable.cricle_white : R.drawable.phone_key_background_normal);
                mute.setInsideDrawable(callManager.getAccountInfo().getCurrentCall().isCaptureMuted() ? R.mipmap.mute_black : R.mipmap.mute_white);
            } else if (viewId == R.id.mInsideImageView_keyboard_PjsipCallMainActivity) {//keyboard
                // Shows the keypad and the menu button that brings the control row back.
                linearLayout.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                menu.setVisibility(View.VISIBLE);
            } else if (viewId == R.id.mInsideImageView_speak_PjsipCallMainActivity) {//speaker
                SipAccount account = callManager.getAccountInfo();
                if (account == null||account.getCurrentCall()==null) {
                    AppHelper.showToast(PjsipCallMainActivity.this, "当前暂无通话");
                    return;
                }
                // The toggle goes through the call, but the redraw reads the audio router, the
                // same source SpeakerReceiver uses.
                callManager.getAccountInfo().getCurrentCall().setSpeakerphoneOn(!callManager.getAccountInfo().getCurrentCall().isSpeakerphoneOn());
                speaker.setBackgroundResource(AudioRouter.getInstance(AppHelper.getAppContext()).isSpeakerphoneOn() ? R.drawable.cricle_white : R.drawable.phone_key_background_normal);
                speaker.setInsideDrawable(AudioRouter.getInstance(AppHelper.getAppContext()).isSpeakerphoneOn() ? R.mipmap.speak_black : R.mipmap.speak_white);
            } else if (viewId == R.id.mInsideImageView_call_PjsipCallMainActivity) {//phone
                SipAccount account = callManager.getAccountInfo();
                if (account == null) {
                    AppHelper.showToast(PjsipCallMainActivity.this, "当前暂无通话");
                    return;
                }
                PJSipCall call = callManager.getAccountInfo().getCurrentCall();
                if (call == null) {
                    return;
                }
                // Hangs up only when the mode is neither 0 nor 4; this handler does not redraw the
                // screen itself.
                if (call.getPhoneMode() != 0 && call.getPhoneMode() != 4) {
                    call.hangupCall();
                }
            } else if (viewId == R.id.img_mune_PjsipCallMainActivity) {//menu
                // Returns from the keypad to the control row, undoing the keyboard button.
                linearLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                menu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * sip回调监听事件
     */
    public class CallStateListener implements app.pjsip.listener.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            // The call is fetched from the engine when the callback fires and captured as final
            // for the posted runnable; it is null if the account or call is gone, which
            // updateCallView treats as an ended call.
            final PJSipCall call = callManager.getAccountInfo() != null&&callManager.getAccountInfo().getCurrentCall()!=null ? callManager.getAccountInfo().getCurrentCall() : null;
            // Posting to the main thread is needed because updateCallView changes views.
            AppHelper.runOnMainThread(new Runnable() {//更新数据
                @Override
                public void run() {
                    updateCallView(call);
                }
            });
        }
    }
}
