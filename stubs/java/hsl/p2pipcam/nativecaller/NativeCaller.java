package hsl.p2pipcam.nativecaller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import hsl.p2pipcam.activity.BridgeService;
import hsl.p2pipcam.activity.MyRender;

/**
 * Stand-in for the old camera SDK's native calls (one class; the app also called it DeviceSDK).
 * There is no network: each device ID is one simulated camera in this process, which keeps its
 * admin user and password (factory: "admin", ""), its parameters and its clips. Replies come from
 * the SDK's thread through BridgeService's slots:
 * - Start: status 0, then 100 when user and password match the camera's, else 1.
 * - getDeviceParam: 8212 Wi-Fi scan, 8216 alarm settings, 8229 picture settings (flip), 9985
 *   status (firmware, alias); any other type gives what was set under it.
 * - SetParam: stores the value, result 0 (-1 for bad JSON); 8194 sets the admin user and password
 *   (user3, pwd3), 8228 formats the card, 8230 sets one picture setting (param, value).
 * - Streams: I420 frames of the camera's picture (moved by PTZ) to the render five times a second,
 *   PCM audio in 100 ms blocks, record playback at 16000 bytes/s with rising positions.
 * The camera records a 2 s clip (32000 bytes) at the start of every hour and keeps 24 hours.
 */
