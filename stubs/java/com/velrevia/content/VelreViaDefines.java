package com.velrevia.content;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;

/**
 * Stand-in for the HD camera SDK's structure definitions. Every structure is little-endian; the
 * byte[] constructors parse one, the static parseContent methods pack one. The app packs
 * requests and parses replies; the simulated camera in HiCamera does the reverse.
 */
public class VelreViaDefines {

    static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Header before each audio or video frame: flag, body length, time stamp (ms), frame type. */
    public static class HI_P2P_S_AVFrame {
        public int u32AVFrameFlag, u32AVFrameLen, u32AVFramePTS, u32VFrameType;

        public HI_P2P_S_AVFrame(byte[] data) {
            ByteBuffer b = le(data);
            u32AVFrameFlag = b.getInt();
            u32AVFrameLen = b.getInt();
            u32AVFramePTS = b.getInt();
            u32VFrameType = b.getInt();
        }

        public static int sizeof() {
            return 16;
        }
    }

    /** Device information: model and software version, 64 NUL-padded bytes each. */
    public static class HI_P2P_GET_DEV_INFO_EXT implements Serializable {
        public byte[] aszSystemModel = new byte[64];
        public byte[] aszSystemSoftVersion = new byte[64];

        public HI_P2P_GET_DEV_INFO_EXT(byte[] data) {
            le(data).get(aszSystemModel).get(aszSystemSoftVersion);
        }
    }

    /** Picture settings: channel, mirror, flip. */
    public static class HI_P2P_S_DISPLAY {
        public int u32Channel, u32Mirror, u32Flip;

        public HI_P2P_S_DISPLAY(byte[] data) {
            ByteBuffer b = le(data);
            u32Channel = b.getInt();
            u32Mirror = b.getInt();
            u32Flip = b.getInt();
        }
    }

    /** Motion detection: channel, then one area (area number, enable). */
    public static class HI_P2P_S_MD_PARAM {
        public int u32Channel;
        public HI_P2P_S_MD_AREA struArea = new HI_P2P_S_MD_AREA();

        public HI_P2P_S_MD_PARAM(byte[] data) {
            ByteBuffer b = le(data);
            u32Channel = b.getInt();
            struArea.u32Area = b.getInt();
            struArea.u32Enable = b.getInt();
        }
    }

    public static class HI_P2P_S_MD_AREA {
        public int u32Area, u32Enable;
    }

    /** Pan/tilt command: channel, direction (1 left, 2 right, 3 up, 4 down), mode, speed, turn time. */
    public static class HI_P2P_S_PTZ_CTRL {
        public int u32Channel, u32Ctrl, u32Mode;
        public short u16Speed, u16TurnTime;

        public HI_P2P_S_PTZ_CTRL(byte[] data) {
            ByteBuffer b = le(data);
            u32Channel = b.getInt();
            u32Ctrl = b.getInt();
            u32Mode = b.getInt();
            u16Speed = b.getShort();
            u16TurnTime = b.getShort();
        }

        public static byte[] parseContent(int channel, int ctrl, int mode, short speed, short turnTime) {
            return le(16).putInt(channel).putInt(ctrl).putInt(mode).putShort(speed).putShort(turnTime).array();
        }
    }

    /** Local date and time in 8 bytes: year (2), month, day, weekday (0 = Sunday), hour, minute, second. */
    public static class STimeDay {
        public short u16Year;
        public byte u8Month, u8Day, u8Wday, u8Hour, u8Minute, u8Second;

        public STimeDay(byte[] data, int offset) {
            ByteBuffer b = le(data);
            u16Year = b.getShort(offset);
            u8Month = data[offset + 2];
            u8Day = data[offset + 3];
            u8Wday = data[offset + 4];
            u8Hour = data[offset + 5];
            u8Minute = data[offset + 6];
            u8Second = data[offset + 7];
        }

        public STimeDay(long millis) {
            set(millis);
        }

