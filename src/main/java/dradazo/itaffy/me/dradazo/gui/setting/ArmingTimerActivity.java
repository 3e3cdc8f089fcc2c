/*
 * Shows and edits six stored arming-timer slots, two each under the Arm, Home Arm and Disarm
 * headings, and sends each change to the alarm device as a command. Each slot is a map with an
 * "HH:MM" string and an on/off flag, and the list is kept under "arming_timer" in the device map
 * that DeviceStore loads and saves. resetData creates defaults the first time and builds the list
 * rows. onItemClick opens a time picker for a slot row, and switchOnClick confirms a toggle before
 * setArmTime sends the command and saves the flag. Every handler reloads the device map before it
 * writes, so the stored list is what holds the slot values, not datas.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

/**
 * 布防时间表
 */
public class ArmingTimerActivity extends BaseListActivity{

    /**
     * Row map of the most recently tapped time row. The picker callback and the confirm dialog
     * read it when they fire, not when they were created.
     */
    Map<String, Object> clickItem;
    /**
     * Row view of the tapped time row. Its cellText label is updated once a new time is accepted.
     */
    View clickView;

    /**
     * Hours used for the default slots, chosen by i % 2. Slots 0, 2 and 4 get "00:00" and slots 1,
     * 3 and 5 get "08:00".
     */
    private int[] defaultHours = new int[] {0, 8};

