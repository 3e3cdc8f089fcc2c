/*
 * Wraps a Camera in the IPlayer interface for live viewing. initCamera builds or reuses the Camera
 * held by the CameraInfo, registers this object for session and play-state callbacks, and links
 * the camera and the GL monitor. It must run before the other methods, which use the camera field
 * it sets. startPlay starts the live show at once when the connect state is 4; otherwise it calls
 * connect, and receiveSessionState starts the show when state 4 arrives. IO control replies arrive
 * in receiveIOCtrlData, are packed into a Message and are handled on messageHandler, while
 * PlayerListener is told of each stage from pre-play to destroy.
 */
package dradazo.itaffy.me.dradazo.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

import org.json.JSONObject;

import dradazo.itaffy.me.dradazo.util.JsonUtils;

/**
 * desc: 实时监控播放器
 */
public class LivePlayer implements IPlayer, ICameraIOSessionCallback, ICameraPlayStateCallback {

    private Camera camera;
    private MyLiveViewGLMonitor monitor;
    private PlayerListener callback;
    private Activity activity;
    private CameraInfo data;
    private boolean listening = false;
    private boolean talking = false;

    /**
     * A Handler made with no Looper argument binds to the Looper of the thread that constructs
     * this LivePlayer, so replies posted from SDK callbacks are processed on that thread.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                //IOCTR_CONTROL返回
                case -1879048189:
                    // arg2 carries the status and arg1 the command, as packed in
                    // receiveIOCtrlData. Only messages with status 0 are handled.
                    if (msg.arg2 == 0) {
                        // This local shadows the camera field: a reply is answered on the camera
                        // that sent it, which is the HiCamera stored in msg.obj.
                        Camera camera = (Camera) msg.obj;
                        // These are the reply bytes stored under "data" by receiveIOCtrlData; the
                        // local hides the CameraInfo field of the same name.
                        byte[] data = msg.getData().getByteArray("data");
                        switch (msg.arg1) {

                            case 20737:
                                VelreViaDefines.HI_P2P_S_MD_PARAM mdParam = new VelreViaDefines.HI_P2P_S_MD_PARAM(data);
                                if (mdParam.struArea.u32Area == 1) {
                                }
                                break;

                            // A 12807 reply is answered with two commands, 12549 and then 37127,
                            // each sent with no payload.
                            case 12807:
                                camera.sendIOCtrl(12549, null);
                                camera.sendIOCtrl(37127, null);
                                break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The constructor only copies the builder's values and keeps no reference to the builder; no
     * camera exists until initCamera runs.
     */
    public LivePlayer(LivePlayerBuilder builder){
        this.activity = builder.getActivity();
        this.callback = builder.getCallback();
        this.data = builder.getData();
        this.monitor = builder.getView();
    }

    /**
     * 日志打印调试
     *
     * @param str
     */
    private void log(String str) {
        Log.i("xiaoheiplayer", str);
    }


    /**
     * 初始化相机
     */
    @Override
    public void initCamera() {
        try {
            // When the CameraInfo has no camera yet, its key is read as JSON with pid, user and
            // password fields, and the new Camera is stored back so later players built from the
            // same CameraInfo reuse it through the else branch.
            if (data.getCamera() == null){
                JSONObject json = new JSONObject(data.getKey());
                String pid = JsonUtils.getString(json, "pid");
                String user = JsonUtils.getString(json, "user");
                String password = JsonUtils.getString(json, "password");
                camera = new Camera(pid, user, password);
                data.setCamera(camera);
            }else{
                camera = data.getCamera();
            }
            // stopPlay removes both of these listeners, so each start needs initCamera to register
            // again.
            camera.registerIOSessionListener(this);
            camera.registerPlayStateListener(this);
            monitor.setCamera(camera);
            camera.setLiveShowMonitor(monitor);
        } catch (Exception e) {

        }
    }





    /**
     * 播放
     */
    @Override
    public void startPlay() {
        if (callback != null) {
            callback.onPrePlay(true);
        }
        // 4 is also the state that receiveSessionState and isConnected treat as connected; when
        // the camera is not yet connected the show is started later by receiveSessionState, not
        // here.
        if (camera.getConnectState() == 4) {
            if (callback != null) {
                callback.onConnectSuccess();
            }
            camera.startLiveShow(camera.getVideoQuality(), monitor);
        } else {
            camera.connect();
        }
    }

    /**
     * 停止播放
     */
    @Override
    public void stopPlay() {
        // The show stops before the listeners are removed, and onDestory is called last, after the
        // camera no longer reports to this object.
        camera.stopLiveShow();
        camera.unregisterPlayStateListener(this);
        camera.unregisterIOSessionListener(this);
        if (callback != null) {
            callback.onDestory();
        }
    }

