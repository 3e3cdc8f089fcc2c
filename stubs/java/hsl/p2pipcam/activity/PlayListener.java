package hsl.p2pipcam.activity;

/**
 * Stand-in (old camera SDK): live stream data; audio is 8000 Hz mono 16-bit PCM.
 */
public interface PlayListener {
    void callBack_RGB(long userid, byte[] rgb, int width, int height, int bitCount);

    void callBackAudioData(long userid, byte[] pcm, int size);

    void callBackVideoData(long userid, byte[] data, int type, int size);
}
