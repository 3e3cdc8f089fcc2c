/*
 * Edits the follow-temperature settings of one switch accessory and sends them as commands: an
 * enable flag, a Celsius min/max range, and an ON, OFF or no action for each of three triggers
 * (over max, below min, return to normal). resetData loads the stored settings once, through
 * DeviceStore, into fields and then builds the list rows that getView renders. The toggle, the
 * range bar and the action buttons write straight into those fields, and the action buttons also
 * queue a rebuild through resetHandler. A confirmed save, from the next button or from switching
 * Enable off, writes the fields into the stored accessory entry, may send an AISW command through
 * CommandBuilder, and pops the screen.
 */
package dradazo.itaffy.me.dradazo.gui.accessory.setting;

import dradazo.itaffy.me.dradazo.gui.accessory.ListAccessoryActivity;
import dradazo.itaffy.me.dradazo.gui.view.RangeSeekBar;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class SwitchTemperature extends ListAccessoryActivity {
    /**
     * Accessory id from the launching intent. It is matched against each stored entry's
     * accessory_din_id, and its characters 1 to 6 go into every command, so it must be at least 7
     * characters long.
     */
    private String dinID = "";
    private String name = "";
    /**
     * Position of the matched entry in the stored switch_accessory list. Saving writes back to
     * this slot of a freshly loaded list.
     */
    private int dbAccessoryIndex = 0;
    /**
     * Guards the one-time load in resetData, so later rebuilds keep the edited field values
     * instead of reloading the stored ones.
     */
    private boolean isInit = true;
    /**
     * Stored map of the matched accessory. It stays null if no entry matches dinID.
     */
    Map<String, Object> dbAccessory;
    /**
     * Follow-temperature settings map. It is taken from the accessory when present, otherwise
     * built with defaults, and overwritten from the fields on save.
     */
    Map<String, Object> temperature;
    /**
     * Current range limits as Celsius integer strings. The defaults equal the seek bar bounds, and
     * the bar's listener keeps them up to date.
     */
    String minValue = "-20";
    String maxValue = "60";
    /**
     * 1 while the Enable toggle is on, otherwise 0. It also decides whether a save sends a
     * command.
     */
    int enable = 0;
    /**
     * Action per trigger, indexed 0 over max, 1 below min, 2 return to normal; each holds 0 for
     * none, 1 for ON or 2 for OFF. The action rows carry the same index.
     */
    int[] actions = {0,0,0};
    /**
     * Views of the range cell, assigned only when getView renders that cell. Saving reads the two
     * Celsius values from them.
     */
    TextView minText;
    TextView maxText;
    TextView c_minValue;
    TextView c_maxValue;
    TextView f_minValue;
    TextView f_maxValue;

    @Override
    public void resetData() {
        super.resetData();
        if (isInit) {
            // Relabels the inherited bottom buttons; nextBut loses its drawable and reads Save.
            dbf.singleBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_nav_singlemode_nor), null, null, null);
            dbf.singleBut.setText(LanguageUtil.translate("Follow Temperature"));
            dbf.nextBut.setCompoundDrawables(null, null, null, null);
            dbf.nextBut.setText(LanguageUtil.translate("Save"));

            Bundle bundle = getIntent().getExtras();
            dinID = bundle.getString("accessory_din_id");
            name = bundle.getString("accessory_name");

            DatabaseHelper db = new DatabaseHelper(this);
            Map<String, Object> device = DeviceStore.loadDevice(db);
            ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) device.get("switch_accessory");

            // Scans every stored switch accessory. If several share dinID the last one wins; if
            // none matches, dbAccessory and temperature stay null.
            for (int i = 0; i < accessoryList.size(); i++) {
                if (dinID.equals(accessoryList.get(i).get("accessory_din_id"))) {
                    dbAccessory = accessoryList.get(i);
                    dbAccessoryIndex = i;
                    // No saved settings yet, so start from defaults: off, -20 to 60, all actions
                    // 0. The fields keep their initial values, which match these.
                    if (dbAccessory.get("switch_follow_temperature")==null) {
                        temperature = Maps.newHashMap();
                        temperature.put("switch_follow_temperature_on", 0);
                        temperature.put("switch_follow_temperature_min", minValue);
                        temperature.put("switch_follow_temperature_max", maxValue);
                        temperature.put("switch_follow_temperature_below_min", 0);
                        temperature.put("switch_follow_temperature_over_max", 0);
                        temperature.put("switch_follow_temperature_return_normal",0);
                    } else {
                        temperature = (Map<String, Object>) dbAccessory.get("switch_follow_temperature");
                        // Stored numbers are read as doubles and truncated, so 1.0 becomes 1.
                        // Missing keys fall back to the same defaults used above.
                        enable = (int) AppUtils.getDouble(temperature, "switch_follow_temperature_on", 0);
                        minValue = AppUtils.getString(temperature, "switch_follow_temperature_min", "-20");
                        maxValue = AppUtils.getString(temperature, "switch_follow_temperature_max", "60");
                        actions[0] = (int) AppUtils.getDouble(temperature, "switch_follow_temperature_over_max", 0);
                        actions[1] = (int) AppUtils.getDouble(temperature, "switch_follow_temperature_below_min", 0);
                        actions[2] = (int) AppUtils.getDouble(temperature, "switch_follow_temperature_return_normal", 0);
                    }
                }
            }
            isInit  = false;
        }

        // One separator item is reused after every row. Each row item holds at least a layout id
        // under view, which getView inflates.
        Map<String, Object> lineItem = Maps.newHashMap();
        lineItem.put("view", R.layout.under_line);

        Map<String, Object> switchItem = Maps.newHashMap();
        switchItem.put("text", LanguageUtil.translate("Enable"));
        switchItem.put("view", R.layout.switch_cell);
        // The switch row shows the current enable value, so a rebuild keeps the toggle in step
        // with the field.
        switchItem.put("switch_on", enable);
        datas.add(switchItem);
        datas.add(lineItem);

        Map<String, Object> rangeItem = Maps.newHashMap();
        // The range row carries no data of its own; getView fills it from minValue and maxValue.
        rangeItem.put("view", R.layout.temperature_cell);
        datas.add(rangeItem);
        datas.add(lineItem);

        Map<String, Object> overMaxTitleItem = Maps.newHashMap();
        overMaxTitleItem.put("text", LanguageUtil.translate("When Over Max"));
        overMaxTitleItem.put("view", R.layout.textview_left_cell);
        datas.add(overMaxTitleItem);
        datas.add(lineItem);

        Map<String, Object> overMaxItem = Maps.newHashMap();
        overMaxItem.put("text", LanguageUtil.translate("When Trigger"));
        // index picks the slot of actions this row shows and edits; 0 is the over-max action.
        overMaxItem.put("index", 0);
        overMaxItem.put("view", R.layout.switch_btn_cell2);
        datas.add(overMaxItem);
        datas.add(lineItem);

        Map<String, Object> belowMinTitleItem = Maps.newHashMap();
        belowMinTitleItem.put("text", LanguageUtil.translate("When Below Min"));
        belowMinTitleItem.put("view", R.layout.textview_left_cell);
        datas.add(belowMinTitleItem);
        datas.add(lineItem);

        Map<String, Object> belowMinItem = Maps.newHashMap();
        belowMinItem.put("text", LanguageUtil.translate("When Trigger"));
        belowMinItem.put("index", 1);
        belowMinItem.put("view", R.layout.switch_btn_cell2);
        datas.add(belowMinItem);
        datas.add(lineItem);

        Map<String, Object> normalTitleItem = Maps.newHashMap();
        normalTitleItem.put("text", LanguageUtil.translate("Return To Normal"));
        normalTitleItem.put("view", R.layout.textview_left_cell);
        datas.add(normalTitleItem);
        datas.add(lineItem);

        Map<String, Object> normalItem = Maps.newHashMap();
        normalItem.put("text", LanguageUtil.translate("When Trigger"));
        normalItem.put("index", 2);
        normalItem.put("view", R.layout.switch_btn_cell2);
        datas.add(normalItem);
        datas.add(lineItem);

        resetListViewLayout();
    }

    @Override
    public void onNextPageEvent() {
        // Asks for confirmation, then saves and possibly sends. Tapping No does nothing, and the
        // edits stay only in the fields.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Copies all edited fields into temperature. The limits come from the range cell's
                // Celsius text, which the seek bar keeps equal to minValue and maxValue.
                temperature.put("switch_follow_temperature_on", enable);
                temperature.put("switch_follow_temperature_over_max",actions[0]);
                temperature.put("switch_follow_temperature_below_min",actions[1]);
                temperature.put("switch_follow_temperature_return_normal",actions[2]);
                temperature.put("switch_follow_temperature_min",c_minValue.getText().toString());
                temperature.put("switch_follow_temperature_max",c_maxValue.getText().toString());
                dbAccessory.put("switch_follow_temperature",temperature);

                // Reloads the device record and replaces the slot at dbAccessoryIndex with
                // dbAccessory. The rest of that entry is written back as it was loaded when the
                // screen opened.
                DatabaseHelper db = new DatabaseHelper(SwitchTemperature.this);
                Map<String, Object> device = DeviceStore.loadDevice(db);
                ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) device.get("switch_accessory");
                accessoryList.set(dbAccessoryIndex,dbAccessory);
                device.put("switch_accessory", accessoryList);
                DeviceStore.saveDevice(db, device);

                // When disabled, saving only stores the settings and sends no command.
                if (enable == 1) {
                    // The left side is already a String, so the three action values are appended
                    // as separate digits rather than added together.
                    String cmd = "AISW=" + dinID.substring(1, 7) + ",3,1," + actions[0] + actions[1] + actions[2] + ",";
                // Each limit is sent as a sign digit (0 = negative, 1 = positive) followed by two digits
                if ("-".equals(maxValue.substring(0,1))) {
                    cmd = cmd + "0";
                    // Pads a one-digit magnitude after the dropped minus sign, so -5 gives 005.
                    // The seek bar bounds -20 and 60 keep every magnitude within two digits.
                    if (maxValue.substring(1).length() < 2) {
                        cmd = cmd + "0" + maxValue.substring(1) + ",";
                    } else {
                        cmd = cmd + maxValue.substring(1) + ",";
                    }
                } else {
                    cmd = cmd + "1";
                    // For a non-negative limit the whole string is the magnitude, so 7 gives 107
                    // and 35 gives 135.
                    if (maxValue.length() < 2) {
                        cmd = cmd + "0" + maxValue + ",";
                    } else {
                        cmd = cmd + maxValue + ",";
                    }
                }

                // The minimum uses the same encoding but ends the command with no trailing comma.
                if ("-".equals(minValue.substring(0,1))) {
                    cmd = cmd + "0";
                    if (minValue.substring(1).length() < 2) {
                        cmd = cmd + "0" + minValue.substring(1);
                    } else {
                        cmd = cmd + minValue.substring(1);
                    }
                } else {
                    cmd = cmd + "1";
                    if (minValue.length() < 2) {
                        cmd = cmd + "0" + minValue;
                    } else {
                        cmd = cmd + minValue;
                    }
                }

                // Example: actions {1,2,0}, max 35 and min -5 produce AISW= plus the six id
                // characters, followed by ,3,1,120,135,005.
                Log.i("123", "st - cmd = " + cmd);
                if (!"".equals(cmd)) {
                    new CommandBuilder()
                            .setContext(SwitchTemperature.this)
                            .setCommand(cmd).setDescription(LanguageUtil.translate("CMD Modify Accessory")).send();
                }
                }

                // Leaves the screen after Yes, whether or not a command went out.
                popViewController(true);
            }
        });

        builder.setNegativeButton(LanguageUtil.translate("No"), null);
        AlertDialog alert = builder.show();
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> item = (Map<String, Object>) getItem(position);
        if (item.containsKey("action_name")) {
            String action_name = (String)item.get("action_name");

            boolean noSuchMethod = false;
            Method m = null;
            try {
                // getMethod finds only public methods, inherited ones included, that take exactly
                // one Map parameter.
                m = this.getClass().getMethod(action_name, Map.class);
            } catch (NoSuchMethodException ignore) {
                noSuchMethod = true;
            }

            if (noSuchMethod) {
                Log.d("123", "NoSuchMethodException");
            } else {
                try {
                    Map<String, Object> dataMap = Maps.newHashMap();
                    dataMap.put("POSITION", position);
                    m.invoke(this, dataMap);

                } catch (Exception e) {
                    Log.d("123", "method invoke fail.");
                }
            }
        }
    }

    @Override
    public void onItemLongClick(final int position) {
    }

    @Override
    public View getView(int position) {
        if (datas == null) {
            return null;
        }
        Map<String, Object> item = (Map<String, Object>)getItem(position);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = null;
        try {
            v = inflater.inflate((int)item.get("view"), null);
            try {
                ImageView iv = (ImageView) v.findViewById(R.id.cellIcon);
                if (iv != null) {
                    if (item.get("icon") == null)
                        v.findViewById(R.id.cellIcon).setVisibility(View.GONE);
                    else {
                        int icon = (int)item.get("icon");
                        iv.setImageDrawable(getResources().getDrawable(icon));
                    }
                }
            } catch (Exception e) {
            }
            try {
                TextView tv = (TextView) v.findViewById(R.id.cellText);
                if (tv != null) {
                    String text = (String)item.get("text");
                    if (text != null)
                        tv.setText(text);
                    else {
                        // A text view with no text turns the row into a spacer at least 10 dp
                        // tall.
                        ViewGroup vg = (ViewGroup)v;
                        vg.setMinimumHeight(AppUtils.dpToPx(this, 10));
                    }
                }
            } catch (Exception e) {
            }
            try {
                final ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.cellSwitch);
                // Only the switch row has switch_on. For other rows, unboxing the missing value
                // throws and the catch skips this part.
                int switch_on = (int) item.get("switch_on");
                if (switch_on == 1) {
                    toggleButton.setChecked(true);
                } else {
                    toggleButton.setChecked(false);
                }
                toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Turning the toggle on only sets the flag, which is stored by a later
                        // Save. Turning it off asks right away whether to save and send the
                        // disable command.
                        if (toggleButton.isChecked()) {
                            enable = 1;
                        } else {
                            enable = 0;
                            AlertDialog.Builder builder = new AlertDialog.Builder(SwitchTemperature.this);
                            builder.setMessage(LanguageUtil.translate("Send commands"));
                            builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Mirrors the save path, storing enable as 0 along with the
                                    // current range and actions.
                                    temperature.put("switch_follow_temperature_on", enable);
                                    temperature.put("switch_follow_temperature_over_max",actions[0]);
                                    temperature.put("switch_follow_temperature_below_min",actions[1]);
                                    temperature.put("switch_follow_temperature_return_normal",actions[2]);
                                    temperature.put("switch_follow_temperature_min",c_minValue.getText().toString());
                                    temperature.put("switch_follow_temperature_max",c_maxValue.getText().toString());
                                    dbAccessory.put("switch_follow_temperature",temperature);

                                    DatabaseHelper db = new DatabaseHelper(SwitchTemperature.this);
                                    Map<String, Object> device = DeviceStore.loadDevice(db);
                                    ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) device.get("switch_accessory");
                                    accessoryList.set(dbAccessoryIndex,dbAccessory);
                                    device.put("switch_accessory", accessoryList);
                                    DeviceStore.saveDevice(db, device);

                                    // The disable command carries only the id characters and ,3,0,
                                    // with no limits or actions.
                                    String cmd = "AISW=" + dinID.substring(1, 7) + ",3,0";
                                    if (!"".equals(cmd)) {
                                        new CommandBuilder()
                                                .setContext(SwitchTemperature.this)
                                                .setCommand(cmd).setDescription(LanguageUtil.translate("CMD Modify Accessory")).send();
                                    }

                                    popViewController(true);
                                }
                            });

                            // On No the field stays 0 and the toggle stays off, so a later Save
                            // stores the settings as disabled and sends nothing.
                            builder.setNegativeButton(LanguageUtil.translate("No"), null);
                            AlertDialog alert = builder.show();
                            TextView messageText = (TextView)alert.findViewById(android.R.id.message);
                            messageText.setGravity(Gravity.CENTER);
                        }
                    }
                });
            }catch (Exception e) {
            }
            try {
                final Button onButton = (Button) v.findViewById(R.id.cellBtnOn);
                final Button offButton = (Button) v.findViewById(R.id.cellBtnOff);
                // Rows without index throw here, which skips the button part.
                final int index = (int) item.get("index");
                onButton.setText(LanguageUtil.translate("ON"));
                offButton.setText(LanguageUtil.translate("OFF"));
                // 0 leaves both buttons plain, 1 highlights ON and 2 highlights OFF. Text colours
                // are set only for 1 and 2, because each rebuild inflates fresh views.
                if (actions[index] == 0) {
                    onButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_on), null, null, null);
                    offButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_off), null, null, null);
                } else if (actions[index] == 1) {
                    onButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_on_hl), null, null, null);
                    onButton.setTextColor(Color.rgb(0x49, 0x8c, 0xd9));
                    offButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_off), null, null, null);
                    offButton.setTextColor(Color.rgb(0, 0, 0));
                } else if (actions[index] == 2) {
                    offButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_off_hl), null, null, null);
                    offButton.setTextColor(Color.rgb(0x49, 0x8c, 0xd9));
                    onButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_on), null, null, null);
                    onButton.setTextColor(Color.rgb(0, 0, 0));
                }

                // The buttons only change actions and queue a rebuild; nothing is stored until a
                // save is confirmed.
                onButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonOnOnClick(index);
                    }
                });

                offButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonOffOnClick(index);
                    }
                });
            } catch (Exception ignored) {
            }
            // Only the range cell's layout has this container.
            LinearLayout layout = (LinearLayout)v.findViewById(R.id.range_seek_bar);

            if (layout != null) {
                minText = (TextView)v.findViewById(R.id.temperature_min_text);
                minText.setText(LanguageUtil.translate("Min:"));
                maxText = (TextView)v.findViewById(R.id.temperature_max_text);
                maxText.setText(LanguageUtil.translate("Max:"));

                c_minValue = (TextView)v.findViewById(R.id.temperature_min_c_value);
                c_minValue.setText(minValue);
                f_minValue = (TextView)v.findViewById(R.id.temperature_min_f_value);
                // Integer.valueOf throws if a stored limit is not a plain integer. The outer catch
                // then returns the partly filled view.
                int fValue = c2f(Integer.valueOf(minValue));
                f_minValue.setText(String.valueOf(fValue));
                c_maxValue = (TextView)v.findViewById(R.id.temperature_max_c_value);
                c_maxValue.setText(maxValue);
                f_maxValue = (TextView)v.findViewById(R.id.temperature_max_f_value);
                fValue = c2f(Integer.valueOf(maxValue));
                f_maxValue.setText(String.valueOf(fValue));

                // A new seek bar is added on every render, bounded to -20..60 Celsius, with the
                // current limits selected.
                RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(-20, 60, this);
                seekBar.setSelectedMinValue(Integer.valueOf(minValue));
                seekBar.setSelectedMaxValue(Integer.valueOf(maxValue));
                // Notifying while dragging keeps the labels and fields current during the drag.
                seekBar.setNotifyWhileDragging(true);
                seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer sMinValue, Integer sMaxValue) {
                        // Writes the limits straight into the fields without a rebuild, so rows
                        // drawn later pick them up.
                        minValue = sMinValue.toString();
                        maxValue = sMaxValue.toString();
                        c_minValue.setText(minValue);
                        f_minValue.setText(String.valueOf(c2f(sMinValue)));
                        c_maxValue.setText(maxValue);
                        f_maxValue.setText(String.valueOf(c2f(sMaxValue)));
                    }
                });
                layout.addView(seekBar);
            }
        } catch (Exception ignored) {
        }

        return v;
    }

    /**
     * Toggles the slot between ON (1) and none (0); from OFF (2) it goes to ON. Example: 2 becomes
     * 1, then a second tap turns 1 into 0.
     */
    public void buttonOnOnClick(int index){
        int status = actions[index];
        if (status == 1) {
            actions[index] = 0;
        } else {
            actions[index] = 1;
        }
        sendResetDataMessage();
    }

    /**
     * Mirror of buttonOnOnClick for OFF: 2 becomes 0, and any other value becomes 2.
     */
    public void buttonOffOnClick(int index){
        int status = actions[index];
        if (status == 2) {
            actions[index] = 0;
        } else {
            actions[index] = 2;
        }
        sendResetDataMessage();
    }

    /**
     * Runs resetData only for messages tagged with the arg1 value that sendResetDataMessage sets;
     * all others are ignored.
     */
    private Handler resetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 16) {
                resetData();
            }
        }
    };

    /**
     * Converts Celsius to whole Fahrenheit by rounding, so -20 gives -4, 25 gives 77 and 60 gives
     * 140.
     */
    private int c2f(int cValue) {
        float f = (float) (cValue * 1.8 + 32);
        return Math.round(f);
    }

    /**
     * Queues the rebuild instead of calling resetData directly, so it runs after the current click
     * callback returns.
     */
    public void sendResetDataMessage() {
        Message message = Message.obtain();
        message.arg1 = 16;
        resetHandler.sendMessage(message);
    }
}
