/*
 * Edits one timer group of a switch accessory, sends it to the device as an AISW command, and
 * saves it in the local device store. The first resetData call finds the accessory in DeviceStore
 * by its din id and copies the chosen group's entry into the fields. Every later change (a toggle,
 * a picker, or the ON/OFF buttons) updates a field and posts a message to resetHandler, whose handler
 * calls resetData again to rebuild the rows from those fields. onItemClick runs the tapped row's
 * action method by name through reflection. Nothing is stored until the user confirms in
 * onNextPageEvent, which sends the command first and then writes the edited entry back.
 */
package dradazo.itaffy.me.dradazo.gui.accessory.setting;

import dradazo.itaffy.me.dradazo.gui.accessory.ListAccessoryActivity;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class SwitchTimerSetting extends ListAccessoryActivity{

    private boolean isInit = true;

    /**
     * Both are filled from the intent extras on the first resetData. dinID locates the stored
     * accessory and also supplies the system id in the command, and name is written back with the
     * entry on save.
     */
    private String dinID = "", name = "";

    /**
     * A 1-based group number (1–4) from SwitchTimer; the matching entry in timerList is at
     * groupIndex-1.
     */
    private int groupIndex = 1;
    /**
     * The stored accessory map whose id matches dinID; dbAccessoryIndex is its position in the
     * switch_accessory list, so the save can replace it in place.
     */
    Map<String, Object> dbAccessory;
    private int dbAccessoryIndex = 0;
    private ArrayList<Map<String, Object>> timerList;

    /**
     * switchs[0] is the Enable toggle and switchs[1] is the Date (Optional) toggle; each
     * switch_cell row's "index" picks the slot its toggle writes.
     */
    private boolean[] switchs = new boolean[]{
            false,
            false,
    };



    private String[] repeats = new String[]{
            LanguageUtil.translate("Everyday"),
            LanguageUtil.translate("Workday"),
            LanguageUtil.translate("Weekend"),

    };

    /**
     * repeatValues[i] is the code sent and stored for repeats[i]. The fourth value, 4, has no
     * label and stands for the date mode, which is selected by setting repeatsIndex to 3 while the
     * date toggle is on.
     */
    private int[] repeatValues = new int[]{
            1,
            2,
            3,
            4,
    };

    /**
     * tmpRepeatsIndex holds the user's repeat choice while the date toggle forces repeatsIndex to
     * 3, so turning the date off restores that choice.
     */
    private int repeatsIndex = 0, tmpRepeatsIndex = 0;

    /**
     * Time is kept as four digits HHmm and date as six digits yyMMdd, both without separators,
     * exactly as they go into the command.
     */
    private String
            switch_follow_timer_time = "",
            switch_follow_timer_date = "";
    /**
     * 1 means the ON button is chosen and 0 means OFF; getView highlights neither button for any
     * other value.
     */
    private int switch_follow_timer_switch = 0;

    @Override
    public void resetData() {
        super.resetData();
        if (isInit) {

            Bundle bundle = this.getIntent().getExtras();
            dinID = bundle.getString("accessory_din_id");
            name = bundle.getString("accessory_name");
            groupIndex = bundle.getInt("index");
            String title = bundle.getString("title");

            Log.i("123", "dinID = " + dinID + " | name = " + name);

            dbf.singleBut.setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getDrawable(R.drawable.but_nav_singlemode_nor),
                    null, null, null);
            dbf.singleBut.setText(title);

            dbf.nextBut.setCompoundDrawables(null, null, null, null);
            dbf.nextBut.setText(LanguageUtil.translate("Save"));

            DatabaseHelper db = new DatabaseHelper(this);
            Map<String, Object> device = DeviceStore.loadDevice(db);
            ArrayList<Map<String, Object>> accessoryList =
                    (ArrayList<Map<String, Object>>) device.get("switch_accessory");

            // There is no break, so if several accessories share the id the last one wins. A match
            // is required, because the code below reads dbAccessory directly.
            for (int index = 0; index < accessoryList.size(); index++) {
                if (dinID.equals(accessoryList.get(index).get("accessory_din_id"))) {
                    dbAccessory = accessoryList.get(index);
                    dbAccessoryIndex = index;
                }
            }

            if (dbAccessory.containsKey("switch_follow_timer")) {
                timerList = (ArrayList<Map<String, Object>>) dbAccessory.get("switch_follow_timer");

                Map<String, Object> timer = timerList.get(groupIndex-1);//0~3
                Log.i("123", "dbtimer = " + timer);

                // Stored numbers are read with getDouble and cast to int. Missing keys default to
                // 0, which means disabled and OFF, and a missing repeat defaults to 1.
                switchs[0] = AppUtils.toBoolean(
                        (int) AppUtils.getDouble(timer, "switch_follow_timer_enable", 0));

                switch_follow_timer_date = AppUtils.getString(timer, "switch_follow_timer_date", "");
                switch_follow_timer_time = AppUtils.getString(timer, "switch_follow_timer_time", "");
                switch_follow_timer_switch = (int)AppUtils.getDouble(timer, "switch_follow_timer_switch", 0);


                int repeatValue = (int)AppUtils.getDouble(timer, "switch_follow_timer_repeat", 1);
                Log.i("123", "");
                // A stored repeat above 3 means the date mode, so the date toggle starts on. For
                // example, value 4 turns switchs[1] on, and indexOf then finds it at index 3.
                if (repeatValue > 3) {
                    switchs[1] = true;
                }
                repeatsIndex = AppUtils.indexOf(repeatValues, repeatValue);

            } else {
                // With no stored timers, four empty group entries are created and attached to the
                // accessory map in memory, so that setDBAccessory can later replace the one being
                // edited; all fields keep their defaults.
                timerList = new ArrayList<Map<String, Object>>();

                for (int index = 0; index < 4; index++) {
                    Map<String, Object> timer = Maps.newHashMap();

                    timerList.add(timer);

                }
                dbAccessory.put("switch_follow_timer", timerList);

            }

            // An empty time or date is replaced by the current time (07:05 becomes "0705") and
            // today's date in yyMMdd. This gives the display and picker code below enough digits
            // to slice.
            if("".equals(switch_follow_timer_time)) {
                switch_follow_timer_time = new SimpleDateFormat("HHmm", Locale.ENGLISH)
                        .format(new Date());
            }

            if("".equals(switch_follow_timer_date)) {
                switch_follow_timer_date = new SimpleDateFormat("yyMMdd", Locale.ENGLISH)
                        .format(new Date());
            }

            isInit = false;
        }

        Map<String, Object> lineItem = Maps.newHashMap();
        lineItem.put("view", R.layout.under_line);

        Map<String, Object> leftMarginLineItem = Maps.newHashMap();
        leftMarginLineItem.put("view", R.layout.left_margin_under_line);

        Map<String, Object> blankItem = Maps.newHashMap();
        blankItem.put("view", R.layout.textview_cell);
        datas.add(blankItem);
        datas.add(lineItem);

        // The Enable row; its "index" 0 and "KEY_SWITCH_ISCHECK" are read back in getView to wire
        // up and set the toggle.
        Map<String, Object> switchItem = Maps.newHashMap();
        switchItem.put("text", LanguageUtil.translate("Enable"));
        switchItem.put("view", R.layout.switch_cell);
        switchItem.put("index", 0);
        switchItem.put("KEY_SWITCH_ISCHECK", switchs[0]);
        datas.add(switchItem);
        datas.add(leftMarginLineItem);

        Map<String, Object> timeItem = Maps.newHashMap();
        // Splits HHmm for display, so "0705" shows as "07:05".
        timeItem.put("text", switch_follow_timer_time.substring(0,2)+":"+
                switch_follow_timer_time.substring(2));
        timeItem.put("view", R.layout.arrow_cell);
        // "action_name" names the public method that onItemClick calls by reflection when this row
        // is tapped.
        timeItem.put("action_name", "setTimeAction");
        datas.add(timeItem);
        datas.add(leftMarginLineItem);

        Map<String, Object> btnItem = Maps.newHashMap();
        btnItem.put("text", LanguageUtil.translate("Switch"));
        btnItem.put("view", R.layout.switch_btn_cell2);
        datas.add(btnItem);

        // The repeat row appears only while the date option is off. repeatsIndex is 3 in date
        // mode; if it is still above 2 here it falls back to 0 (Everyday), because repeats has
        // labels only for indexes 0–2.
        if(!switchs[1]) {
            datas.add(leftMarginLineItem);
            Map<String, Object> repeatItem = Maps.newHashMap();
            if(repeatsIndex > 2)
                repeatsIndex = 0;
            repeatItem.put("text", repeats[repeatsIndex]);
            repeatItem.put("view", R.layout.arrow_cell);
            repeatItem.put("action_name", "setRepeatAction");
            datas.add(repeatItem);
        }
        datas.add(lineItem);
        datas.add(blankItem);
        datas.add(lineItem);


        Map<String, Object> date_optItem = Maps.newHashMap();
        date_optItem.put("text", LanguageUtil.translate("Date (Optional)"));
        date_optItem.put("index", 1);
        date_optItem.put("KEY_SWITCH_ISCHECK", switchs[1]);
        date_optItem.put("view", R.layout.switch_cell);
        datas.add(date_optItem);

        // The date value row appears only while the date option is on, shown as yy-MM-dd built
        // from the stored six digits.
        if(switchs[1]) {
            datas.add(leftMarginLineItem);
            Map<String, Object> date_valueItem = Maps.newHashMap();
            date_valueItem.put("text", switch_follow_timer_date.substring(0,2)+
                    "-"+switch_follow_timer_date.substring(2,4)+
                    "-"+switch_follow_timer_date.substring(4));
            date_valueItem.put("view", R.layout.arrow_cell);
            date_valueItem.put("action_name", "setDateValueAction");
            datas.add(date_valueItem);
        }

        datas.add(lineItem);

        resetListViewLayout();

    }

    @Override
    public View getView(final int position) {


        View v = null;

        if (datas == null)
            return v;

        final Map<String, Object> item = (Map<String, Object>) getItem(position);
        LayoutInflater inflater = LayoutInflater.from(this);

        try {
            v = inflater.inflate((Integer) item.get("view"), null);
        } catch (Exception e) {

            return v;
        }

        try {
            ImageView iv = (ImageView) v.findViewById(R.id.cellIcon);
            if (iv != null) {
                if (item.get("icon") != null) {
                    int icon = (Integer) item.get("icon");
                    iv.setImageDrawable(getResources().getDrawable(icon));
                } else {
                    v.findViewById(R.id.cellIcon).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }

        try {
            TextView tv = (TextView) v.findViewById(R.id.cellText);
            if (tv != null) {
                String text = (String) item.get("text");
                if (text != null)
                    tv.setText(text);
                else {
                    ViewGroup vg = (ViewGroup) v;
                    vg.setMinimumHeight(AppUtils.dpToPx(this, 10.0F));
                }
            }
        } catch (Exception e) {
        }

        // Only rows with a cellSwitch view and an "index" get through this block. For other rows
        // the lookup or cast throws, and the catch skips the block.
        try {

            final ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.cellSwitch);
            final int index = (Integer) item.get("index");
            toggleButton.setChecked((Boolean) item.get("KEY_SWITCH_ISCHECK"));
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the date option on saves the repeat choice and sets repeatsIndex to
                    // 3, so repeatValues gives 4 (date mode). Turning it off restores the saved
                    // choice; the Enable toggle leaves both as they are. The list is then rebuilt
                    // so the repeat and date rows swap.
                    switchs[index] = toggleButton.isChecked();

                    if(index == 1 && switchs[1]) {
                        tmpRepeatsIndex = repeatsIndex;
                        repeatsIndex = 3;
                    }
                    else if(index == 1) {
                        repeatsIndex = tmpRepeatsIndex;
                    }

                    sendResetDataMessage();
                }

            });

        } catch (Exception e) {
        }
        // Only the switch_btn_cell2 row has these buttons; on other rows the text calls throw and
        // the catch skips this block.
        try {

            Button onButton = (Button)v.findViewById(R.id.cellBtnOn);
            Button offButton = (Button)v.findViewById(R.id.cellBtnOff);

            onButton.setText(LanguageUtil.translate("ON"));
            offButton.setText(LanguageUtil.translate("OFF"));

            // The chosen state gets the highlighted drawable and blue text, and the other gets the
            // plain drawable and black text.
            if(switch_follow_timer_switch == 1) {
                onButton.setCompoundDrawablesWithIntrinsicBounds(getResources()
                                .getDrawable(R.drawable.but_cell_switch_on_hl),
                        null, null, null);
                onButton.setTextColor(Color.rgb(73, 140, 217));

                offButton.setCompoundDrawablesWithIntrinsicBounds(getResources()
                                .getDrawable(R.drawable.but_cell_switch_off),
                        null, null, null);
                offButton.setTextColor(Color.BLACK);
            } else if(switch_follow_timer_switch == 0) {
                offButton.setCompoundDrawablesWithIntrinsicBounds(getResources()
                                .getDrawable(R.drawable.but_cell_switch_off_hl),
                        null, null, null);
                offButton.setTextColor(Color.rgb(73, 140, 217));

                onButton.setCompoundDrawablesWithIntrinsicBounds(getResources()
                                .getDrawable(R.drawable.but_cell_switch_on),
                        null, null, null);
                onButton.setTextColor(Color.BLACK);
            }
            onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonOnOnClick();
                }
            });
            offButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonOffOnClick();
                }
            });
        } catch (Exception e) {
        }

        return v;

    }


    public void setTimeAction(Map<String, Object> dataMap) {
        Log.i("123", "setTimeAction");

        // Splits the stored HHmm into hour and minute so the 24-hour picker opens at the current
        // value.
        String []t
                = {switch_follow_timer_time.substring(0,2), switch_follow_timer_time.substring(2)};
        TimePickerDialog timeDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                        // Pads both parts back into HHmm, so hour 7 and minute 5 give "0705".
                        switch_follow_timer_time =
                                String.format("%02d%02d", hourOfDay, minute);

                        sendResetDataMessage();

                    }
                },
                Integer.parseInt(t[0]),
                Integer.parseInt(t[1]),
                true);

        // The dialog itself is the listener for both buttons, so the relabeled Confirm button
        // still triggers onTimeSet and Cancel just closes the dialog.
        timeDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                LanguageUtil.translate("Confirm"), timeDialog);
        timeDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                LanguageUtil.translate("Cancel"), timeDialog);

        timeDialog.show();
    }

    public void setRepeatAction(Map<String, Object> dataMap) {

        Log.i("123", "setRepeatAction");
        int position = (Integer) dataMap.get("POSITION");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(repeats, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is 0–2, an index into both repeats and repeatValues.
                repeatsIndex = which;

                sendResetDataMessage();
            }
        });

        builder.setNegativeButton(LanguageUtil.translate("Cancel"), null);

        AlertDialog ad = builder.show();
        Button cancelButton = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
        // getButton works only once the dialog is shown, so the cancel text size is set after
        // show().
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

    }

    public void setDateValueAction(Map<String, Object> dataMap) {
        Log.i("123", "setDateValueAction");

        // The picker opens on today's date, not on the stored one.
        Calendar c = Calendar.getInstance();
        int
                year = c.get(Calendar.YEAR),
                month = c.get(Calendar.MONTH),
                day = c.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog dateDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Builds yyMMdd. The year keeps its last two digits, and monthOfYear is
                        // 0-based, so 0 becomes "01". One-digit months and days get a leading
                        // zero, so day 5 gives "05".
                        String yearString = "" + year;
                        if(yearString.length() > 2)
                            yearString = yearString.substring(
                                    yearString.length()-2);

                        String monthString = ""+ (monthOfYear + 1);
                        if(monthString.length() < 2)
                            monthString = "0" + monthString;

                        String dayString = ""+ dayOfMonth;
                        if(dayString.length() < 2)
                            dayString = "0" + dayString;

                        switch_follow_timer_date =
                                yearString+monthString+dayString;

                        sendResetDataMessage();

                    }
                },
                year,
                month,
                day
        );

        dateDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                LanguageUtil.translate("Confirm"), dateDialog);
        dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                LanguageUtil.translate("Cancel"), dateDialog);

        dateDialog.show();
    }

    /**
     * 表單點擊事件
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Map<String, Object> item = (Map<String, Object>)getItem(position);

        if(item.containsKey("action_name")) {

            String action_name = (String)item.get("action_name");

            // 利用 Reflection 找到相對並執行的 Method
            try {
                // getMethod finds only public methods, so action methods must be public and take
                // exactly one Map. dataMap carries the tapped position under "POSITION", and any
                // failure is only logged.
                Method m = getClass().getMethod(action_name, new Class[]{Map.class});
                try {
                    Map<String, Object> dataMap = Maps.newHashMap();
                    dataMap.put("POSITION", position);
                    m.invoke(this, new Object[]{dataMap});
                } catch (Exception e) {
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

    private Handler resetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg1 16 is the only message this handler acts on; it rebuilds the list by calling
            // resetData.
            switch (msg.arg1) {
                case 16:
                    resetData();
                    break;
            }
        }
    };

    /**
     * Callbacks post this message instead of calling resetData directly, so the rebuild runs after
     * the current callback has returned.
     */
    public void sendResetDataMessage() {
        Message message = Message.obtain();
        message.arg1 = 16;
        resetHandler.sendMessage(message);
    }

    public void buttonOnOnClick() {
        switch_follow_timer_switch = 1;

        sendResetDataMessage();
    }

    public void buttonOffOnClick() {
        switch_follow_timer_switch = 0;

        sendResetDataMessage();
    }

    @Override
    public void onNextPageEvent() {

        logArgs();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Send commands"));

        builder.setNegativeButton(LanguageUtil.translate("No"), null);
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The command is "AISW=", then characters 1–6 of dinID, "2", and the group. That
                // is followed by "0" when disabled, or otherwise by the repeat code, the ON/OFF
                // value and the time. In date mode the yyMMdd date is placed directly before the
                // time. For example, group 2, enabled, Workday, ON and "0705" end in
                // ",2,2,2,1,0705".
                String dinSystemID = dinID.substring(1,7);
                String cmd = dinSystemID + ",2,"+groupIndex+",";
                if(switchs[0]) {
                    cmd +=
                            repeatValues[repeatsIndex] + "," +
                                    (switch_follow_timer_switch) + ",";
                    if(switchs[1]) {
                        cmd +=
                                (switch_follow_timer_date) +
                                switch_follow_timer_time;
                    } else {
                            cmd +=
                                switch_follow_timer_time;
                    }
                } else {
                    cmd += "0";
                }

                cmd = "AISW="+cmd;

                // The save below follows this call without checking its result.
                new CommandBuilder()
                        .setContext(SwitchTimerSetting.this)
                        .setCommand(cmd)
                        .setWaitResponse(true)
                        .setDescription(LanguageUtil.translate("CMD Modify Accessory"))
                        .send();

                String key = "switch_accessory";
                DatabaseHelper db = new DatabaseHelper(SwitchTimerSetting.this);
                // The device is loaded again, and only the accessory at dbAccessoryIndex is
                // replaced with the edited map before saving.
                Map<String, Object> device = DeviceStore.loadDevice(db);
                ArrayList<Map<String, Object>> accessoryList =
                        (ArrayList<Map<String, Object>>) device.get(key);

                setDBAccessory();

                accessoryList.set(dbAccessoryIndex, dbAccessory);

                device.put(key, accessoryList);
                DeviceStore.saveDevice(db, device);

                // After saving, this screen is closed.
                popViewController(true);

            }
        });

        AlertDialog ad = builder.show();
        // findViewById on the dialog works only after show(), which creates its views.
        TextView messageText = (TextView)ad.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);

    }

    /**
     * Builds a new entry for the edited group from the fields and puts it in slot groupIndex-1 of
     * timerList. It then reattaches the list and the name to dbAccessory; the enable flag is
     * converted with AppUtils.toInt.
     */
    public void setDBAccessory() {
        if (dbAccessory != null) {
            Map<String, Object> timer = Maps.newHashMap();
            timer.put("switch_follow_timer_enable", AppUtils.toInt(switchs[0]));
            timer.put("switch_follow_timer_date", switch_follow_timer_date);
            timer.put("switch_follow_timer_time", switch_follow_timer_time);
            timer.put("switch_follow_timer_switch", switch_follow_timer_switch);
            timer.put("switch_follow_timer_repeat", repeatValues[repeatsIndex]);

            timerList.set(groupIndex-1, timer);

            dbAccessory.put("switch_follow_timer", timerList);
            dbAccessory.put("accessory_name", name);
        }
    }

    /**
     * Logs the values about to be sent, including the repeat code derived from repeatsIndex.
     */
    public void logArgs() {
        Log.i("123", "enable = " + switchs[0]);
        Log.i("123", "switch_follow_timer_date = " + switch_follow_timer_date);
        Log.i("123", "switch_follow_timer_time = " + switch_follow_timer_time);
        Log.i("123", "switch_follow_timer_switch = " + switch_follow_timer_switch);
        Log.i("123", "switch_follow_timer_repeat = " + repeatValues[repeatsIndex]);
    }

}