public class NativeCaller {
    private static final long HOUR = 3600000L;
    private static final int CLIP_BYTES = 32000, W = 640, H = 480;
    private static final String FIRMWARE = "T50.9.1.16.37";
    /** Access points in the camera's radio range: SSID, security (0 none, 1 WEP, 3 WPA2), channel. */
    private static final String[] NEARBY = {"HomeNet", "HomeNet-Guest", "Neighbour"};
    private static final int[] NEARBY_SECURITY = {3, 0, 1}, NEARBY_CHANNEL = {6, 6, 11};
    private static final ScheduledExecutorService SDK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "NativeCaller");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Device> devices = new HashMap<>();
    private static final Map<Long, Link> links = new HashMap<>();
    private static long nextHandle = 1;

    private static class Device {
        String user = "admin", pwd = "";
        final Map<Integer, String> params = new HashMap<>();
        final Map<Integer, Integer> picture = new HashMap<>();
        /** Clips from before this time were formatted away. */
        long formatted;
        volatile int pan, tilt;
    }

    /** One handle: the login it was created with, its camera and its running streams. */
    private static class Link {
        final String user, pwd;
        final Device device;
        boolean online;
        volatile MyRender render, recordRender;
        ScheduledFuture<?> stream, audio, record;

        Link(String user, String pwd, Device device) {
            this.user = user;
            this.pwd = pwd;
            this.device = device;
        }
    }

    /** Nothing to set up: there is no P2P network. */
    public static void initialize(String server) {
    }

    /** A new handle (above 0) for the device ID, or 0 for an empty ID. */
    public static synchronized long CreateInstance(String user, String pwd, String host, int port, String devID, int type) {
        if (devID == null || devID.isEmpty()) {
            return 0;
        }
        if (!devices.containsKey(devID)) {
            devices.put(devID, new Device());
        }
        links.put(nextHandle, new Link(user, pwd, devices.get(devID)));
        return nextHandle++;
    }

    /**
     * Logs in; 1 when the handle exists, else 0. The status follows through receiveDeviceStatus
     * after 100 ms, as over a network.
     */
    public static synchronized int Start(final long userid) {
        final Link l = links.get(userid);
        if (l == null) {
            return 0;
        }
        SDK.schedule(() -> {
            BridgeService.onDeviceStatus(userid, 0);
            boolean ok;
            synchronized (NativeCaller.class) {
                ok = l.online = l.device.user.equals(l.user) && l.device.pwd.equals(l.pwd);
            }
            BridgeService.onDeviceStatus(userid, ok ? 100 : 1);
        }, 100, TimeUnit.MILLISECONDS);
        return 1;
    }

    public static synchronized void Stop(long userid) {
        Link l = links.get(userid);
        if (l != null) {
            l.online = false;
            l.stream = cancel(l.stream);
            l.audio = cancel(l.audio);
            l.record = cancel(l.record);
        }
    }

    public static synchronized void DestroyInstance(long userid) {
        Stop(userid);
        links.remove(userid);
    }

    private static Link online(long userid) {
        Link l = links.get(userid);
        return l != null && l.online ? l : null;
    }

    private static ScheduledFuture<?> cancel(ScheduledFuture<?> f) {
        if (f != null) {
            f.cancel(false);
        }
        return null;
    }

    private static ScheduledFuture<?> every(long ms, Runnable r) {
        return SDK.scheduleAtFixedRate(r, ms, ms, TimeUnit.MILLISECONDS);
    }

    public static synchronized void setRender(long userid, MyRender render) {
        Link l = links.get(userid);
        if (l != null) {
            l.render = render;
        }
    }

    public static synchronized void setRecordRender(long userid, MyRender render) {
        Link l = links.get(userid);
        if (l != null) {
            l.recordRender = render;
        }
    }

    public static synchronized void StartStream(long userid, int resolution, int mode) {
        final Link l = online(userid);
        if (l != null) {
            cancel(l.stream);
            l.stream = every(200, () -> {
                MyRender r = l.render;
                if (r != null) {
                    r.writeSample(frame(l.device), W, H);
                }
            });
        }
    }

    public static synchronized void StopStream(long userid) {
        Link l = links.get(userid);
        if (l != null) {
            l.stream = cancel(l.stream);
        }
    }

    /** The camera's microphone hears a quiet room: 100 ms blocks of 8000 Hz 16-bit silence. */
    public static synchronized void StartAudio(final long userid, int mode) {
        Link l = online(userid);
        if (l != null) {
            cancel(l.audio);
            l.audio = every(100, () -> BridgeService.onAudio(userid, new byte[1600], 1600));
        }
    }

    public static synchronized void StopAudio(long userid) {
        Link l = links.get(userid);
        if (l != null) {
            l.audio = cancel(l.audio);
        }
    }

    /** The camera's speaker is not simulated: talk data is taken and dropped. */
    public static void StartTalk(long userid) {
    }

    public static void StopTalk(long userid) {
    }

    public static void SendTalkData(long userid, byte[] data, int len) {
    }

    /** 0 up, 2 down, 4 left, 6 right move one step; the odd commands (stop) change nothing. */
    public static synchronized void PtzControl(long userid, int command) {
        Link l = online(userid);
        if (l != null) {
            l.device.tilt += command == 0 ? 1 : command == 2 ? -1 : 0;
            l.device.pan += command == 4 ? -1 : command == 6 ? 1 : 0;
        }
    }

    public static void SetParam(final long userid, final int type, String param) {
        int result;
        synchronized (NativeCaller.class) {
            Link l = online(userid);
            if (l == null) {
                return;
            }
            try {
                JSONObject o = new JSONObject(param.isEmpty() ? "{}" : param);
                if (type == 8194) {
                    l.device.user = o.optString("user3");
                    l.device.pwd = o.optString("pwd3");
                } else if (type == 8228) {
                    l.device.formatted = System.currentTimeMillis();
                } else if (type == 8230) {
                    l.device.picture.put(o.getInt("param"), o.getInt("value"));
                }
                l.device.params.put(type, param);
                result = 0;
            } catch (JSONException e) {
                result = -1;
            }
        }
        final int r = result;
        SDK.execute(() -> BridgeService.onSetParam(userid, type, r));
    }

    public static void getDeviceParam(final long userid, final int type) {
        String json;
        synchronized (NativeCaller.class) {
            Link l = online(userid);
            if (l == null) {
                return;
            }
            Device d = l.device;
            try {
                if (type == 8212) {
                    JSONArray a = new JSONArray();
                    for (int i = 0; i < NEARBY.length; i++) {
                        a.put(new JSONObject().put("ssid", NEARBY[i]).put("security", NEARBY_SECURITY[i])
                                .put("channel", NEARBY_CHANNEL[i]));
                    }
                    json = a.toString();
                } else if (type == 8216) {
                    json = d.params.getOrDefault(8215, "{\"motion_armed\":0}");
                } else if (type == 8229) {
                    json = new JSONObject().put("flip", d.picture.getOrDefault(5, 0)).toString();
                } else if (type == 9985) {
                    json = new JSONObject().put("sys_ver", FIRMWARE)
                            .put("alias", new JSONObject(d.params.getOrDefault(9986, "{}")).optString("alias")).toString();
                } else {
                    json = d.params.getOrDefault(type, "{}");
                }
            } catch (JSONException e) {
                return;
            }
        }
        final String j = json;
        SDK.execute(() -> BridgeService.onGetParam(userid, type, j));
    }

    /** Start times of the camera's clips: one at each full hour of the last 24, none before a format. */
    private static List<Long> clips(Device d) {
        List<Long> starts = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (long s = (now / HOUR - 24) * HOUR; s + 2000 <= now; s += HOUR) {
            if (s >= d.formatted) {
                starts.add(s);
            }
        }
        return starts;
    }

    private static String fileName(long start) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(start) + ".h264";
    }

    /**
     * Lists the camera's record files: one recordFileList call per file (name, date as
     * yyyy-MM-dd HH:mm:ss, size in bytes); an empty card gives one call with count 0 and no file.
     */
    public static void GetRecordFileList(final long userid) {
        final List<Long> starts;
        synchronized (NativeCaller.class) {
            Link l = online(userid);
            if (l == null) {
                return;
            }
            starts = clips(l.device);
        }
        SDK.execute(() -> {
            if (starts.isEmpty()) {
                BridgeService.onRecordFile(userid, 0, "", "", 0);
            }
            for (long s : starts) {
                BridgeService.onRecordFile(userid, starts.size(), fileName(s),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(s), CLIP_BYTES);
            }
        });
    }

    /** Plays a record file from a position (bytes) to its end; an unknown name plays nothing. */
    public static synchronized void startPlayRecord(final long userid, String fileName, int pos) {
        final Link l = online(userid);
        if (l == null) {
            return;
        }
        boolean found = false;
        for (long s : clips(l.device)) {
            found |= fileName(s).equals(fileName);
        }
        if (found) {
            cancel(l.record);
            final int[] at = {pos};
            final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
            self[0] = l.record = every(200, () -> {
                at[0] = Math.min(at[0] + 3200, CLIP_BYTES);
                MyRender r = l.recordRender;
                if (r != null) {
                    r.writeSample(frame(l.device), W, H);
                }
                BridgeService.onRecordAudio(userid, new byte[3200], 3200);
                BridgeService.onRecordPlayPos(userid, at[0]);
                if (at[0] >= CLIP_BYTES) {
                    self[0].cancel(false);
                }
            });
        }
    }

    public static synchronized void StopPlayRecord(long userid, String fileName) {
        Link l = links.get(userid);
        if (l != null) {
            l.record = cancel(l.record);
        }
    }

    /** An I420 frame of the camera's picture: a pattern moved by pan and tilt, tinted by the time. */
    private static byte[] frame(Device d) {
        byte[] yuv = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                yuv[y * W + x] = (byte) ((x + d.pan * 16) ^ (y - d.tilt * 16));
            }
        }
        Arrays.fill(yuv, W * H, yuv.length, (byte) (System.currentTimeMillis() / 40));
        return yuv;
    }

    /** I420 to RGB565 (little-endian, 2 bytes a pixel), BT.601. */
    public static void YUV420ToRGB565(byte[] yuv, byte[] rgb, int width, int height) {
        int size = width * height;
        for (int j = 0, p = 0; j < height; j++) {
            for (int i = 0; i < width; i++, p++) {
                int c = size + (j / 2) * (width / 2) + i / 2;
                int y = 298 * ((yuv[p] & 0xff) - 16), u = (yuv[c] & 0xff) - 128, v = (yuv[c + size / 4] & 0xff) - 128;
                int r = clamp((y + 409 * v + 128) >> 8), g = clamp((y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((y + 516 * u + 128) >> 8);
                int px = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
                rgb[2 * p] = (byte) px;
                rgb[2 * p + 1] = (byte) (px >> 8);
            }
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }
}
