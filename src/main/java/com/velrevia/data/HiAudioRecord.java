/*
 * Records 8 kHz mono 16-bit PCM from the microphone in 320-byte chunks and encodes each chunk with
 * HiAudioSDK, using G.726 or G.711 depending on audioType. init opens and starts the AudioRecord,
 * sets up the encoder and sizes the buffers. record reads one chunk and encodes it into a shared
 * output array. uninit stops and releases the recorder and shuts down G.726 when it was used. A
 * second init without uninit returns false.
 */
package com.velrevia.data;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velrevia.base.HiLog;
import com.velrevia.coder.HiAudioSDK;

public class HiAudioRecord {
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private static final int SAMPLE_RATE_IN_HZ = 8000;

    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private AudioRecord record = null;

    private boolean mInitAudio = false;


    /**
     * Output parameter that G726Encode fills with the encoded length.
     */
    private int[] g726len = new int[1];

    /**
     * The same array is returned by every record() call, so each call overwrites the bytes from
     * the previous one.
     */
    private byte[] outBuffer;

    private int audioType;

    private byte[] pcmBuffer;

    public boolean init(int audioType) {
        if (mInitAudio)
            return false;
        HiLog.v("HiAudioRecord init kim audiotype "+audioType);
        this.audioType = audioType;
        int nMinBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT);
        record = new AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                CHANNEL_CONFIG, AUDIO_FORMAT, nMinBufSize);


        HiLog.e("");
        try {
            // If startRecording throws, the recorder is released and mInitAudio stays false, so
            // init can be tried again.
            record.startRecording();
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
            record.release();
            return false;
        }

        HiLog.e(  "");

        // 320 PCM bytes are 160 samples, or 20 ms. G.726 at 16 kbit/s packs these into 320 bits,
        // which is 40 bytes; G.711 uses one byte per sample, which is 160 bytes. For any other
        // type, record returns null.
        if (audioType == 1) {
            HiAudioSDK.G726Init(HiAudioSDK.G726_16, HiAudioSDK.AUDIO_ENCODING_LINEAR);

            outBuffer = new byte[40];
        } else if(audioType == 0){

            outBuffer = new byte[160];

        }
        pcmBuffer = new byte[320];

        mInitAudio = true;
        return true;
    }


    public int getDataLen() {
        return outBuffer.length;
    }

    public int getAudioType() {
        return audioType;
    }

    public byte[] record() {
        byte[] buffer = null;
        if (mInitAudio) {
            // With the default blocking mode, read waits until up to 320 bytes are available.
            int nReadBytes = record.read(pcmBuffer, 0, pcmBuffer.length);

            // Short reads and negative error codes drop the chunk and return null.
            if (nReadBytes == 320) {
                if (audioType == 1) {
                    if (nReadBytes > 0) {
                        HiAudioSDK.G726Encode(pcmBuffer, nReadBytes, outBuffer, g726len);
                    }
                    buffer = outBuffer;
                } else if (audioType == 0){
                    if (nReadBytes > 0) {
                        HiAudioSDK.G711Encode(pcmBuffer, outBuffer, 160);
                    }
                    buffer = outBuffer;
                }
            }
        }
        return buffer;
    }


    public void uninit() {
        if (mInitAudio) {
            if (record != null) {
                try {
                    record.stop();
                    record.release();
                    record = null;
                } catch (java.lang.IllegalStateException e) {
                    e.printStackTrace();
                }

            }
            if (audioType == 1) {
                HiAudioSDK.G726DeInit();
            }
            mInitAudio = false;
        }

    }

}
