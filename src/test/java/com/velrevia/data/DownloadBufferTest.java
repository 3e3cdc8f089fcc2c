/*
 * Tests DownloadBuffer's frame splitting and HiDeviceInfo's chip detection under Robolectric.
 * frame builds one stream frame, a little-endian 16-byte header followed by the body; the first
 * test joins three, writes them in one call and reads frames back, parsing each with FrameData.
 * info fills the 128-byte device-info block whose fields the HiDeviceInfo getters read.
 */
package com.velrevia.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velrevia.content.VelreViaDefines;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadBufferTest {
    /**
     * Header flag values; FrameData reports them back through getFrameFlag.
     */
    private static final int VIDEO = 0x46565848, AUDIO = 0x46415848;

    /**
     * Header words in order: flag, body length, pts, type; for example frame(VIDEO, 40, 1, 1, 2,
     * 3) is 16 + 3 = 19 bytes.
     */
    private static byte[] frame(int flag, int pts, int type, byte... body) {
        return ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(flag).putInt(body.length).putInt(pts).putInt(type).put(body).array();
    }

    @Test
    public void splitsStreamIntoFramesThatFrameDataReads() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(frame(VIDEO, 40, 1, (byte) 1, (byte) 2, (byte) 3));
        stream.write(frame(AUDIO, 80, 0, (byte) 4, (byte) 5));
        stream.write(frame(VIDEO, 120, 0, (byte) 6, (byte) 7, (byte) 8, (byte) 9));
        byte[] bytes = stream.toByteArray();
        DownloadBuffer buffer = new DownloadBuffer();
        buffer.writeBuffer(bytes, 0, bytes.length);

        byte[] out = new byte[64];
        int[] length = new int[1];
        List<FrameData> frames = new ArrayList<FrameData>();
        // readBuffer returns false when it handed out a frame, copied header and body into out
        // with its size in length[0]; true ends the loop.
        while (!buffer.readBuffer(out, length)) {
            frames.add(new FrameData(Arrays.copyOf(out, length[0]), length[0]));
        }

        assertEquals(3, frames.size());
        FrameData first = frames.get(0), last = frames.get(2);
        assertEquals(VIDEO, first.getFrameFlag());
        // Type 1 marks an I-frame and type 0 does not, as the last frame shows.
        assertTrue(first.isIFrame());
        assertEquals(40, first.getTimeStamp());
        assertArrayEquals(new byte[]{1, 2, 3}, first.frmData);
        assertEquals(AUDIO, frames.get(1).getFrameFlag());
        assertEquals(2, frames.get(1).getFrmSize());
        assertFalse(last.isIFrame());
        assertArrayEquals(new byte[]{6, 7, 8, 9}, last.frmData);

        // The overload without an offset takes the same bytes as readable data.
        buffer = new DownloadBuffer();
        buffer.writeBuffer(bytes, bytes.length);
        int read = 0;
        while (!buffer.readBuffer(out, length)) {
            read++;
        }
        assertEquals(3, read);
    }

    private static HiDeviceInfo info(String model, String softVersion) {
        byte[] block = new byte[128];
        System.arraycopy(model.getBytes(), 0, block, 0, model.length());
        // Model at offset 0, soft version at offset 64; the rest of the block stays zero.
        System.arraycopy(softVersion.getBytes(), 0, block, 64, softVersion.length());
        HiDeviceInfo info = new HiDeviceInfo();
        info.setDeviceInfo(new VelreViaDefines.HI_P2P_GET_DEV_INFO_EXT(block));
        return info;
    }

    @Test
    public void deviceInfoGivesChipFamilyAndBitRateLimit() {
        HiDeviceInfo hisi = info("HI3518E", "V5.1.0-20160101");
        assertEquals(HiDeviceInfo.CHIP_VERSION_HISI, hisi.getChipVerion());
        // The HISI model limits the maximum bit rate; the GOKE one does not.
        assertTrue(hisi.isLimitMaxBitRate());
        HiDeviceInfo goke = info("G9100", "V5.1.0-20160101");
        assertEquals(HiDeviceInfo.CHIP_VERSION_GOKE, goke.getChipVerion());
        assertFalse(goke.isLimitMaxBitRate());
    }
}
