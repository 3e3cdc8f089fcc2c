/*
 * Lists the devices stored under KEY_DEVICES (id -> device map), the current one switched on.
 * Tapping another device makes it the current one, posts EVENT_RE_INIT so the main pages reload
 * it, and goes back. The add button caches a fresh device under KEY_CACHE_DEVICE and starts the
 * setup at Step1Activity, as SettingActivity.initDevice does; back from the setup returns here and
 * onResume lists the devices again, while the setup's DONE stores the new device as the current one
 * and opens the main screen.
 */
package dradazo.itaffy.me.dradazo.gui;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.step.Step1Activity;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.util.Map;

public class DeviceManageActivity extends BaseListActivity {

    @SuppressWarnings("unchecked")
    @Override
    public void resetData() {
        dbf.singleBut.setText(LanguageUtil.translate("Device Manage"));
        if (datas == null) {
            datas = Lists.newArrayList();
        } else {
            datas.clear();
        }
        DatabaseHelper db = new DatabaseHelper(this);
        String devicesJSON = db.getString("KEY_DEVICES");
        Map<String, Object> devices = devicesJSON == null ? null : (Map<String, Object>) new Gson().fromJson(devicesJSON, Map.class);
        String currentId = DeviceStore.getCurrentId(db);

        Map<String, Object> line = Maps.newHashMap();
        line.put("view", R.layout.under_line);
        Map<String, Object> leftLine = Maps.newHashMap();
        leftLine.put("view", R.layout.left_margin_under_line);
        Map<String, Object> blank = Maps.newHashMap();
        blank.put("view", R.layout.textview_cell);

        if (devices != null && devices.size() > 0) {
            datas.add(blank);
            datas.add(line);
            int i = 0;
            for (String id : devices.keySet()) {
                Map<String, Object> device = (Map<String, Object>) devices.get(id);
                Map<String, Object> item = Maps.newHashMap();
                Object name = device.get("name");
                item.put("text", (name == null || "".equals(name) ? "" : name + " ") + "(" + device.get("phone") + ")");
                item.put("view", R.layout.switch_cell);
                item.put("switch_on", id.equals(currentId));
                // "device_id" marks a device row for the handlers below.
                item.put("device_id", id);
                datas.add(item);
                datas.add(++i == devices.size() ? line : leftLine);
            }
            datas.add(blank);
        } else {
            Map<String, Object> nodata = Maps.newHashMap();
            nodata.put("text", LanguageUtil.translate("No Data"));
            nodata.put("view", R.layout.textview_center_cell);
            datas.add(nodata);
        }
        resetListViewLayout();
    }

    @Override
    public void resetUI() {
        // The add-device button of the manage page.
        dbf.nextBut.setVisibility(View.VISIBLE);
        dbf.nextBut.setText("");
        dbf.nextBut.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.but_nav_adddevice_nor), null);
        dbf.nextBut.setPadding(0, 0, AppUtils.dpToPx(this, 10.0f), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (datas != null) {
            resetData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String deviceId = (String) datas.get(position).get("device_id");
        if (deviceId != null) {
            chooseDevice(deviceId);
        }
    }

    @Override
    public void switchOnClick(View view, int position) {
        onItemClick(null, view, position, position);
    }

    /**
     * Makes the device current; choosing the current one only redraws its switch.
     */
    public void chooseDevice(String deviceId) {
        DatabaseHelper db = new DatabaseHelper(this);
        if (deviceId.equals(DeviceStore.getCurrentId(db))) {
            resetData();
            return;
        }
        db.put(DeviceStore.KEY_CURRENT_ID, deviceId);
        EventBus.getDefault().post(new EventMessage("EVENT_RE_INIT", null));
        onPrePageEvent();
    }

    /**
     * Add device: the setup starts from an empty cached device, which it stores as a new one.
     */
    @Override
    public void onNextPageEvent() {
        Map<String, Object> cacheDevice = Maps.newHashMap();
        cacheDevice.put("new_device", true);
        new DatabaseHelper(this).put("KEY_CACHE_DEVICE", cacheDevice);

        Bundle bundle = new Bundle();
        bundle.putBoolean("showBackButton", true);
        bundle.putString("showDemoButton", "noShow");
        pushViewController(Step1Activity.class, bundle, true);
    }
}
