/*
 * Lets the user choose another accessory for one switch accessory to follow, then sends the result
 * to the device and stores it. resetData builds the list rows from the stored device record on its
 * first call and from in-memory fields on later calls. getView turns each row map into a view, and
 * tapping a row reaches accessoryAction or timeAction through reflection on the row's
 * "action_name". Every change (a picker choice or an ON/OFF press) updates a field and posts a
 * message whose handler calls resetData, so the screen is always redrawn from triggers,
 * accessoryIndex and timeIndex. onNextPageEvent encodes those fields into an AISW= command, sends
 * it, writes the fields back into the stored switch_accessory list and closes the screen.
 */
package dradazo.itaffy.me.dradazo.gui.accessory.setting;

import dradazo.itaffy.me.dradazo.gui.accessory.ListAccessoryActivity;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;
import dradazo.itaffy.me.dradazo.util.AppUtils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * Rows live in the inherited datas list as maps. The keys are "view" (a layout id), an optional
 * "text" and "icon", "index" for rows with an ON/OFF pair, and "action_name" for rows that open a
 * picker.
 */
public class SwitchAccessory extends ListAccessoryActivity {

    // database
    Map<String, Object> dbAccessory;

    // argument
    private String dinID = "";
    private String name = "";
    /**
     * Position of this switch in the stored switch_accessory list. onNextPageEvent replaces the
     * entry at this index, so it must still match the list that is reloaded at save time.
     */
    private int dbAccessoryIndex = 0;

    // parameters
    private boolean isInit = true;
    /**
     * Set by resetData from the followed accessory's type code. It chooses between one trigger row
     * (triggers[0]) and separate on and off rows (triggers[1], triggers[2]), and it also picks the
     * encoding branch at save time.
     */
    private boolean isDoor = false;

