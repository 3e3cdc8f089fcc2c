package hsl.p2pipcam.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Stand-in (old camera SDK): records the microphone (8000 Hz mono 16-bit PCM) on its own thread
 * from StartRecord until StopRecord and hands each 640-byte block to AudioRecordData.
 */
public class CustomAudioRecorder {

    public interface AudioRecordResult {
        void AudioRecordData(byte[] data, int len);
    }

    private final AudioRecordResult result;
    private volatile Thread thread;

    public CustomAudioRecorder(AudioRecordResult result) {
        this.result = result;
    }

    public synchronized void StartRecord() {
        if (thread != null) {
            return;
        }
        thread = new Thread() {
            public void run() {
                int min = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 640));
                try {
                    record.startRecording();
                    while (thread == this) {
                        byte[] block = new byte[640];
                        int n = record.read(block, 0, block.length);
                        if (n > 0) {
                            result.AudioRecordData(block, n);
                        }
                    }
                    record.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                record.release();
            }
        };
        thread.start();
    }

    public synchronized void StopRecord() {
        thread = null;
    }
}
