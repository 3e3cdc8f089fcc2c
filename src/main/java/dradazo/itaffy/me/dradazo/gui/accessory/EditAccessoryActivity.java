/*
 * Names an accessory and sets what its record holds by kind, then stores it in its list of the
 * device record: a new one (new_accessory, from a scan in ManageFragment) is appended, an existing
 * one (from a list, with "index") has its entry replaced at that index. Kinds: the accessory type
 * 0..4 (extra "accessory_type", din id character 0 for a scan), an old camera when a list passes
 * the stored keys without a type, and an HD camera when "hd_camera_accessory" (its JSON) is passed.
 * Security: mode, delay, remind. Switch: on, and (stored ones) the follow, temperature and timer
 * screens. Siren (stored): its siren mode screen. Camera: the security accessory it is linked to.
 * HD camera: its record, stored encrypted for HDListIPCActivity, and its Wi-Fi setup screens.
 * No caller shows the add or change command. The lists delete with "AINFO=2,<type>,<id>", so an
 * add, or a change of what the host holds (security mode, delay and remind; switch on), is sent
 * as "AINFO=1,<type>,<id>" plus those values: security ",<mode>,<delay 1/0>,<remind 1/0>", switch
 * ",<on 1/0>" (a new door sensor "00B12345678901", mode 0, gives "AINFO=1,0,0B12345678,0,0,0").
 * Names, camera links and HD cameras are local only, as are all changes by a 4-digit user, whose
 * deletes the lists keep local too. Save then posts EVENT_REFRESH_MANAGE_FRAGMENT and goes back.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.setting.IPCApActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.setting.IPCSonicWave;
import dradazo.itaffy.me.dradazo.gui.accessory.setting.SwitchAccessory;
import dradazo.itaffy.me.dradazo.gui.accessory.setting.SwitchTemperature;
import dradazo.itaffy.me.dradazo.gui.accessory.setting.SwitchTimer;
import dradazo.itaffy.me.dradazo.gui.setting.SirenModeSettingActivity;
import dradazo.itaffy.me.dradazo.gui.setting.SwitchSeptActivity;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CipherUtil;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

public class EditAccessoryActivity extends BaseListActivity {

    /**
     * Kind of an HD camera; the other kinds are the accessory type ordinals.
     */
    public static final int HD_CAMERA = -1;
    /**
     * List of the device record for each accessory type ordinal.
     */
    public static final String[] LIST_KEYS = {"security_accessory", "remote_accessory", "camera_accessory", "switch_accessory", "siren_accessory"};

    public String[] securityModes = {"Arm", "Home Arm", "24 Hours"};

    private int type;
    private boolean isNew;
    private int index;
    /**
     * The record being edited: a copy of the stored entry, or the new one built from the extras.
     */
    private Map<String, Object> accessory;
    private EditText nameText;

    @Override
    public void resetData() {
        if (accessory == null) {
            initAccessory(getIntent().getExtras());
            dbf.singleBut.setText(LanguageUtil.translate(isNew ? "Add Accessory" : "Edit Accessory"));
            datas = Lists.newArrayList();
        } else {
            // The typed name survives the rebuild.
            accessory.put("accessory_name", nameText.getText().toString());
            datas.clear();
        }
        Map<String, Object> line = Maps.newHashMap();
        line.put("view", R.layout.under_line);
        Map<String, Object> leftLine = Maps.newHashMap();
        leftLine.put("view", R.layout.left_margin_under_line);
        Map<String, Object> blank = Maps.newHashMap();
        blank.put("view", R.layout.textview_cell);

        Map<String, Object> title = Maps.newHashMap();
        title.put("text", typeName());
        title.put("view", R.layout.textview_cell);
        datas.add(title);
        datas.add(line);
        // Child 2 is the name field, looked up after the layout below.
        Map<String, Object> name = Maps.newHashMap();
        name.put("view", R.layout.edittext_cell);
        name.put("hint", LanguageUtil.translate("Name"));
        name.put("text", accessory.get("accessory_name"));
        datas.add(name);
        datas.add(line);

        ArrayList<Map<String, Object>> rows = Lists.newArrayList();
        if (type == AppConstants.AccessoryType.SECURITY.ordinal()) {
            int mode = Integer.parseInt((String) accessory.get("accessory_mode_index"));
            rows.add(row("Mode", R.layout.arrow_cell2, "chooseMode", LanguageUtil.translate(securityModes[mode])));
            rows.add(switchRow("Delay", "accessory_delay"));
            rows.add(switchRow("Remind", "accessory_remind"));
        } else if (type == AppConstants.AccessoryType.SWITCH.ordinal()) {
            rows.add(switchRow("ON", "accessory_on"));
            // The follow screens find the switch in the stored list, so only stored ones open them.
            if (!isNew) {
                rows.add(row("Follow Setting", R.layout.arrow_cell, "followSetting", null));
                rows.add(row("Follow Accessory", R.layout.arrow_cell, "followAccessory", null));
                rows.add(row("Follow Temperature", R.layout.arrow_cell, "followTemperature", null));
                rows.add(row("Follow Timer", R.layout.arrow_cell, "followTimer", null));
            }
        } else if (type == AppConstants.AccessoryType.SIREN.ordinal()) {
            if (!isNew) {
                rows.add(row("Siren Setting", R.layout.arrow_cell, "sirenSetting", null));
            }
        } else if (type == HD_CAMERA) {
            rows.add(row(getResources().getString(R.string.xiaohei_ap), R.layout.arrow_cell, "apSetting", null));
            rows.add(row("Sonic Wave", R.layout.arrow_cell, "sonicWave", null));
        } else if (type == AppConstants.AccessoryType.IPC.ordinal()) {
            rows.add(row("Link", R.layout.arrow_cell2, "chooseLink", linkName()));
        }
        if (rows.size() > 0) {
            datas.add(blank);
            datas.add(line);
            for (int i = 0; i < rows.size(); i++) {
                datas.add(rows.get(i));
                datas.add(i == rows.size() - 1 ? line : leftLine);
            }
        }
        datas.add(blank);
        resetListViewLayout();
        nameText = (EditText) contentView.getChildAt(2).findViewById(R.id.cellEditText);
    }

    @Override
    public void resetUI() {
        dbf.nextBut.setVisibility(View.VISIBLE);
        dbf.nextBut.setText(LanguageUtil.translate("Save"));
        dbf.nextBut.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private Map<String, Object> row(String text, int view, String action, String rightText) {
        Map<String, Object> item = Maps.newHashMap();
        item.put("text", LanguageUtil.translate(text));
        item.put("view", view);
        item.put("action", action);
        item.put("right_text", rightText);
        return item;
    }

    private Map<String, Object> switchRow(String text, String key) {
        Map<String, Object> item = Maps.newHashMap();
        item.put("text", LanguageUtil.translate(text));
        item.put("view", R.layout.switch_cell);
        item.put("switch_on", Boolean.TRUE.equals(accessory.get(key)));
        item.put("mapkey", key);
        return item;
    }

    /**
     * Reads the kind and the record: the stored entry for an edit, the extras for a new one.
     */
    @SuppressWarnings("unchecked")
    private void initAccessory(Bundle extras) {
        isNew = extras.getBoolean("new_accessory");
        index = extras.getInt("index", -1);
        if (extras.containsKey("hd_camera_accessory")) {
            type = HD_CAMERA;
        } else if (extras.containsKey("accessory_type")) {
            type = extras.getInt("accessory_type");
        } else {
            type = AppConstants.AccessoryType.IPC.ordinal();
        }
        if (!isNew) {
            ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) DeviceStore.loadDevice(new DatabaseHelper(this)).get(listKey());
            accessory = list.get(index);
        } else {
            accessory = Maps.newHashMap();
            accessory.put("accessory_id", extras.getString("accessory_id"));
            if (type == HD_CAMERA) {
                accessory.put("hd_camera_accessory", extras.getString("hd_camera_accessory"));
                accessory.put("accessory_name", LanguageUtil.translate(getResources().getString(R.string.title_activity_xiaohei)));
            } else {
                accessory.put("accessory_din_id", extras.getString("accessory_din_id"));
                accessory.put("accessory_name", extras.getString("accessory_s_type", ""));
            }
            if (type == AppConstants.AccessoryType.SWITCH.ordinal()) {
                accessory.put("accessory_on", extras.getBoolean("accessory_on"));
            } else if (type == AppConstants.AccessoryType.IPC.ordinal()) {
                // The scan's defaults where its JSON had no such field; no value may be null.
                accessory.put("accessory_key", extras.getString("accessory_key", ""));
                accessory.put("accessory_id_8", extras.getString("accessory_id_8", "none"));
                accessory.put("accessory_ipc_supplier", extras.getString("accessory_ipc_supplier", "tst"));
                accessory.put("accessory_wifi", extras.getBoolean("accessory_wifi"));
                accessory.put("accessory_ipc_move", extras.getInt("accessory_ipc_move", 1));
                accessory.put("accessory_ipc_monitor", extras.getInt("accessory_ipc_monitor", 1));
                accessory.put("accessory_ipc_talk", extras.getInt("accessory_ipc_talk", 1));
                accessory.put("accessory_ipc_wave", extras.getInt("accessory_ipc_wave", 0));
            }
        }
        if (type == AppConstants.AccessoryType.SECURITY.ordinal()) {
            // The mode index may be stored as a String or a number, as ListSecurityActivity reads it.
            Object mode = accessory.get("accessory_mode_index");
            accessory.put("accessory_mode_index", mode == null ? "0" : mode instanceof String ? mode : new DecimalFormat("0").format(mode));
            accessory.put("accessory_delay", Boolean.TRUE.equals(accessory.get("accessory_delay")));
            accessory.put("accessory_remind", Boolean.TRUE.equals(accessory.get("accessory_remind")));
        } else if (type == AppConstants.AccessoryType.IPC.ordinal() && accessory.get("accessory_link_din_id") == null) {
            accessory.put("accessory_link_din_id", "");
        }
    }

    private String listKey() {
        return type == HD_CAMERA ? "hd_camera_accessory" : LIST_KEYS[type];
    }

    private String typeName() {
        if (type == HD_CAMERA) {
            return LanguageUtil.translate(getResources().getString(R.string.title_activity_xiaohei));
        }
        String din = (String) accessory.get("accessory_din_id");
        return din == null || din.length() < 3 ? null : DeviceStore.getAccessoryTypeName(din.substring(1, 3));
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Map<String, Object>> securityAccessories() {
        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) DeviceStore.loadDevice(new DatabaseHelper(this)).get("security_accessory");
        return list == null ? new ArrayList<Map<String, Object>>() : list;
    }

    /**
     * Name of the security accessory the camera is linked to, or "Empty".
     */
    private String linkName() {
        for (Map<String, Object> security : securityAccessories()) {
            if (security.get("accessory_din_id") != null && security.get("accessory_din_id").equals(accessory.get("accessory_link_din_id"))) {
                return (String) security.get("accessory_name");
            }
        }
        return LanguageUtil.translate("Empty");
    }

    @Override
    public void switchOnClick(View view, int position) {
        accessory.put((String) datas.get(position).get("mapkey"), ((ToggleButton) view).isChecked());
    }

    public void chooseMode() {
        String[] titles = new String[securityModes.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = LanguageUtil.translate(securityModes[i]);
        }
        int mode = Integer.parseInt((String) accessory.get("accessory_mode_index"));
        new AlertDialog.Builder(this).setTitle(LanguageUtil.translate("Mode"))
                .setSingleChoiceItems(titles, mode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accessory.put("accessory_mode_index", String.valueOf(which));
                        dialog.dismiss();
                        resetData();
                    }
                })
                .setNegativeButton(LanguageUtil.translate("Cancel"), null).show();
    }

    /**
     * Links the camera to one security accessory, or to none ("Empty", stored as "").
     */
    public void chooseLink() {
        final ArrayList<Map<String, Object>> list = securityAccessories();
        String[] names = new String[list.size() + 1];
        names[0] = LanguageUtil.translate("Empty");
        int checked = 0;
        for (int i = 0; i < list.size(); i++) {
            names[i + 1] = (String) list.get(i).get("accessory_name");
            if (list.get(i).get("accessory_din_id") != null && list.get(i).get("accessory_din_id").equals(accessory.get("accessory_link_din_id"))) {
                checked = i + 1;
            }
        }
        new AlertDialog.Builder(this).setTitle(LanguageUtil.translate("Link"))
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accessory.put("accessory_link_din_id", which == 0 ? "" : list.get(which - 1).get("accessory_din_id"));
                        dialog.dismiss();
                        resetData();
                    }
                })
                .setNegativeButton(LanguageUtil.translate("Cancel"), null).show();
    }

    /**
     * Extras of the switch follow screens: its din id and its stored name.
     */
    private Bundle switchBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("accessory_din_id", (String) accessory.get("accessory_din_id"));
        bundle.putString("accessory_name", (String) accessory.get("accessory_name"));
        return bundle;
    }

    public void followSetting() {
        Bundle bundle = new Bundle();
        bundle.putString("accessory_id", (String) accessory.get("accessory_id"));
        bundle.putString("accessory_din_id", (String) accessory.get("accessory_din_id"));
        bundle.putString("switchname", (String) accessory.get("accessory_name"));
        pushViewController(SwitchSeptActivity.class, bundle, true);
    }

    public void followAccessory() {
        pushViewController(SwitchAccessory.class, switchBundle(), true);
    }

    public void followTemperature() {
        pushViewController(SwitchTemperature.class, switchBundle(), true);
    }

    public void followTimer() {
        pushViewController(SwitchTimer.class, switchBundle(), true);
    }

    public void sirenSetting() {
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        pushViewController(SirenModeSettingActivity.class, bundle, true);
    }

    /**
     * HD camera Wi-Fi through the camera's access point; it reads the camera's JSON.
     */
    public void apSetting() {
        Bundle bundle = new Bundle();
        bundle.putString("hd_camera_accessory", getIntent().getStringExtra("hd_camera_accessory"));
        pushViewController(IPCApActivity.class, bundle, true);
    }

    public void sonicWave() {
        pushViewController(IPCSonicWave.class, null, true);
    }

    /**
     * The add or change command of the class comment, or null when nothing is sent.
     */
    @SuppressWarnings("unchecked")
    public String buildCommand() {
        if (type == HD_CAMERA || AppUtils.getUserPassword(this).length() == 4) {
            return null;
        }
        String values = "";
        if (type == AppConstants.AccessoryType.SECURITY.ordinal()) {
            values = "," + accessory.get("accessory_mode_index") + "," + (Boolean.TRUE.equals(accessory.get("accessory_delay")) ? 1 : 0)
                    + "," + (Boolean.TRUE.equals(accessory.get("accessory_remind")) ? 1 : 0);
        } else if (type == AppConstants.AccessoryType.SWITCH.ordinal()) {
            values = "," + (Boolean.TRUE.equals(accessory.get("accessory_on")) ? 1 : 0);
        }
        if (!isNew) {
            // A change is sent only when the host's values differ from the stored ones.
            ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) DeviceStore.loadDevice(new DatabaseHelper(this)).get(listKey());
            Map<String, Object> stored = list.get(index);
            boolean changed = false;
            for (String key : new String[]{"accessory_mode_index", "accessory_delay", "accessory_remind", "accessory_on"}) {
                if (accessory.containsKey(key) && !String.valueOf(accessory.get(key)).equals(String.valueOf(stored.get(key)))) {
                    changed = true;
                }
            }
            if (!changed || values.length() == 0) {
                return null;
            }
        }
        return "AINFO=1," + type + "," + ((String) accessory.get("accessory_din_id")).substring(1, 11) + values;
    }

    @Override
    public void onNextPageEvent() {
        String name = nameText.getText().toString().trim();
        if (name.length() == 0) {
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(LanguageUtil.translate("Please input the name"))
                    .setNegativeButton(LanguageUtil.translate("OK"), null).show();
            ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            return;
        }
        accessory.put("accessory_name", name);
        final String cmd = buildCommand();
        if (cmd == null) {
            saveAccessory();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new CommandBuilder().setContext(EditAccessoryActivity.this).setCommand(cmd).setWaitResponse(true)
                        .setDescription(LanguageUtil.translate(isNew ? "CMD Add Accessory" : "CMD Modify Accessory")).send();
                saveAccessory();
            }
        });
        builder.setNegativeButton(LanguageUtil.translate("No"), null);
        TextView messageText = (TextView) builder.show().findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Appends a new record or puts the edited values into the stored entry at index (reloaded, so
     * what the follow and siren screens stored meanwhile stays), saves, refreshes and goes back.
     */
    @SuppressWarnings("unchecked")
    public void saveAccessory() {
        DatabaseHelper db = new DatabaseHelper(this);
        Map<String, Object> device = DeviceStore.loadDevice(db);
        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) device.get(listKey());
        if (list == null) {
            list = Lists.newArrayList();
        }
        if (isNew) {
            if (type == HD_CAMERA) {
                accessory.put("hd_camera_accessory", CipherUtil.encrypt((String) accessory.get("hd_camera_accessory"), "CAMERA_KEY_PLACEHOLDER"));
            }
            list.add(accessory);
        } else {
            Map<String, Object> stored = list.get(index);
            for (String key : new String[]{"accessory_name", "accessory_mode_index", "accessory_delay", "accessory_remind", "accessory_on", "accessory_link_din_id"}) {
                if (accessory.containsKey(key)) {
                    stored.put(key, accessory.get(key));
                }
            }
            list.set(index, stored);
        }
        device.put(listKey(), list);
        DeviceStore.saveDevice(db, device);
        EventBus.getDefault().post(new EventMessage("EVENT_REFRESH_MANAGE_FRAGMENT", null));
        popViewController(true);
    }
}
