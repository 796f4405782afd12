/*
 * Represents one pjsua2 call bound to a SipAccount and turns library callbacks into app behaviour.
 * Outgoing calls are placed by dialNumberWithParams, and incoming ones are answered or rejected
 * with SIP status codes; onCallMediaState bridges the audio devices into the call's audio stream.
 * onCallState maps pjsip invite states to a phoneMode of 1 calling, 2 incoming, 3 connecting or 4
 * ended, switches the audio mode, Bluetooth SCO and the foreground service, then notifies
 * listeners. Once phoneMode reaches 4 the call detaches itself from its account and deletes the
 * native object, so it must not be used afterwards.
 */
package app.pjsip.core;

import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import com.caltavex.pjsip.broadcast.PJSipErrorBroadcast;
import com.caltavex.pjsip.service.PJSipServeice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendDtmfParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsua_call_media_status;

import app.pjsip.listener.CallStateListener;
import app.config.CallRecord;
import app.config.ServiceConfig;
import app.util.AppHelper;

/**
 * <PRE>
 * SIP通话实体: 拨打、接听、挂断及状态回调
 * </PRE>
 */
public class PJSipCall extends Call {

    /**
     * Last mode passed to listeners: 0 until the first relevant state, then 1, 2, 3 or 4; invite
     * states 0, 3 and 5 leave it unchanged.
     */
    private int phoneMode;                  //状态模式
    /**
     * Holds the DTMF digits sent so far, appended in sendDigits.
     */
    private String sentDigits = "";       //已发送的DTMF按键
    /**
     * Tracks whether capture is disconnected from this call's audio; setCaptureMuted compares
     * against it to skip repeated requests.
     */
    private boolean captureMuted = false;  //静音标志位
    private CallRecord callRecord;
    /**
     * Iteration in onPhoneStateChanged works on a snapshot, so adding or removing a listener
     * during notification does not throw.
     */
    private List<CallStateListener> listeners;
    /**
     * Set to null by cleanupCall after the call ends; the disconnected branch checks for null
     * before using it.
     */
    private SipAccount account;

    public PJSipCall(SipAccount account, int call_id) {
        super(account, call_id);
        init(account);
    }

    public PJSipCall(SipAccount acc) {
        super(acc);
        init(acc);
    }

