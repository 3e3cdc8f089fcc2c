/*
 * A thin Java layer over two native P2P libraries that are reached through the single native
 * library loaded in the static block. Each public static method takes a type,
 * HI_P2P_SDK_VERSION_SUNYUN or HI_P2P_SDK_VERSION_XIANGQUN, and forwards its remaining arguments
 * to the matching private HIP2P* or HIXQP2P* native. For an unrecognized type, each method returns
 * 0 without calling any native, and 0 equals ERROR_VELREVIA_SUCCESSFUL. Channel start, download
 * reads, stop-read and opening a session through a given server are forwarded only for the SUNYUN
 * type. The public constants are result codes, type selectors and channel numbers for these calls.
 */
package com.velrevia.sdk;

import com.velrevia.base.HiLog;

public class VelreViaP2P {

    /**
     * Result codes are negative, and success is 0.
     */
    public static final int ERROR_VELREVIA_ALREADY_INITIALIZED = -2;
    public static final int ERROR_VELREVIA_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_VELREVIA_FAIL_TO_CREATE_THREAD = -22;
    public static final int ERROR_VELREVIA_FAIL_TO_RESOLVE_NAME = -7;
    public static final int ERROR_VELREVIA_ID_OUT_OF_DATE = -9;
    public static final int ERROR_VELREVIA_INVALID_APILICENSE = -21;
    public static final int ERROR_VELREVIA_INVALID_ID = -4;
    public static final int ERROR_VELREVIA_INVALID_PARAMETER = -5;
    public static final int ERROR_VELREVIA_INVALID_PREFIX = -8;
    public static final int ERROR_VELREVIA_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_VELREVIA_MAX_SESSION = -17;
    public static final int ERROR_VELREVIA_NOT_INITIALIZED = -1;
    public static final int ERROR_VELREVIA_NO_RELAY_SERVER_AVAILABLE = -10;
    public static final int ERROR_VELREVIA_REMOTE_SITE_BUFFER_FULL = -15;
    public static final int ERROR_VELREVIA_SESSION_CLOSED_CALLED = -14;
    public static final int ERROR_VELREVIA_SESSION_CLOSED_INSUFFICIENT_MEMORY = -20;
    public static final int ERROR_VELREVIA_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_VELREVIA_SESSION_CLOSED_TIMEOUT = -13;
    public static final int ERROR_VELREVIA_SUCCESSFUL = 0;
    public static final int ERROR_VELREVIA_TIME_OUT = -3;
    public static final int ERROR_VELREVIA_UDP_PORT_BIND_FAILED = -18;
    public static final int ERROR_VELREVIA_USER_CONNECT_BREAK = -19;
    public static final int ERROR_VELREVIA_USER_LISTEN_BREAK = -16;

    /**
     * Some codes share values with the ERROR_VELREVIA_* set: HI_FRAMEERROR and
     * ERROR_VELREVIA_ALREADY_INITIALIZED are both -2, and HI_P2P_TIME_OUT and ERROR_VELREVIA_TIME_OUT
     * are both -3. HI_P2P_SESSION_ERROR and HI_P2P_HEADER_FLAGERROR are both -1001. Read a code in
     * the context of the call that returned it.
     */
    public static final int HI_FRAMEERROR = -2;
    public static final int HI_P2P_CMD_RESPONSE_FAILUE = -1000;
    public static final int HI_P2P_CMD_SESSION_FAILUE = -1002;
    public static final int HI_P2P_HEADER_FLAGERROR = -1001;
    /**
     * Values for the type parameter of every dispatcher below; any other value makes the
     * dispatchers return 0.
     */
    public static final int HI_P2P_SDK_VERSION_SUNYUN = 0;
    public static final int HI_P2P_SDK_VERSION_XIANGQUN = 1;
    public static final int HI_P2P_SEFLAG_LAN = 2;
    public static final int HI_P2P_SEFLAG_P2P = 0;
    public static final int HI_P2P_SEFLAG_RELAY = 1;
    public static final int HI_P2P_SESSION_ERROR = -1001;
    /**
     * Channel numbers for the channel parameters below, covering 0 through 7 without gaps.
     */
    public static final int HI_P2P_SE_ALARM_CHN = 4;
    public static final int HI_P2P_SE_CMD_CHN = 0;
    public static final int HI_P2P_SE_REAL_CHN = 2;
    public static final int HI_P2P_SE_REC_CHN = 3;
    public static final int HI_P2P_SE_STRM_CHN_3 = 6;
    public static final int HI_P2P_SE_STRM_CHN_4 = 7;
    public static final int HI_P2P_SE_TALK_CHN = 1;
    public static final int HI_P2P_SE_UPLOAD_CHN = 5;
    public static final int HI_P2P_TIME_OUT = -3;

