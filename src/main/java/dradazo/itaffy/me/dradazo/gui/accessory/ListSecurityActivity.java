/*
 * Lists the security accessories stored in the master device record and lets the user open one for
 * editing or remove it. resetData reads the "security_accessory" list and turns each entry into a
 * row cell that records its position in that list under "index". Spacer and separator cells frame
 * the rows, and a centred "No Data" cell is shown instead when the list is absent or empty.
 * modifyAccessory and deleteAccessory map a tapped cell back through "index", reload the record
 * and act on the matching entry, so the rows must be rebuilt after every change to the stored
 * list. Editing hands the entry's fields to EditAccessoryActivity in a Bundle. Deleting first asks
 * for confirmation, then clears camera links to the entry, saves the record, sends a delete
 * command and rebuilds the list.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

public class ListSecurityActivity extends ListAccessoryActivity {

    @Override
    public void resetData() {
        super.resetData();

        dbf.singleBut.setText(LanguageUtil.translate("Accessory Security"));

        DatabaseHelper dbHelper = new DatabaseHelper(this);

        // The record is reloaded from the database on every rebuild, so the list always shows the
        // last saved state.
        Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);

        // Unchecked cast; the value is null when the record has no such key, which leads to the
        // "No Data" branch.
        ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) masterDevice.get("security_accessory");
        boolean showText = false;
        if (accessoryList != null && accessoryList.size() > 0) {

            // Under line
            Map<String, Object> underLine = Maps.newHashMap();
            // The same separator map instances are appended several times; they carry only a
            // layout and no "index", so taps on them are ignored by the handlers below.
            underLine.put("view", R.layout.under_line);

            Map<String, Object> shortUnder = Maps.newHashMap();
            shortUnder.put("view", R.layout.left_margin_under_line);

            // Blank
            Map<String, Object> blank = Maps.newHashMap();
            blank.put("view", R.layout.textview_cell);
            datas.add(blank);
            datas.add(underLine);

            // With two accessories the cells appended here are blank, full line, row 0, short
            // line, row 1, full line, blank; counting from the first of them, list position 4
            // carries index 1.
            int count = accessoryList.size();

            for (int i = 0; i < count; i++) {
                Map<String, Object> accessory = accessoryList.get(i);

                // Row
                Map<String, Object> row = Maps.newHashMap();
                row.put("text", accessory.get("accessory_name"));
                row.put("view", R.layout.arrow_cell);
                // "index" is the only link from a list cell back to its stored entry, and it stays
                // correct only until that stored list changes.
                row.put("index", i);
                datas.add(row);


                // Only the last row gets the full-width separator; earlier rows get the
                // left-indented one.
                if (i == count - 1) {
                    datas.add(underLine);
                } else {
                    datas.add(shortUnder);
                }
            }

            datas.add(blank);
        } else {
            showText = true;
        }

        // showText is true exactly when the stored list is null or empty.
        if (showText) {
            Map<String, Object> nodataRow = Maps.newHashMap();
            nodataRow.put("text", LanguageUtil.translate("No Data"));
            nodataRow.put("view", R.layout.textview_center_cell);
            datas.add(nodataRow);
        }

        resetListViewLayout();
    }

    /**
     * When click on the item
     *
     * @param position item position
     */
    @Override
    public void modifyAccessory(int position) {
        // Spacers, separators and the "No Data" cell have no "index", so tapping them does
        // nothing.
        if (datas != null) {
            Map<String, Object> row = datas.get(position);
            if (row.get("index") != null) {
                final int dataIndex = (Integer) row.get("index");

                DatabaseHelper dbHelper = new DatabaseHelper(this);

                Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);

                ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) masterDevice.get("security_accessory");
                Map<String, Object> accessory = accessoryList.get(dataIndex);
                String din_id = (String) accessory.get("accessory_din_id");
                // Characters 1 and 2 of the din id, e.g. "A12345678901" gives "12"; an id shorter
                // than three characters throws StringIndexOutOfBoundsException.
                String a_type_id = din_id.substring(1, 3);
                String accessory_s_type = DeviceStore.getAccessoryTypeName(a_type_id);

                Bundle transfer = new Bundle();
                transfer.putBoolean("new_accessory", false);
                transfer.putString("accessory_id", (String) accessory.get("accessory_id"));
                transfer.putString("accessory_din_id", din_id);
                transfer.putString("accessory_name", (String) accessory.get("accessory_name"));
                transfer.putInt("accessory_type", AppConstants.AccessoryType.SECURITY.ordinal());

                // The mode index may be stored as a String or as a number. A number makes the cast
                // throw ClassCastException, and the catch formats it with no decimals, so 2.0 is
                // stored as "2". A null value passes the cast and is stored as null.
                try{
                    transfer.putString("accessory_mode_index", (String) accessory.get("accessory_mode_index"));
                }catch (Exception e){
                    DecimalFormat df=new DecimalFormat("0");
                    int index=Integer.parseInt(df.format(accessory.get("accessory_mode_index")));
                    transfer.putString("accessory_mode_index", index+"");
                }



                // The delay flag is copied only when the key exists; a key that is present but
                // null fails on unboxing.
                if (accessory.containsKey("accessory_delay")) {
                    transfer.putBoolean("accessory_delay", (Boolean) accessory.get("accessory_delay"));
                }

                // The editor receives the stored "accessory_remind" flag under the key
                // "accessory_on"; a missing value throws NullPointerException on unboxing.
                transfer.putBoolean("accessory_on", (Boolean) accessory.get("accessory_remind"));
                transfer.putInt("index", dataIndex);
                transfer.putString("accessory_s_type", accessory_s_type);

                // Pass the bundle to the next view controller.
                pushViewController(EditAccessoryActivity.class, transfer, true);
            }
        }
    }

    /**
     * Asks for confirmation, then deletes the accessory at the given list position.
     *
     * @param position item position
     */
    @Override
    public void deleteAccessory(int position) {
        if (datas != null) {
            Map<String, Object> row = datas.get(position);
            if (row.get("index") != null) {
                // final so the dialog listener can capture it; this is the position in the stored
                // list, not the cell position.
                final int dataIndex = (Integer) row.get("index");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(LanguageUtil.translate("Send commands"));
                builder.setNegativeButton(LanguageUtil.translate("No"), null);
                builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reading happens inside the "Yes" handler, so "No" leaves the store
                        // untouched and the record is read fresh at confirmation.
                        DatabaseHelper dbHelper = new DatabaseHelper(ListSecurityActivity.this);
                        Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);
                        ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) masterDevice.get("security_accessory");
                        Map<String, Object> accessory = accessoryList.get(dataIndex);
                        String din_id = (String) accessory.get("accessory_din_id");
                        // Characters 1 through 10, e.g. "A12345678901" gives "1234567890"; the id
                        // needs at least 11 characters.
                        String system_id = din_id.substring(1, 11);


                        // Camera entries linked to this din id get an empty link. A missing camera
                        // list throws NullPointerException at size(); the catch logs it and
                        // deletion continues.
                        try {
                            ArrayList<Map<String, Object>> ipcAccessoryList = (ArrayList<Map<String, Object>>) masterDevice.get("camera_accessory");
                            for (int cameraIndex = 0; cameraIndex < ipcAccessoryList.size(); cameraIndex++) {
                                Map<String, Object> camera = ipcAccessoryList.get(cameraIndex);
                                if (din_id.equals(camera.get("accessory_link_din_id"))) {
                                    camera.put("accessory_link_din_id", "");
                                    ipcAccessoryList.set(cameraIndex, camera);
                                }
                            }
                            masterDevice.put("camera_accessory", ipcAccessoryList);
                        } catch (Exception e) {
                            Log.i("123", "ipcAccessoryList is null.");
                        }


                        // Removing after the link clearing lets a single saveDevice persist both
                        // changes.
                        accessoryList.remove(dataIndex);
                        masterDevice.put("security_accessory", accessoryList);
                        DeviceStore.saveDevice(dbHelper, masterDevice);

                        String cmd = "AINFO=2,0," + system_id;
                        new CommandBuilder().setContext(ListSecurityActivity.this).setCommand(cmd).setWaitResponse(true).setDescription(LanguageUtil.translate("CMD Delete Security Accessory")).send();
                        // The rebuild renumbers the remaining rows; without it, cells after the
                        // deleted one would point one entry too far.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetData();
                            }
                        });

                        // After the save, hands on an EventMessage named
                        // EVENT_REFRESH_MANAGE_FRAGMENT with no payload.
                        de.greenrobot.event.EventBus.getDefault().post(new EventMessage("EVENT_REFRESH_MANAGE_FRAGMENT", null));
                    }
                });
                // The message view exists only once show() has built the dialog, so centring must
                // come after it.
                TextView messageView = (TextView) builder.show().findViewById(android.R.id.message);
                messageView.setGravity(Gravity.CENTER);
            }
        }
    }

}