    /**
     * Shared by both constructors: onIncomingCall wraps an existing pjsua call id, while
     * makeCallWithParams creates a new call for dialing.
     */
    private void init(SipAccount account) {
        this.account = account;
        sentDigits = "";
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Takes the part before '@', then the part after 'sip:9'; for sip:9123@host this yields 123.
     * Any failure, such as a URI without that prefix, yields an empty string.
     */
    private String parseRemoteNumber() {
        try {
            String remoteUri = getInfo().getRemoteUri();
            // e.g., sip:9<number>@<domain>
            return remoteUri.split("@")[0].split("sip:9")[1];
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Runs once phoneMode reaches 4. If this call is the account's current one, the account
     * removes it from its map and resets the current id to -1; otherwise only the map entry is
     * removed. delete() then frees the native call, so nothing may touch this object afterwards.
     */
    private void cleanupCall() {
        listeners.clear();
        sentDigits = "";
        if (account.getCurrentCallId() == getCallId()) {
            account.clearCurrentCall();
        } else {
            account.removeCall(getCallId());
        }
        account = null;
        delete();
    }

    /**
     * 拒接来电
     */
    public boolean rejectCall() {
        CallOpParam param = new CallOpParam();
        // Answers with 603 Decline, which refuses an incoming call that has not been answered yet;
        // returns false if the library throws.
        param.setStatusCode(603);
        try {
            answer(param);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public int getCallId() {
        return getId();
    }

    public int getPhoneMode() {
        return phoneMode;
    }

    public CallRecord getCallRecord(){
        // Created lazily so callers always get a non-null record, even for calls that never had
        // one set.
        if(callRecord == null){
            callRecord = new CallRecord();
        }
        return callRecord;
    }

    public String getSentDigits() {
        return sentDigits == null ? "" : sentDigits;
    }

    public int getDuration() {
        try {
            // Total duration in whole seconds from the call info; 0 if the info cannot be read.
            return getInfo().getTotalDuration().getSec();
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * 挂断当前通话
     */
    public boolean hangupCall() {
        Log.i("SipPhone", "hangup--------getCallId()=" + getCallId());
        try {
            CallOpParam param = new CallOpParam();
            // Used both to end the current call and by SipAccount to refuse a second incoming
            // call; returns false if pjsua2 throws.
            param.setStatusCode(603);
            hangup(param);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isCallActive() {
        return isActive();
    }

    public boolean isCaptureMuted() {
        return captureMuted;
    }

    public boolean isMicrophoneMuted() {
        return AudioRouter.getInstance(AppHelper.getAppContext()).isMicrophoneMuted();
    }

    public boolean isSpeakerphoneOn() {
        return AudioRouter.getInstance(AppHelper.getAppContext()).isSpeakerphoneOn();
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        Log.i("SipPhone", "onCallMediaState");
        super.onCallMediaState(prm);
        try {
            CallInfo ci = getInfo();
            CallMediaInfoVector cmiv = ci.getMedia();
            for (int i = 0; i < cmiv.size(); i++) {
                CallMediaInfo cmi = cmiv.get(i);
                // For each media slot, an audio stream that is active or on remote hold gets a
                // two-way bridge: capture device into the call, and call into the playback device.
                // Index i is the media index passed to getAudioMedia.
                if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                        (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                                cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                    // connect ports
                    try {
                        AudioMedia aud_med = getAudioMedia(i);
                        AudDevManager audDevManager = SipEngine.getInstance().getEndpoint().audDevManager();
                        audDevManager.getCaptureDevMedia().startTransmit(aud_med);
                        aud_med.startTransmit(audDevManager.getPlaybackDevMedia());
                    } catch (Exception e) {
                        System.out.println("Failed connecting media ports" + e.getMessage());
                    }
                } else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO &&
                        cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                    cmi.getVideoIncomingWindowId();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 通话状态回调
     */
    @Override
    public void onCallState(OnCallStateParam prm) {
        super.onCallState(prm);
        try {
            // If the call info cannot be read, the failure is logged and listeners are not
            // notified for this event.
            CallInfo callInfo = getInfo();
            int state = callInfo.getState();
            Log.i("SipPhone", "onCallState当前状态：" + state);
            onPhoneStateChanged(state);
        } catch (Exception ex) {
            Log.i("SipPhone", "onCallState回调异常:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * 扬声器开关
     */
    public void setSpeakerphoneOn(boolean enabled) {
        Log.i("AudioTest", "setSpeakerphoneOn=" + enabled);
        AudioRouter.getInstance(AppHelper.getAppContext()).setSpeakerphoneOn(enabled);
    }

    public boolean dialNumber(String target) {
        Map<String, String> parameters = new HashMap<>();
        return dialNumberWithParams(target, parameters);
    }

    /**
     * Builds a ServiceParameters header from the map as key=value pairs joined by commas; for
     * entries a=1 and b=2 the value is 'a=1,b=2', in the map's iteration order. An empty map gives
     * an empty header value, which is still attached.
     */
    public boolean dialNumberWithParams(String target, Map<String, String> parameters) {
        try {
            CallOpParam prm = new CallOpParam();
            SipHeader serviceParams = new SipHeader();
            serviceParams.setHName("ServiceParameters");
            String headerkey = "";
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                headerkey = headerkey + entry.getKey() + "=" + entry.getValue() + ",";
            }
            // Drops the trailing comma added after the last pair.
            headerkey = headerkey.length() > 0 ? headerkey.substring(0, headerkey.length() - 1) : "";
            serviceParams.setHValue(headerkey);
            prm.getTxOption().getHeaders().add(serviceParams);
            makeCall(target, prm);
            return true;
        } catch (Exception exception) {
            // On failure an error broadcast is sent and false is returned; SipAccount then
            // discards this call object.
            PJSipErrorBroadcast.sendPJSipCallErrorBroadcast(PJSipErrorBroadcast.PJSIP_CALL_ERRORCODE, "呼叫失败");
        }
        return false;
    }

    /**
     * 静音开关
     */
    public void setCaptureMuted(boolean enabled) {
        // Repeated requests for the current state return early; if the call info cannot be read,
        // nothing changes.
        if (captureMuted == enabled) {
            return;
        }
        CallInfo callInfo = null;
        try {
            callInfo = getInfo();
        } catch (Exception e) {
            return;
        }
        for (int i = 0; i < callInfo.getMedia().size(); i++) {
            Media currentMedia = getMedia(i);
            CallMediaInfo mediaInfo = callInfo.getMedia().get(i);
            // Only active audio streams are touched. The flag is stored per stream inside the
            // loop, so with no active audio stream captureMuted keeps its old value and a later
            // call will try again.
            if (mediaInfo.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO
                    && currentMedia != null && mediaInfo.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                AudioMedia audioMedia = AudioMedia.typecastFromMedia(currentMedia);
                // connect ports
                try {
                    AudDevManager audDevManager = SipEngine.getInstance().getAudDevManager();
                    // Muting stops transmission from the capture device into this stream, and
                    // unmuting restarts it; playback stays connected.
                    if (enabled) {
                        audDevManager.getCaptureDevMedia().stopTransmit(audioMedia);
                    } else {
                        audDevManager.getCaptureDevMedia().startTransmit(audioMedia);
                    }
                    captureMuted = enabled;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 接电话
     */
    public boolean acceptCall() {
        try {
            CallOpParam param = new CallOpParam();
            param.setStatusCode(200);
            super.answer(param);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * 麦克风静音开关
     */
    public void setMicrophoneMute(boolean enabled) {
        // Mutes the device microphone through AudioRouter, whereas setCaptureMuted only
        // disconnects capture from this call's media.
        AudioRouter.getInstance(AppHelper.getAppContext()).setMicrophoneMute(enabled);
    }

    /**
     * 设置通话记录
     */
    public void setCallRecord(CallRecord callRecord) {
        this.callRecord = callRecord;
    }

    /**
     * 添加通话监听
     */
    public synchronized void addListener(CallStateListener callStateListener) {
        listeners.add(callStateListener);
        Log.i("SipPhone", "addListener");
    }

    /**
     * 根据pjsip通话状态切换电话模式
     */
    private void onPhoneStateChanged(int state) {
        switch (state) {
            case 0: // PJSIP_INV_STATE_NULL
                break;
            case 1: // PJSIP_INV_STATE_CALLING
                this.phoneMode = 1;
                // Communication mode is set first; SCO is requested only when the Bluetooth
                // permission is held and a headset profile is connected.
                setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
                if (AudioRouter.getInstance(AppHelper.getAppContext()).isBluetoothHeadsetConnected()) {
                    AudioRouter.getInstance(AppHelper.getAppContext()).setBluetoothScoOn(true);
                    AudioRouter.getInstance(AppHelper.getAppContext()).startBluetoothSco();
                }
                // The service is started in the calling and incoming states and stopped again in
                // the disconnected branch.
                AppHelper.getAppContext().startForegroundService(new Intent(AppHelper.getAppContext(), PJSipServeice.class));
                break;
            case 2: // PJSIP_INV_STATE_INCOMING
                this.phoneMode = 2;
                // Incoming calls get a fresh record holding the number parsed from the remote URI,
                // or an empty string if parsing failed.
                setCallRecord(new CallRecord(parseRemoteNumber(),""));
                setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
                if (AudioRouter.getInstance(AppHelper.getAppContext()).isBluetoothHeadsetConnected()) {
                    AudioRouter.getInstance(AppHelper.getAppContext()).setBluetoothScoOn(true);
                    AudioRouter.getInstance(AppHelper.getAppContext()).startBluetoothSco();
                }
                AppHelper.getAppContext().startForegroundService(new Intent(AppHelper.getAppContext(), PJSipServeice.class));
                break;
            case 3: // PJSIP_INV_STATE_EARLY
                break;
            case 4: // PJSIP_INV_STATE_CONNECTING
                // Mode 3 marks that the call got as far as connecting; the disconnected branch
                // checks it to tell a connected call from one that never did.
                this.phoneMode = 3;
                break;
            case 5: // PJSIP_INV_STATE_CONFIRMED
                break;
            case 6: // PJSIP_INV_STATE_DISCONNECTED
                // An anonymous (service-number) call that ends without having reached connecting
                // (phoneMode 3) drops the cached service-number servers.
                if (this.phoneMode != 3) {
                    if (account != null && TextUtils.isEmpty(account.getUserName())) {
                        AppHelper.clearPrefs(ServiceConfig.serviceUrl);
                    }
                }
                this.phoneMode = 4;
                // Returns the audio path to normal: normal mode, speaker off and capture
                // reconnected to the call.
                setAudioMode(AudioManager.MODE_NORMAL);
                setSpeakerphoneOn(false);
                setCaptureMuted(false);
                if (AudioRouter.getInstance(AppHelper.getAppContext()).isBluetoothHeadsetConnected()) {
                    AudioRouter.getInstance(AppHelper.getAppContext()).setBluetoothScoOn(false);
                    AudioRouter.getInstance(AppHelper.getAppContext()).stopBluetoothSco();
                }
                AppHelper.getAppContext().stopService(new Intent(AppHelper.getAppContext(), PJSipServeice.class));
                break;
        }
        // Listeners get the mode even for states that did not change it, so the same mode can be
        // reported more than once.
        for (CallStateListener callsStateListener : listeners) {
            callsStateListener.onCallStateChanged(this.phoneMode);
        }
        // Cleanup runs after notification so listeners still see the call attached to its account;
        // the listener list is cleared there.
        if (this.phoneMode == 4) {
            cleanupCall();
        }
    }

    /**
     * 设置音频模式
     */
    public void setAudioMode(int mode) {
        AudioRouter.getInstance(AppHelper.getAppContext()).setAudioMode(mode);
    }

    /**
     * 发送DTMF按键
     */
    public void sendDigits(String digits) {
        try {
            // Digits are appended before sending, so they are recorded even when sendDtmf throws.
            sentDigits = sentDigits + digits;
            CallSendDtmfParam callSendDtmfParam = new CallSendDtmfParam();
            callSendDtmfParam.setDigits(digits);
            super.sendDtmf(callSendDtmfParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除通话监听
     */
    public synchronized void removeListener(CallStateListener callStateListener) {
        listeners.remove(callStateListener);
    }
}