    /**
     * The natives are private; callers reach them through the public overloads, which share their
     * names and add the leading type parameter.
     */
    private static native int HIP2PCmdReadResponse(int handle, int channel, int[] cmdType, byte[] cmdData, int dataLen, int timeoutMs);

    private static native int HIP2PCmdRequest(int handle, int channel, int cmdType, byte[] cmdData, int dataLen);

    private static native int HIP2PDeInit();

    private static native int HIP2PGetSDKInfo();

    private static native int HIP2PInit(byte[] server);

    private static native int HIP2PReadDownLoad(int handle, int channel, byte[] buffer, int maxLen, int timeoutMs);

    private static native int HIP2PReadFrame(int handle, int channel, byte[] buffer, int maxLen, int timeoutMs);

    private static native int HIP2PSessionClose(int handle);

    /**
     * The handle is passed as an int array, which Java lets native code fill in for the caller.
     */
    private static native int HIP2PSessionOpen(int[] handle, byte[] id);

    private static native int HIP2PSessionOpenByServer(int[] handle, byte[] id, byte[] server);

    private static native int HIP2PSessionStatus(int handle, int[] mode, byte[] info);

    private static native int HIP2PStartChannel(int handle, int channel, int readCount);

    private static native int HIP2PStopRead();

    private static native int HIP2PWriteFrame(int handle, int channel, byte[] buffer, int length);

    private static native int HIXQP2PCmdReadResponse(int handle, int channel, int[] cmdType, byte[] cmdData, int dataLen, int timeoutMs);

    private static native int HIXQP2PCmdRequest(int handle, int channel, int cmdType, byte[] cmdData, int dataLen);

    private static native int HIXQP2PDeInit();

    private static native int HIXQP2PGetSDKInfo();

    private static native int HIXQP2PInit(byte[] server);

    private static native int HIXQP2PReadFrame(int handle, int channel, byte[] buffer, int maxLen, int timeoutMs);

    private static native int HIXQP2PSessionClose(int handle);

    private static native int HIXQP2PSessionOpen(int[] handle, byte[] id);

    private static native int HIXQP2PSessionStatus(int handle, int[] mode, byte[] info);

    private static native int HIXQP2PWriteFrame(int handle, int channel, byte[] buffer, int length);

