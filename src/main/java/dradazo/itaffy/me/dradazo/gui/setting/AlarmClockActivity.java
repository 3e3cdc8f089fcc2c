/*
 * Edits alarm clock number "index" (0..3, from ManageFragment.setAlarm): on/off, time "HH:MM" and
 * mode, an index 0..3 stored as a String (IndexscreenActivity moves old 1-based modes there). The
 * rows only change the fields below; Save and then Yes sends the clock to the host, stores it in
 * the device's "alarm_clock_setting" list and goes back.
 * No caller shows the alarm clock command, so it follows the arming timer's form: on sends
 * "7" + (index + 1) + mode + HHMM + "#" (clock 2, mode 1 at 07:30 gives "7210730#"), off sends
 * "7" + (index + 1) + "#".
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
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

public class AlarmClockActivity extends BaseListActivity {

    /**
     * Labels of the modes 0..3.
     */
    public String[] modeTitles = {"Once", "Everyday", "Workday", "Weekend"};

    /**
     * index is read from the intent on the first resetData only. The other three fields hold the
     * edited values, which reach the device store only when Yes is pressed in onNextPageEvent.
     */
    private int index;
    private boolean clockOn;
    private String clockTime;
    private int clockMode;

    @SuppressWarnings("unchecked")
    @Override
    public void resetData() {
        // A null datas marks the first build, the only time state is loaded from the store. Later
        // rebuilds, after a time or mode pick, keep the edited fields and only redraw the rows.
        if (datas == null) {
            index = getIntent().getIntExtra("index", 0);
            // getClocks pads the list to four entries, so get(index) works for any index from 0 to
            // 3.
            Map<String, Object> clock = getClocks(DeviceStore.loadDevice(new DatabaseHelper(this))).get(index);
            // A missing or non-Boolean value counts as off.
            clockOn = Boolean.TRUE.equals(clock.get("alarm_clock_on"));
            clockTime = clock.get("alarm_clock_time") == null ? "00:00" : (String) clock.get("alarm_clock_time");
            // The mode may be a String or a Double, as IndexscreenActivity reads it.
            try {
                // "2" parses to 2.0 and gives 2; a Double 1.0 becomes "1.0" and gives 1. A null
                // becomes "null", which throws and falls back to 0.
                clockMode = Double.valueOf(String.valueOf(clock.get("alarm_clock_mode"))).intValue();
            } catch (Exception e) {
                clockMode = 0;
            }
            // The value is clamped so that 7 becomes 3 and -1 becomes 0. This keeps
            // modeTitles[clockMode] and the preselected choice in setClockMode in range.
            clockMode = Math.max(0, Math.min(3, clockMode));
            dbf.singleBut.setText(LanguageUtil.translate("Alarm Clock Setting"));
            datas = Lists.newArrayList();
        } else {
            datas.clear();
        }
        // The same line and leftLine map objects are added at several positions as separators.
        Map<String, Object> line = Maps.newHashMap();
        line.put("view", R.layout.under_line);
        Map<String, Object> leftLine = Maps.newHashMap();
        leftLine.put("view", R.layout.left_margin_under_line);

        Map<String, Object> title = Maps.newHashMap();
        // The title shows the clock number counting from 1, so index 2 shows "(3)".
        title.put("text", LanguageUtil.translate("Edit Alarm") + "(" + (index + 1) + ")");
        title.put("view", R.layout.textview_center_cell);
        datas.add(title);
        datas.add(line);

        Map<String, Object> onItem = Maps.newHashMap();
        onItem.put("text", LanguageUtil.translate("Alarm Clock"));
        onItem.put("view", R.layout.switch_cell);
        // The toggle updates clockOn through switchOnClick without rebuilding the rows.
        onItem.put("switch_on", clockOn);
        datas.add(onItem);
        datas.add(leftLine);

        Map<String, Object> timeItem = Maps.newHashMap();
        timeItem.put("text", LanguageUtil.translate("Time"));
        timeItem.put("right_text", clockTime);
        timeItem.put("view", R.layout.arrow_cell2);
        // The action strings match the names of setClockTime and setClockMode below.
        timeItem.put("action", "setClockTime");
        datas.add(timeItem);
        datas.add(leftLine);

        Map<String, Object> modeItem = Maps.newHashMap();
        modeItem.put("text", LanguageUtil.translate("Mode"));
        modeItem.put("right_text", LanguageUtil.translate(modeTitles[clockMode]));
        modeItem.put("view", R.layout.arrow_cell2);
        modeItem.put("action", "setClockMode");
        datas.add(modeItem);
        datas.add(line);

        resetListViewLayout();
    }

    @Override
    public void resetUI() {
        dbf.nextBut.setVisibility(View.VISIBLE);
        dbf.nextBut.setText(LanguageUtil.translate("Save"));
        // Clears any icon on the button, so only the "Save" text shows.
        dbf.nextBut.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    @Override
    public void switchOnClick(View view, int position) {
        // position is ignored because this screen has only one switch row.
        clockOn = ((ToggleButton) view).isChecked();
    }

    /**
     * 24-hour picker seeded with the current time.
     */
    public void setClockTime() {
        // This needs clockTime in "HH:MM" form. For example, "07:30" seeds the picker with hour 7
        // and minute 30.
        String[] t = clockTime.split(":");
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            // onTimeSet may be delivered more than once; only the first call is handled
            int callCount = 0;

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (callCount++ == 0) {
                    // %02d pads each part to two digits, so 7:05 becomes "07:05" and the command's
                    // time part stays four digits.
                    clockTime = String.format("%02d:%02d", hourOfDay, minute);
                    resetData();
                }
            }
        }, Integer.valueOf(t[0]), Integer.valueOf(t[1]), true).show();
    }

    public void setClockMode() {
        String[] titles = new String[modeTitles.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = LanguageUtil.translate(modeTitles[i]);
        }
        new AlertDialog.Builder(this).setTitle(LanguageUtil.translate("Mode"))
                .setSingleChoiceItems(titles, clockMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, 0 to 3, in the same order as modeTitles. A
                        // single-choice list does not close by itself, so dismiss is called here.
                        clockMode = which;
                        dialog.dismiss();
                        resetData();
                    }
                })
                .setNegativeButton(LanguageUtil.translate("Cancel"), null).show();
    }

    @Override
    public void onNextPageEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Inside the parentheses, the int clockMode is joined to a String, so it is
                // concatenated, not added. Mode 1 with "07:30" gives "10730".
                String cmd = "7" + (index + 1) + (clockOn ? clockMode + clockTime.replace(":", "") : "") + "#";
                new CommandBuilder().setContext(AlarmClockActivity.this).setCommand(cmd)
                        .setDescription(LanguageUtil.translate("CMD Set Alarm Clock")).send();

                // The device is reloaded at save time, so other stored values changed since the
                // screen opened are kept. Only this clock's three keys are replaced, and the mode
                // is stored as a String.
                DatabaseHelper db = new DatabaseHelper(AlarmClockActivity.this);
                Map<String, Object> device = DeviceStore.loadDevice(db);
                ArrayList<Map<String, Object>> clocks = getClocks(device);
                Map<String, Object> clock = clocks.get(index);
                clock.put("alarm_clock_on", clockOn);
                clock.put("alarm_clock_time", clockTime);
                clock.put("alarm_clock_mode", String.valueOf(clockMode));
                // The list is put back because getClocks may have built a new list when the device
                // held none.
                device.put("alarm_clock_setting", clocks);
                DeviceStore.saveDevice(db, device);
                onPrePageEvent();
            }
        });
        builder.setNegativeButton(LanguageUtil.translate("No"), null);
        // The message view exists only once the dialog is shown, so it is looked up on the shown
        // dialog and centered.
        TextView messageText = (TextView) builder.show().findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * The device's four clocks, with ManageFragment.resetData's defaults where it wrote none.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<Map<String, Object>> getClocks(Map<String, Object> device) {
        ArrayList<Map<String, Object>> clocks = (ArrayList<Map<String, Object>>) device.get("alarm_clock_setting");
        if (clocks == null) {
            clocks = Lists.newArrayList();
        }
        // A stored list shorter than four gets default clocks appended in place: off, "00:00",
        // mode "1" as a String.
        while (clocks.size() < 4) {
            Map<String, Object> map = Maps.newHashMap();
            map.put("alarm_clock_on", false);
            map.put("alarm_clock_time", "00:00");
            map.put("alarm_clock_mode", "1");
            clocks.add(map);
        }
        return clocks;
    }
}
