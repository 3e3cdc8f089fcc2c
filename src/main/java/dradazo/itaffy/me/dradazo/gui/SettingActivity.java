/*
 * Builds the system-settings list and handles its actions: opening device management, opening the
 * operation-password screen, and an SMS receipt switch that sends a device command after
 * confirmation. Rows are maps as in RightSettingActivity, with "action" naming a no-argument
 * method and switch rows carrying "switch_on" and "switch_action". When a switch is toggled,
 * switchOnClick asks for confirmation and then reflectively calls the method named by
 * switch_action with the new checked state. smsReceipt sends 840# or 841# and stores the flag in
 * the device record, which is read and written through DeviceStore and DatabaseHelper. initDevice
 * writes a cached device entry and restarts setup at Step1Activity.
 */
package dradazo.itaffy.me.dradazo.gui;

import dradazo.itaffy.me.dradazo.gui.setting.ChangeLocalPasswordActivity;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Map;

public class SettingActivity extends BaseListActivity {
    @Override
    public void onPrePageEvent() {
        dismissViewController(true);
    }

    @Override
    public void resetData() {
        // Reuses the list when it already exists, so a rebuild replaces the rows instead of
        // appending to them.
        if (datas == null) {
            datas = Lists.newArrayList();
        } else {
            datas.clear();
        }

        Map<String, Object> item;
        Map<String, Object> itemLine = Maps.newHashMap();
        itemLine.put("view", R.layout.under_line);

        item = Maps.newHashMap();
        item.put("view", R.layout.left_margin_under_line);
        Map<String, Object> itemUnderline = item;

        //系统设置
        {
            item = Maps.newHashMap();
            item.put("text", LanguageUtil.translate("System Settings"));
            item.put("view", R.layout.textview_cell);
            datas.add(item);

            datas.add(itemLine); // 分隔线
        }

        //管理设备
        {
            item = Maps.newHashMap();
            item.put("text", LanguageUtil.translate("Device Manage"));
            item.put("view", R.layout.arrow_cell);
            item.put("action", "manageDevice");
            datas.add(item);

            datas.add(itemUnderline); // 分隔线
        }
        //SMS Receipt
        {
            item = Maps.newHashMap();
            item.put("text", LanguageUtil.translate("SMS Receipt"));
            item.put("view", R.layout.switch_cell);
            // The switch's initial state comes from the stored device record and defaults to on
            // when no value was ever saved.
            item.put("switch_on", getSMSReceipt());
            // Must match the name of a method declared in this class that takes one boolean,
            // because switchOnClick finds it with getDeclaredMethod.
            item.put("switch_action", "smsReceipt");
            datas.add(item);

            datas.add(itemUnderline); // 分隔线
        }
        //modify the password of operation
        {
            item = Maps.newHashMap();
            item.put("text", LanguageUtil.translate("Modify operation password"));
            item.put("view", R.layout.arrow_cell);
            item.put("action", "modifyPWD");
            datas.add(item);

            datas.add(itemLine); // 分隔线
        }
        //空白
        {
            item = Maps.newHashMap();
            item.put("view", R.layout.textview_cell);
            datas.add(item);
        }

        resetListViewLayout();
    }
    @Override
    public void switchOnClick(final View tg, final int position) {
        // By the time this runs the toggle already shows its new state; the dialog decides whether
        // to keep it or flip it back.
        super.switchOnClick(tg,position);
        final ToggleButton tgg = (ToggleButton) tg;
        AlertDialog.Builder customizeDialog =
            new AlertDialog.Builder(SettingActivity.this);
        customizeDialog.setMessage(LanguageUtil.translate("Send commands"));
        customizeDialog.setPositiveButton(LanguageUtil.translate("Yes"),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Map<String, Object> itemData = datas.get(position);
                    String switchAction = (String)itemData.get("switch_action");
                    if (switchAction != null) {
                        try {
                            // getDeclaredMethod only sees methods declared directly on the runtime
                            // class, so a switch_action method inherited from a superclass would
                            // not be found and would only be logged.
                            Method m = SettingActivity.this.getClass().getDeclaredMethod(switchAction,boolean.class);

                            try {
                               // Passes the toggle's current state, so switching SMS receipt on
                               // calls smsReceipt(true); any failure is logged and the toggle
                               // keeps its new state.
                               m.invoke(SettingActivity.this,tgg.isChecked());

                            } catch (Exception e) {
                                Log.d("123", e.toString());

                            }
                        } catch (NoSuchMethodException e) {
                            Log.d("123", "NoSuchMethodException");

                        }
                    }
                }
            });
        customizeDialog.setNegativeButton(LanguageUtil
                .translate("No"),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Declining restores the state the switch had before the tap.
                    tgg.setChecked(!tgg.isChecked());
                }
            });
        final AlertDialog dialog = customizeDialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent arg2) {
                // The back key dismisses the dialog and reverts the switch the same way as No;
                // returning true for every key means no key reaches the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    tgg.setChecked(!tgg.isChecked());
                }
                return true;
            }
        });
        // Touching outside is disabled because that would close the dialog without reverting the
        // switch.
        dialog.setCanceledOnTouchOutside(false);
        // The message view is looked up after show(), once the dialog's views exist, so its text
        // can be centered.
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }
    public void manageDevice() {
        // This screen is finished after pushing, so backing out of device management does not
        // return here.
        pushViewController(DeviceManageActivity.class, null, true);
        this.finish();
    }

    public void initDevice() {
        AlertDialog.Builder customizeDialog =
            new AlertDialog.Builder(SettingActivity.this);
        customizeDialog.setMessage(LanguageUtil.translate("Save Configuration?"));
        customizeDialog.setPositiveButton(LanguageUtil.translate("Yes"),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DatabaseHelper db = new DatabaseHelper(SettingActivity.this);
                    // Yes keeps the whole stored device record, marks it as not new, and caches it
                    // under KEY_CACHE_DEVICE before restarting setup.
                    Map<String, Object> device = DeviceStore.loadDevice(db);
                    device.put("new_device", false);
                    db.put("KEY_CACHE_DEVICE", device);

                    // Both branches open Step1Activity with a back button and the demo button
                    // hidden, then finish this screen.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showBackButton", true);
                    bundle.putString("showDemoButton", "noShow");
                    pushViewController(Step1Activity.class, bundle, true);
                    SettingActivity.this.finish();
                }
            });
        customizeDialog.setNegativeButton(LanguageUtil
                .translate("No"),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DatabaseHelper db = new DatabaseHelper(SettingActivity.this);
                    Map<String, Object> device = DeviceStore.loadDevice(db);
                    // No caches only the id, country_code, phone, pwd and name fields with
                    // new_device false, so other stored settings such as sms_receipt are left out
                    // of the cached entry.
                    Map<String, Object> cacheDevice = Maps.newHashMap();
                    cacheDevice.put("id", device.get("id"));
                    cacheDevice.put("country_code", device.get("country_code"));
                    cacheDevice.put("phone", device.get("phone"));
                    cacheDevice.put("pwd", device.get("pwd"));
                    cacheDevice.put("name", device.get("name"));
                    cacheDevice.put("new_device", false);
                    db.put("KEY_CACHE_DEVICE", cacheDevice);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showBackButton", true);
                    bundle.putString("showDemoButton", "noShow");
                    pushViewController(Step1Activity.class, bundle, true);
                    SettingActivity.this.finish();
                }
            });
        final AlertDialog dialog = customizeDialog.show();

        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }
    public void smsReceipt(boolean isChecked) {
        String cmd = "";
        // 840# is sent when the switch is checked and 841# when it is unchecked.
        if(isChecked){
            cmd += "840#";
        }else{
            cmd += "841#";
        }
        Log.i("123","cmd = "+cmd);
        // The command waits for a device response; the local flag is saved right after send()
        // returns.
        new CommandBuilder()
            .setContext(this)
            .setCommand(cmd)
            .setWaitResponse(true)
            .setDescription(LanguageUtil.translate("CMD SMS Receipt"))
            .send();
        this.setSMSReceipt(isChecked);

    }
    public void modifyPWD(){
        pushViewController(ChangeLocalPasswordActivity.class, null, true);
    }
    public boolean getSMSReceipt() {
        DatabaseHelper db = new DatabaseHelper(SettingActivity.this);
        Map<String, Object> device = DeviceStore.loadDevice(db);
        boolean isSMSReceipt =true;
        // A missing key means on; a stored value must be a Boolean or the cast throws.
        if(device.containsKey("sms_receipt") ){
            isSMSReceipt =(Boolean)device.get("sms_receipt");
        }
        return isSMSReceipt ;

    }
    public void setSMSReceipt(boolean isSMSReceipt) {
        DatabaseHelper db = new DatabaseHelper(SettingActivity.this);
        // Loads the full record and changes one key, so the other stored fields are written back
        // unchanged.
        Map<String, Object> device = DeviceStore.loadDevice(db);
        device.put("sms_receipt", isSMSReceipt);
        DeviceStore.saveDevice(db, device);
    }
}
