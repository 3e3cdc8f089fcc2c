/*
 * Builds a settings list screen and handles the actions behind each row. Picker rows read the
 * current value from the device map in DeviceStore, let the user choose an option, ask for a
 * second confirmation, then send a short text command through CommandBuilder and save the chosen
 * value back to the device map. Other rows open further screens, send a clock-sync command, or
 * start the setup flow again from Step1Activity with a cached device map. The four picker methods
 * share the idx and pickerDialog fields. Each one sets them when its dialog opens, so only one
 * picker flow can be in progress at a time.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.step.Step1Activity;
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

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The fields dbf and datas, and the methods resetListViewLayout and pushViewController, are
 * inherited from BaseListActivity. resetData overrides its hook to fill the list and refresh the
 * layout.
 */
public class GeneralSettingActivity extends BaseListActivity {

    /**
     * timeTitles and timeValues are parallel arrays matched by index. For example, index 3 is
     * shown as "30 s" and sends and stores "30". Both delay pickers use this pair, so the two
     * arrays must keep the same length and order.
     */
    public String[] timeTitles = new String[] { "0 S", "10 s", "20 s", "30 s", "40 s", "50 s", "60 s", "70 s", "80 s", "90 s" };
    public String[] timeValues = new String[] { "00", "10", "20", "30", "40", "50", "60", "70", "80", "90" };
    /**
     * Each entry is both the label shown and the value sent and stored. Picking "4" stores "4" and
     * sends "134#".
     */
    public String[] speakerVolumes = new String[]{ "1", "2", "3", "4" };

    /**
     * Parallel to sirenValues by index. Index 4 is shown as "5 min" and maps to the zero-padded
     * value "05". Values are always two characters because the command appends them directly.
     */
    public String[] sirenTitles = new String[]{ "0 min", "1 min", "2 min", "3 min", "5 min", "10 min", "15 min", "20 min", "25 min", "30 min" };
    public String[] sirenValues = new String[]{ "00", "01", "02", "03", "05", "10", "15", "20", "25", "30" };

    /**
     * Holds the selected position for whichever picker dialog is open. It is set from the stored
     * value when the dialog opens, updated on every tap, and read when the user answers Yes.
     */
    public int idx;
    /**
     * Holds the picker dialog while its confirmation dialog is shown. The inner Yes handler
     * receives the confirmation dialog as its own parameter, so it needs this field to reach the
     * picker and close it.
     */
    public DialogInterface pickerDialog;

