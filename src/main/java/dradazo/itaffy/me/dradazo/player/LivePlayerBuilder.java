/*
 * Fluent holder for the four values that LivePlayer's constructor reads: the callback, the
 * CameraInfo, the Activity and the GL monitor view. Each setter returns the builder so calls can
 * chain. A value that is never set reaches the player as null.
 */
package dradazo.itaffy.me.dradazo.player;

import android.app.Activity;

public class LivePlayerBuilder {
    private PlayerListener callback;
    private CameraInfo data;
    private Activity activity;
    private MyLiveViewGLMonitor view;
    public PlayerListener getCallback() {
        return callback;
    }

    public LivePlayerBuilder setCallback(PlayerListener playerCallBack) {
        callback = playerCallBack;
        return this;
    }

    public CameraInfo getData() {
        return data;
    }

    public LivePlayerBuilder setData(CameraInfo data) {
        this.data = data;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public LivePlayerBuilder setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LivePlayerBuilder setView(MyLiveViewGLMonitor view) {
        this.view = view;
        return this;
    }

    public MyLiveViewGLMonitor getView() {
        return view;
    }
}