    /**
     * Parallel with accessoryDinIDs. Index 0 is always the translated "Empty" choice, paired with
     * an empty ID, and means that no accessory is followed.
     */
    private ArrayList<String> accessoryNames = new ArrayList<String>();
    private ArrayList<String> accessoryDinIDs = new ArrayList<String>();
    /**
     * Index into both lists above; resetData falls back to 0 when the stored ID is not found.
     */
    private int accessoryIndex = 0;
    private String[] timeNames = new String[]{LanguageUtil.translate("Seconds"), LanguageUtil.translate("Minutes"), LanguageUtil.translate("Hours")};
    /**
     * Holds 45 labels, parallel with timeKeys. For example, index 12 is "1 Minutes" with key "0C",
     * and the last entry, "12 Hours", has key "2C". Both arrays must keep the same length and
     * order, because one index selects from both.
     */
    private String[] accessoryTimes = new String[]{"0 " + timeNames[0], "5 " + timeNames[0], "10 " + timeNames[0], "15 " + timeNames[0], "20 " + timeNames[0], "25 " + timeNames[0], "30 " + timeNames[0],  
        "35 " + timeNames[0], "40 " + timeNames[0], "45 " + timeNames[0], "50 " + timeNames[0], "55 " + timeNames[0], 
        "1 " + timeNames[1], "2 " + timeNames[1], "3 " + timeNames[1], "4 " + timeNames[1], "5 " + timeNames[1], "10 " + timeNames[1], "15 " + timeNames[1], "20 " + timeNames[1], "25 " + timeNames[1], "30 " + timeNames[1], "35 " + timeNames[1], "40 " + timeNames[1], "45 " + timeNames[1], "50 " + timeNames[1], "55 " + timeNames[1], "1 " + timeNames[2], "1.5 " + timeNames[2], "2 " + timeNames[2], "2.5 " + timeNames[2], "3 " + timeNames[2], "3.5 " + timeNames[2], "4 " + timeNames[2], "4.5 " + timeNames[2], "5 " + timeNames[2], "5.5 " + timeNames[2], "6 " + timeNames[2], 
        "6.5 " + timeNames[2], "7 " + timeNames[2], "8 " + timeNames[2], "9 " + timeNames[2], "10 " + timeNames[2], "11 " + timeNames[2], "12 " + timeNames[2]
    };
    /**
     * Two-character keys that are the numbers 0 to 44 in hex. They are appended to the command as
     * they are and stored in switch_follow_trigger_time.
     */
    private String[] timeKeys = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "0A", "0B", "0C", "0D", "0E", "0F", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "1A", "1B", "1C", "1D", "1E", "1F", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "2A", "2B", "2C"};

    /**
     * Index into accessoryTimes and timeKeys.
     */
    private int timeIndex = 0;
    /**
     * Slot 0 is the single trigger for ordinary accessories, and slots 1 and 2 are the on and off
     * triggers for door-type ones. Each slot holds 0 (neither), 1 (ON chosen) or 2 (OFF chosen).
     */
    private int[] triggers = new int[] { 0, 0, 0 };

    /**
     * Bound to the thread that creates the activity. It runs resetData after the click or dialog
     * callback that changed the state has returned, rather than inside it.
     */
    @SuppressLint("HandlerLeak")
    private Handler resetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages with arg1 equal to 16, as sent by sendResetDataMessage, rebuild the
            // list.
            if (msg.arg1 == 16) {
                resetData();
            }
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public void resetData() {
        // The rows below are appended after the superclass's own reset.
        super.resetData();

        // One-time setup that reads the arguments and stored values into fields. Later calls skip
        // it, so edits held only in fields survive each rebuild.
        if (isInit) {
            dbf.singleBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_nav_singlemode_nor), null, null, null);
            dbf.singleBut.setText(LanguageUtil.translate("Follow Accessory"));

            dbf.nextBut.setCompoundDrawables(null, null, null, null);
            dbf.nextBut.setText(LanguageUtil.translate("Save"));

            // The caller must supply accessory_din_id and accessory_name; the name is written back
            // unchanged on save.
            Bundle bundle = getIntent().getExtras();
            dinID = bundle.getString("accessory_din_id");
            name = bundle.getString("accessory_name");

            DatabaseHelper db = new DatabaseHelper(this);
            Map<String, Object> device = DeviceStore.loadDevice(db);
            ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) device.get("switch_accessory");

            // The loop has no break, so if several entries share the ID the last one wins. If none
            // match, dbAccessory stays unset.
            for (int i = 0; i < accessoryList.size(); i++) {
                if (dinID.equals(accessoryList.get(i).get("accessory_din_id"))) {
                    dbAccessory = accessoryList.get(i);
                    dbAccessoryIndex = i;
                }
            }

            // Stored triggers are read as doubles and truncated, so the ints saved by
            // setDBAccessory come back unchanged.
            triggers[0] = (int) AppUtils.getDouble(dbAccessory, "switch_follow_accessory_trigger", 0D);
            triggers[1] = (int) AppUtils.getDouble(dbAccessory, "switch_follow_accessory_trigger_on", 0D);
            triggers[2] = (int) AppUtils.getDouble(dbAccessory, "switch_follow_accessory_trigger_off", 0D);

            /* accessory prepare */
            accessoryNames.add(LanguageUtil.translate("Empty"));
            // The empty choice goes in first so that index 0 always means no followed accessory.
            // Only security accessories are offered after it.
            accessoryDinIDs.add("");
            if (device.containsKey("security_accessory")) {
                ArrayList<Map<String, Object>> securityAccessoryList = (ArrayList<Map<String, Object>>) device.get("security_accessory");
                if (securityAccessoryList.size() > 0) {
                    for (int i = 0; i < securityAccessoryList.size(); i++) {
                        Map<String, Object> securityAccessory = securityAccessoryList.get(i);
                        accessoryNames.add((String) securityAccessory.get("accessory_name"));
                        accessoryDinIDs.add((String) securityAccessory.get("accessory_din_id"));
                    }
                }
            }

            String follow_DinID = AppUtils.getString(dbAccessory, "switch_follow_accessory_id", "");
            // indexOf returns -1 when the stored ID is absent, for example when it no longer
            // appears in security_accessory. The check below turns that into 0.
            this.accessoryIndex = this.accessoryDinIDs.indexOf(follow_DinID);
            if (this.accessoryIndex < 0 || this.accessoryIndex > this.accessoryDinIDs.size() - 1) {
                this.accessoryIndex = 0;
            }

            /* time prepare */
            String follow_TimeValue = AppUtils.getString(dbAccessory, "switch_follow_trigger_time", "00");
            // The time uses the same fallback: an unknown key selects index 0, "0 Seconds".
            this.timeIndex = AppUtils.indexOf(this.timeKeys, follow_TimeValue);
            if (this.timeIndex < 0 || this.timeIndex > this.timeKeys.length - 1) {
                this.timeIndex = 0;
            }

            isInit = false;
        }

        // The separator row maps are each added several times and are only read afterwards, so one
        // instance per kind is enough.
        Map<String, Object> lineItem = Maps.newHashMap();
        lineItem.put("view", R.layout.under_line);

        Map<String, Object> leftMarginLineItem = Maps.newHashMap();
        leftMarginLineItem.put("view", R.layout.left_margin_under_line);

        Map<String, Object> blankItem = Maps.newHashMap();
        blankItem.put("view", R.layout.textview_cell);
        datas.add(blankItem);

        datas.add(lineItem);

        Map<String, Object> accessoryItem = Maps.newHashMap();
        accessoryItem.put("text", this.accessoryNames.get(this.accessoryIndex));
        accessoryItem.put("view", R.layout.arrow_cell);
        accessoryItem.put("action_name", "accessoryAction");
        datas.add(accessoryItem);

        String accessoryDinID = this.accessoryDinIDs.get(this.accessoryIndex);
        // Follow rows appear only when a real accessory is chosen. Comparing with the entry at
        // index 0, whose ID is empty, also keeps the substring below from running on an empty ID.
        if (!this.accessoryDinIDs.get(0).equals(accessoryDinID)) {
            datas.add(leftMarginLineItem);

            // Characters 1 and 2 of the DIN ID are read as a type code, so the ID needs at least
            // three characters. Codes "0B" and "06" get the door layout with two trigger rows.
            String sType = accessoryDinID.substring(1, 3);
            if ("0B".equals(sType) || "06".equals(sType)) {
                this.isDoor = true;

                Map<String, Object> btnOnItem = Maps.newHashMap();
                btnOnItem.put("text", LanguageUtil.translate("When Trigger On"));
                btnOnItem.put("view", R.layout.switch_btn_cell2); // special view
                // "index" selects the triggers slot that getView shows and that the row's buttons
                // change.
                btnOnItem.put("index", 1);
                datas.add(btnOnItem);

                datas.add(leftMarginLineItem);

                Map<String, Object> btnOffItem = Maps.newHashMap();
                btnOffItem.put("text", LanguageUtil.translate("When Trigger Off"));
                btnOffItem.put("view", R.layout.switch_btn_cell2); // special view
                btnOffItem.put("index", 2);
                datas.add(btnOffItem);
            } else {
                this.isDoor = false;

                Map<String, Object> btnItem = Maps.newHashMap();
                btnItem.put("text", LanguageUtil.translate("When Trigger"));
                btnItem.put("view", R.layout.switch_btn_cell2); // special view
                btnItem.put("index", 0);
                datas.add(btnItem);
            }

            datas.add(lineItem);

            // The "Reverse Switch" heading sits above the delay row; both appear only when an
            // accessory is followed.
            Map<String, Object> titleItem = Maps.newHashMap();
            titleItem.put("text", LanguageUtil.translate("Reverse Switch"));
            titleItem.put("view", R.layout.textview_left_cell);
            datas.add(titleItem);

            datas.add(lineItem);

            Map<String, Object> timeItem = Maps.newHashMap();
            timeItem.put("text", this.accessoryTimes[this.timeIndex]);
            timeItem.put("view", R.layout.arrow_cell);
            timeItem.put("action_name", "timeAction");
            datas.add(timeItem);
        } else {
            this.isDoor = false;
        }

        datas.add(lineItem);

        this.resetListViewLayout();
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position) {
        // Every row is inflated anew on each call; no recycled view is reused.
        View v = null;

        if (datas == null) return v;

        final Map<String, Object> item = (Map<String, Object>) this.getItem(position);

        LayoutInflater inflater = LayoutInflater.from(this);
        // A row without a valid "view" layout id yields null instead of throwing.
        try {
            v = inflater.inflate((Integer) item.get("view"), null);
        } catch (Exception e) {
            return v;
        }

        try {
            ImageView iv = (ImageView) v.findViewById(R.id.cellIcon);
            if (iv != null) {
                // Rows without an "icon" entry have their icon hidden.
                if (item.get("icon") != null) {
                    int icon = (Integer) item.get("icon");
                    iv.setImageDrawable(this.getResources().getDrawable(icon));
                } else {
                    v.findViewById(R.id.cellIcon).setVisibility(android.view.View.GONE);
                }
            }
        } catch (Exception e) {

        }

        try {
            TextView tv = (TextView) v.findViewById(R.id.cellText);
            if (tv != null) {
                String text = (String) item.get("text");
                // A row with no text, such as the blank spacer, gets a 10 dp minimum height
                // instead.
                if (text != null) {
                    tv.setText(text);
                } else {
                    ViewGroup vg = (ViewGroup) v;
                    vg.setMinimumHeight(AppUtils.dpToPx(this, 10.0F));
                }
            }
        } catch (Exception e) {}

        // Rows whose layout lacks the two buttons, or whose map lacks "index", throw inside this
        // block, and the empty catch skips the button setup. In effect only switch_btn_cell2 rows
        // get buttons wired.
        try {
            final Button onButton = (Button) v.findViewById(R.id.cellBtnOn);
            final Button offButton = (Button) v.findViewById(R.id.cellBtnOff);

            final int index = (int) item.get("index");

            onButton.setText(LanguageUtil.translate("ON"));
            offButton.setText(LanguageUtil.translate("OFF"));

            // A value of 0 leaves both buttons plain, 1 highlights ON in blue and 2 highlights
            // OFF. In the last two cases the other button's text colour is set to black.
            if (this.triggers[index] == 0) {
                onButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.but_cell_switch_on), null, null, null);
                offButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.but_cell_switch_off), null, null, null);
            } else if (this.triggers[index] == 1) {
                onButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.but_cell_switch_on_hl), null, null, null);
                onButton.setTextColor(Color.rgb(73, 140, 217));

                offButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.but_cell_switch_off), null, null, null);
                offButton.setTextColor(Color.rgb(0, 0, 0));
            } else if (this.triggers[index] == 2) {
                offButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.but_cell_switch_off_hl), null, null, null);
                offButton.setTextColor(Color.rgb(73, 140, 217));

                onButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.but_cell_switch_on), null, null, null);
                onButton.setTextColor(Color.rgb(0, 0, 0));
            }

            // index is captured per row, so each button pair changes only its own triggers slot.
            onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwitchAccessory.this.buttonOnOnClick(index);
                }
            });

            offButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwitchAccessory.this.buttonOffOnClick(index);
                }
            });
        } catch (Exception e) {}

        return v;
    }

    @SuppressWarnings("unchecked")
    @SuppressLint("NewApi")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows carrying "action_name" react to a tap.
        Map<String, Object> item = (Map<String, Object>) this.getItem(position);

        if (item.containsKey("action_name")) {
            String action_name = (String) item.get("action_name");

            // Dispatch by reflection to the action method named in the item
            try {
                // getMethod finds only public methods that take exactly one Map, so
                // accessoryAction and timeAction must stay public with that signature. The row
                // position travels in the map under "POSITION".
                Method m = this.getClass().getMethod(action_name, Map.class);
                try {
                    Map<String, Object> dataMap = Maps.newHashMap();
                    dataMap.put("POSITION", position);
                    m.invoke(this, dataMap);
                } catch (Exception e) {
                    // A failure inside the action is only logged, and the tap then has no effect.
                    Log.d("123", "method invoke fail.");
                }
            } catch (NoSuchMethodException e) {
                Log.d("123", "NoSuchMethodException");
            }
        }
    }

    @Override
    public void onItemLongClick(int position) {

    }

    public void accessoryAction(Map<String, Object> dataMap) {
        Log.i("123", "accessoryAction");
        ((Integer) dataMap.get("POSITION")).intValue();
        // The dialog entries follow the order of accessoryNames, so the chosen position is already
        // a valid accessoryIndex. Choosing the first entry clears the follow.
        String[] names = this.accessoryNames.toArray(new String[this.accessoryNames.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The triggers are kept as they are. resetData then recomputes isDoor, which may
                // switch between one and two trigger rows.
                SwitchAccessory.this.accessoryIndex = which;
                sendResetDataMessage();
            }
        });

        builder.setNegativeButton(LanguageUtil.translate("Cancel"), null);
        builder.show().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
    }

    public void timeAction(Map<String, Object> dataMap) {
        Log.i("123", "timeAction");
        ((Integer) dataMap.get("POSITION")).intValue();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The tapped position becomes timeIndex, which indexes both accessoryTimes and timeKeys.
        builder.setItems(this.accessoryTimes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SwitchAccessory.this.timeIndex = which;
                sendResetDataMessage();
            }
        });

        builder.setNegativeButton(LanguageUtil.translate("Cancel"), null);

        builder.show().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
    }

    /**
     * Routes every rebuild through resetHandler instead of calling resetData directly.
     */
    public void sendResetDataMessage() {
        Message message = Message.obtain();
        message.arg1 = 16;
        resetHandler.sendMessage(message);
    }

    /**
     * Pressing ON toggles the slot: from 1 back to 0, and from 0 or 2 to 1. For example, a slot at
     * 2 (OFF) becomes 1, so ON and OFF are exclusive within a slot.
     */
    public void buttonOnOnClick(int index) {
        int status = this.triggers[index];
        if (status == 1) {
            this.triggers[index] = 0;
        } else {
            this.triggers[index] = 1;
        }

        this.sendResetDataMessage();
    }

    /**
     * Mirror of buttonOnOnClick for the value 2.
     */
    public void buttonOffOnClick(int index) {
        int status = this.triggers[index];
        if (status == 2) {
            this.triggers[index] = 0;
        } else {
            this.triggers[index] = 2;
        }

        this.sendResetDataMessage();
    }

    @Override
    public void onNextPageEvent() {
        logArgs();

        // Nothing is sent or stored until the user confirms with Yes.
        AlertDialog.Builder builder = new AlertDialog.Builder(SwitchAccessory.this);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        builder.setNegativeButton(LanguageUtil.translate("No"), null);
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
            @SuppressWarnings("unchecked")
            public void onClick(DialogInterface dlg, int which) {
                // Characters 1 to 6 of this switch's DIN ID form the system part of the command,
                // so the ID needs at least seven characters.
                String dinSystemID = SwitchAccessory.this.dinID.substring(1, 7);
                String cmd = dinSystemID + ",1,0,1,710,1,0,";
                // With the empty choice, the follow target is sent as ten F characters and the
                // mode field as 0.
                if (accessoryIndex == 0) {
                    cmd += "FFFFFFFFFF,0";
                } else {
                    // Otherwise characters 1 to 10 of the followed ID are sent, which needs an ID
                    // of at least eleven characters.
                    cmd = cmd + accessoryDinIDs.get(accessoryIndex).substring(1, 11) + ",";

                    int modeCode = 0;
                    int statusCode = 0;
                    if (isDoor) {
                        // door
                        int triggerOn = triggers[1];
                        int triggerOff = triggers[2];
                        // Worked cases: on=1, off=0 gives mode 8192 with status 4096, and on=0,
                        // off=2 gives mode 16384 with status 0. Setting both to different non-zero
                        // values adds up to 24576.
                        if (triggerOn != triggerOff) {
                            if (triggerOn == 1) {
                                modeCode += 8192;
                                statusCode += 4096;
                            } else if (triggerOn == 2) {
                                modeCode += 8192;
                            }

                            if (triggerOff == 1) {
                                modeCode += 16384;
                                statusCode += 4096;
                            } else if (triggerOff == 2) {
                                modeCode += 16384;
                            }

                            // Only on=2, off=1 changes here: its 4096 from the off branch becomes
                            // 0. For on=1, off=2 the status is already 4096, so the status follows
                            // triggerOn whenever both differ and neither is 0.
                            if (modeCode == 24576) {
                                if (triggerOn == 2 && triggerOff == 1) {
                                    statusCode = 0;
                                } else {
                                    statusCode = 4096;
                                }
                            }
                        } else {
                            // Equal settings use 57344 instead: both 1 also adds status 4096, both
                            // 2 adds none, and both 0 leaves modeCode at 0.
                            if (triggerOn == 1 && triggerOff == 1) {
                                modeCode += 57344;
                                statusCode += 4096;
                            } else if (triggerOn == 2 && triggerOff == 2) {
                                modeCode += 57344;
                            }
                        }
                    } else {
                        // normal
                        int trigger = triggers[0];

                        // For ordinary accessories, 1 gives 8192 plus 4096, 2 gives 8192 alone,
                        // and 0 leaves both at 0.
                        if (trigger == 1) {
                            modeCode = 8192;
                            statusCode = 4096;
                        } else if (trigger == 2) {
                            modeCode = 8192;
                        }
                    }

                    if (modeCode != 0) {
                        // Every non-zero sum is a multiple of 4096 from 8192 to 61440, so its hex
                        // form has exactly four digits and the first two are kept. For example,
                        // 12288 is "3000" giving "30", 24576 gives "60", and 61440 is "f000"
                        // giving "F0". The time key follows, so 15 seconds yields "3003".
                        cmd = cmd + Integer.toHexString(modeCode + statusCode).substring(0, 2).toUpperCase() + timeKeys[timeIndex];
                    } else {
                        // When no trigger is chosen, 0 is sent and the time key is left out.
                        cmd += "0";
                    }
                }

                cmd = "AISW=" + cmd;

                if (!"".equals(cmd)) {
                    // The command is sent before the local record is updated, behind a progress
                    // dialog that cannot be cancelled.
                    new CommandBuilder().setContext(SwitchAccessory.this)
                            .setCommand(cmd).setWaitResponse(true).setDescription(LanguageUtil.translate("CMD Modify Accessory")).send();

                    String key = "switch_accessory";
                    DatabaseHelper db = new DatabaseHelper(SwitchAccessory.this);
                    // The device record is reloaded here rather than reusing the one read in
                    // resetData, and only the entry at dbAccessoryIndex is replaced.
                    Map<String, Object> device = DeviceStore.loadDevice(db);
                    ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) device.get(key);
                    setDBAccessory();
                    accessoryList.set(dbAccessoryIndex, dbAccessory);
                    device.put(key, accessoryList);
                    DeviceStore.saveDevice(db, device);

                    // Leaves the screen once the command is sent and the record saved.
                    popViewController(true);
                }
            }

        });

        // Centres the confirmation text inside the dialog that is now showing.
        TextView message = (TextView) builder.show().findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
    }

    /**
     * Copies the current selections into the stored accessory map.
     */
    public void setDBAccessory() {
        // If resetData found no matching stored entry, nothing is copied.
        if (this.dbAccessory != null) {
            this.dbAccessory.put("switch_follow_accessory_trigger", this.triggers[0]);
            this.dbAccessory.put("switch_follow_accessory_trigger_on", this.triggers[1]);
            this.dbAccessory.put("switch_follow_accessory_trigger_off", this.triggers[2]);

            // Index 0 stores the empty ID, which resetData maps back to the "Empty" choice next
            // time.
            this.dbAccessory.put("switch_follow_accessory_id", this.accessoryDinIDs.get(this.accessoryIndex));
            this.dbAccessory.put("switch_follow_trigger_time", this.timeKeys[this.timeIndex]);
            this.dbAccessory.put("accessory_name", this.name);
        }
    }

    /**
     * Logs the values the command is built from; it is called before the confirmation dialog
     * appears.
     */
    public void logArgs() {
        Log.i("123", "isDoor:" + this.isDoor);
        Log.i("123", "accessoryName:" + this.accessoryNames.get(this.accessoryIndex) + " | dinid:" + this.accessoryDinIDs.get(this.accessoryIndex));
        Log.i("123", "trigger:" + this.triggers[0] + " | triggerOn:" + this.triggers[1] + " | triggerOff:" + this.triggers[2]);
        Log.i("123", "accessoryTime:" + this.accessoryTimes[this.timeIndex] + " | timeKey:" + this.timeKeys[this.timeIndex]);
    }

}