    /**
     * Fills in any missing device settings with defaults, sets the title, builds the row list on
     * the first call only, and then refreshes the list layout.
     */
    @Override
    public void resetData() {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        Map<String, Object> device = DeviceStore.loadDevice(dbHelper);
        boolean shouldPutDefaultVal = false;
        // Each default is an entry of its picker's options array, so the picker can find it. "30"
        // is index 3 of timeValues, "00" is index 0, "4" is index 3 of speakerVolumes, and "01" is
        // index 1 of sirenValues.
        if (device.get("delay_arm_time") == null) {
            device.put("delay_arm_time", "30");
            shouldPutDefaultVal = true;
        }
        if (device.get("delay_alarm_time") == null) {
            device.put("delay_alarm_time", "00");
            shouldPutDefaultVal = true;
        }
        if (device.get("speaker_volume") == null) {
            device.put("speaker_volume", "4");
            shouldPutDefaultVal = true;
        }
        if (device.get("siren_time") == null) {
            device.put("siren_time", "01");
            shouldPutDefaultVal = true;
        }
        // The device map is written back only when at least one default was added, so a complete
        // record is not saved again on every refresh.
        if (shouldPutDefaultVal) {
            DeviceStore.saveDevice(dbHelper, device);
        }
        dbf.singleBut.setText(LanguageUtil.translate("General Setting"));
        // A later call with datas already set leaves the rows unchanged and only relayouts. Row
        // labels are therefore translated once, when the list is first built.
        if (this.datas == null) {
            this.datas = com.google.common.collect.Lists.newArrayList();
            // The same line, leftLine and blank map instances are added several times, so a change
            // to one of them shows up at every position where it appears.
            Map<String, Object> line = Maps.newHashMap();
            line.put("view", R.layout.under_line);

            Map<String, Object> leftLine = Maps.newHashMap();
            leftLine.put("view", R.layout.left_margin_under_line);

            Map<String, Object> blank = Maps.newHashMap();
            blank.put("view", R.layout.textview_cell);
            datas.add(blank);
            datas.add(line);

            // Each row's "action" string is spelled exactly like one of this class's public
            // no-argument methods below. Renaming a method without changing its string breaks that
            // match.
            Map<String, Object> armingTimerItem = Maps.newHashMap();
            armingTimerItem.put("text", LanguageUtil.translate("Arming Timer"));
            armingTimerItem.put("view", R.layout.arrow_cell);
            armingTimerItem.put("action", "setArmingTimer");
            datas.add(armingTimerItem);
            datas.add(leftLine);

            Map<String, Object> delayArmItem = Maps.newHashMap();
            delayArmItem.put("text", LanguageUtil.translate("Delay Time ARM"));
            delayArmItem.put("view", R.layout.arrow_cell);
            delayArmItem.put("action", "setDelayArmTime");
            datas.add(delayArmItem);
            datas.add(leftLine);

            Map<String, Object> delayAlarmItem = Maps.newHashMap();
            delayAlarmItem.put("text", LanguageUtil.translate("Delay Time ALARM"));
            delayAlarmItem.put("view", R.layout.arrow_cell);
            delayAlarmItem.put("action", "setDelayAlarmTime");
            datas.add(delayAlarmItem);
            datas.add(leftLine);

            Map<String, Object> sirenTimeItem = Maps.newHashMap();
            sirenTimeItem.put("text", LanguageUtil.translate("Siren Time"));
            sirenTimeItem.put("view", R.layout.arrow_cell);
            sirenTimeItem.put("action", "setSirenTime");
            datas.add(sirenTimeItem);
            datas.add(leftLine);

            Map<String, Object> speakerVolumeItem = Maps.newHashMap();
            speakerVolumeItem.put("text", LanguageUtil.translate("Speaker Volume"));
            speakerVolumeItem.put("view", R.layout.arrow_cell);
            speakerVolumeItem.put("action", "setSpeakerVolume");
            datas.add(speakerVolumeItem);
            datas.add(leftLine);

            Map<String, Object> adminPasswordItem = Maps.newHashMap();
            adminPasswordItem.put("text", LanguageUtil.translate("Change Admin Password"));
            adminPasswordItem.put("view", R.layout.arrow_cell);
            adminPasswordItem.put("action", "changeAdminPassword");
            datas.add(adminPasswordItem);
            datas.add(leftLine);

            Map<String, Object> userPasswordItem = Maps.newHashMap();
            userPasswordItem.put("text", LanguageUtil.translate("Change User Password"));
            userPasswordItem.put("view", R.layout.arrow_cell);
            userPasswordItem.put("action", "changeUserPassword");
            datas.add(userPasswordItem);
            datas.add(leftLine);

            Map<String, Object> smsForwardItem = Maps.newHashMap();
            smsForwardItem.put("text", LanguageUtil.translate("SMS Forward"));
            smsForwardItem.put("view", R.layout.arrow_cell);
            smsForwardItem.put("action", "setSmsForward");
            datas.add(smsForwardItem);
            datas.add(leftLine);

            Map<String, Object> reInitItem = Maps.newHashMap();
            reInitItem.put("text", LanguageUtil.translate("Re initialization"));
            reInitItem.put("view", R.layout.arrow_cell);
            reInitItem.put("action", "reInit");
            datas.add(reInitItem);
            datas.add(leftLine);

            Map<String, Object> syncHostTime = Maps.newHashMap();
            syncHostTime.put("text", LanguageUtil.translate("Sync Host Time"));
            syncHostTime.put("view", R.layout.arrow_cell);
            syncHostTime.put("action", "syncHostTimeAction");
            datas.add(syncHostTime);
            datas.add(leftLine);

            // The last row is followed by no leftLine separator. The full-width line and the blank
            // cell close the list, mirroring the blank and line at the top.
            Map<String, Object> hostLanguageItem = Maps.newHashMap();
            hostLanguageItem.put("text", LanguageUtil.translate("Host Language"));
            hostLanguageItem.put("view", R.layout.arrow_cell);
            hostLanguageItem.put("action", "setHostLanguage");
            datas.add(hostLanguageItem);


            datas.add(line);
            datas.add(blank);
        }
        resetListViewLayout();
    }

