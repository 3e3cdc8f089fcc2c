/*
 * Checks two receivers that change a stored camera entry: each gets an explicit broadcast whose
 * "mDataMap" extra carries key/value pairs, and the device record is read back afterwards. A plain
 * Application replaces the manifest's application class, so only the receivers and the store run,
 * while the test itself subscribes on the bus to see what they post.
 */
package dradazo.itaffy.me.dradazo.broadcastreceiver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastReceiversTest {
    private Application app;
    private DatabaseHelper db;
    private String event;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        // Gson accepts the single-quoted JSON; two cameras, cam1 with k1 and cam2 with k2, are
        // stored so a change to the wrong one would show.
        DeviceStore.saveDevice(db, new Gson().fromJson("{'id':'d1','camera_accessory':["
                + "{'accessory_id':'cam1','accessory_key':'k1'},{'accessory_id':'cam2','accessory_key':'k2'}]}", Map.class));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(EventMessage message) {
        // Keeps only the name of the latest event.
        event = message.name;
    }

    private void send(Class<?> receiver, Object... pairs) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Arguments alternate key and value: ("id", "cam2", "key", "new") gives {id=cam2,
        // key=new}.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        app.sendBroadcast(new Intent(app, receiver).putExtra("mDataMap", map));
        // The broadcast is handled only when the main looper idles.
        shadowOf(getMainLooper()).idle();
    }

    private Map<String, Object> camera(int index) {
        // Reads the stored list back in its saved order, so index 0 is cam1.
        return ((List<Map<String, Object>>) DeviceStore.loadDevice(db).get("camera_accessory")).get(index);
    }

    @Test
    public void changePwdStoresTheNewKeyOfThatCamera() {
        send(ChangePwdBroadcastReceiver.class, "id", "cam2", "key", "new");

        // cam1 keeps k1, so only the camera with the sent id changed.
        assertEquals("k1", camera(0).get("accessory_key"));
        assertEquals("new", camera(1).get("accessory_key"));
    }

    @Test
    public void imageAndTimeAreStoredAndTheListRefreshes() {
        send(SetIPCImageAndUpdateTimeBroadcastReceiver.class, "id", "cam1", "ipcImagePath", "/p.jpg", "upDateTime", "12:00");

        assertEquals("/p.jpg", camera(0).get(AppConstants.ACCESSORY_IMAGE_PATH));
        assertEquals("12:00", camera(0).get(AppConstants.ACCESSORY_LAST_OPEN_TIME));
        assertEquals(AppConstants.EVENT_REFRESH_IPC_LIST, event);
    }
}
