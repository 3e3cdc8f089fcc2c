/*
 * Edits the settings of one siren accessory. It loads the accessory at the intent's "index" from
 * the stored device record and copies nine numeric settings into dataMap. It then builds switch
 * rows and choice rows that are tied to those keys through "mapkey". Toggling a switch stores 1 or
 * 0, and picking an entry in a choice dialog stores its index and rebuilds that row. On Save and
 * then Yes, the values are written back into the accessory map. A "SIREN=" command is built from
 * dataMap in cmdKeys order and sent, and the accessory is saved to the store before the screen is
 * popped.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SirenModeSettingActivity extends BaseListActivity {
    /**
     * Current value per setting key as an Integer: 0/1 for switches, or an index into the row's
     * itemdata list for choice rows.
     */
    public HashMap<String, Object> dataMap = new HashMap<String, Object>();
    private ArrayList<String> timeValues;
    private ArrayList<String> armLightModes;
    private ArrayList<String> disarmLightModes;
    private ArrayList<String> soundValues;
    String dinID = "";
    private Map<String, Object> accessory;
    private Bundle bundle;
    private int accessoryIndex;
    /**
     * Order in which values are appended to the command. It is filled in the same order the rows
     * are added, so row order and command field order match. It is only filled while datas is
     * null, so repeated resetData calls add no duplicates.
     */
    private ArrayList<String> cmdKeys = new ArrayList<String>();

    @Override
    public void resetData() {
        super.resetData();
        timeValues = new ArrayList<String>();
        // Siren time options "1" to "5"; dataMap stores the index 0..4, so index 0 stands for "1".
        for (int i = 1; i < 6; i++)
            timeValues.add(i + "");
        armLightModes = new ArrayList<String>();
        armLightModes.add(LanguageUtil.translate("Off"));
        armLightModes.add(LanguageUtil.translate("Always"));
        armLightModes.add(LanguageUtil.translate("Twinkle"));
        armLightModes.add(LanguageUtil.translate("Flash"));
        // Same list object, so the disarm light mode row offers the same four options as the arm
        // modes.
        disarmLightModes = armLightModes;
        soundValues = new ArrayList<String>();
        // Volume options "0" to "10"; label i sits at index i, so the stored index equals the
        // shown volume.
        for (int i = 0; i < 11; i++)
            soundValues.add(i + "");

        bundle = getIntent().getExtras();
        try {
            // With no extras the call throws, the exception is caught, and accessoryIndex keeps
            // its default 0.
            accessoryIndex = bundle.getInt("index");
        } catch (Exception e) {
            e.printStackTrace();
        }

        accessory = getAccessory(accessoryIndex);

        dinID = (String) accessory.get("accessory_din_id");

        try {
            // Stored numbers arrive as Double (1.0 becomes 1). A missing key yields null, and the
            // cast then unboxing throws, so the catch stores the default. Both arm light modes
            // default to 2, meaning the third armLightModes entry; every other setting defaults to
            // 0.
            dataMap.put("siren_disarm_remind", ((Double) accessory.get("siren_disarm_remind")).intValue());
        } catch (Exception e2) {
            dataMap.put("siren_disarm_remind", 0);
        }
        try {
            dataMap.put("siren_home_arm_remind", ((Double) accessory.get("siren_home_arm_remind")).intValue());
        } catch (Exception e2) {
            dataMap.put("siren_home_arm_remind", 0);
        }
        try {
            dataMap.put("siren_arm_remind", ((Double) accessory.get("siren_arm_remind")).intValue());
        } catch (Exception e2) {
            dataMap.put("siren_arm_remind", 0);
        }
        try {
            dataMap.put("siren_time", ((Double) accessory.get("siren_time")).intValue());
        } catch (Exception e2) {
            dataMap.put("siren_time", 0);
        }
        try {
            dataMap.put("siren_home_arm_light_mode", ((Double) accessory.get("siren_home_arm_light_mode")).intValue());
        } catch (Exception e2) {
            dataMap.put("siren_home_arm_light_mode", 2);
        }
        try {
            dataMap.put("siren_arm_light_mode", ((Double) accessory.get("siren_arm_light_mode")).intValue());
        } catch (Exception e2) {
            dataMap.put("siren_arm_light_mode", 2);
        }
        try {
            dataMap.put("siren_disarm_light_mode", ((Double) accessory.get("siren_disarm_light_mode")).intValue());
        } catch (Exception e2) {
            dataMap.put("siren_disarm_light_mode", 0);
        }
        try {
            dataMap.put("siren_remind_volume", ((Double) accessory.get("siren_remind_volume")).intValue());
        } catch (Exception e2) {
            dataMap.put("siren_remind_volume", 0);
        }
        try {
            dataMap.put("siren_alarm_volume", ((Double) accessory.get("siren_alarm_volume")).intValue());
        } catch (Exception e2) {
            dataMap.put("siren_alarm_volume", 0);
        }
        dbf.singleBut.setText(LanguageUtil.translate("Siren"));
        if (datas == null) {
            datas = Lists.newArrayList();
            Map<String, Object> lineItem = Maps.newHashMap();
            lineItem.put("view", R.layout.under_line);
            Map<String, Object> leftMarginLineItem = Maps.newHashMap();
            leftMarginLineItem.put("view", R.layout.left_margin_under_line);

            // An empty text cell used as a spacer, both at the top and between the switch group
            // and the choice group.
            Map<String, Object> blankItem = Maps.newHashMap();
            blankItem.put("view", R.layout.textview_cell);
            datas.add(blankItem);
            datas.add(lineItem);
            // 撤防提醒
            Map<String, Object> disarmRemindItem = Maps.newHashMap();
            disarmRemindItem.put("text", LanguageUtil.translate("Disarm Remind"));
            disarmRemindItem.put("view", R.layout.switch_cell);
            // 撤防提醒开关
            disarmRemindItem.put("switch_on", ((Integer) dataMap.get("siren_disarm_remind")).intValue() == 1);
            disarmRemindItem.put("mapkey", "siren_disarm_remind");
            datas.add(disarmRemindItem);
            datas.add(leftMarginLineItem);
            cmdKeys.add("siren_disarm_remind");
            // 家居布防提醒
            Map<String, Object> homeArmRemindItem = Maps.newHashMap();
            homeArmRemindItem.put("text", LanguageUtil.translate("Home Arm Remind"));
            homeArmRemindItem.put("view", R.layout.switch_cell);
            // 家居布防提醒开关
            homeArmRemindItem.put("switch_on", ((Integer) dataMap.get("siren_home_arm_remind")).intValue() == 1);
            homeArmRemindItem.put("mapkey", "siren_home_arm_remind");
            datas.add(homeArmRemindItem);
            datas.add(leftMarginLineItem);
            cmdKeys.add("siren_home_arm_remind");
            // 布防提醒开关
            Map<String, Object> armRemindItem = Maps.newHashMap();
            armRemindItem.put("text", LanguageUtil.translate("Arm Remind"));
            armRemindItem.put("view", R.layout.switch_cell);
            // 布防提醒开关
            armRemindItem.put("switch_on", ((Integer) dataMap.get("siren_arm_remind")).intValue() == 1);
            armRemindItem.put("mapkey", "siren_arm_remind");
            datas.add(armRemindItem);
            datas.add(lineItem);
            cmdKeys.add("siren_arm_remind");
            datas.add(blankItem);
            datas.add(lineItem);
            // 警笛时间
            Map<String, Object> sirenTimeItem = Maps.newHashMap();
            sirenTimeItem.put("text", LanguageUtil.translate("Siren Time"));
            sirenTimeItem.put("view", R.layout.arrow_cell2);
            // 警笛坚持时间
            sirenTimeItem.put("mapkey", "siren_time");
            // Choice rows carry their option list under "itemdata"; getView uses it to turn the
            // stored index into a label, and onItemClick uses it to fill the dialog.
            sirenTimeItem.put("itemdata", timeValues);
            datas.add(sirenTimeItem);
            datas.add(leftMarginLineItem);
            cmdKeys.add("siren_time");
            // 灯光模式
            Map<String, Object> homeArmLightItem = Maps.newHashMap();
            homeArmLightItem.put("text", LanguageUtil.translate("Home Arm Light Mode"));
            homeArmLightItem.put("view", R.layout.arrow_cell2);
            // 灯光模式
            homeArmLightItem.put("mapkey", "siren_home_arm_light_mode");
            homeArmLightItem.put("itemdata", armLightModes);
            datas.add(homeArmLightItem);
            datas.add(leftMarginLineItem);
            cmdKeys.add("siren_home_arm_light_mode");
            // 布防灯光
            Map<String, Object> armLightItem = Maps.newHashMap();
            armLightItem.put("text", LanguageUtil.translate("Arm Light Mode"));
            armLightItem.put("view", R.layout.arrow_cell2);
            armLightItem.put("mapkey", "siren_arm_light_mode");
            armLightItem.put("itemdata", armLightModes);
            datas.add(armLightItem);
            datas.add(leftMarginLineItem);
            cmdKeys.add("siren_arm_light_mode");
            // 撤防灯光模式
            Map<String, Object> disarmLightItem = Maps.newHashMap();
            disarmLightItem.put("text", LanguageUtil.translate("Disarm Light Mode"));
            disarmLightItem.put("view", R.layout.arrow_cell2);
            disarmLightItem.put("mapkey", "siren_disarm_light_mode");
            disarmLightItem.put("itemdata", disarmLightModes);
            datas.add(disarmLightItem);
            datas.add(leftMarginLineItem);
            cmdKeys.add("siren_disarm_light_mode");
            // 提示音量
            Map<String, Object> remindVolumeItem = Maps.newHashMap();
            remindVolumeItem.put("text", LanguageUtil.translate("Siren Remind Volume"));
            remindVolumeItem.put("view", R.layout.arrow_cell2);
            remindVolumeItem.put("mapkey", "siren_remind_volume");
            remindVolumeItem.put("itemdata", soundValues);
            datas.add(remindVolumeItem);
            datas.add(leftMarginLineItem);
            cmdKeys.add("siren_remind_volume");
            // 警笛音量
            Map<String, Object> alarmVolumeItem = Maps.newHashMap();
            alarmVolumeItem.put("text", LanguageUtil.translate("Siren Alarm Volume"));
            alarmVolumeItem.put("view", R.layout.arrow_cell2);
            alarmVolumeItem.put("mapkey", "siren_alarm_volume");
            alarmVolumeItem.put("itemdata", soundValues);
            datas.add(alarmVolumeItem);
            datas.add(lineItem);
            cmdKeys.add("siren_alarm_volume");
        }
        resetListViewLayout();
    }

    @Override
    public void resetUI() {
        dbf.nextBut.setVisibility(View.VISIBLE);
        dbf.nextBut.setText(LanguageUtil.translate("Save"));
        // Pads the Save button 10dp from the right edge.
        int px10 = AppUtils.dpToPx(this, 10.0F);
        dbf.nextBut.setPadding(0, 0, px10, 0);
    }

    @Override
    public void onNextPageEvent() {
        super.onNextPageEvent();
        Log.i("123", "dataMap = " + dataMap);
        // Copies the edited values back into the loaded accessory map, replacing its Double values
        // with the Integers held in dataMap.
        accessory.put("siren_disarm_remind", dataMap.get("siren_disarm_remind"));
        accessory.put("siren_home_arm_remind", dataMap.get("siren_home_arm_remind"));
        accessory.put("siren_arm_remind", dataMap.get("siren_arm_remind"));
        accessory.put("siren_time", dataMap.get("siren_time"));
        accessory.put("siren_home_arm_light_mode", dataMap.get("siren_home_arm_light_mode"));
        accessory.put("siren_arm_light_mode", dataMap.get("siren_arm_light_mode"));
        accessory.put("siren_disarm_light_mode", dataMap.get("siren_disarm_light_mode"));
        accessory.put("siren_remind_volume", dataMap.get("siren_remind_volume"));
        accessory.put("siren_alarm_volume", dataMap.get("siren_alarm_volume"));
        Log.i("123", "next accessory = " + accessory);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        builder.setNegativeButton(LanguageUtil.translate("No"), null);
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // siren_time holds an index and is replaced by its label, so the command carries
                // the shown number; for example, index 2 becomes "3". After this step dataMap
                // holds a String under siren_time.
                int idx = (Integer) dataMap.get("siren_time");
                dataMap.put("siren_time", timeValues.get(idx));
                // Takes characters 1 through 10 of the accessory din id, ten in all. The id needs
                // at least eleven characters or substring throws.
                String dinSystemID = ((String) accessory.get("accessory_din_id")).substring(1, 11);
                String cmd = "SIREN=" + dinSystemID + ",";
                // Joins the values with commas and no trailing comma. With all defaults the result
                // is "SIREN=" plus the id plus ",0,0,0,1,2,2,0,0,0".
                for (int i = 0; i < cmdKeys.size(); i++) {
                    if (i == cmdKeys.size() - 1) {
                        cmd += dataMap.get(cmdKeys.get(i));
                    } else {
                        cmd += dataMap.get(cmdKeys.get(i)) + ",";
                    }
                }
                Log.i("123", "cmd = " + cmd);
                if (cmd != null) {
                    new CommandBuilder().setContext(SirenModeSettingActivity.this).setCommand(cmd)
                            .setDescription(LanguageUtil.translate("CMD Modify Accessory")).send();
                    // The accessory is persisted only after the command has been handed to
                    // CommandBuilder, and then the screen closes.
                    setAccessory(accessoryIndex, accessory);
                    popViewController(true);
                }

            }
        });
        TextView messageText = (TextView) builder.show().findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position) {
        final Map<String, Object> row = datas.get(position);
        final String mapKey = (String) row.get("mapkey");
        final ArrayList<String> itemDataArrayList = (ArrayList<String>) row.get("itemdata");
        // The key and option list are read first so that the view built by super can be dressed
        // with the switch state and the right-hand label.
        View v = super.getView(position);
        try {
            ToggleButton tg = (ToggleButton) v.findViewById(R.id.cellSwitch);
            if (tg != null) {
                // The tag stores the row position so the click handler can find that row's mapkey.
                tg.setTag(Integer.valueOf(position));
                tg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int tag = Integer.parseInt(v.getTag().toString());
                        switchOnClick(v, tag);
                    }
                });
                boolean ischecked = (Boolean) datas.get(position).get("switch_on");
                tg.setChecked(ischecked);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        try {
            final TextView tv = (TextView) v.findViewById(R.id.rightText);
            if (tv != null) {
                // The label is the itemdata entry at the stored index. Rows without itemdata, or
                // an index out of range, throw here and the empty catch skips the label.
                String text = itemDataArrayList.get((Integer) dataMap.get(mapKey));
                if (text != null) {
                    tv.setText(text);
                } else {
                    // This branch is reached only when the option entry itself is null; the row
                    // then gets a 10dp minimum height.
                    ViewGroup vg = (ViewGroup) v;
                    vg.setMinimumHeight(AppUtils.dpToPx(this, 10.0F));
                }
            }
        } catch (Exception exp) {

        }
        return v;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void switchOnClick(View view, int position) {
        final String mapKey = (String) datas.get(position).get("mapkey");
        ToggleButton tg = (ToggleButton) view;
        // Only dataMap changes here; the row's "switch_on" entry keeps the value it was built
        // with.
        if (tg.isChecked()) {
            dataMap.put(mapKey, 1);
        } else {
            dataMap.put(mapKey, 0);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        super.onItemClick(parent, view, position, id);
        final Map<String, Object> row = datas.get(position);
        final String mapKey = (String) row.get("mapkey");
        // Switch rows are skipped. Spacer and divider rows have no itemdata, so the size call
        // throws inside the try and nothing is shown.
        if (row.get("switch_on") == null) {
            try {
                final ArrayList<String> itemDataArrayList = (ArrayList<String>) row.get("itemdata");
                final String[] itemDataString = new String[itemDataArrayList.size()];
                for (int i = 0; i < itemDataArrayList.size(); i++) {
                    itemDataString[i] = itemDataArrayList.get(i);
                }
                // Preselects the currently stored option in the dialog.
                final int idx = (Integer) dataMap.get(mapKey);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle((String) row.get("text"));
                builder.setSingleChoiceItems(itemDataString, idx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the chosen index, then replaces the row view at the same position
                        // with a new getView result so the label shows the new choice. The new
                        // view needs its own click listener, which calls onItemClick again with
                        // the same position.
                        dataMap.put(mapKey, which);
                        contentView.removeViewAt(position);
                        View resetView = getView(position);
                        final int index = position;
                        resetView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                onItemClick(null, v, index, index);
                            }
                        });
                        contentView.addView(resetView, position);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(LanguageUtil.translate("Cancel"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel restores the index that was stored when the dialog opened.
                        dataMap.put(mapKey, idx);
                    }
                });
                builder.show();
            } catch (Exception e2) {
            }
        }

    }

    /**
     * Loads the whole device record on every call and returns the entry at accessoryIndex from its
     * "siren_accessory" list.
     */
    public Map<String, Object> getAccessory(int accessoryIndex) {
        Log.i("123", "accessoryIndex = " + accessoryIndex);
        Map<String, Object> oldAccessory;
        DatabaseHelper db = new DatabaseHelper(SirenModeSettingActivity.this);
        Map<String, Object> device = DeviceStore.loadDevice(db);
        ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) device.get("siren_accessory");
        Log.i("123", "accessoryList = " + accessoryList);
        oldAccessory = accessoryList.get(accessoryIndex);
        Log.i("123", "oldAccessory = " + oldAccessory);
        return oldAccessory;
    }
    
    /**
     * Reloads the device record, replaces the entry at accessoryIndex, and saves the whole record.
     * An empty list is made when the key is absent, but set still requires accessoryIndex to be
     * within the list's range.
     */
    public void setAccessory(int accessoryIndex, Map<String, Object> newAccessory) {
        DatabaseHelper db = new DatabaseHelper(SirenModeSettingActivity.this);
        Map<String, Object> device = DeviceStore.loadDevice(db);
        ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) device.get("siren_accessory");
        if (accessoryList == null) {
            accessoryList = Lists.newArrayList();
        }
        accessoryList.set(accessoryIndex, newAccessory);
        device.put("siren_accessory", accessoryList);
        DeviceStore.saveDevice(db, device);
        Log.i("123", "siren.log.accessoryList = " + accessoryList);
        Log.i("123", "siren.log.device = " + device);
    }
}
