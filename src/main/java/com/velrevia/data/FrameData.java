/*
 * Holds one audio/video frame, with its parsed header, payload bytes, size and flag. The first
 * constructor keeps a header and payload array given by the caller. The second parses a raw array
 * that starts with a header and copies the bytes after the header into a new payload array. That
 * happens only for three flag values; for any other flag, head is set but the payload stays null
 * and flag and size stay 0. Three reserved dataLen values are stored as status codes instead of
 * being parsed.
 */
package com.velrevia.data;

import com.velrevia.content.VelreViaDefines;

public class FrameData {

    public VelreViaDefines.HI_P2P_S_AVFrame head=null;



    public byte[] frmData=null;

    public int flag=0;

    int frmsize;

    /**
     * The payload array is stored as given, not copied; flag is taken from the header.
     */
    public FrameData(VelreViaDefines.HI_P2P_S_AVFrame head, byte[] data, int dataLen) {
        this.head=head;
        this.frmData=data;
        this.frmsize=dataLen;
        this.flag=head.u32AVFrameFlag;
    }

    public FrameData(byte[] data, int dataLen) {
        if (data==null) {
            flag=0;
            this.frmsize=0;
        }else if (dataLen == 1174405120||dataLen == 1174405121||dataLen == 1174405122) {
            // Status codes passed in place of a length
            flag=dataLen;
            this.frmsize=dataLen;
        }else {
            // Any array that is not null and is not one of the three status values is parsed as a
            // header from offset 0.
            head=new VelreViaDefines.HI_P2P_S_AVFrame(data);
            if (head.u32AVFrameFlag==1180063816) {
                // The payload size is the total length minus the header size, and only that tail
                // is copied.
                this.frmsize=dataLen-VelreViaDefines.HI_P2P_S_AVFrame.sizeof();
                this.frmData=new byte[this.frmsize];
                System.arraycopy(data, VelreViaDefines.HI_P2P_S_AVFrame.sizeof(), this.frmData, 0, frmsize);
                flag=1180063816;
            }else if (head.u32AVFrameFlag==1178687560||head.u32AVFrameFlag==1126258296) {
                this.frmsize=dataLen-VelreViaDefines.HI_P2P_S_AVFrame.sizeof();
                this.frmData=new byte[frmsize];
                System.arraycopy(data, VelreViaDefines.HI_P2P_S_AVFrame.sizeof(), this.frmData, 0, frmsize);
                this.flag=head.u32AVFrameFlag;
            }
        }

    }
    /**
     * Bit 0 of the video frame type marks an I-frame; the result is false when there is no header,
     * as with null input or status codes.
     */
    public boolean isIFrame() {
        return (head!=null&&(head.u32VFrameType & 1) == 1);
    }

    public int getFrmSize() {
        return frmsize;
    }

    /**
     * Returns 0 when no header was parsed.
     */
    public int getTimeStamp(){
        return head==null?0:head.u32AVFramePTS;
    }

    public int getFrameFlag() {
        return flag;
    }

}
