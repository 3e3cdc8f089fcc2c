/*
 * Initializes the native P2P library once on a background thread and reports the outcome through
 * VelreViaInitCallback. init stores the callback and starts ThreadInit, which passes the bytes of
 * the server string to VelreViaP2P.HIP2PInit and stores the returned handle. On completion,
 * onSuccess runs when p2p_handle is 0 or above, and onFali otherwise; then the callback and count
 * are cleared.
 */
package com.velrevia.sdk;

public class VelreViaSDK {
    public interface VelreViaInitCallback {
        void onFali(int p2pHandle, int p2pXqHandle);

        void onSuccess();
    }

    public static final String server = "EFGNFJBOKAIEGHJOEKHAFPEDGLNMHMNHHHFKBADPAGJDLLKPDMANCCPKGFLBIBLCAMMLKHDOOKNKBPCIJEMA";
    private static final String sdk_version = "1.0.14";
    private static volatile int p2p_handle = -1;
    private static volatile int p2p_xq_handle = -1;
    /**
     * Counts finished init threads; reset to 0 after reporting, so a later init reports again.
     */
    private static volatile int initCount = 0;
    private static VelreViaInitCallback ocallback = null;
    private static class ThreadInit extends Thread {
        private int type;

        public ThreadInit(int type) {
            this.type = type;
        }

        public void run() {
            String server = null;
            if (this.type == VelreViaP2P.HI_P2P_SDK_VERSION_SUNYUN) {
                server = VelreViaSDK.server;
            }
            int handle = VelreViaP2P.HIP2PInit(this.type, server.getBytes());
            if (this.type == VelreViaP2P.HI_P2P_SDK_VERSION_SUNYUN) {
                VelreViaSDK.p2p_handle = handle;
            } else if (this.type == VelreViaP2P.HI_P2P_SDK_VERSION_XIANGQUN) {
                VelreViaSDK.p2p_xq_handle = handle;
            }
            VelreViaSDK.initCount = VelreViaSDK.initCount + 1;
            if (VelreViaSDK.initCount == 1) {
                // Only p2p_handle decides success, and onFali receives both stored handles.
                if (VelreViaSDK.p2p_handle >= 0) {
                    if (VelreViaSDK.ocallback != null) {
                        VelreViaSDK.ocallback.onSuccess();
                    }
                } else if (VelreViaSDK.ocallback != null) {
                    VelreViaSDK.ocallback.onFali(VelreViaSDK.p2p_handle, VelreViaSDK.p2p_xq_handle);
                }
                VelreViaSDK.ocallback = null;
                VelreViaSDK.initCount = 0;
            }
        }
    }

    public static void init(VelreViaInitCallback callback) {
        // A single static slot: calling init again before the thread reports replaces the earlier
        // callback.
        ocallback = callback;
        new ThreadInit(VelreViaP2P.HI_P2P_SDK_VERSION_SUNYUN).start();
    }

    public static int uninit() {
        // Deinitializes only the SUNYUN library; the stored handles keep their values.
        return VelreViaP2P.HIP2PDeInit(VelreViaP2P.HI_P2P_SDK_VERSION_SUNYUN);
    }

    public static String getSDKVersion() {
        return sdk_version;
    }
}
