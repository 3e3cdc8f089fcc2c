/*
 * Drives a LivePlayer through a full session and checks it through its listener and the camera's
 * replies. Each PlayerListener callback appends a label to the states queue. An IO session
 * listener on the camera appends the direction of each successful PTZ reply to the moves queue.
 * Both queues are filled from callback threads and read in order by nextState and nextMove, each
 * waiting up to five seconds. The player is built and initCamera is called before the listener is
 * registered on info.getCamera() and before startPlay; a PlayerController then reuses the same
 * player to move, capture, stop and reconnect it.
 */
package dradazo.itaffy.me.dradazo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LivePlayerTest {
    /**
     * Labels of listener callbacks in arrival order; the blocking queue lets callback threads add
     * while the test thread waits in poll.
     */
    private final BlockingQueue<String> states = new LinkedBlockingQueue<String>();
    /** Directions of the PTZ requests the camera answered. */
    private final BlockingQueue<Integer> moves = new LinkedBlockingQueue<Integer>();

    private final PlayerListener listener = new PlayerListener() {
        public void onPrePlay(boolean canTalkAndListen) {
            states.add("prePlay");
        }

        public void onConnecting() {
            states.add("connecting");
        }

        public void onConnectSuccess() {
            states.add("connected");
        }

        public void onConnectFailed(int errorCode) {
            states.add("failed " + errorCode);
        }

        public void onPlaying() {
            states.add("playing");
        }

        public void onDestory() {
            states.add("destroyed");
        }
    };

    /**
     * Returns null after five seconds with nothing queued, so a missing callback fails the
     * following assertEquals instead of hanging the test.
     */
    private String nextState() throws InterruptedException {
        return states.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Unboxes the polled Integer; on a timeout poll returns null and the unboxing throws
     * NullPointerException, which fails the test.
     */
    private int nextMove() throws InterruptedException {
        return moves.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void playerShowsMovesAndSnapshotsTheCamera() throws Exception {
        CameraInfo info = new CameraInfo().setKey("{\"pid\":\"DEAA-123456-ABCDE\",\"user\":\"admin\",\"password\":\"pw\"}");
        LivePlayer player = new LivePlayer(new LivePlayerBuilder().setCallback(listener).setData(info)
                .setView(new MyLiveViewGLMonitor(RuntimeEnvironment.getApplication())));
        player.initCamera();
        info.getCamera().registerIOSessionListener(new ICameraIOSessionCallback() {
            public void receiveSessionState(HiCamera camera, int state) {
            }

            public void receiveIOCtrlData(HiCamera camera, int command, byte[] data, int status) {
                // Only replies to command 33025 with status 0 count; the reply bytes are parsed
                // into the PTZ control structure and its u32Ctrl value is queued.
                if (command == 33025 && status == 0) {
                    moves.add(new VelreViaDefines.HI_P2P_S_PTZ_CTRL(data).u32Ctrl);
                }
            }
        });

        player.startPlay();
        assertEquals("prePlay", nextState());
        assertEquals("connecting", nextState());
        assertEquals("connected", nextState());
        assertEquals("playing", nextState());
        assertEquals("DEAA-123456-ABCDE", info.getCamera().getUid());
        // Request 4 is expected to come back from the camera as u32Ctrl 1.
        player.controlPtz(4);
        assertEquals(1, nextMove());
        Bitmap snapshot = player.getSnapshot();
        // The snapshot is expected to be 640 by 360.
        assertEquals(640, snapshot.getWidth());
        assertEquals(360, snapshot.getHeight());

        PlayerController controller = new PlayerController();
        controller.setPlayer(player);
        assertTrue(controller.isPlaying());
        // Through the controller, command 6 is expected to come back as u32Ctrl 2.
        controller.sendCommand(6);
        assertEquals(2, nextMove());
        assertNotNull(controller.captureFrame());
        controller.stop();
        assertEquals("destroyed", nextState());
        // After stop, reconnecting is expected to report prePlay, connected and playing, with no
        // connecting label between them.
        controller.connectAndPlay();
        assertEquals("prePlay", nextState());
        assertEquals("connected", nextState());
        assertEquals("playing", nextState());
        controller.stop();
    }
}