    @Override
    public void resetData() {

        DatabaseHelper db = new DatabaseHelper(this);
        Map<String, Object> device = DeviceStore.loadDevice(db);

        ArrayList<Map<String, Object>> timerList;
        // The list is created only when the key is absent. A stored list of any length is used as
        // is, and the row count follows its size.
        if (!device.containsKey("arming_timer")) {
            timerList = Lists.newArrayList();
            for (int i = 0;i < 6;i++) {
                Map<String, Object> item = Maps.newHashMap();
                // Worked example: when i = 3, defaultHours[1] = 8 and the result is "08:00".
                item.put("arming_time", String.format("%02d:00", defaultHours[i % 2]));
                item.put("arming_time_on", false);
                timerList.add(item);
            }
            device.put("arming_timer", timerList);
            // The defaults are saved at once, so the handlers below can always find "arming_timer"
            // by slot index.
            DeviceStore.saveDevice(db, device);
        }
        else {
            timerList = (ArrayList<Map<String, Object>>) device.get("arming_timer");
        }

        dbf.singleBut.setText(LanguageUtil.translate("Arming Timer"));

        // datas is kept across calls and emptied here, so a rebuild never duplicates rows.
        if (datas == null) {
            datas = Lists.newArrayList();
        }
        else {
            datas.clear();
        }

        // This one map is added as every separator row. The same instance appears many times in
        // datas.
        Map<String, Object> lineItem = Maps.newHashMap();
        lineItem.put("view", R.layout.under_line);

        Map<String, Object> blankItem = Maps.newHashMap();
        blankItem.put("view", R.layout.textview_cell);

        datas.add(lineItem);

        int size = timerList.size();
        // A heading and a separator are added before slots 0, 2 and 4. Row positions therefore
        // run: 0 line, 1 "Arm", 2 line, 3 slot 0, 4 line, 5 slot 1, 6 line, 7 "Home Arm", and so
        // on.
        for (int i = 0;i < size;i++) {
            if (i == 0) {
                Map<String, Object> titleItem = Maps.newHashMap();
                titleItem.put("text", LanguageUtil.translate("Arm"));
                titleItem.put("view", R.layout.textview_left_cell);
                datas.add(titleItem);
                datas.add(lineItem);
            }
            if (i == 2) {
                Map<String, Object> titleItem = Maps.newHashMap();
                titleItem.put("text", LanguageUtil.translate("Home Arm"));
                titleItem.put("view", R.layout.textview_left_cell);
                datas.add(titleItem);
                datas.add(lineItem);
            }
            if (i == 4) {
                Map<String, Object> titleItem = Maps.newHashMap();
                titleItem.put("text", LanguageUtil.translate("Disarm"));
                titleItem.put("view", R.layout.textview_left_cell);
                datas.add(titleItem);
                datas.add(lineItem);
            }

            Map<String, Object> timeItem = timerList.get(i);
            Map<String, Object> dataItem = Maps.newHashMap();
            dataItem.put("text", timeItem.get("arming_time"));
            dataItem.put("switch_on", timeItem.get("arming_time_on"));
            dataItem.put("view", R.layout.switch_cell);
            // "index" ties a row back to its slot in timerList. Heading, separator and blank rows
            // lack it, and onItemClick uses that to ignore them.
            dataItem.put("index", i);
            datas.add(dataItem);
            datas.add(lineItem);
        }

        datas.add(blankItem);

        resetListViewLayout();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        if (datas != null){
            clickItem = datas.get(position);
            // Only slot rows open the picker. Taps on any other row do nothing.
            if (clickItem.containsKey("index")) {
                clickView = view;

                // The current label seeds the picker, so "08:00" opens at hour 8, minute 0. The
                // final true argument selects 24-hour mode.
                String[] t = ((String)clickItem.get("text")).split(":");
                TimePickerDialog time = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    // onTimeSet may be delivered more than once; only the first call is handled
                    int callCount = 0;

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        if (callCount == 0) {

                            String timeStr = String.format("%02d:%02d", hourOfDay, minute);
                            // The slot number is captured as final so the confirm dialog's
                            // listener can use it later.
                            final int idx = (int)clickItem.get("index");

                            DatabaseHelper db = new DatabaseHelper(ArmingTimerActivity.this);
                            Map<String, Object> device = DeviceStore.loadDevice(db);
                            ArrayList<Map<String, Object>> timerList = (ArrayList<Map<String, Object>>) device.get("arming_timer");
                            Map<String, Object> timeItem = timerList.get(idx);
                            // The on/off flag comes from storage rather than from the row's
                            // switch_on, which is only filled in when resetData runs.
                            boolean isOn = (boolean)timeItem.get("arming_time_on");

                            // An enabled slot needs confirmation because its new time is sent to
                            // the device. Choosing "No" leaves both the label and the stored time
                            // unchanged.
                            if (isOn) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ArmingTimerActivity.this);
                                builder.setMessage(LanguageUtil.translate("Send commands"));
                                builder.setPositiveButton(LanguageUtil.translate("Yes"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                clickItem.put("text", timeStr);
                                                TextView tv = (TextView) clickView.findViewById(R.id.cellText);
                                                tv.setText(timeStr);

                                                // The device map is reloaded inside the listener
                                                // because the dialog can stay open for any length of
                                                // time before "Yes".
                                                DatabaseHelper db = new DatabaseHelper(ArmingTimerActivity.this);
                                                Map<String, Object> device = DeviceStore.loadDevice(db);
                                                ArrayList<Map<String, Object>> timerList = (ArrayList<Map<String, Object>>) device.get("arming_timer");
                                                Map<String, Object> timeItem = timerList.get(idx);
                                                timeItem.put("arming_time", timeStr);
                                                timerList.set(idx, timeItem);
                                                device.put("arming_timer", timerList);
                                                DeviceStore.saveDevice(db, device);

                                                String time = timeStr.replace(":", "");
                                                String group = "";
                                                // The group follows the section: slots 0–1 give "1",
                                                // slots 2–3 give "2" and slots 4–5 give "3".
                                                if (idx < 2) {
                                                    group += "1";
                                                }
                                                else if(idx < 4) {
                                                    group += "2";
                                                }
                                                else {
                                                    group += "3";
                                                }

                                                // Worked example: slot idx 3 set to "07:30" gives
                                                // "5" + "4" + "2" + "0730" + "#" = "5420730#".
                                                String cmd = "5" + String.valueOf(idx + 1) + group + time + "#";

                                                new CommandBuilder().setContext(ArmingTimerActivity.this).setCommand(cmd).setDescription(LanguageUtil.translate("CMD Set Arming Timer")).send();
                                            }
                                        });
                                builder.setNegativeButton(LanguageUtil.translate("No"), null);
                                AlertDialog dialog = builder.show();
                                TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                                messageText.setGravity(Gravity.CENTER);
                            }
                            else {
                                // A disabled slot only saves the new time locally. No command is
                                // sent.
                                clickItem.put("text", timeStr);
                                TextView tv = (TextView) clickView.findViewById(R.id.cellText);
                                tv.setText(timeStr);
                                timeItem.put("arming_time", timeStr);
                                timerList.set(idx, timeItem);
                                device.put("arming_timer", timerList);
                                DeviceStore.saveDevice(db, device);
                            }
                        }
                        callCount++;
                    }
                }, Integer.valueOf(t[0]), Integer.valueOf(t[1]), true);
                time.show();
            }
        }
    }

    @Override
    public void switchOnClick(View view, final int position){
        final ToggleButton tg = (ToggleButton) view;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        builder.setPositiveButton(LanguageUtil.translate("Yes"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Yes" applies the new state by sending the command and saving the flag.
                        setArmTime(position, tg.isChecked());
                    }
                });
        builder.setNegativeButton(LanguageUtil.translate("No"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" flips the toggle back, because the tap had already changed it.
                        tg.setChecked(!tg.isChecked());
                    }
                });
        final AlertDialog dialog = builder.show();

        // Back also reverts the toggle. Returning true consumes every key, so back never closes
        // the dialog by the default path.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    tg.setChecked(!tg.isChecked());
                }
                return true;
            }
        });

        // Stops outside taps from dismissing the dialog, which would leave the toggle flipped
        // without sending or saving anything.
        dialog.setCanceledOnTouchOutside(false);

        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Maps the list position to its slot and builds a command: on sends the slot's time, off sends
     * only the slot. The command is sent first, and then the flag is saved.
     */
    public void setArmTime(int position, boolean isChecked) {
        Map<String, Object> item = datas.get(position);
        int index = (int)item.get("index");
        // This child view is used only to check that a cellText exists. The time itself comes from
        // the row map's "text".
        View childAt = contentView.getChildAt(position);
        // Any exception in this block ends the method silently. If it happens before
        // DeviceStore.save, the stored flag keeps its old value.
        try {
            TextView tv = (TextView) childAt.findViewById(R.id.cellText);
            if (tv != null) {
                String text = (String) item.get("text");
                if (text != null) {
                    int idx = (int) item.get("index");
                    String cmd = "";
                    if (isChecked) {
                        String time = text.replace(":", "");
                        String group = "";
                        if (index < 2) {
                            group += "1";
                        } else if (index < 4) {
                            group += "2";
                        } else {
                            group += "3";
                        }

                        // Worked example: slot index 0 at "08:00" gives "5" + "1" + "1" + "0800" +
                        // "#" = "5110800#".
                        cmd = "5" + String.valueOf(idx + 1) + group + time + "#";
                    } else {
                        // Switching off drops both group and time, so slot 0 gives "51#".
                        cmd = "5" + String.valueOf(idx + 1) + "#";
                    }

                    new CommandBuilder().setContext(this).setCommand(cmd).setDescription(LanguageUtil.translate("CMD Set Arming Timer")).send();

                    DatabaseHelper db = new DatabaseHelper(this);
                    Map<String, Object> device = DeviceStore.loadDevice(db);
                    ArrayList<Map<String, Object>> timerList = (ArrayList<Map<String, Object>>) device.get("arming_timer");
                    Map<String, Object> timeItem = timerList.get(idx);
                    timeItem.put("arming_time_on", isChecked);
                    timerList.set(idx, timeItem);
                    device.put("arming_timer", timerList);
                    DeviceStore.saveDevice(db, device);
                }
            }
        }
        catch (Exception e) {
        }
    }
}