    static {
        // A failed load is only printed, so the class still initializes; the first native call
        // then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("VelreViaAndroid");
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("loadLibrary(VelreViaAndroid)," + ule.getMessage());
        }
    }

    /**
     * The server bytes go unchanged to the chosen library. The result is what VelreViaSDK stores as
     * the init handle.
     */
    public static int HIP2PInit(int type, byte[] server) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            return HIP2PInit(server);
        }
        if (type == HI_P2P_SDK_VERSION_XIANGQUN) {
            return HIXQP2PInit(server);
        }
        // Unknown type: returns 0, the same value as ERROR_VELREVIA_SUCCESSFUL, so callers cannot
        // tell that nothing ran.
        return 0;
    }

    public static int HIP2PDeInit(int type) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            return HIP2PDeInit();
        }
        if (type == HI_P2P_SDK_VERSION_XIANGQUN) {
            return HIXQP2PDeInit();
        }
        return 0;
    }

    public static int HIP2PGetSDKInfo(int type) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            return HIP2PGetSDKInfo();
        }
        if (type == HI_P2P_SDK_VERSION_XIANGQUN) {
            return HIXQP2PGetSDKInfo();
        }
        return 0;
    }

    public static int HIP2PSessionOpen(int type, int[] handler, byte[] id) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            // The log tag shows which library handled the open.
            HiLog.v("ppcs open");
            return HIP2PSessionOpen(handler, id);
        }
        if (type == HI_P2P_SDK_VERSION_XIANGQUN) {
            HiLog.v("pppp open");
            return HIXQP2PSessionOpen(handler, id);
        }
        return 0;
    }

    /**
     * Only SUNYUN has a by-server native: for XIANGQUN it logs and returns 0 without opening a
     * session, leaving handler as the caller passed it.
     */
    public static int HIP2PSessionOpenByServer(int type, int[] handler, byte[] id, byte[] server) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            HiLog.v("ppcs open");
            return HIP2PSessionOpenByServer(handler, id, server);
        }
        if (type == HI_P2P_SDK_VERSION_XIANGQUN) {
            HiLog.v("pppp open");
        }
        return 0;
    }

    public static int HIP2PSessionClose(int type, int handler) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            return HIP2PSessionClose(handler);
        }
        if (type == HI_P2P_SDK_VERSION_XIANGQUN) {
            return HIXQP2PSessionClose(handler);
        }
        return 0;
    }

    /**
     * Forwards the caller's mode and info arrays unchanged to the selected native.
     */
    public static int HIP2PSessionStatus(int type, int handler, int[] mode, byte[] info) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            return HIP2PSessionStatus(handler, mode, info);
        }
        if (type == HI_P2P_SDK_VERSION_XIANGQUN) {
            return HIXQP2PSessionStatus(handler, mode, info);
        }
        return 0;
    }

    /**
     * Sends a command request on the given channel; dataLen is forwarded as given, not derived
     * from cmdData.
     */
    public static int HIP2PCmdRequest(int type, int handler, int channel, int cmdType, byte[] cmdData, int dataLen) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            return HIP2PCmdRequest(handler, channel, cmdType, cmdData, dataLen);
        }
        if (type == HI_P2P_SDK_VERSION_XIANGQUN) {
            return HIXQP2PCmdRequest(handler, channel, cmdType, cmdData, dataLen);
        }
        return 0;
    }

    /**
     * Logs each call at error level, even on success; any non-SUNYUN type returns 0 without
     * starting a channel.
     */
    public static int HIP2PStartChannel(int type, int handler, int channel, int readCount) {
        int result = 0;
        HiLog.e("HIP2PStartChannel:" + handler + ":::::" + channel);
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            result = HIP2PStartChannel(handler, channel, readCount);
        }
        return result;
    }

    /**
     * millisecond is forwarded as the native timeout; cmdType and cmdData are the caller's arrays.
     */
    public static int HIP2PCmdReadResponse(int type, int handler, int channel, int[] cmdType, byte[] cmdData, int dataLen, int millisecond) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            return HIP2PCmdReadResponse(handler, channel, cmdType, cmdData, dataLen, millisecond);
        }
        if (type == HI_P2P_SDK_VERSION_XIANGQUN) {
            return HIXQP2PCmdReadResponse(handler, channel, cmdType, cmdData, dataLen, millisecond);
        }
        return 0;
    }

    /**
     * Returns the selected native's result unchanged; no length check against frameData is made
     * here.
     */
    public static int HIP2PWriteFrame(int type, int handler, int channel, byte[] frameData, int dataLen) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            return HIP2PWriteFrame(handler, channel, frameData, dataLen);
        }
        if (type == HI_P2P_SDK_VERSION_XIANGQUN) {
            return HIXQP2PWriteFrame(handler, channel, frameData, dataLen);
        }
        return 0;
    }

    /**
     * millisecond is forwarded as the read timeout for either library.
     */
    public static int HIP2PReadFrame(int type, int handler, int channel, byte[] frameData, int dataLen, int millisecond) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            return HIP2PReadFrame(handler, channel, frameData, dataLen, millisecond);
        }
        if (type == HI_P2P_SDK_VERSION_XIANGQUN) {
            return HIXQP2PReadFrame(handler, channel, frameData, dataLen, millisecond);
        }
        return 0;
    }

    /**
     * SUNYUN only; any other type returns 0 with frameData untouched.
     */
    public static int HIP2PReadDownLoad(int type, int handler, int channel, byte[] frameData, int dataLen, int millisecond) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            return HIP2PReadDownLoad(handler, channel, frameData, dataLen, millisecond);
        }
        return 0;
    }

    /**
     * Takes no session handle and is forwarded for SUNYUN only.
     */
    public static int HIP2PStopRead(int type) {
        if (type == HI_P2P_SDK_VERSION_SUNYUN) {
            return HIP2PStopRead();
        }
        return 0;
    }
}
