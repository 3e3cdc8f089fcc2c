/*
 * Buffers downloaded bytes in one fixed 512 KB heap buffer and returns them one 16-byte-header
 * frame at a time. writeBuffer appends at the ByteBuffer position and copies that position into
 * realLen, the end of valid data. readBuffer reads the header at startPos and copies header plus
 * payload out only when the whole payload lies before realLen. Otherwise it moves the unread tail
 * to offset 0, so the next write appends after it. Every public method is synchronized on the
 * instance, so writer and reader threads never interleave inside a call.
 */
package com.velrevia.data;

import com.velrevia.base.HiLog;
import com.velrevia.content.VelreViaDefines;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DownloadBuffer {


    /**
     * 512 * 1024 = 524288 bytes; temp uses the same size so it can hold any tail moved during
     * compaction.
     */
    private  int tempBufferLen = 512 * 1024;

    private ByteBuffer tempBuf = ByteBuffer.allocate(tempBufferLen);
    /**
     * startPos is the offset of the next header to read; realLen is how many bytes have been
     * written, kept equal to the position after each write.
     */
    int startPos = 0;
    int realLen = 0;

    /**
     * Scratch array, used both to stage one payload and to hold the leftover tail while it is
     * moved to offset 0.
     */
    private byte[] temp = new byte[tempBufferLen];



    public synchronized void init() {

    }

    public synchronized int writeBuffer(byte[] data, int len) {
        // ByteBuffer.put throws BufferOverflowException when len exceeds the remaining space;
        // nothing is written and realLen is left unchanged.
        tempBuf.put(data, 0, len);
        realLen = tempBuf.position();
        return tempBuf.position();
    }

    public synchronized int writeBuffer(byte[] data, int pos, int len) {
        HiLog.i("put len:"+tempBuf.position()+"   c:"+tempBuf.capacity()+"   len:"+len);
        tempBuf.put(data, pos, len);
        realLen = tempBuf.position();
        return tempBuf.position();
    }

    public synchronized int getPosition() {

        return tempBuf.position();
    }

    public synchronized int getSize() {
        return tempBuf.capacity();
    }


    // Returns true when no complete frame could be read; a partial frame is moved to the buffer start.
    public synchronized boolean readBuffer(byte[] data, int[] length) {

        boolean noCompleteFrame=true;
        ((Buffer) tempBuf).position(startPos);

        byte[] head = new byte[16];
        tempBuf.get(head, 0, 16);
        startPos += 16;

        VelreViaDefines.HI_P2P_S_AVFrame frame = new VelreViaDefines.HI_P2P_S_AVFrame(head);
        HiLog.v( " startPos:" + startPos + "  capacity:"
                + tempBuf.capacity() + "  limit:" + tempBuf.limit());
        // Only playback audio/video frame flags are accepted
        boolean isPlaybackFrame = frame.u32AVFrameFlag == 1180063816
                || frame.u32AVFrameFlag == 1178687560;
        // The payload must fit after the 16 header bytes in data and also in temp; for example,
        // data.length 200000 allows a payload of at most 199984.
        if (isPlaybackFrame && frame.u32AVFrameLen >= 0
                && frame.u32AVFrameLen <= data.length - 16
                && frame.u32AVFrameLen <= temp.length) {
            // The header is copied into data before the completeness check, so data is also
            // touched when false is returned.
            System.arraycopy(head, 0, data, 0, 16);
            // Example: header at 84, so startPos is 100; payload 500; realLen 400. Since 600 >
            // 400, the position steps back to 84, 316 bytes move to offset 0, realLen and the
            // position become 316, and startPos becomes 0.
            if (startPos + frame.u32AVFrameLen > realLen) {
                ((Buffer) tempBuf).position(tempBuf.position() - 16);
                int leaveDataLen = realLen - tempBuf.position();
                tempBuf.get(temp, 0, leaveDataLen);
                ((Buffer) tempBuf).position(0);
                tempBuf.put(temp, 0, leaveDataLen);
                realLen = leaveDataLen;
                startPos = 0;
            }else {

                tempBuf.get(temp, 0, frame.u32AVFrameLen);
                System.arraycopy(temp, 0, data, 16, frame.u32AVFrameLen);

                // The caller gets the header plus payload length, which is the number of valid
                // bytes now in data.
                length[0] = 16 + frame.u32AVFrameLen;
                startPos += frame.u32AVFrameLen;
                noCompleteFrame=false;
            }

        } else {
            ((Buffer) tempBuf).position(tempBuf.position() - 16);
        }


        // True covers both an incomplete frame and a header whose flag is not accepted.
        return noCompleteFrame;
    }
}
