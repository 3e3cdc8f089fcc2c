/*
 * Registers a device's push address with a push server and binds it to, or unbinds it from, a
 * subscription ID, reporting each outcome through OnPushResult. The constructors pick the server
 * from the uid prefix and rewrite known uid formats with dashes. bind() and unbind(int) then start
 * one HiThread worker that calls HiPushAPI and hands the result to callbackPushResult. All workers
 * build the same address string from company and token, and they share the one-element SubID
 * array, so a worker's result depends on what earlier calls left in SubID[0].
 */
package com.velrevia.push;

import com.velrevia.base.HiLog;
import com.velrevia.base.HiThread;

public class HiPushSDK {
    /**
     * Static and not final: the five-argument constructor replaces it when given a non-null
     * pushServer, and every instance created afterwards that falls back to the default gets the
     * replaced value.
     */
    private static String HI_SERVER_MOBILE_IP = "203.0.113.10";
    private static final String HI_SERVER_MOBILE_IP_NEW = "203.0.113.20";
    public static final int PUSH_RESULT_FAIL = -1;
    public static final int PUSH_RESULT_NULL_TOKEN = -2;
    public static final int PUSH_RESULT_SUCESS = 0;
    public static final int PUSH_TYPE_BIND = 0;
    public static final int PUSH_TYPE_UNBIND = 1;
    /**
     * Per-instance server; each constructor overwrites it, and every worker thread passes it to
     * HiPushAPI.
     */
    private String push_server = HI_SERVER_MOBILE_IP;
    private static final String ALARM_PUSH_SERVER_IP_AKL = "203.0.113.30";

    /**
     * One-element array, so HiPushAPI calls can write the subscription ID back through it; all
     * workers of this instance read and write SubID[0].
     */
    private int[] SubID = new int[1];
    private String company;
    private String token;
    private String uid;

    public interface OnPushResult {
        /**
         * type is PUSH_TYPE_BIND or PUSH_TYPE_UNBIND; result is one of the PUSH_RESULT_* values.
         */
        void pushBindResult(int subID, int type, int result);
    }

    private class ThreadBind extends HiThread {
        private ThreadBind() {
        }

        /**
         * Two steps: HIPUSHRegist fills SubID[0], and only a positive ID goes on to HIPUSHBind; an
         * ID of 0 or below is reported as PUSH_RESULT_FAIL without attempting the bind.
         */
        public void run() {

            int bind_result = PUSH_RESULT_FAIL;
            // Address format is "xinge:<company>:android:<token>", built the same way in all four
            // workers so bind and unbind name the same entry.
            String pAddr = "xinge:" + HiPushSDK.this.company + ":android:" + HiPushSDK.this.token;
            HiPushAPI.HIPUSHRegist(HiPushSDK.this.uid, pAddr, HiPushSDK.this.SubID, HiPushSDK.this.push_server);

            if (HiPushSDK.this.SubID[0] <= 0) {
                HiPushSDK.this.callbackPushResult(HiPushSDK.this.SubID[0], PUSH_TYPE_BIND, bind_result);
            } else if (HiPushAPI.HIPUSHBind(HiPushSDK.this.SubID[0], pAddr, HiPushSDK.this.push_server) == 0) {
                bind_result = PUSH_RESULT_SUCESS;
                HiPushSDK.this.callbackPushResult(HiPushSDK.this.SubID[0], PUSH_TYPE_BIND, bind_result);
            } else {
                HiPushSDK.this.callbackPushResult(HiPushSDK.this.SubID[0], PUSH_TYPE_BIND, bind_result);
            }
        }
    }

    private class ThreadBindExt extends HiThread {
        private ThreadBindExt() {
        }

        /**
         * One HIPUSHBindExt call both registers and binds; success needs ret == 0 and a positive
         * SubID[0], e.g. ret 0 with SubID[0] 0 still reports PUSH_RESULT_FAIL.
         */
        public void run() {
            String pAddr = "xinge:" + HiPushSDK.this.company + ":android:" + HiPushSDK.this.token;
            int ret = HiPushAPI.HIPUSHBindExt(HiPushSDK.this.uid, pAddr, HiPushSDK.this.SubID, HiPushSDK.this.push_server);
            HiLog.i("bind SubID:" + HiPushSDK.this.SubID[0]+"server "+ HiPushSDK.this.push_server);

            if (ret == 0) {
                if (HiPushSDK.this.SubID[0] <= 0) {
                    HiPushSDK.this.callbackPushResult(HiPushSDK.this.SubID[0], PUSH_TYPE_BIND, PUSH_RESULT_FAIL);
                } else {
                    HiPushSDK.this.callbackPushResult(HiPushSDK.this.SubID[0], PUSH_TYPE_BIND, PUSH_RESULT_SUCESS);
                }
            } else {
                HiPushSDK.this.callbackPushResult(HiPushSDK.this.SubID[0], PUSH_TYPE_BIND, PUSH_RESULT_FAIL);
            }
        }
    }

