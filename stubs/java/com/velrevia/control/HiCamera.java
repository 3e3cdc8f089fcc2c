package com.velrevia.control;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;

import com.velrevia.base.HiThread;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.data.HiAudioRecord;
import com.velrevia.tools.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the HD camera SDK's camera object. There is no P2P network here: each instance is
 * itself the camera with its UID. connect() logs in: states 1 then 4, or 3 when the password is not
 * the camera's (the first login to a UID with a password other than "admin" sets it) nor "admin",
 * the one the app uses on the camera's access point; 0 for an empty UID.
 * IO-control requests are answered from what they carry and from the camera's state: 8193 record
 * list for the time range, 8195 playback pause/resume, 28951 time zone, 16645 Wi-Fi scan, 16644
 * Wi-Fi set, 33025 PTZ move; others get no reply. The camera draws its own picture (shifted by
 * PTZ moves; a record's also by its hour) five times a second for live view and playback, hands it
 * to the monitor and reports play states and, in playback, the time played (UTC, in seconds).
 * disconnect() ends the session. It records a 2 s clip at the start of every hour and keeps 48
 * hours of them.
 * Callbacks come from the camera's threads, as with the real SDK.
 */
public class HiCamera {
    private static final long HOUR = 3600000L, CLIP_MS = 2000;
    private static final int FRAME_MS = 200, CLIP_BYTES = 32000;
    /** Access points in the camera's radio range: SSID, encryption type, signal. */
    private static final String[] NEARBY = {"HomeNet", "HomeNet-Guest", "Neighbour"};
    private static final byte[] NEARBY_ENC = {4, 0, 3}, NEARBY_SIGNAL = {80, 62, 31};
    /** Session thread of all cameras: state changes and replies, in order. */
    private static final ExecutorService SESSION = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "HiCamera");
        t.setDaemon(true);
        return t;
    });
    /** The password of each camera, by UID. */
    private static final ConcurrentHashMap<String, String> PASSWORDS = new ConcurrentHashMap<>();
    /** The password that the app logs in with on the camera's own access point; always taken. */
    private static final String AP_PASSWORD = "admin";

    private final String uid, username, password;
    private volatile int state = 0;
    private final CopyOnWriteArrayList<ICameraIOSessionCallback> ioListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ICameraPlayStateCallback> playListeners = new CopyOnWriteArrayList<>();
    private GLSurfaceView monitor;
    private volatile Bitmap frame;
    private Stream stream;
    private HiThread listen, talk;
    private volatile int pan, tilt;
    private volatile boolean paused;
    private VelreViaDefines.HI_P2P_S_WIFI_PARAM wifi;

    public HiCamera(String uid, String username, String password) {
        this.uid = uid;
        this.username = username;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getConnectState() {
        return state;
    }

    public void registerIOSessionListener(ICameraIOSessionCallback listener) {
        ioListeners.addIfAbsent(listener);
    }

    public void unregisterIOSessionListener(ICameraIOSessionCallback listener) {
        ioListeners.remove(listener);
    }

    /** Removes every session listener. */
    public void unregisterIOSessionListener() {
        ioListeners.clear();
    }

    public void registerPlayStateListener(ICameraPlayStateCallback listener) {
        playListeners.addIfAbsent(listener);
    }

    public void unregisterPlayStateListener(ICameraPlayStateCallback listener) {
        playListeners.remove(listener);
    }

    public void connect() {
        if (state == 1 || state == 4) {
            return;
        }
        state = 1;
        SESSION.execute(() -> {
            setState(1);
            if (uid == null || uid.isEmpty()) {
                setState(0);
                return;
            }
            String given = String.valueOf(password);
            String held = AP_PASSWORD.equals(given) ? given : PASSWORDS.putIfAbsent(uid, given);
            setState(held == null || held.equals(given) ? 4 : 3);
        });
    }

    /** Ends the session: its stream, listening and talking stop and the state goes back to 0. */
    public synchronized void disconnect() {
        startStream(0, 0, 0);
        stopListening();
        stopTalk();
        SESSION.execute(() -> setState(0));
    }

    private void setState(int s) {
        state = s;
        for (ICameraIOSessionCallback l : ioListeners) {
            l.receiveSessionState(this, s);
        }
    }

    /** Requests reach the camera only while logged in. */
    public void sendIOCtrl(final int command, final byte[] data) {
        SESSION.execute(() -> {
            if (state == 4) {
                answer(command, data);
            }
        });
    }

    private void reply(int command, byte[] data) {
        for (ICameraIOSessionCallback l : ioListeners) {
            l.receiveIOCtrlData(this, command, data, 0);
        }
    }

    private void answer(int command, byte[] data) {
        switch (command) {
            case 8193:
                listRecords(new VelreViaDefines.HI_P2P_S_PB_LIST_REQ(data));
                break;
            case 8195:
                if (new VelreViaDefines.HI_P2P_S_PB_PLAY_REQ(data).u16Command == 3) {
                    paused = !paused;
                }
                reply(command, data);
                break;
            case 28951:
                reply(command, VelreViaDefines.HI_P2P_S_TIME_ZONE.parseContent(
                        TimeZone.getDefault().getRawOffset() / 60000, 0));
                break;
            case 16644:
                wifi = new VelreViaDefines.HI_P2P_S_WIFI_PARAM(data);
                reply(command, data);
                break;
            case 16645:
                String joined = wifi == null ? "" : Packet.getString(wifi.strSSID);
                ByteBuffer b = ByteBuffer.allocate(4 + NEARBY.length * VelreViaDefines.SWifiAp.getTotalSize()).order(ByteOrder.LITTLE_ENDIAN);
                b.putInt(NEARBY.length);
                for (int i = 0; i < NEARBY.length; i++) {
                    b.put(new VelreViaDefines.SWifiAp(Arrays.copyOf(NEARBY[i].getBytes(), 32), (byte) 0,
                            NEARBY_ENC[i], NEARBY_SIGNAL[i], (byte) (NEARBY[i].equals(joined) ? 1 : 0)).parseContent());
                }
                reply(command, b.array());
                break;
            case 33025:
                VelreViaDefines.HI_P2P_S_PTZ_CTRL p = new VelreViaDefines.HI_P2P_S_PTZ_CTRL(data);
                pan += p.u32Ctrl == 1 ? -1 : p.u32Ctrl == 2 ? 1 : 0;
                tilt += p.u32Ctrl == 3 ? 1 : p.u32Ctrl == 4 ? -1 : 0;
                reply(command, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(p.u32Channel, p.u32Ctrl, p.u32Mode,
                        p.u16Speed, p.u16TurnTime));
                break;
        }
    }

    /** Replies of up to 20 files: channel, total, last-reply flag, count, 2 bytes padding, files. */
    private void listRecords(VelreViaDefines.HI_P2P_S_PB_LIST_REQ req) {
        long begin = req.sStartTime.getTimeInMillis(), end = req.sEndTime.getTimeInMillis();
        long now = System.currentTimeMillis();
        List<byte[]> files = new ArrayList<>();
        for (long t = (now / HOUR - 48) * HOUR; t + CLIP_MS <= now; t += HOUR) {
            if (t >= begin && t < end) {
                files.add(VelreViaDefines.HI_P2P_FILE_INFO.parseContent(t, t + CLIP_MS, CLIP_BYTES));
            }
        }
        int sent = 0;
        do {
            int n = Math.min(20, files.size() - sent);
            ByteBuffer b = ByteBuffer.allocate(12 + n * VelreViaDefines.HI_P2P_FILE_INFO.sizeof()).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(req.u32Chn).putInt(files.size()).put((byte) (sent + n == files.size() ? 1 : 0)).put((byte) n)
                    .putShort((short) 0);
            for (int i = 0; i < n; i++) {
                b.put(files.get(sent + i));
            }
            reply(8193, b.array());
            sent += n;
        } while (sent < files.size());
    }

    public synchronized void setLiveShowMonitor(GLSurfaceView monitor) {
        this.monitor = monitor;
    }

    /** Quality 0 is 640x360, any other 320x180. */
    public synchronized void startLiveShow(int quality, GLSurfaceView monitor) {
        this.monitor = monitor;
        startStream(quality == 0 ? 640 : 320, quality == 0 ? 360 : 180, -1);
    }

    public synchronized void stopLiveShow() {
        startStream(0, 0, 0);
    }

    /** Plays the clip that holds the given time, from that time to its end. */
    public synchronized void startPlayback(VelreViaDefines.STimeDay start, GLSurfaceView monitor) {
        this.monitor = monitor;
        paused = false;
        startStream(640, 360, start.getTimeInMillis());
    }

    public synchronized void stopPlayback() {
        startStream(0, 0, 0);
    }

    /** Stops the current stream; a width above 0 starts a new one. */
    private void startStream(int width, int height, long from) {
        if (stream != null) {
            stream.stopThread();
            stream = null;
        }
        if (width > 0) {
            stream = new Stream(width, height, from);
            stream.startThread();
        }
    }

    /**
     * Draws frames until stopped: live view (from below 0) or a clip from the given time, which ends
     * with state 1.
     */
    private class Stream extends HiThread {
        private final int width, height;
        private final long from;

        Stream(int width, int height, long from) {
            this.width = width;
            this.height = height;
            this.from = from;
        }

        public void run() {
            long clip = from - from % HOUR;
            for (int pts = 0; isRunning; ) {
                if (from < 0 || !paused) {
                    draw(pts, from < 0 ? 0 : (int) (clip / HOUR * 5 & 255));
                    if (pts == 0) {
                        playState(0);
                    }
                    if (from >= 0) {
                        for (ICameraPlayStateCallback l : playListeners) {
                            l.callbackPlayUTC(HiCamera.this, (int) ((from + pts) / 1000));
                        }
                        if (from + pts >= clip + CLIP_MS) {
                            playState(1);
                            return;
                        }
                    }
                    pts += FRAME_MS;
                }
                try {
                    Thread.sleep(FRAME_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void playState(int s) {
            for (ICameraPlayStateCallback l : playListeners) {
                l.callbackState(HiCamera.this, s, width, height);
            }
        }

        private void draw(int pts, int shift) {
            int[] px = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    px[y * width + x] = 0xff000000 | ((x + pan * 16 + shift) & 255) << 16 | ((y - tilt * 16) & 255) << 8
                            | (pts / 40) & 255;
                }
            }
            frame = Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
            GLSurfaceView m = monitor;
            if (m != null) {
                m.requestRender();
            }
        }
    }

    /** The latest frame, or null before any. */
    public Bitmap getSnapshot() {
        Bitmap f = frame;
        return f == null ? null : f.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Plays the camera's microphone: its quiet room, 8000 Hz 16-bit PCM in 20 ms blocks. */
    public synchronized void startListening() {
        if (listen != null) {
            return;
        }
        listen = new HiThread() {
            public void run() {
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(8000,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 320), AudioTrack.MODE_STREAM);
                track.play();
                byte[] pcm = new byte[320];
                try {
                    while (isRunning) {
                        track.write(pcm, 0, pcm.length);
                        Thread.sleep(20);
                    }
                } catch (InterruptedException ignored) {
                }
                track.stop();
                track.release();
            }
        };
        listen.startThread();
    }

    public synchronized void stopListening() {
        if (listen != null) {
            listen.stopThread();
            listen = null;
        }
    }

    /** Sends the phone's microphone to the camera's speaker (not simulated) as G.711 blocks. */
    public synchronized void startTalk() {
        if (talk != null) {
            return;
        }
        talk = new HiThread() {
            public void run() {
                HiAudioRecord record = new HiAudioRecord();
                if (!record.init(0)) {
                    return;
                }
                try {
                    while (isRunning) {
                        if (record.record() == null) {
                            Thread.sleep(20);
                        }
                    }
                } catch (InterruptedException ignored) {
                }
                record.uninit();
            }
        };
        talk.startThread();
    }

    public synchronized void stopTalk() {
        if (talk != null) {
            talk.stopThread();
            talk = null;
        }
    }
}