    /**
     * Sends the phone's current local time to the host after a Yes/No prompt. Nothing is stored
     * locally.
     */
    public void syncHostTimeAction() {
        // Locale.ENGLISH keeps the formatted digits in ASCII whatever the device language is. The
        // pattern yields 10 digits: two each for year, month, day, hour and minute.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
        String data = sdf.format(new Date());
        Log.i("123", "data = " + data);
        // The command is "50", then the 10 time digits, then "#", for 13 characters in total. The
        // time is captured when the method runs, not when Yes is pressed.
        final String cmd = "50" + data + "#";
        final String description = LanguageUtil.translate("CMD Sync Host Time");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(LanguageUtil.translate("Send commands"))
                .setNegativeButton(LanguageUtil.translate("No"), null)
                .setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new CommandBuilder().setContext(GeneralSettingActivity.this)
                                .setCommand(cmd)
                                .setDescription(description)
                                .send();
                    }
                }).show();

        // The message view exists only after show(), so the lookup and centering must come after
        // it. The same pattern is repeated for every confirmation dialog below.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * Opens HostLanguageActivity with no extras. The true flag is passed through to
     * pushViewController unchanged.
     */
    public void setHostLanguage() {
        pushViewController(HostLanguageActivity.class, null, true);
    }

    public void setArmingTimer() {
        pushViewController(ArmingTimerActivity.class, null, true);

    }

    /**
     * Shows a single-choice picker for the arm delay. Confirm opens a Yes/No prompt, and only Yes
     * sends the command and saves the value.
     */
    public void setDelayArmTime() {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        String t = (String)DeviceStore.loadDevice(dbHelper).get("delay_arm_time");
        // indexOf returns -1 when the stored value is not in timeValues. Android then shows the
        // list with no item checked.
        this.idx = Arrays.asList(this.timeValues).indexOf(t);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LanguageUtil.translate("Delay Time(ARM)"));
        builder.setSingleChoiceItems(
                this.timeTitles,
                this.idx,
                new DialogInterface.OnClickListener() {
                    // Only the shared idx is updated on a tap. Nothing is sent or saved until the
                    // confirmation step.
                    public void onClick(DialogInterface dialog, int item) {
                        GeneralSettingActivity.this.idx = item;
                    }
                }
        );

        builder.setPositiveButton(
                LanguageUtil.translate("Confirm"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker is kept open while the confirmation prompt is shown. Its
                        // mShowing flag is cleared so the automatic dismiss after the button click
                        // does nothing. If the user answers No, the picker stays on screen and can
                        // be confirmed again or cancelled.
                        pickerDialog = dialog;
                        canCloseDialog(dialog, false);
                        // With no item chosen (idx -1) there is nothing to send: the picker stays
                        // open for a choice.
                        if (GeneralSettingActivity.this.idx < 0) {
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(GeneralSettingActivity.this);
                        builder.setMessage(LanguageUtil.translate("Send commands"));
                        builder.setPositiveButton(
                                LanguageUtil.translate("Yes"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The value is read from idx when Yes is pressed, so it
                                        // reflects the last tap made in the picker.
                                        final String value = GeneralSettingActivity.this.timeValues[GeneralSettingActivity.this.idx];
                                        // Worked example: idx 3 gives value "30" and the command
                                        // "0230#".
                                        final String cmd = "02" + value + "#";
                                        new CommandBuilder().setContext(GeneralSettingActivity.this)
                                                .setCommand(cmd)
                                                .setDescription(LanguageUtil.translate("CMD Set Delay Arm Time"))
                                                .send();

                                        // The device map is loaded fresh before the update, so
                                        // only delay_arm_time changes. Any other fields saved
                                        // since the picker opened are kept.
                                        DatabaseHelper dbHelper = new DatabaseHelper(GeneralSettingActivity.this);
                                        Map<String, Object> device = DeviceStore.loadDevice(dbHelper);
                                        device.put("delay_arm_time", value);
                                        DeviceStore.saveDevice(dbHelper, device);

                                        // The flag must be set back to true before dismiss().
                                        // Otherwise the dismiss call would not close the picker.
                                        canCloseDialog(pickerDialog, true);
                                        pickerDialog.dismiss();
                                    }
                                }
                        );
                        builder.setNegativeButton(LanguageUtil.translate("No"), null);
                        AlertDialog dialog2 = builder.show();
                        TextView textView = (TextView) dialog2.findViewById(android.R.id.message);
                        textView.setGravity(Gravity.CENTER);

                    }
                }
        );
        // Cancel sets the flag back to true so the standard close after a click takes effect. This
        // matters if an earlier Confirm followed by No left the flag false.
        builder.setNegativeButton(
                LanguageUtil.translate("Cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canCloseDialog(dialog, true);
                    }
                }
        );
        builder.show();
    }

    /**
     * Works the same way as setDelayArmTime, with the same option arrays. It reads and writes
     * delay_alarm_time and uses the command prefix "03".
     */
    public void setDelayAlarmTime() {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        String t = (String)DeviceStore.loadDevice(dbHelper).get("delay_alarm_time");
        this.idx = Arrays.asList(this.timeValues).indexOf(t);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LanguageUtil.translate("Delay Time(ALARM)"));
        builder.setSingleChoiceItems(
                this.timeTitles,
                this.idx,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        GeneralSettingActivity.this.idx = item;
                    }
                }
        );
        builder.setPositiveButton(
                LanguageUtil.translate("Confirm"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pickerDialog = dialog;
                        canCloseDialog(dialog, false);
                        if (GeneralSettingActivity.this.idx < 0) {
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(GeneralSettingActivity.this);
                        builder.setMessage(LanguageUtil.translate("Send commands"));
                        builder.setPositiveButton(
                                LanguageUtil.translate("Yes"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String value = GeneralSettingActivity.this.timeValues[GeneralSettingActivity.this.idx];
                                        // Worked example: choosing "0 S" (idx 0) sends "0300#".
                                        final String cmd = "03" + value + "#";
                                        new CommandBuilder().setContext(GeneralSettingActivity.this)
                                                .setCommand(cmd)
                                                .setDescription(LanguageUtil.translate("CMD Set Delay Alarm Time"))
                                                .send();

                                        DatabaseHelper dbHelper = new DatabaseHelper(GeneralSettingActivity.this);
                                        Map<String, Object> device = DeviceStore.loadDevice(dbHelper);
                                        // The stored value is looked up from idx again rather than
                                        // reusing value. Both give the same string because idx
                                        // does not change between the two lines.
                                        device.put("delay_alarm_time", GeneralSettingActivity.this.timeValues[GeneralSettingActivity.this.idx]);
                                        DeviceStore.saveDevice(dbHelper, device);

                                        canCloseDialog(pickerDialog, true);
                                        pickerDialog.dismiss();
                                    }
                                }
                        );
                        builder.setNegativeButton(LanguageUtil.translate("No"), null);
                        AlertDialog dialog2 = builder.show();
                        TextView textView = (TextView) dialog2.findViewById(android.R.id.message);
                        textView.setGravity(Gravity.CENTER);

                    }
                }
        );
        builder.setNegativeButton(
                LanguageUtil.translate("Cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canCloseDialog(dialog, true);
                    }
                }
        );
        builder.show();
    }

    /**
     * Same confirm-then-send flow as the delay pickers. It uses sirenTitles and sirenValues, the
     * siren_time key and the command prefix "05".
     */
    public void setSirenTime() {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        String t = (String)DeviceStore.loadDevice(dbHelper).get("siren_time");
        // The default "01" written by resetData is index 1 here, so "1 min" is pre-checked on a
        // fresh record.
        this.idx = Arrays.asList(this.sirenValues).indexOf(t);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LanguageUtil.translate("Siren Time"));
        builder.setSingleChoiceItems(
                this.sirenTitles,
                this.idx,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        GeneralSettingActivity.this.idx = item;
                    }
                }
        );

        builder.setPositiveButton(
                LanguageUtil.translate("Confirm"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pickerDialog = dialog;
                        canCloseDialog(dialog, false);
                        if (GeneralSettingActivity.this.idx < 0) {
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(GeneralSettingActivity.this);
                        builder.setMessage(LanguageUtil.translate("Send commands"));
                        builder.setPositiveButton(
                                LanguageUtil.translate("Yes"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String value = GeneralSettingActivity.this.sirenValues[GeneralSettingActivity.this.idx];
                                        // Worked example: idx 5 maps to "10", which sends "0510#"
                                        // and stores "10".
                                        final String cmd = "05" + value + "#";
                                        new CommandBuilder().setContext(GeneralSettingActivity.this)
                                                .setCommand(cmd)
                                                .setDescription(LanguageUtil.translate("CMD Set Siren Time"))
                                                .send();

                                        DatabaseHelper dbHelper = new DatabaseHelper(GeneralSettingActivity.this);
                                        Map<String, Object> device = DeviceStore.loadDevice(dbHelper);
                                        device.put("siren_time", GeneralSettingActivity.this.sirenValues[GeneralSettingActivity.this.idx]);
                                        DeviceStore.saveDevice(dbHelper, device);

                                        canCloseDialog(pickerDialog, true);
                                        pickerDialog.dismiss();
                                    }
                                }
                        );
                        builder.setNegativeButton(LanguageUtil.translate("No"), null);
                        AlertDialog dialog2 = builder.show();
                        TextView textView = (TextView) dialog2.findViewById(android.R.id.message);
                        textView.setGravity(Gravity.CENTER);

                    }
                }
        );
        builder.setNegativeButton(
                LanguageUtil.translate("Cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canCloseDialog(dialog, true);
                    }
                }
        );
        builder.show();
    }

    /**
     * Same flow as the other pickers, using the speaker_volume key and the command prefix "13".
     * Labels and values come from the single speakerVolumes array.
     */
    public void setSpeakerVolume() {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        String t = (String)DeviceStore.loadDevice(dbHelper).get("speaker_volume");
        this.idx = Arrays.asList(this.speakerVolumes).indexOf(t);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LanguageUtil.translate("Speaker Volume"));
        builder.setSingleChoiceItems(
                this.speakerVolumes,
                this.idx,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        GeneralSettingActivity.this.idx = item;
                    }
                }
        );

        builder.setPositiveButton(
                LanguageUtil.translate("Confirm"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pickerDialog = dialog;
                        canCloseDialog(dialog, false);
                        if (GeneralSettingActivity.this.idx < 0) {
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(GeneralSettingActivity.this);
                        builder.setMessage(LanguageUtil.translate("Send commands"));
                        builder.setPositiveButton(
                                LanguageUtil.translate("Yes"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String value = GeneralSettingActivity.this.speakerVolumes[GeneralSettingActivity.this.idx];
                                        // The value is a single character, so the command is four
                                        // characters long, for example "131#" for volume 1.
                                        final String cmd = "13" + value + "#";
                                        new CommandBuilder().setContext(GeneralSettingActivity.this)
                                                .setCommand(cmd)
                                                .setDescription(LanguageUtil.translate("CMD Set Speaker Volume"))
                                                .send();

                                        DatabaseHelper dbHelper = new DatabaseHelper(GeneralSettingActivity.this);
                                        Map<String, Object> device = DeviceStore.loadDevice(dbHelper);
                                        device.put("speaker_volume", GeneralSettingActivity.this.speakerVolumes[GeneralSettingActivity.this.idx]);
                                        DeviceStore.saveDevice(dbHelper, device);

                                        canCloseDialog(pickerDialog, true);
                                        pickerDialog.dismiss();
                                    }
                                }
                        );
                        builder.setNegativeButton(LanguageUtil.translate("No"), null);
                        AlertDialog dialog2 = builder.show();
                        TextView textView = (TextView) dialog2.findViewById(android.R.id.message);
                        textView.setGravity(Gravity.CENTER);

                    }
                }
        );
        builder.setNegativeButton(
                LanguageUtil.translate("Cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canCloseDialog(dialog, true);
                    }
                }
        );
        builder.show();
    }

    /**
     * Opens ChangeUserPasswordActivity with no extras.
     */
    public void changeUserPassword() {
        pushViewController(ChangeUserPasswordActivity.class, null, true);
    }

    /**
     * Opens ChangeAdminPasswordActivity with no extras.
     */
    public void changeAdminPassword() {
        pushViewController(ChangeAdminPasswordActivity.class, null, true);
    }

    /**
     * Opens SmsForwardActivity with no extras.
     */
    public void setSmsForward() {
        pushViewController(SmsForwardActivity.class, null, true);
    }

    /**
     * Asks whether to keep the current configuration, then starts the setup flow at Step1Activity
     * with a back button and closes this screen. The answer only decides what is written to the
     * KEY_CACHE_DEVICE cache entry.
     */
    public void reInit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Save Configuration?"));
        builder.setPositiveButton(
                LanguageUtil.translate("Yes"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes caches the whole device map with new_device set to false.
                        DatabaseHelper dbHelper = new DatabaseHelper(GeneralSettingActivity.this);
                        Map<String, Object> device = DeviceStore.loadDevice(dbHelper);
                        device.put("new_device", Boolean.valueOf(false));
                        // Only the cache entry is written here. The record stored through
                        // DeviceStore.saveDevice is left as it is.
                        dbHelper.put("KEY_CACHE_DEVICE", device);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("showBackButton", true);
                        // The screen is pushed before finish(), so this activity is gone from the
                        // back stack when the user returns from Step1Activity.
                        pushViewController(Step1Activity.class, bundle, true);
                        GeneralSettingActivity.this.finish();
                    }
                }
        );
        builder.setNegativeButton(
                LanguageUtil.translate("No"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No caches a reduced map holding only id, country_code, phone, pwd and
                        // name from the stored device, with new_device set to false. All other
                        // settings are left out of the cached copy.
                        DatabaseHelper dbHelper = new DatabaseHelper(GeneralSettingActivity.this);
                        Map<String, Object> device = DeviceStore.loadDevice(dbHelper);
                        Map<String, Object> cacheDevice = Maps.newHashMap();
                        cacheDevice.put("id", device.get("id"));
                        cacheDevice.put("country_code", device.get("country_code"));
                        cacheDevice.put("phone", device.get("phone"));
                        cacheDevice.put("pwd", device.get("pwd"));
                        cacheDevice.put("name", device.get("name"));
                        cacheDevice.put("new_device", Boolean.valueOf(false));
                        dbHelper.put("KEY_CACHE_DEVICE", cacheDevice);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("showBackButton", true);
                        pushViewController(Step1Activity.class, bundle, true);
                        GeneralSettingActivity.this.finish();
                    }
                }
        );
        // Centers the message text, which can only be done once show() has built the dialog views.
        AlertDialog alertDialog = builder.show();
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    // Sets the dialog's private mShowing flag so a button click can keep the dialog open.
    private void canCloseDialog(DialogInterface dialog, boolean canClose) {
        // Together with the button handlers, this gives the two-step confirm. false is set when
        // Confirm opens the prompt, and true is set on Yes just before dismiss() or when Cancel is
        // pressed.
        try {
            // The field is looked up only on the direct superclass of the dialog's runtime class.
            // If the class hierarchy is arranged differently, the lookup throws.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, canClose);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