    private class ThreadUnBind extends HiThread {
        private ThreadUnBind() {
        }

        public void run() {

            int unbind_result = PUSH_RESULT_FAIL;
            String pAddr = "xinge:" + HiPushSDK.this.company + ":android:" + HiPushSDK.this.token;
            // Re-registering overwrites the subID that unbind(int) stored in SubID[0], so the
            // callback reports the freshly obtained ID.
            HiPushAPI.HIPUSHRegist(HiPushSDK.this.uid, pAddr, HiPushSDK.this.SubID, HiPushSDK.this.push_server);

            if (HiPushSDK.this.SubID[0] <= 0) {
                HiPushSDK.this.callbackPushResult(HiPushSDK.this.SubID[0], PUSH_TYPE_UNBIND, unbind_result);
            } else if (HiPushAPI.HIPUSHUnBind(HiPushSDK.this.SubID[0], pAddr, HiPushSDK.this.push_server) == 0) {
                unbind_result = PUSH_RESULT_SUCESS;
                HiPushSDK.this.callbackPushResult(HiPushSDK.this.SubID[0], PUSH_TYPE_UNBIND, unbind_result);
            } else {
                HiPushSDK.this.callbackPushResult(HiPushSDK.this.SubID[0], PUSH_TYPE_UNBIND, unbind_result);
            }
        }
    }

    private class ThreadUnBindExt extends HiThread {
        private ThreadUnBindExt() {
        }

        /**
         * Uses the SubID[0] stored by unbind(int) directly, with no registration step; the result
         * depends only on HIPUSHUnBindExt returning 0.
         */
        public void run() {
            String pAddr = "xinge:" + HiPushSDK.this.company + ":android:" + HiPushSDK.this.token;
            HiLog.i("unbind SubID:" + HiPushSDK.this.SubID[0]);

            int ret = HiPushAPI.HIPUSHUnBindExt(pAddr, HiPushSDK.this.SubID[0], HiPushSDK.this.push_server);
            HiLog.i("unbind SubID:" + HiPushSDK.this.SubID[0]+"push_server "+HiPushSDK.this.push_server);
            if (ret == 0) {
                HiPushSDK.this.callbackPushResult(HiPushSDK.this.SubID[0], PUSH_TYPE_UNBIND, PUSH_RESULT_SUCESS);
            } else {
                HiPushSDK.this.callbackPushResult(HiPushSDK.this.SubID[0], PUSH_TYPE_UNBIND, PUSH_RESULT_FAIL);
            }
        }
    }

    private OnPushResult onPushResult;

    /**
     * Server choice is a case-sensitive check of the original uid: length 6 or more and starting
     * "DEAA" selects the new server, and anything else keeps the default. A null uid skips both
     * the server choice and the dash rewrite.
     */
    public HiPushSDK(String token, String uid, String company, OnPushResult onPushResult) {
        this.push_server = HI_SERVER_MOBILE_IP;
        this.token = token;
        this.uid = uid;
        if (uid != null) {
            // The prefix is tested on the uid before dashes are inserted, so the rewrite below
            // cannot affect the server choice.
            if (uid.length() >= 6 && uid.substring(0, 4).equals("DEAA")) {
                this.push_server = HI_SERVER_MOBILE_IP_NEW;
            } else {
                this.push_server = HI_SERVER_MOBILE_IP;
            }
        }

        // Known UID prefixes are stored with dashes around the serial part
        if (uid != null) {
            // Example: "DEAA123456ABCDE" becomes "DEAA-123456ABCDE" after the first insert; index
            // 11 of that string falls after the six digits, giving "DEAA-123456-ABCDE". The prefix
            // match here ignores case, unlike the server check.
            if (uid.length() == 15) {
                String prefix = uid.substring(0, 4);
                if (prefix.equalsIgnoreCase("DEAA") || prefix.equalsIgnoreCase("AAAA") || prefix.equalsIgnoreCase("BBBB") || prefix.equalsIgnoreCase("CCCC") || prefix.equalsIgnoreCase("DDDD") || prefix.equalsIgnoreCase("EEEE")) {
                    StringBuffer sb = new StringBuffer(uid);
                    sb.insert(4, "-");
                    sb.insert(11, "-");
                    this.uid = sb.toString();
                }

            } else if (uid.length() == 16) {
                // The 16-character form has a five-letter prefix; inserts at 5 and then 12 give
                // prefix, six characters, then five.
                if (uid.substring(0, 5).equalsIgnoreCase("FDTAA")) {
                    StringBuffer sb = new StringBuffer(uid);
                    sb.insert(5, "-");
                    sb.insert(12, "-");
                    this.uid = sb.toString();
                }
            } else if (uid.length() == 17) {
                // The 17-character form has a six-letter prefix; inserts at 6 and then 13 give the
                // same six-then-five split.
                if (uid.substring(0, 6).equalsIgnoreCase("AMCFDT")) {
                    StringBuffer sb = new StringBuffer(uid);
                    sb.insert(6, "-");
                    sb.insert(13, "-");
                    this.uid = sb.toString();
                }
            }
        }

        this.company = company;
        this.onPushResult = onPushResult;
    }

