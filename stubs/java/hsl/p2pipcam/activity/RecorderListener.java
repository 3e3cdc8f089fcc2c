package hsl.p2pipcam.activity;

/**
 * Stand-in (old camera SDK): record playback audio and position (bytes into the file).
 */
public interface RecorderListener {
    void callBackAudioData(long userid, byte[] pcm, int size);

    void callBack_RecordPlayPos(long userid, int pos);
}
