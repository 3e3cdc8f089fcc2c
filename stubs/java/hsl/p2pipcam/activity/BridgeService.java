package hsl.p2pipcam.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the old camera SDK's bridge service. Each listener kind has one static slot; the
 * last screen that sets a slot gets its callbacks. NativeCaller reports through the on* methods.
 */
public class BridgeService extends Service {
    private static DeviceStatusListener deviceStatusListener;
    private static SettingsListener settingsListener;
    private static PlayListener playListener;
    private static RecorderListener recorderListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void setDeviceStatusListener(DeviceStatusListener listener) {
        deviceStatusListener = listener;
    }

    public static void setSettingsListener(SettingsListener listener) {
        settingsListener = listener;
    }

    public static void setPlayListener(PlayListener listener) {
        playListener = listener;
    }

    public static void setRecorderListener(RecorderListener listener) {
        recorderListener = listener;
    }

    public static void onDeviceStatus(long userid, int status) {
        DeviceStatusListener l = deviceStatusListener;
        if (l != null) {
            l.receiveDeviceStatus(userid, status);
        }
    }

    public static void onGetParam(long userid, int type, String param) {
        SettingsListener l = settingsListener;
        if (l != null) {
            l.callBack_getParam(userid, type, param);
        }
    }

    public static void onSetParam(long userid, int type, int result) {
        SettingsListener l = settingsListener;
        if (l != null) {
            l.callBack_setParam(userid, type, result);
        }
    }

    public static void onRecordFile(long userid, int count, String fileName, String date, int size) {
        SettingsListener l = settingsListener;
        if (l != null) {
            l.recordFileList(userid, count, fileName, date, size);
        }
    }

    public static void onAudio(long userid, byte[] pcm, int size) {
        PlayListener l = playListener;
        if (l != null) {
            l.callBackAudioData(userid, pcm, size);
        }
    }

    public static void onRecordAudio(long userid, byte[] pcm, int size) {
        RecorderListener l = recorderListener;
        if (l != null) {
            l.callBackAudioData(userid, pcm, size);
        }
    }

    public static void onRecordPlayPos(long userid, int pos) {
        RecorderListener l = recorderListener;
        if (l != null) {
            l.callBack_RecordPlayPos(userid, pos);
        }
    }
}