    /**
     * Like the four-argument constructor, but it adds FDTAA and AMCFDT prefixes routed to the
     * alarm server and can replace the static default server.
     */
    public HiPushSDK(String token, String uid, String company, OnPushResult onPushResult, String pushServer) {
        this.push_server = HI_SERVER_MOBILE_IP;
        this.token = token;
        this.uid = uid;
        if (pushServer != null) {
            // push_server was already set from the old default above, so a null uid or a uid
            // shorter than 6 keeps this instance on the old value while later instances see
            // pushServer.
            HI_SERVER_MOBILE_IP = pushServer;
        }
        if (uid != null) {
            // The length guard keeps the substring(0, 6) call from throwing on short uids.
            if (uid.length() >= 6) {
                String prefix4 = uid.substring(0, 4);
                String prefix5 = uid.substring(0, 5);
                String prefix6 = uid.substring(0, 6);
                if (prefix4.equals("DEAA")) {
                    this.push_server = HI_SERVER_MOBILE_IP_NEW;
                } else if (prefix5.equals("FDTAA")) {
                    this.push_server = ALARM_PUSH_SERVER_IP_AKL;
                } else if (prefix6.equals("AMCFDT")) {
                    this.push_server = ALARM_PUSH_SERVER_IP_AKL;
                } else {
                    this.push_server = HI_SERVER_MOBILE_IP;
                }
            }
        }

        // Known UID prefixes are stored with dashes around the serial part
        if (uid != null) {
            if (uid.length() == 15) {
                String prefix = uid.substring(0, 4);
                if (prefix.equalsIgnoreCase("DEAA") || prefix.equalsIgnoreCase("AAAA") || prefix.equalsIgnoreCase("BBBB") || prefix.equalsIgnoreCase("CCCC") || prefix.equalsIgnoreCase("DDDD") || prefix.equalsIgnoreCase("EEEE")) {
                    StringBuffer sb = new StringBuffer(uid);
                    sb.insert(4, "-");
                    sb.insert(11, "-");
                    this.uid = sb.toString();

                }

            } else if (uid.length() == 16) {
                if (uid.substring(0, 5).equalsIgnoreCase("FDTAA")) {
                    StringBuffer sb = new StringBuffer(uid);
                    sb.insert(5, "-");
                    sb.insert(12, "-");
                    this.uid = sb.toString();
                }
            } else if (uid.length() == 17) {
                if (uid.substring(0, 6).equalsIgnoreCase("AMCFDT")) {
                    StringBuffer sb = new StringBuffer(uid);
                    sb.insert(6, "-");
                    sb.insert(13, "-");
                    this.uid = sb.toString();
                }
            }
        }
        this.company = company;
        this.onPushResult = onPushResult;
    }

    public void bind() {
        // A token of length 0 or 1 counts as missing: the callback then runs synchronously on the
        // caller's thread with the current SubID[0], which is 0 if nothing set it, and no worker
        // starts.
        if (this.token == null || this.token.length() <= 1) {
            HiLog.v("bind token null");
            if (this.onPushResult != null) {
                this.onPushResult.pushBindResult(this.SubID[0], PUSH_TYPE_BIND, PUSH_RESULT_NULL_TOKEN);
                return;
            }
            return;
        }
        new HiPushSDK.ThreadBindExt().startThread();
    }

    public void unbind(int subID) {
        // Stored before a worker starts, because both unbind workers read SubID[0].
        SubID[0] = subID;
        // An ID of 1 or less is treated as unknown and re-obtained by registering, e.g. unbind(0)
        // re-registers, while unbind(57) unbinds ID 57 directly.
        if (subID <= 1) {
            new HiPushSDK.ThreadUnBind().startThread();
        } else {
            new HiPushSDK.ThreadUnBindExt().startThread();
        }
    }

    /**
     * Runs on the worker thread; with no listener, results are dropped.
     */
    private void callbackPushResult(int subID, int type, int result) {
        if (this.onPushResult != null) {
            this.onPushResult.pushBindResult(subID, type, result);
        }
    }
}
