package dradazo.itaffy.me.dradazo.player;

import com.velrevia.control.HiCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

/**
 * An HD camera as the app uses it: the SDK's HiCamera plus the monitor link, the daylight saving
 * mode of the camera's clock and the commands the camera reports it supports.
 */
public class Camera extends HiCamera {
    private boolean dstMode = false;
    private final Set<Integer> functions = new HashSet<Integer>();

    public Camera(String uid, String username, String password) {
        super(uid, username, password);
    }

    /** The monitor draws this camera's frames. */
    public void setLiveShowMonitor(MyLiveViewGLMonitor monitor) {
        monitor.setCamera(this);
        super.setLiveShowMonitor(monitor);
    }

    /** Live view quality: 0, the main stream. */
    public int getVideoQuality() {
        return 0;
    }

    /**
     * Reads the camera's function list (a little-endian count, then that many command codes).
     * Returns true so the reply goes on to the listeners.
     */
    public boolean handleIOCtrlData(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        synchronized (functions) {
            for (int n = b.remaining() >= 4 ? b.getInt() : 0; n > 0 && b.remaining() >= 4; n--) {
                functions.add(b.getInt());
            }
        }
        return true;
    }

    /** True when the camera's function list holds the command. */
    public boolean getCommandFunction(int command) {
        synchronized (functions) {
            return functions.contains(command);
        }
    }

    public void setDstMode(boolean dstMode) {
        this.dstMode = dstMode;
    }

    public boolean isDstMode() {
        return dstMode;
    }
}
