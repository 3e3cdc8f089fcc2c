package dradazo.itaffy.me.dradazo.player;

import android.graphics.Bitmap;

/**
 * A camera player as PlayerController drives it: set up, play, audio both ways, PTZ, snapshot.
 */
public interface IPlayer {
    void initCamera();

    void startPlay();

    void stopPlay();

    void startListening();

    void startTalk();

    void stopListening();

    void stopTalk();

    /** 0 up, 2 down, 4 left, 6 right. */
    void controlPtz(int controlCode);

    boolean isConnected();

    Bitmap getSnapshot();
}
