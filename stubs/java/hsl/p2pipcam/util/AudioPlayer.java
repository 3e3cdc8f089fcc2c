package hsl.p2pipcam.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Stand-in (old camera SDK): plays the blocks of a CustomBuffer (8000 Hz mono 16-bit PCM) through
 * AudioTrack on its own thread, from AudioPlayStart until AudioPlayStop.
 */
public class AudioPlayer {
    private final CustomBuffer buffer;
    private volatile Thread thread;

    public AudioPlayer(CustomBuffer buffer) {
        this.buffer = buffer;
    }

    public boolean isAudioPlaying() {
        return thread != null;
    }

    public synchronized void AudioPlayStart() {
        if (thread != null) {
            return;
        }
        thread = new Thread() {
            public void run() {
                int min = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 1600), AudioTrack.MODE_STREAM);
                track.play();
                while (thread == this) {
                    CustomBufferData d = buffer.RemoveData();
                    if (d != null) {
                        track.write(d.data, 0, d.head.length);
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                track.stop();
                track.release();
            }
        };
        thread.start();
    }

    public synchronized void AudioPlayStop() {
        thread = null;
    }
}
