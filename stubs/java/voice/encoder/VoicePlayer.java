package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Stand-in for the sound Wi-Fi library's player. It plays each symbol of an encoded string as a
 * 50 ms sine tone of frequencies[symbol] through AudioTrack (44100 Hz, 16-bit mono), on its own
 * thread, playCount times with muteInterval ms of silence after each round.
 */
public class VoicePlayer {
    private static final int RATE = 44100, TONE_MS = 50;
    private int[] freqs;

    public void setFreqs(int[] freqs) {
        this.freqs = freqs;
    }

    public void play(final String text, final int playCount, final int muteInterval) {
        final int[] f = freqs;
        new Thread() {
            public void run() {
                int n = RATE * TONE_MS / 1000;
                short[] silence = new short[RATE * muteInterval / 1000];
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), n * 2), AudioTrack.MODE_STREAM);
                track.play();
                short[] tone = new short[n];
                for (int round = 0; round < playCount; round++) {
                    for (char c : text.toCharArray()) {
                        int i = Character.digit(c, f.length);
                        if (i < 0) {
                            continue;
                        }
                        for (int k = 0; k < n; k++) {
                            tone[k] = (short) (Math.sin(2 * Math.PI * f[i] * k / RATE) * 16000);
                        }
                        track.write(tone, 0, n);
                    }
                    track.write(silence, 0, silence.length);
                }
                track.stop();
                track.release();
            }
        }.start();
    }
}