    /**
     * 播放监听
     */
    @Override
    public void startListening() {
        // The flag only records what this object asked for, so a repeated call does nothing;
        // startTalk, stopListening and stopTalk use the same guard.
        if (!listening) {
            camera.startListening();
            listening = true;
        }
    }

    /**
     * 播放会话
     */
    @Override
    public void startTalk() {
        if (!talking) {
            camera.startTalk();
            talking = true;
        }
    }

    /**
     * 停止监听
     */
    @Override
    public void stopListening() {
        if (listening) {
            camera.stopListening();
            listening = false;
        }
    }

    /**
     * 停止通话
     */
    @Override
    public void stopTalk() {
        if (talking) {
            camera.stopTalk();
            talking = false;
        }
    }

    @Override
    public void controlPtz(int controlCode) {
        // Direction codes 4, 6, 0 and 2 select 1, 2, 3 and 4 as the second parseContent argument,
        // with the other arguments the same; for example code 6 sends command 33025 with
        // parseContent(0, 2, 1, 50, 50). Any other code sends nothing.
        if (controlCode == 4) { //左
            sendControl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 1, 1, (short) 50, (short) 50));
        }
        if (controlCode == 6) {//右
            sendControl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 2, 1, (short) 50, (short) 50));
        }
        if (controlCode == 0) {//上
            sendControl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 3, 1, (short) 50, (short) 50));
        }
        if (controlCode == 2) {//下
            sendControl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 4, 1, (short) 50, (short) 50));
        }
    }

    @Override
    public boolean isConnected() {
        return camera.getConnectState() == 4;
    }

    @Override
    public Bitmap getSnapshot() {
        return camera.getSnapshot();
    }

    /**
     * SDK回调函数
     *
     * @param hiCamera
     * @param sessionState
     */
    public void receiveSessionState(HiCamera hiCamera, int sessionState) {
        log("code:" + "," + sessionState);
        // Callbacks for any other camera are ignored by this identity check. States 4, 1, 0 and 3
        // are handled, and any other state is dropped. onConnectFailed receives the raw state, 0
        // or 3.
        if (hiCamera == camera) {
            if (sessionState == 4) {
                if (callback != null) {
                    callback.onConnectSuccess();
                }
                // This is where a connection begun by startPlay's connect call ends up starting
                // the live show.
                camera.startLiveShow(camera.getVideoQuality(), monitor);
            } else if (sessionState == 1) {
                if (callback != null) {
                    callback.onConnecting();
                }
            } else if (sessionState == 0) {
                if (callback != null) {
                    callback.onConnectFailed(0);
                }
            } else if (sessionState == 3) {
                if (callback != null) {
                    callback.onConnectFailed(3);
                }
            }
        }
    }

    /**
     * 相机回调函数
     *
     * @param hiCamera
     * @param command
     * @param data
     * @param status
     */
    public void receiveIOCtrlData(HiCamera hiCamera, int command, byte[] data, int status) {
        // For command 37125 with status 0, the Camera gets the data first. A false return stops it
        // from reaching the handler.
        if (command == 37125 && status == 0) {
            Camera camera = (Camera) hiCamera;
            if (!camera.handleIOCtrlData(data)) {
                return;
            }
        }
        // Every reply that gets past the check above is queued here, including 37125 with a
        // nonzero status and 37125 when handleIOCtrlData returns true.
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        Message msg = messageHandler.obtainMessage();
        // This what value matches the single case in messageHandler. arg1 and arg2 carry the
        // command and the status.
        msg.what = -1879048189;
        msg.obj = hiCamera;
        msg.arg1 = command;
        msg.arg2 = status;
        msg.setData(bundle);
        // sendMessage queues the message and returns, so the reply is handled later on the
        // handler's thread.
        messageHandler.sendMessage(msg);
    }

    /**
     * 发送信令
     *
     * @param command
     * @param data
     */
    public void sendControl(int command, byte[] data){
        // All PTZ moves from controlPtz go out through this call.
        camera.sendIOCtrl(command, data);
    }

    /**
     * 播放状态监听
     *
     * @param hiCamera
     * @param state
     * @param width
     * @param height
     */
    public void callbackState(HiCamera hiCamera, int state, int width, int height) {
        // Only state 0 is reported as playing; width and height are not used.
        if (state == 0) {
            if (callback != null) {
                callback.onPlaying();
            }
        }
    }

    public void callbackPlayUTC(HiCamera hiCamera, int time) {
    }
}
