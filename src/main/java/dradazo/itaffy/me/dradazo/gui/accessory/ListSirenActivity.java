/*
 * Lists the siren accessories stored in the master device record and lets the user open one for
 * editing or delete it. resetData builds spacer, separator and row cells, and each row's "index"
 * points into the "siren_accessory" list; when that list is absent or empty, a single "No Data"
 * cell is shown instead. modifyAccessory and deleteAccessory resolve a tapped cell through "index"
 * against a freshly loaded record. Editing passes the id, din id, name and SIREN type to
 * EditAccessoryActivity. Deleting removes only the siren entry, saves, sends a delete command and
 * rebuilds the rows so the indexes match the shortened list.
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
import android.view.Gravity;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

public class ListSirenActivity extends ListAccessoryActivity {

    @Override
    public void resetData() {
        super.resetData();

        dbf.singleBut.setText(LanguageUtil.translate("Siren"));

        DatabaseHelper dbHelper = new DatabaseHelper(this);

        Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);

        // Unchecked cast; null when the key is absent, which shows the "No Data" cell.
        ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) masterDevice.get("siren_accessory");
        boolean showText = false;
        if (accessoryList != null && accessoryList.size() > 0) {

            // Under line
            Map<String, Object> underLine = Maps.newHashMap();
            underLine.put("view", R.layout.under_line);

            Map<String, Object> shortUnder = Maps.newHashMap();
            shortUnder.put("view", R.layout.left_margin_under_line);

            // Blank
            Map<String, Object> blank = Maps.newHashMap();
            blank.put("view", R.layout.textview_cell);
            datas.add(blank);
            datas.add(underLine);

            // For three sirens the cells are blank, full line, row 0, short line, row 1, short
            // line, row 2, full line, blank.
            int count = accessoryList.size();

            for (int i = 0; i < count; i++) {
                Map<String, Object> accessory = accessoryList.get(i);

                // Row
                Map<String, Object> row = Maps.newHashMap();
                row.put("text", accessory.get("accessory_name"));
                row.put("view", R.layout.arrow_cell);
                // The row's position in the stored list; it is valid only until that list changes.
                row.put("index", i);
                datas.add(row);

                // Only the last row gets the full-width separator.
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
        if (datas != null) {
            Map<String, Object> row = datas.get(position);
            // Cells without "index" make the tap a no-op.
            if (row.get("index") != null) {
                int dataIndex = (Integer) row.get("index");

                DatabaseHelper dbHelper = new DatabaseHelper(this);

                Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);

                ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) masterDevice.get("siren_accessory");
                // Uses the index recorded at the last rebuild, so it assumes the stored list has
                // not changed since then.
                Map<String, Object> accessory = accessoryList.get(dataIndex);

                Bundle transfer = new Bundle();
                transfer.putBoolean("new_accessory", false);
                transfer.putString("accessory_id", (String) accessory.get("accessory_id"));
                transfer.putString("accessory_din_id", (String) accessory.get("accessory_din_id"));
                transfer.putString("accessory_name", (String) accessory.get("accessory_name"));
                transfer.putInt("accessory_type", AppConstants.AccessoryType.SIREN.ordinal());
                // Stored-list index, not the cell position.
                transfer.putInt("index", dataIndex);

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
                // final so the "Yes" listener can capture it.
                final int dataIndex = (Integer) row.get("index");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(LanguageUtil.translate("Send commands"));
                builder.setNegativeButton(LanguageUtil.translate("No"), null);
                builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DatabaseHelper dbHelper = new DatabaseHelper(ListSirenActivity.this);
                        Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);
                        ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) masterDevice.get("siren_accessory");
                        Map<String, Object> accessory = accessoryList.get(dataIndex);
                        String dinID = (String) accessory.get("accessory_din_id");
                        // Characters 1 through 10 of the din id, e.g. "A12345678901" gives
                        // "1234567890"; shorter ids throw StringIndexOutOfBoundsException.
                        String system_id = dinID.substring(1, 11);
                        // The entry is removed and saved before the command is sent, so the local
                        // store changes even if the command gets no reply.
                        accessoryList.remove(dataIndex);
                        masterDevice.put("siren_accessory", accessoryList);
                        DeviceStore.saveDevice(dbHelper, masterDevice);

                        // For the example id this is "AINFO=2,4,1234567890".
                        String cmd = "AINFO=2,4," + system_id;
                        new CommandBuilder().setContext(ListSirenActivity.this).setCommand(cmd).setWaitResponse(true).setDescription(LanguageUtil.translate("CMD Delete Siren")).send();
                        // The rebuild gives the remaining rows fresh indexes; cells after the
                        // deleted one would otherwise address the wrong entry.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetData();
                            }
                        });

                        // Hands on an EventMessage named EVENT_REFRESH_MANAGE_FRAGMENT with no
                        // payload after the save.
                        de.greenrobot.event.EventBus.getDefault().post(new EventMessage("EVENT_REFRESH_MANAGE_FRAGMENT", null));
                    }
                });
                // findViewById works only after show() has created the dialog's views.
                TextView messageView = (TextView) builder.show().findViewById(android.R.id.message);
                messageView.setGravity(Gravity.CENTER);
            }
        }
    }

}
