/*
 * Lists the smart switch accessories stored in the master device record, each row drawn with ON
 * and OFF buttons, and lets the user edit, delete or switch one. resetData builds the cells from
 * "switch_accessory", and each row's "index" points back into that list. getView inflates each
 * cell, fills icon, text and edit fields when present, and wires the ON and OFF buttons. It also
 * records those buttons in btnMap under the cell position. After a confirmation dialog,
 * buttonOnOnClick and buttonOffOnClick send a switch command and use btnMap to highlight the
 * pressed button and reset its partner. deleteAccessory confirms and sends a delete command,
 * except for a user with a 4-character password; in that case it only removes the entry
 * locally.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListSwitchActivity extends ListAccessoryActivity {

    /**
     * Keys are the cell position followed by "on" or "off", e.g. "4on" and "4off". getView fills
     * it and the button handlers read it to restyle the partner button. Entries are overwritten
     * when a position is redrawn and are never removed.
     */
    private final HashMap<String, Button> btnMap = new HashMap<String, Button>();

    @Override
    public void resetData() {
        super.resetData();

        dbf.singleBut.setText(LanguageUtil.translate("Smart Switch"));

        DatabaseHelper dbHelper = new DatabaseHelper(this);

        Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);

        // Unchecked cast; null when the key is missing, which leads to the "No Data" cell.
        ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) masterDevice.get("switch_accessory");
        Log.i("123", "accessoryList = " + accessoryList);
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

            int count = accessoryList.size();

            for (int i = 0; i < count; i++) {
                Map<String, Object> accessory = accessoryList.get(i);

                // Row
                Map<String, Object> row = Maps.newHashMap();
                row.put("text", accessory.get("accessory_name"));
                // Rows use the layout with ON and OFF buttons; getView wires those buttons only
                // when the inflated cell contains them.
                row.put("view", R.layout.switch_btn_sell);
                // The row's position in the stored list, used by every handler to find the switch
                // entry.
                row.put("index", i);
                datas.add(row);

                // Only the last row gets the full-width separator; the others get the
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

        // Set only when the stored list is null or empty.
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
            // Spacer, separator and "No Data" cells have no "index", so tapping them does nothing.
            if (row.get("index") != null) {
                int dataIndex = (Integer) row.get("index");

                DatabaseHelper dbHelper = new DatabaseHelper(this);

                Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);

                ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) masterDevice.get("switch_accessory");
                Map<String, Object> accessory = accessoryList.get(dataIndex);

                Bundle transfer = new Bundle();
                transfer.putBoolean("new_accessory", false);
                transfer.putString("accessory_id", (String) accessory.get("accessory_id"));
                transfer.putString("accessory_din_id", (String) accessory.get("accessory_din_id"));
                transfer.putString("accessory_name", (String) accessory.get("accessory_name"));
                transfer.putInt("accessory_type", AppConstants.AccessoryType.SWITCH.ordinal());
                // Unboxing throws NullPointerException if the entry has no "accessory_on" value.
                transfer.putBoolean("accessory_on", (Boolean) accessory.get("accessory_on"));
                transfer.putInt("index", dataIndex);

                // Pass the bundle to the next view controller.
                pushViewController(EditAccessoryActivity.class, transfer, true);
            }
        }
    }

    /**
     * Deletes the accessory at the given list position; asks for confirmation and
     * sends the delete command unless the user password has four characters.
     *
     * @param position item position
     */
    @Override
    public void deleteAccessory(int position) {
        if (datas != null) {
            Map<String, Object> row = datas.get(position);
            if (row.get("index") != null) {
                // final so the anonymous listener can capture it; this is a stored-list index.
                final int dataIndex = (Integer) row.get("index");

                // Any password whose length is not four takes the confirmed path with a
                // command; a four-character one takes the silent local removal below.
                if(AppUtils.getUserPassword(this).length()!=4){


                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(LanguageUtil.translate("Send commands"));
                    builder.setNegativeButton(LanguageUtil.translate("No"), null);
                    builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The record is read fresh when "Yes" is pressed; "No" leaves
                            // everything unchanged.
                            DatabaseHelper dbHelper = new DatabaseHelper(ListSwitchActivity.this);
                            Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);
                            ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) masterDevice.get("switch_accessory");
                            Map<String, Object> accessory = accessoryList.get(dataIndex);
                            String dinID = (String) accessory.get("accessory_din_id");
                            // Characters 1 through 10 of the din id, e.g. "A12345678901" gives
                            // "1234567890"; the id needs at least 11 characters.
                            String dinSystemID = dinID.substring(1, 11);
                            // The removal is saved before the command is sent, so the local list
                            // shrinks regardless of the reply.
                            accessoryList.remove(dataIndex);
                            masterDevice.put("switch_accessory", accessoryList);
                            DeviceStore.saveDevice(dbHelper, masterDevice);
                            // For the example id this is "AINFO=2,3,1234567890".
                            String cmd = "AINFO=2,3," + dinSystemID;
                            new CommandBuilder().setContext(ListSwitchActivity.this).setCommand(cmd).setWaitResponse(true).setDescription(LanguageUtil.translate("CMD Delete Switch")).send();
                            // The rebuild renumbers the remaining rows so each "index" again
                            // matches the shortened list.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resetData();
                                }
                            });
                            de.greenrobot.event.EventBus.getDefault().post(new EventMessage("EVENT_REFRESH_MANAGE_FRAGMENT", null));
                        }
                    });
                    TextView messageView = (TextView) builder.show().findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);

                }else{

                    // Runs at once, with no dialog and no command; only the stored record and the
                    // list change.
                    DatabaseHelper dbHelper = new DatabaseHelper(ListSwitchActivity.this);
                    Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);
                    ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) masterDevice.get("switch_accessory");
                    Map<String, Object> accessory = accessoryList.get(dataIndex);
                    String dinID = (String) accessory.get("accessory_din_id");
                    String dinSystemID = dinID.substring(1, 11);
                    accessoryList.remove(dataIndex);
                    masterDevice.put("switch_accessory", accessoryList);
                    DeviceStore.saveDevice(dbHelper, masterDevice);


                    // Renumbers the remaining rows, as in the confirmed path.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetData();
                        }
                    });
                    // Hands on the same EVENT_REFRESH_MANAGE_FRAGMENT message as the confirmed
                    // path.
                    de.greenrobot.event.EventBus.getDefault().post(new EventMessage("EVENT_REFRESH_MANAGE_FRAGMENT", null));


                }

            }
        }
    }


    /**
     * Builds one cell view from the row map at the given position, using the layout id under
     * "view". Icon, text, edit-text and button setup each sit in their own try block, so a failure
     * in one leaves the others applied. It returns null when datas is null or inflation fails.
     */
    @Override
    public View getView(final int position) {
        if (datas == null) {
            return null;
        }

        //datas是列表框要显示的数据，它是Map格式的
        Map<String, Object> row = (Map<String, Object>) getItem(position);

        //LayoutInflater是用来找res/layout/下的xml布局文件，并且实例化；
        LayoutInflater inflater = LayoutInflater.from(this);

        View view = null;
        try {
            // A missing or non-Integer "view" value makes inflate throw, which leaves view null.
            view = inflater.inflate((Integer) row.get("view"), null);
        } catch (Exception e) {
        }

        if (view == null) {
            return null;
        }

        try {
            ImageView icon = (ImageView) view.findViewById(R.id.cellIcon);
            if (icon != null) {
                if (row.get("icon") != null) {
                    int iconId = (Integer) row.get("icon");
                    icon.setImageDrawable(getResources().getDrawable(iconId));
                } else {
                    // Cells whose layout has an icon but whose row has no "icon" key hide it
                    // entirely.
                    view.findViewById(R.id.cellIcon).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }

        // Find the screen items.
        try {
            TextView tv = (TextView) view.findViewById(R.id.cellText);
            if (tv != null) {
                String text = (String) row.get("text");
                if (text != null) {
                    tv.setText(text);
                } else {
                    // A text cell with no text, such as a spacer, gets a 10 dp minimum height
                    // instead. A root that is not a ViewGroup throws ClassCastException, which is
                    // swallowed.
                    ViewGroup vg = (ViewGroup) view;
                    vg.setMinimumHeight(AppUtils.dpToPx(this, 10.0F));
                }
            }
        } catch (Exception e) {
        }

        // Find the EditText screen items.
        try {
            // Only layouts with cellEditText use "hint", "text" and "input_type"; none of the row
            // maps built here set "hint" or "input_type".
            EditText et = (EditText) view.findViewById(R.id.cellEditText);
            if (et != null) {
                String hint = (String) row.get("hint");
                if (hint != null) {
                    et.setHint(hint);
                }
                String text = (String) row.get("text");
                if (text != null) {
                    et.setText(text);
                }
            }

            if (row.get("input_type") != null) {
                int inputType = (Integer) row.get("input_type");
                et.setInputType(inputType);
            }
        } catch (Exception e) {
        }

        // For layouts without the switch buttons, both lookups return null and null entries go
        // into btnMap. The NullPointerException from setText is then swallowed, so such cells get
        // no listeners.
        try {
            //on button
            final Button onBut = (Button) view.findViewById(R.id.cellBtnOn);
            //off button
            final Button offBut = (Button) view.findViewById(R.id.cellBtnOff);
            // Registered before any styling so the handlers can find the partner button of this
            // position.
            btnMap.put(position + "" + "on", onBut);
            btnMap.put(position + "" + "off", offBut);
            onBut.setText(LanguageUtil.translate("ON"));
            onBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_on), null, null, null);

            // The cell position is kept as an Integer tag and read back in the dialog listener
            // through toString and parseInt.
            onBut.setTag(position);
            onBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View view = v;

                    AlertDialog builder = new AlertDialog.Builder(ListSwitchActivity.this).setMessage(LanguageUtil.translate("Send commands"))
                            .setNegativeButton(LanguageUtil.translate("No"), null)
                            .setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The position comes from the tapped button's tag, not from
                                    // the captured getView argument.
                                    int position = Integer.parseInt(view.getTag().toString());
                                    buttonOnOnClick(view, position);
                                }
                            }).show();
                    TextView messageView = (TextView) builder.findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);
                }
            });

            offBut.setText(LanguageUtil.translate("OFF"));
            offBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_off), null, null, null);
            // Tagged the same way as the ON button, so both resolve to the same row.
            offBut.setTag(position);
            offBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View view = v;

                    AlertDialog builder = new AlertDialog.Builder(ListSwitchActivity.this).setMessage(LanguageUtil.translate("Send commands"))
                            .setNegativeButton(LanguageUtil.translate("No"), null)
                            .setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same tag lookup as the ON handler.
                                    int position = Integer.parseInt(view.getTag().toString());
                                    buttonOffOnClick(view, position);
                                }
                            }).show();
                    TextView messageView = (TextView) builder.findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);
                }
            });
        } catch (Exception e) {

        }
        return view;
    }

    /**
     * Sends the ON command for the switch at cell position `position`, then highlights this button
     * and restores the plain look of the OFF button at the same position. Nothing is stored in the
     * record; the highlight lives only on the views, and the next getView draws the plain ON
     * drawable again. Cells without "index" do nothing.
     */
    public void buttonOnOnClick(View v, int position) {
        Button onBut = (Button) v;
        Map<String, Object> row = datas.get(position);
        if (row.get("index") != null) {
            // The stored-list index behind this cell; a stale cell after a store change would
            // address another entry.
            int dataIndex = (Integer) row.get("index");


            DatabaseHelper dbHelper = new DatabaseHelper(ListSwitchActivity.this);
            Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);
            ArrayList<Map<String, Object>> switchList = (ArrayList<Map<String, Object>>) masterDevice.get("switch_accessory");
            Map<String, Object> switchItem = switchList.get(dataIndex);

            String dinID = (String) switchItem.get("accessory_din_id");
            // Characters 1 through 10 of the din id, e.g. "A12345678901" gives "1234567890".
            String dinSystemID = dinID.substring(1, 11);
            // The command ends in "*1" plus onT, so the example id gives "AISW=1234567890,0,*11".
            String onT = "1";
            String desc = LanguageUtil.translate("CMD Set Switch ON");

            //CMD Set Switch ON
            String cmds = "AISW=" + dinSystemID + ",0,*1" + onT;


            // The highlight below is applied as soon as send() returns.
            new CommandBuilder().setContext(this).setCommand(cmds).setWaitResponse(true).setDescription(desc).send();
            onBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_on_hl), null, null, null);
            onBut.setTextColor(Color.rgb(73, 140, 217));

            // The partner button can be missing or null in btnMap; the resulting exception is
            // printed, and the pressed button keeps its highlight.
            try {
                Button offButton = btnMap.get(position + "" + "off");
                offButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_off), null, null, null);
                offButton.setTextColor(Color.BLACK);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }
    }

    /**
     * Mirror of buttonOnOnClick: sends the OFF command, highlights this button and resets the ON
     * button at the same position. The state is not written back to the stored record.
     */
    public void buttonOffOnClick(View v, int position) {
        Button offBut = (Button) v;
        Map<String, Object> row = datas.get(position);
        if (row.get("index") != null) {
            int dataIndex = (Integer) row.get("index");

            DatabaseHelper dbHelper = new DatabaseHelper(ListSwitchActivity.this);
            Map<String, Object> masterDevice = DeviceStore.loadDevice(dbHelper);
            ArrayList<Map<String, Object>> switchList = (ArrayList<Map<String, Object>>) masterDevice.get("switch_accessory");
            Map<String, Object> switchItem = switchList.get(dataIndex);
            String dinID = (String) switchItem.get("accessory_din_id");
            String dinSystemID = dinID.substring(1, 11);
            // Differs from the ON command only in this last character, so the example id gives
            // "AISW=1234567890,0,*10".
            String onT = "0";

            String desc = LanguageUtil.translate("CMD Set Switch OFF");
            //CMD Set Switch OFF
            String cmds = "AISW=" + dinSystemID + ",0,*1" + onT;

            new CommandBuilder().setContext(this).setCommand(cmds).setWaitResponse(true).setDescription(desc).send();
            // Same highlight colour as the ON handler, on the OFF button's highlighted drawable.
            offBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_off_hl), null, null, null);
            offBut.setTextColor(Color.rgb(73, 140, 217));

            // A missing ON button is caught and printed, so the OFF highlight stays in place.
            try {
                Button onButton = btnMap.get(position + "" + "on");
                onButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_on), null, null, null);
                onButton.setTextColor(Color.BLACK);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


}
