/*
 * Wraps the system AudioManager in a lazily created singleton so call code can switch speaker,
 * microphone mute, audio mode and Bluetooth SCO from anywhere. The first getInstance call fixes
 * the Context whose audio service is used; later calls ignore their argument. Headset detection
 * scans the current output devices and is used to refuse turning the speaker on while a wired or
 * Bluetooth headset is present.
 */
package app.pjsip.core;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import app.util.AppHelper;

/**
 * 音频路由器管理
 */
public class AudioRouter {

    private AudioManager mAudioManager;
    private static AudioRouter instance;

    private AudioRouter(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized static AudioRouter getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRouter(context);
        }
        return instance;
    }

    /**
     * 静音模式开关
     */
    public void setMicrophoneMute(boolean microMute) {
        mAudioManager.setMicrophoneMute(microMute);
    }

    /**
     * 扬声器开关
     */
    public void setSpeakerphoneOn(boolean enabled) {
        // Only enabling is blocked while a headset is connected; turning the speaker off always
        // goes ahead.
        if(isHeadsetConnected() && enabled){
            AppHelper.showToast(AppHelper.getAppContext(), "当前使用耳机，无法使用扬声器");
            return;
        }
        // Before switching the route, the voice-call stream is raised to its maximum volume; the
        // flags value 0 requests no volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        mAudioManager.setSpeakerphoneOn(enabled);
    }

    /**
     * 扬声器是否打开
     */
    public boolean isSpeakerphoneOn() {
        // Logs the state under the AudioTest tag and then queries the AudioManager again for the
        // returned value.
        Log.i("AudioTest", "mAudioManager.isSpeakerphoneOn()=" + mAudioManager.isSpeakerphoneOn());
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * 开启蓝牙连接
     */
    public void startBluetoothSco() {
        mAudioManager.startBluetoothSco();
    }

    /**
     * 关闭蓝牙连接
     */
    public void stopBluetoothSco() {
        mAudioManager.stopBluetoothSco();
    }

    /**
     * 设置音频模式
     */
    public void setAudioMode(int mode) {
        if (mAudioManager != null) {
            mAudioManager.setMode(mode);
        }
    }

    /**
     * 耳机是否已连接
     */
    public boolean isHeadsetConnected() {
        AudioDeviceInfo[] deviceInfoList = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        boolean isHeadsetOn = false;

        for (AudioDeviceInfo audioDevice : deviceInfoList) {
            // Wired headset or headphones and Bluetooth A2DP or SCO outputs all count; the loop
            // stops at the first match, and an empty device list yields false.
            if (audioDevice.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    audioDevice.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    audioDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    audioDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                isHeadsetOn = true;
                break;
            }
        }
        return isHeadsetOn;
    }

    /**
     * 蓝牙SCO开关
     */
    public void setBluetoothScoOn(boolean on) {
        // PJSipCall pairs this with startBluetoothSco when a call starts and with stopBluetoothSco
        // when it ends.
        mAudioManager.setBluetoothScoOn(on);
    }

    /**
     * 蓝牙耳机是否已连接
     */
    public boolean isBluetoothHeadsetConnected() {
        // Without the BLUETOOTH permission, or on a device without Bluetooth (no adapter), this
        // returns false before the adapter is touched.
        return AppHelper.hasPermission(AppHelper.getAppContext(), Manifest.permission.BLUETOOTH) &&
                BluetoothAdapter.getDefaultAdapter() != null &&
                BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothHeadset.HEADSET)
                        == BluetoothHeadset.STATE_CONNECTED;
    }

    public boolean isMicrophoneMuted() {
        return mAudioManager.isMicrophoneMute();
    }
}
