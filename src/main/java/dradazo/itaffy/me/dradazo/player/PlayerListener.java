/*
 * Callbacks a player uses to report preparing, connecting, success or failure with an error code,
 * playing and teardown.
 */
package dradazo.itaffy.me.dradazo.player;

public interface PlayerListener {
    void onPrePlay(boolean canTalkAndListen);
    void onConnecting();
    void onConnectSuccess();
    void onConnectFailed(int errorCode);
    void onPlaying();
    void onDestory();
}
