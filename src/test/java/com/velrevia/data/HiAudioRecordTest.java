/*
 * Gives HiAudioRecord a fake microphone through Robolectric's ShadowAudioRecord and checks the
 * encoded block each record call returns for init modes 0 and 1; tearDown removes the fake source
 * so it cannot reach other tests.
 */
package com.velrevia.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HiAudioRecordTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsMicrophoneIntoEncodedBlocks() {
        // The microphone hears samples 0, -1, max and min, over and over.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                ByteBuffer b = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                // Fills the whole read with the four 16-bit little-endian samples, 8 bytes a
                // round.
                while (b.remaining() >= 8) {
                    b.putShort((short) 0).putShort((short) -1).putShort(Short.MAX_VALUE).putShort(Short.MIN_VALUE);
                }
                return size;
            }
        });
        HiAudioRecord record = new HiAudioRecord();
        assertTrue(record.init(0));
        byte[] g711 = record.record();
        // Mode 0 gives 160-byte blocks; the four sample codes repeat, so byte 4 matches byte 0.
        assertEquals(160, g711.length);
        assertArrayEquals(new byte[]{(byte) 0xD5, 0x55, (byte) 0xAA, 0x2A, (byte) 0xD5}, Arrays.copyOf(g711, 5));
        record.uninit();

        // The same recorder can be initialised again after uninit; mode 1 yields 40-byte blocks.
        assertTrue(record.init(1));
        assertEquals(40, record.record().length);
        record.uninit();
    }
}
