/*
 * Forwards playback, audio, snapshot and PTZ requests to a single IPlayer given through setPlayer.
 * While no player is set, each action does nothing, isPlaying reports false and captureFrame
 * returns null.
 */
package dradazo.itaffy.me.dradazo.player;

import android.graphics.Bitmap;

public class PlayerController {

    private IPlayer player;

    public void setPlayer(IPlayer player) {
        this.player = player;
    }


    public void connectAndPlay() {
        if (player != null) {
            player.initCamera();
            player.startPlay();
        }
    }


    public void stop() {
        if (player != null) {
            player.stopPlay();
        }
    }

    public boolean isPlaying() {
        return player == null ? false : player.isConnected();
    }


    public void startTalk() {
        if (player != null) {
            player.startTalk();
        }
    }

    public void startListen() {
        if (player != null) {
            player.startListening();
        }
    }

    public void stopTalk() {
        if (player != null) {
            player.stopTalk();
        }
    }

    public void stopListen() {
        if (player != null) {
            player.stopListening();
        }
    }


    public Bitmap captureFrame() {
        return player == null ? null : player.getSnapshot();
    }

    /**
     * The command code goes unchanged to the player's PTZ control.
     */
    public void sendCommand(int cmd) {
        if (player != null) {
            player.controlPtz(cmd);
        }
    }


}