        private void set(long millis) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millis);
            u16Year = (short) c.get(Calendar.YEAR);
            u8Month = (byte) (c.get(Calendar.MONTH) + 1);
            u8Day = (byte) c.get(Calendar.DAY_OF_MONTH);
            u8Wday = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
            u8Hour = (byte) c.get(Calendar.HOUR_OF_DAY);
            u8Minute = (byte) c.get(Calendar.MINUTE);
            u8Second = (byte) c.get(Calendar.SECOND);
        }

        public byte[] parseContent() {
            return le(8).putShort(u16Year).put(u8Month).put(u8Day).put(u8Wday).put(u8Hour).put(u8Minute)
                    .put(u8Second).array();
        }

        public long getTimeInMillis() {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(u16Year, u8Month - 1, u8Day, u8Hour, u8Minute, u8Second);
            return c.getTimeInMillis();
        }

        /** Moves the time by the given hours. */
        public void resetData(int hours) {
            set(getTimeInMillis() + hours * 3600000L);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", u16Year, u8Month, u8Day, u8Hour,
                    u8Minute, u8Second);
        }
    }

    /** Record list request: channel, start and end time, file type, 3 bytes padding. */
    public static class HI_P2P_S_PB_LIST_REQ {
        public int u32Chn;
        public STimeDay sStartTime, sEndTime;
        public byte u8FileType;

        public HI_P2P_S_PB_LIST_REQ(byte[] data) {
            u32Chn = le(data).getInt();
            sStartTime = new STimeDay(data, 4);
            sEndTime = new STimeDay(data, 12);
            u8FileType = data[20];
        }

        public static byte[] parseContent(int chn, long startMillis, long endMillis, byte fileType) {
            return le(24).putInt(chn).put(new STimeDay(startMillis).parseContent())
                    .put(new STimeDay(endMillis).parseContent()).put(fileType).array();
        }
    }

    /** Playback command: channel, command (3 = pause/resume), 2 bytes padding, clip start time. */
    public static class HI_P2P_S_PB_PLAY_REQ {
        public int u32Chn;
        public short u16Command;
        public STimeDay sStartTime;

        public HI_P2P_S_PB_PLAY_REQ(byte[] data) {
            ByteBuffer b = le(data);
            u32Chn = b.getInt();
            u16Command = b.getShort();
            sStartTime = new STimeDay(data, 8);
        }

        public static byte[] parseContent(int chn, short command, byte[] startTime) {
            return le(16).putInt(chn).putShort(command).putShort((short) 0).put(startTime, 0, 8).array();
        }
    }

    /** One record file: start and end time, length in bytes, type. */
    public static class HI_P2P_FILE_INFO {
        public STimeDay sStartTime, sEndTime;
        public int u32len, u32Type;

        public HI_P2P_FILE_INFO(byte[] data) {
            sStartTime = new STimeDay(data, 0);
            sEndTime = new STimeDay(data, 8);
            u32len = le(data).getInt(16);
            u32Type = le(data).getInt(20);
        }

        public static byte[] parseContent(long startMillis, long endMillis, int len) {
            return le(24).put(new STimeDay(startMillis).parseContent()).put(new STimeDay(endMillis).parseContent())
                    .putInt(len).putInt(0).array();
        }

        public static int sizeof() {
            return 24;
        }
    }

    /** Time zone: offset from UTC in minutes, daylight saving mode (1 = on). */
    public static class HI_P2P_S_TIME_ZONE {
        public int s32TimeZone, u32DstMode;

        public HI_P2P_S_TIME_ZONE(byte[] data) {
            ByteBuffer b = le(data);
            s32TimeZone = b.getInt();
            u32DstMode = b.getInt();
        }

        public static byte[] parseContent(int timeZone, int dstMode) {
            return le(8).putInt(timeZone).putInt(dstMode).array();
        }
    }

    /** One access point of a Wi-Fi scan: SSID (32 bytes), mode, encryption, signal, status (1 = joined). */
    public static class SWifiAp {
        public byte[] strSSID;
        public byte Mode, EncType, Signal, Status;

        public SWifiAp(byte[] ssid, byte mode, byte encType, byte signal, byte status) {
            strSSID = ssid;
            Mode = mode;
            EncType = encType;
            Signal = signal;
            Status = status;
        }

        public byte[] parseContent() {
            return le(36).put(strSSID, 0, 32).put(Mode).put(EncType).put(Signal).put(Status).array();
        }

        public static int getTotalSize() {
            return 36;
        }
    }

    /** Wi-Fi client settings: channel, command, mode, encryption, SSID (32 bytes), key (64 bytes), 2 bytes padding. */
    public static class HI_P2P_S_WIFI_PARAM {
        public int u32Channel, u32Cmd;
        public byte Mode, EncType;
        public byte[] strSSID = new byte[32], strKey = new byte[64];

        public HI_P2P_S_WIFI_PARAM(byte[] data) {
            ByteBuffer b = le(data);
            u32Channel = b.getInt();
            u32Cmd = b.getInt();
            Mode = b.get();
            EncType = b.get();
            b.get(strSSID).get(strKey);
        }

        public static byte[] parseContent(int channel, int cmd, byte mode, byte encType, byte[] ssid, byte[] key) {
            byte[] out = le(108).putInt(channel).putInt(cmd).put(mode).put(encType).array();
            System.arraycopy(ssid, 0, out, 10, Math.min(ssid.length, 32));
            System.arraycopy(key, 0, out, 42, Math.min(key.length, 64));
            return out;
        }
    }
}
