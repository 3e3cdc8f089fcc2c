package com.velrevia.coder;

/**
 * Stand-in for the HD camera SDK's audio codec. G.711 is real A-law; G.726 at 16 kbit/s is a plain
 * 2-bit quantizer (sign and a loud/quiet bit per sample) with the same output size, not ADPCM.
 * Input is 16-bit little-endian PCM.
 */
public class HiAudioSDK {
    /** G.726 rate in kbit/s at 8000 samples/s: 2 bits per sample. */
    public static final int G726_16 = 16;
    public static final int AUDIO_ENCODING_LINEAR = 1;

    private static int g726Bits = 2;

    public static int G726Init(int rate, int encoding) {
        g726Bits = rate / 8;
        return 0;
    }

    public static int G726DeInit() {
        return 0;
    }

    /** Packs 4 two-bit codes per byte; outLen[0] gets the encoded length. */
    public static int G726Encode(byte[] pcm, int len, byte[] out, int[] outLen) {
        int samples = len / 2;
        outLen[0] = samples * g726Bits / 8;
        java.util.Arrays.fill(out, 0, outLen[0], (byte) 0);
        for (int i = 0; i < samples; i++) {
            int s = (short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8);
            int code = (s < 0 ? 2 : 0) | (Math.abs(s) > 4096 ? 1 : 0);
            out[i / 4] |= code << (i % 4 * 2);
        }
        return outLen[0];
    }

    /** One A-law byte per sample. */
    public static int G711Encode(byte[] pcm, byte[] out, int samples) {
        for (int i = 0; i < samples; i++) {
            out[i] = alaw((short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8));
        }
        return samples;
    }

    private static byte alaw(int pcm) {
        int mask = 0xD5, v = pcm >> 3;
        if (v < 0) {
            mask = 0x55;
            v = -v - 1;
        }
        int seg = 0;
        while (seg < 8 && v > (0x20 << seg) - 1) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        return (byte) ((seg << 4 | (v >> (seg < 2 ? 1 : seg)) & 0x0F) ^ mask);
    }
}
