/*
 * Lists the remote-control and keypad accessories stored under "remote_accessory" in the device
 * record and lets the user edit or delete them. resetData builds row maps in datas, with
 * separators, blank spacers and an "index" that points back into the stored list. modifyAccessory
 * and deleteAccessory reload the device record and find the accessory through that index. A
 * deletion is confirmed first, then saved, then sent as a command, and finally the rows are
 * rebuilt.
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

public class ListRemoteActivity extends ListAccessoryActivity {
	
    @Override
    public void resetData() {
        super.resetData();
        dbf.singleBut.setText(LanguageUtil.translate("RC/Keypad"));
        DatabaseHelper db = new DatabaseHelper(this);
        @SuppressWarnings("unchecked")
        ArrayList<Map<String,Object>> accessoryList = (ArrayList<Map<String,Object>>)DeviceStore.loadDevice(db).get("remote_accessory");
        // Uses the same row sequence as the camera list: blank, full underline, each remote row
        // with a left-margin separator (a full underline after the last), then a closing blank.
        // With three remotes only the three arrow_cell rows carry an "index" (0, 1 and 2).
        if (accessoryList != null && accessoryList.size() > 0) {
            Map<String,Object> lineItem = Maps.newHashMap();
            lineItem.put("view",R.layout.under_line);

            Map<String,Object> leftMarginLineItem = Maps.newHashMap();
            leftMarginLineItem.put("view", R.layout.left_margin_under_line);

            Map<String,Object> blankItem = Maps.newHashMap();
            blankItem.put("view", R.layout.textview_cell);
            datas.add(blankItem);           
            datas.add(lineItem);

            int size = accessoryList.size();
            for (int i = 0; i < size; i++) {
                Map<String,Object> accessory = accessoryList.get(i);
                Map<String,Object> item = Maps.newHashMap();
                item.put("text", accessory.get("accessory_name"));
                item.put("view", R.layout.arrow_cell);
                item.put("index",i);
                datas.add(item);
                if (i == size - 1) {
                    datas.add(lineItem);
                } else {
                    datas.add(leftMarginLineItem);
                }
            }
            datas.add(blankItem);
        } else {
            // A null or empty list gives a single centered "No Data" row with no "index", so edit
            // and delete ignore it.
            Map<String,Object> textItem = Maps.newHashMap();
            textItem.put("text", LanguageUtil.translate("No Data"));
            textItem.put("view", R.layout.textview_center_cell);
            datas.add(textItem);
        }

        resetListViewLayout();
    }

    @Override
    public void modifyAccessory(int position) {
        // Only the id, din id, name and a fixed REMOTE type ordinal are passed to
        // EditAccessoryActivity, along with the stored position under "index".
        if (datas != null) {
            Map<String,Object> item = datas.get(position);
            if (item.get("index") != null) {
                final int idx = (int)item.get("index");

                DatabaseHelper db = new DatabaseHelper(this);
                @SuppressWarnings("unchecked")
                ArrayList<Map<String,Object>> accessoryList = (ArrayList<Map<String,Object>>)DeviceStore.loadDevice(db).get("remote_accessory");
                Map<String,Object> accessory = accessoryList.get(idx);
                Bundle bundle = new Bundle();

                bundle.putBoolean("new_accessory", false);
                bundle.putString("accessory_id", (String)accessory.get("accessory_id"));
                bundle.putString("accessory_din_id", (String)accessory.get("accessory_din_id"));
                bundle.putString("accessory_name", (String)accessory.get("accessory_name"));
                bundle.putInt("accessory_type", AppConstants.AccessoryType.REMOTE.ordinal());
                bundle.putInt("index", idx);

                pushViewController(EditAccessoryActivity.class, bundle, true);
            }
        }
    }

    @Override
    public void deleteAccessory(int position) {
        if (datas != null) {
            Map<String,Object> item = datas.get(position);
            if (item.get("index") != null) {
                final int idx = (int)item.get("index");

                // Nothing is removed until "Yes" is tapped; idx is the position chosen when the
                // dialog opened.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(LanguageUtil.translate("Send commands"));
                builder.setNegativeButton(LanguageUtil.translate("No"), null);
                builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DatabaseHelper db = new DatabaseHelper(ListRemoteActivity.this);
                        Map<String,Object> device = DeviceStore.loadDevice(db);
                        @SuppressWarnings("unchecked")
                        ArrayList<Map<String,Object>> accessoryList = (ArrayList<Map<String,Object>>)device.get("remote_accessory");
                        String dinSystemID = (String)accessoryList.get(idx).get("accessory_din_id");
                        // Keeps characters 1 through 10 of the stored id, so "accessory_din_id"
                        // must be at least 11 characters long or substring throws.
                        dinSystemID = dinSystemID.substring(1, 11);
                        // Later remotes shift down one place, which is why the rows are rebuilt
                        // below.
                        accessoryList.remove(idx);
                        device.put("remote_accessory", accessoryList);
                        DeviceStore.saveDevice(db, device);

                        // The removal is saved before this command, made of the fixed prefix and
                        // the ten-character id, is sent.
                        String cmd = "AINFO=2,1," + dinSystemID;
                        new CommandBuilder()
                        .setContext(ListRemoteActivity.this)
                        .setCommand(cmd)
                        .setWaitResponse(true)
                        .setDescription(LanguageUtil.translate("CMD Delete Remote Control"))
                        .send();

                        // Rebuilding the rows refreshes every "index" to match the shortened
                        // stored list.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                resetData();
                            }
                        });
                        de.greenrobot.event.EventBus.getDefault().post(new EventMessage("EVENT_REFRESH_MANAGE_FRAGMENT", null));
                    }
                });
                AlertDialog alertDialog = builder.show();
                // The message view exists only after show(), so the centering is applied
                // afterwards.
                TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            }
        }
    }

}
