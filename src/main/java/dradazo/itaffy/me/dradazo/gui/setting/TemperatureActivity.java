/*
 * Lets the user view and change the device's temperature alarm: an on/off switch and a min/max
 * range in Celsius, each shown with its Fahrenheit value. resetData loads the temperature_setting
 * map from the stored device, or creates it with defaults, and builds the list rows. getView binds
 * the range row, filling the shared TextView fields and attaching a range seek bar that updates
 * them while dragging. The switch and the Save button each confirm through a dialog; sendCMD then
 * builds a device command from those TextViews, and saveSetting writes them back to the device
 * store. Both read the TextView fields, so the range row must have been bound first.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.gui.view.RangeSeekBar;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.util.Map;

public class TemperatureActivity extends BaseListActivity {
    /**
     * Set in getView from the range row bound most recently; sendCMD and saveSetting read the
     * Celsius values from c_minValue and c_maxValue, not from the map.
     */
    TextView maxText, minText, c_minValue, c_maxValue, f_minValue, f_maxValue;
    /**
     * Shared settings map holding temperature_on as a Boolean and temperature_min and
     * temperature_max, written as Strings by this class; getView also accepts non-String values
     * for the last two.
     */
    Map<String, Object> temperature;

    @Override
    public void resetUI() {
        // Turns the base class's next button into a text-only Save button with a 5 dp right
        // margin; the margin is applied under either parent layout type, and any other layout
        // params are left unchanged.
        dbf.nextBut.setVisibility(View.VISIBLE);
        dbf.nextBut.setText(LanguageUtil.translate("Save"));
        dbf.nextBut.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        ViewGroup.LayoutParams layoutParams = dbf.nextBut.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dbf.nextBut.getLayoutParams();
            int px = AppUtils.dpToPx(this, 5.0F);
            lp.setMargins(0, 0, px, 0);
            dbf.nextBut.setLayoutParams(lp);
        } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dbf.nextBut.getLayoutParams();
            int px = AppUtils.dpToPx(this, 5.0F);
            lp.setMargins(0, 0, px, 0);
            dbf.nextBut.setLayoutParams(lp);
        }
    }

    @Override
    public void resetData() {
        // The list is cleared rather than replaced when it already exists, so repeated calls
        // rebuild the rows instead of appending to them.
        if (datas == null) {
            datas = com.google.common.collect.Lists.newArrayList();
        } else {
            datas.clear();
        }

        DatabaseHelper db = new DatabaseHelper(this);
        Map<String, Object> device = DeviceStore.loadDevice(db);
        // On the first visit the defaults (alarm off, -20 to 60) are saved at once, so later loads
        // and saveSetting find the map.
        if (device.get("temperature_setting") == null) {
            temperature = Maps.newHashMap();
            temperature.put("temperature_on", false);
            temperature.put("temperature_min", "-20");
            temperature.put("temperature_max", "60");

            device.put("temperature_setting", temperature);
            DeviceStore.saveDevice(db, device);
        } else {
            temperature = (Map<String, Object>) device.get("temperature_setting");
        }

        // The same divider map is added after each of the three rows, which come in this order:
        // title, switch, range.
        Map<String, Object> lineItem = Maps.newHashMap();
        lineItem.put("view", R.layout.under_line);

        Map<String, Object> viewItem = Maps.newHashMap();
        viewItem.put("text", LanguageUtil.translate("Temperature Setting"));
        viewItem.put("view", R.layout.textview_center_cell);
        datas.add(viewItem);

        datas.add(lineItem);

        Map<String, Object> switchItem = Maps.newHashMap();
        switchItem.put("text", LanguageUtil.translate("Temperature Alarm"));
        switchItem.put("view", R.layout.switch_cell);
        switchItem.put("switch_on", temperature.get("temperature_on"));
        datas.add(switchItem);

        datas.add(lineItem);

        Map<String, Object> temperatureRangeItem = Maps.newHashMap();
        temperatureRangeItem.put("view", R.layout.temperature_cell);

        datas.add(temperatureRangeItem);

        datas.add(lineItem);

        resetListViewLayout();
    }

    @Override
    public View getView(int position) {
        View view = super.getView(position);
        try {
            LinearLayout seekBar = (LinearLayout) view.findViewById(R.id.range_seek_bar);
            // Only the range row contains this container; every other row is returned as the base
            // class built it.
            if (seekBar == null) {
                return view;
            }

            minText = (TextView) view.findViewById(R.id.temperature_min_text);
            minText.setText(LanguageUtil.translate("Min:"));
            maxText = (TextView) view.findViewById(R.id.temperature_max_text);
            maxText.setText(LanguageUtil.translate("Max:"));

            c_minValue = (TextView) view.findViewById(R.id.temperature_min_c_value);
            String minValue;
            // If the stored value is not a String, the cast throws and DecimalFormat("0") renders
            // it as a whole number, so 25.0 becomes "25" and Integer.valueOf below can parse it.
            try {
                minValue = (String) temperature.get("temperature_min");
            } catch (Exception e) {
                int temp = Integer.parseInt(new DecimalFormat("0").format(temperature.get("temperature_min")));
                minValue = temp + "";
            }
            c_minValue.setText(minValue);

            f_minValue = (TextView) view.findViewById(R.id.temperature_min_f_value);
            // Fahrenheit is derived from the Celsius string, so -20 shows as -4.
            int fMinValue = c2f(Integer.valueOf(minValue));
            f_minValue.setText(String.valueOf(fMinValue));

            c_maxValue = (TextView) view.findViewById(R.id.temperature_max_c_value);
            String maxValue;
            try {
                maxValue = (String) temperature.get("temperature_max");
            } catch (Exception e) {
                int temp = Integer.parseInt(new DecimalFormat("0").format(temperature.get("temperature_max")));
                maxValue = temp + "";
            }
            c_maxValue.setText(maxValue);

            f_maxValue = (TextView) view.findViewById(R.id.temperature_max_f_value);
            int fMaxValue = c2f(Integer.valueOf(maxValue));
            f_maxValue.setText(String.valueOf(fMaxValue));

            // setup min / max SeekBar
            RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<>(-20, 60, TemperatureActivity.this);

            // The thumbs start at the stored range, inside the -20 to 60 bounds passed to the
            // constructor.
            rangeSeekBar.setSelectedMinValue(Integer.valueOf(minValue));
            rangeSeekBar.setSelectedMaxValue(Integer.valueOf(maxValue));
            rangeSeekBar.setNotifyWhileDragging(true);

            // Each drag step changes only the four TextViews; the map takes the new values only
            // when saveSetting runs.
            rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    c_minValue.setText(String.valueOf(minValue));
                    f_minValue.setText(String.valueOf(c2f(minValue)));
                    c_maxValue.setText(String.valueOf(maxValue));
                    f_maxValue.setText(String.valueOf(c2f(maxValue)));
                }
            });

            seekBar.addView(rangeSeekBar);
        } catch (Exception e) {

        }
        // Any exception thrown while binding is swallowed, and the partly filled view is returned.
        return view;
    }

    @Override
    public void switchOnClick(View view, int position) {
        // A ToggleButton has already changed state when its click is handled, so Yes keeps the new
        // state while No or Back flips it back to the old one.
        final ToggleButton tg = (ToggleButton) view;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The map is updated before sendCMD, because sendCMD reads temperature_on to
                // choose the switch part of the command.
                temperature.put("temperature_on", tg.isChecked());

                sendCMD();
                saveSetting();
            }
        });
        builder.setNegativeButton(LanguageUtil.translate("No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tg.setChecked(!tg.isChecked());
            }
        });
        final AlertDialog dialog = builder.show();
        // Back restores the toggle and closes the dialog, and every other key is consumed; with
        // outside touches also ignored, Yes, No or Back is the only way out.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dialog.dismiss();
                        tg.setChecked(!tg.isChecked());
                        return true;
                    default:
                        return true;
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        // The message view is looked up after show(), once the dialog's content exists, so that
        // its text can be centered.
        TextView msgTxt = (TextView) dialog.findViewById(android.R.id.message);
        msgTxt.setGravity(Gravity.CENTER);
    }

    @Override
    public void onNextPageEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With the alarm on, saving also sends the range and switch command to the device; with
        // the alarm off, only the stored setting changes.
        boolean isChecked = (Boolean) temperature.get("temperature_on");
        if (isChecked) {
            builder.setMessage(LanguageUtil.translate("Send commands"));
            builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendCMD();
                    saveSetting();
                }
            });
        } else {
            builder.setMessage(LanguageUtil.translate("Save Setting?"));
            builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveSetting();
                }
            });
        }
        builder.setNegativeButton(LanguageUtil.translate("No"), null);
        TextView msgTxt = (TextView) builder.show().findViewById(android.R.id.message);
        msgTxt.setGravity(Gravity.CENTER);
    }

    public void sendCMD() {
        String minTempStr = c_minValue.getText().toString();
        int minTemp = Integer.valueOf(minTempStr);
        String minTempNegative;
        // The flag is "1" for a positive value and "0" for zero or a negative one; the magnitude
        // is sent separately as two digits.
        if (minTemp > 0) {
            minTempNegative = "1";
        } else {
            minTempNegative = "0";
        }

        String maxTempStr = c_maxValue.getText().toString();
        int maxTemp = Integer.valueOf(maxTempStr);
        String maxTempNegative;
        if (maxTemp > 0) {
            maxTempNegative = "1";
        } else {
            maxTempNegative = "0";
        }

        boolean enable = (Boolean) temperature.get("temperature_on");
        String switchCommand;
        if (enable) {
            switchCommand = "2920*41#";
        } else {
            switchCommand = "2920*40#";
        }

        // sign flag and two-digit magnitude for min and max, followed by the alarm switch command
        String cmd = "82" + minTempNegative
                + String.format("%02d", Math.abs(minTemp))
                + maxTempNegative
                + String.format("%02d", Math.abs(maxTemp)) + "#;"
                + switchCommand;
        // With min -20, max 60 and the alarm on, the command is 82020160#;2920*41#, which is
        // passed to CommandBuilder with this context and a translated description.
        new CommandBuilder().setContext(this).setCommand(cmd).setDescription(LanguageUtil.translate("CMD Set Temperature")).send();
    }

    public void saveSetting() {
        // The values are stored as Strings taken from the Celsius fields, which is the form
        // getView's direct cast expects.
        temperature.put("temperature_min", c_minValue.getText().toString());
        temperature.put("temperature_max", c_maxValue.getText().toString());

        DatabaseHelper db = new DatabaseHelper(this);
        // The device is reloaded before writing, so all its other stored fields come from the
        // store and only temperature_setting is replaced.
        Map<String, Object> device = DeviceStore.loadDevice(db);

        device.put("temperature_setting", temperature);
        DeviceStore.saveDevice(db, device);

        onPrePageEvent();
    }

    /**
     * Converts Celsius to whole Fahrenheit with Math.round: 25 gives 77, 1 gives 33.8 and so 34,
     * and -20 gives -4.
     */
    private int c2f(int c) {
        float f = (float) ((c * 1.8) + 32);
        return Math.round(f);
    }
}
