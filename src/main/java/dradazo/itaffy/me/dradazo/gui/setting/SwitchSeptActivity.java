/*
 * Lists the follow options for one switch accessory. Fixed triggers (cancel, alarm, power,
 * temperature) come first, followed by the stored security accessories grouped by a two-character
 * type code. resetData loads the device record, groups the accessories into sensorMap and builds
 * the rows once. onItemClick either sends the cancel command directly or passes the row's follow
 * key, title, switch id and sensor details to SwitchSendActivity. That screen reads the same extra
 * keys the row maps carry here.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SwitchSeptActivity extends BaseListActivity {
    private Bundle bundle;
    private String id;
    private String dinID;
    /**
     * Maps a type code to its accessory maps, kept in the order they appear in the stored list.
     */
    private HashMap<String, ArrayList> sensorMap;
    private String switchname;
    private ArrayList<Map<String, Object>> accessorySecurityList;
    /**
     * Extra key under which the follow code is passed; SwitchSendActivity reads the same name.
     */
    public static final String FOLLOWKEY = "followkey";

    /**
     * Requires the launching intent to carry extras, since bundle is used without a null check.
     */
    @Override
    public void resetData() {

        bundle = this.getIntent().getExtras();
        id = bundle.getString("accessory_id");
        dinID = bundle.getString("accessory_din_id");
        switchname = bundle.getString("switchname");
        DatabaseHelper db = new DatabaseHelper(this);
        Map<String, Object> device = DeviceStore.loadDevice(db);
        // A null or empty list leaves sensorMap empty, so only the fixed trigger rows are shown.
        accessorySecurityList = (ArrayList<Map<String, Object>>) device.get("security_accessory");
        sensorMap = new HashMap<String, ArrayList>();
        if (accessorySecurityList != null && accessorySecurityList.size() > 0) {
            int size = accessorySecurityList.size();
            Log.i("123", "accessorySecurityList.size = " + size);
            for (int i = 0; i < size; i++) {
                Map<String, Object> accessoryMap = accessorySecurityList.get(i);
                String accessoryDinID = (String) accessoryMap.get("accessory_din_id");
                Log.i("123", "dinID = " + accessoryDinID);
                // Characters 1 and 2 of each accessory id form the type code, so every id needs at
                // least three characters.
                String sType = accessoryDinID.substring(1, 3);
                Log.i("123", "sType = " + sType);
                // Some codes are folded into another code so they share its group and heading. For
                // example, an id whose characters 1 and 2 are "19" is grouped under "0B" and later
                // gets the follow key ",4,8".
                if (sType.equals("50")) {
                    sType = "0B";
                } else if (sType.equals("19")) {
                    sType = "0B";
                }else if (sType.equals("5C")) {
                    sType = "09";
                }else if (sType.equals("CC")) {
                    sType = "06";
                }else if (sType.equals("5F")) {
                    sType = "0E";
                }

                // Appends to an existing group or starts a new list for the first accessory of
                // that code.
                if (sensorMap.get(sType) != null) {
                    ArrayList<Map<String, Object>> sensoArrayList = sensorMap.get(sType);
                    sensoArrayList.add(accessoryMap);
                } else {
                    ArrayList<Map<String, Object>> sensoArrayList = new ArrayList<Map<String, Object>>();
                    sensoArrayList.add(accessoryMap);
                    sensorMap.put(sType, sensoArrayList);
                }


            }
        }

        // Rows are built only on the first call; later calls keep the existing list even though
        // sensorMap is rebuilt.
        if (datas == null) {
            datas = Lists.newArrayList();

            Map<String, Object> cellLine = Maps.newHashMap();//线
            cellLine.put("view", R.layout.under_line);

            // A full-width line closes a section, and this left-margin line separates items within
            // one section.
            Map<String, Object> cellLeftMarginLine = Maps.newHashMap();//线
            cellLeftMarginLine.put("view", R.layout.left_margin_under_line);

            Map<String, Object> cellText = Maps.newHashMap(); //label
            cellText.put("view", R.layout.textview3_cell);
            cellText.put("text", LanguageUtil.translate("Follow Schema Desscription1"));
            datas.add(cellText);
            datas.add(cellLine);

            Map<String, Object> cancelFollowItem = Maps.newHashMap();
            cancelFollowItem.put("text", LanguageUtil.translate("Cancel Follow"));
            cancelFollowItem.put("view", R.layout.arrow_cell);
            cancelFollowItem.put("action", "onItemClick");
            // ",1" is handled on this screen. Every other fixed key is forwarded, and their
            // trigger numbers (2, and 1 to 5 after ",4") are all below 6, so the send screen
            // builds their commands without a sensor id.
            cancelFollowItem.put(FOLLOWKEY, ",1");
            cancelFollowItem.put("KEY_FOLLOW_TITLE",LanguageUtil.translate("Follow Schema Desscription : Cancel Follow"));
            datas.add(cancelFollowItem);
            datas.add(cellLeftMarginLine);

            Map<String, Object> followAlarmItem = Maps.newHashMap();
            followAlarmItem.put("text", LanguageUtil.translate("Follow Alarm"));
            followAlarmItem.put("view", R.layout.arrow_cell);
            followAlarmItem.put("action", "onItemClick");
            followAlarmItem.put(FOLLOWKEY, ",2");
            followAlarmItem.put("KEY_FOLLOW_TITLE",LanguageUtil.translate("Follow Schema Desscription : Follow Alarm"));
            datas.add(followAlarmItem);
            datas.add(cellLeftMarginLine);

            Map<String, Object> losePowerItem = Maps.newHashMap();
            losePowerItem.put("text", LanguageUtil.translate("Lose Power"));
            losePowerItem.put("view", R.layout.arrow_cell);
            losePowerItem.put("action", "onItemClick");
            losePowerItem.put(FOLLOWKEY, ",4,1");
            losePowerItem.put("KEY_FOLLOW_TITLE",LanguageUtil.translate("Follow Schema Desscription : Lose Power"));
            datas.add(losePowerItem);
            datas.add(cellLeftMarginLine);

            Map<String, Object> powerRecoveryItem = Maps.newHashMap();
            powerRecoveryItem.put("text", LanguageUtil.translate("Power Recovery"));
            powerRecoveryItem.put("view", R.layout.arrow_cell);
            powerRecoveryItem.put("action", "onItemClick");
            powerRecoveryItem.put(FOLLOWKEY, ",4,2");
            powerRecoveryItem.put("KEY_FOLLOW_TITLE",LanguageUtil.translate("Follow Schema Desscription : Power Recovery"));
            datas.add(powerRecoveryItem);
            datas.add(cellLeftMarginLine);

            Map<String, Object> lowTemperatureItem = Maps.newHashMap();
            lowTemperatureItem.put("text", LanguageUtil.translate("Low Temperature"));
            lowTemperatureItem.put("view", R.layout.arrow_cell);
            lowTemperatureItem.put("action", "onItemClick");
            lowTemperatureItem.put(FOLLOWKEY, ",4,3");
            lowTemperatureItem.put("KEY_FOLLOW_TITLE",LanguageUtil.translate("Follow Schema Desscription : Low Temperature"));
            datas.add(lowTemperatureItem);
            datas.add(cellLeftMarginLine);

            Map<String, Object> highTemperatureItem = Maps.newHashMap();
            highTemperatureItem.put("text", LanguageUtil.translate("High Temperature"));
            highTemperatureItem.put("view", R.layout.arrow_cell);
            highTemperatureItem.put("action", "onItemClick");
            highTemperatureItem.put(FOLLOWKEY, ",4,4");
            highTemperatureItem.put("KEY_FOLLOW_TITLE",LanguageUtil.translate("Follow Schema Desscription : High Temperature"));
            datas.add(highTemperatureItem);
            datas.add(cellLeftMarginLine);

            Map<String, Object> temperatureRecoveryItem = Maps.newHashMap();
            temperatureRecoveryItem.put("text", LanguageUtil.translate("Temperature Recovery"));
            temperatureRecoveryItem.put("view", R.layout.arrow_cell);
            temperatureRecoveryItem.put("action", "onItemClick");
            temperatureRecoveryItem.put(FOLLOWKEY, ",4,5");
            temperatureRecoveryItem.put("KEY_FOLLOW_TITLE",LanguageUtil.translate("Follow Schema Desscription : Temperature Recovery"));
            datas.add(temperatureRecoveryItem);
            datas.add(cellLine);

            // Group order follows HashMap iteration, not the order of the accessory list.
            Set<Map.Entry<String, ArrayList>> set = sensorMap.entrySet();
            for (Map.Entry<String, ArrayList> entry : set) {
                String sensorTypeKey = entry.getKey();//Map以类型为key
                ArrayList<Map<String, Object>> sensorArrayList = entry.getValue();//传感器List

                Map<String, Object> sensorTypeItem = Maps.newHashMap();
                sensorTypeItem.put("view", R.layout.textview_cell);
                sensorTypeItem.put("text", DeviceStore.getAccessoryTypeName(sensorTypeKey));//把S_type转化为具体的传感器名称
                datas.add(sensorTypeItem);
                datas.add(cellLine);

                for (int i = 0; i < sensorArrayList.size(); i++) {
                    Map<String, Object> sensor = sensorArrayList.get(i);
                    Map<String, Object> cellItem = Maps.newHashMap();

                    cellItem.put("text", sensor.get("accessory_name"));
                    cellItem.put("view", R.layout.arrow_cell);
                    cellItem.put("action", "onItemClick");
                    cellItem.put("accessory_din_id", sensor.get("accessory_din_id"));
                    cellItem.put("index", i);

                    // Title looked up by the merged type code; for a code missing from that table
                    // the title extra is null.
                    cellItem.put("KEY_FOLLOW_TITLE",getFollowTitleBySType(sensorTypeKey));

                    // "0E" leads to the water-level check rows and "0B" to the door rows on the
                    // next screen. Any other code gets ",4,10", whose trigger 10 is at least 6, so
                    // the sensor id is appended to the command.
                    if (sensorTypeKey.equals("0E")) {
                        cellItem.put(FOLLOWKEY, ",4,6");
                    } else if (sensorTypeKey.equals("0B")) {
                        cellItem.put(FOLLOWKEY, ",4,8");
                    } else {
                        cellItem.put(FOLLOWKEY, ",4,10");
                    }

                    datas.add(cellItem);
                    // The last accessory of a group gets a full-width line to close the group; the
                    // others get the left-margin line.
                    if (i == sensorArrayList.size() - 1) {
                        datas.add(cellLine);
                    } else {
                        datas.add(cellLeftMarginLine);
                    }
                }
            }
        }
        resetListViewLayout();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);

        Bundle toSendBundle = new Bundle();
        Map<String, Object> item = datas.get(position);
        // Headings and separators carry no follow key, so tapping them does nothing beyond the
        // base handling.
        String followCode = (String) item.get(FOLLOWKEY);

        if (followCode != null) {
            if (",1".equals(followCode)) {
                // Matches what the send screen would build for key ",1" with the switch off:
                // controlCode ",1,0,2", modecode ",0000" and then ",1". dinID needs at least 11
                // characters.
                String cmd = "AISW=" + dinID.substring(1, 11) + ",1,0,2,0000,1";
                Log.i("123", "cmd = " + cmd);
                if (cmd != null) {
                    new CommandBuilder().setContext(this).
                            setCommand(cmd).
                            setDescription(LanguageUtil.translate("CMD Set SMS Forward")).
                            send();
                }
                // Cancel returns to the previous page without opening the send screen.
                onPrePageEvent();
            } else {
                toSendBundle.putString(FOLLOWKEY, followCode);

                // Only accessory rows carry accessory_din_id, so only they pass a sensor id and
                // use the row text (the accessory name) as sensorName.
                if(item.get("accessory_din_id") != null) {
                    String sensorDinID = (String) item.get("accessory_din_id");
                    toSendBundle.putString("sensorDinID", sensorDinID);

                    String sensorName = (String) item.get("text");
                    toSendBundle.putString("sensorName", sensorName);
                }

                toSendBundle.putString("dinID", dinID);
                // When switchname is null the extra is omitted, and the next screen's switch row
                // label reads null.
                if (switchname != null) {
                    toSendBundle.putString("switchname", switchname);
                }
                toSendBundle.putString("KEY_FOLLOW_TITLE", (String) item.get("KEY_FOLLOW_TITLE"));
                pushViewController(SwitchSendActivity.class, toSendBundle, true);
            }
        }

    }

    /**
     * Rebuilds the table on every call. It returns the mapped value for the listed codes, covering
     * both the raw and the merged forms, and null for any other code.
     */
    public String getFollowTitleBySType(String sensorTypeKey) {
        HashMap<String,String> titleHashMap = new HashMap<String,String>();
        titleHashMap.put("13","") ;
        titleHashMap.put("14","") ;
        titleHashMap.put("15","") ;
        titleHashMap.put("17","") ;
        titleHashMap.put("19","") ;
        titleHashMap.put("1B","") ;
        titleHashMap.put("1F","") ;
        titleHashMap.put("0B","") ;
        titleHashMap.put("09","") ;
        titleHashMap.put("0A","") ;
        titleHashMap.put("05","") ;
        titleHashMap.put("02","") ;
        titleHashMap.put("08","") ;
        titleHashMap.put("01","") ;
        titleHashMap.put("04","") ;
        titleHashMap.put("07","") ;
        titleHashMap.put("30","") ;
        titleHashMap.put("0D","") ;
        titleHashMap.put("0E","") ;
        titleHashMap.put("5F","") ;
        titleHashMap.put("50","") ;
        titleHashMap.put("5C","") ;
        titleHashMap.put("06","") ;
        titleHashMap.put("CC","") ;
        titleHashMap.put("31","") ;
        titleHashMap.put("32","") ;
        titleHashMap.put("33","") ;
        return titleHashMap.get(sensorTypeKey);
    }
}
