/*
 * Checks DeviceStore against a Robolectric database. An empty store has no current id, and the
 * first saved device stays current after a second device is saved. Its accessory lists and
 * password read back, and accessories are found by DIN id or by code. A saved map is stored by
 * value, so later edits to it do not reach the record. Test devices are written as single-quoted
 * JSON and parsed with Gson into raw Maps.
 */
package dradazo.itaffy.me.dradazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceStoreTest {
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * Gson reads the single-quoted JSON leniently; the unchecked Map holds nested arrays as Lists
     * of Maps.
     */
    private static Map<String, Object> device(String json) {
        return new Gson().fromJson(json, Map.class);
    }

    @Test
    public void savedDeviceReadsBackWithItsAccessoriesAsTheCurrentDevice() {
        assertNull(DeviceStore.getCurrentId(db));
        DeviceStore.saveDevice(db, device("{'id':'d1','phone':'88888888','pwd':'123456',"
                + "'security_accessory':[{'accessory_din_id':'00B12345678','accessory_name':'Door'}],"
                + "'hd_camera_accessory':[{'accessory_id':'!cam','accessory_name':'Yard'}]}"));
        // A second device with a different id; the asserts below show it does not take d1's place
        // as the current device.
        DeviceStore.saveDevice(db, device("{'id':'d2','pwd':'1234'}"));

        Map<String, Object> current = DeviceStore.loadDevice(db);
        assertEquals("d1", DeviceStore.getCurrentId(db));
        assertEquals("Door", ((List<Map<String, Object>>) current.get("security_accessory")).get(0).get("accessory_name"));
        // The saved pwd is also what AppUtils reports as the user password.
        assertEquals("123456", AppUtils.getUserPassword(RuntimeEnvironment.getApplication()));
        assertEquals("Door", DeviceStore.findAccessoryName(db, "00B12345678"));
        // An unknown DIN id gives null rather than throwing.
        assertNull(DeviceStore.findAccessoryName(db, "00B99999999"));
        // Lookup by code searches the HD camera list by accessory_id.
        assertEquals("Yard", DeviceStore.findAccessoryNameByCode(db, "!cam"));

        // A saved edit replaces the record; the copy read before stays as it was.
        current.put("pwd", "654321");
        DeviceStore.saveDevice(db, current);
        current.put("pwd", "000000");
        // The stored value is 654321 from the save, not the 000000 set afterwards.
        assertEquals("654321", DeviceStore.loadDevice(db).get("pwd"));
    }
}
