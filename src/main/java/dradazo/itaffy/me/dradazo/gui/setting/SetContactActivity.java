/*
 * Edits emergency contact number "index" (0..5, from ManageFragment.setContact and CheckFragment's
 * add-contact prompt): its phone number and three SMS switches (alarm, arm/disarm, remote). It
 * reuses the SMS-forward page (Save button, keyboard listener, inputField). On Save and then Yes it
 * sends the contact to the host and stores it in the device's "emergency_contacts" list.
 * No caller shows the contact command, so it follows the arming timer's form (prefix, slot, value,
 * "#"): "4" + (index + 1) + phone + "*" + the three switches as 1/0 + "#", for example contact 1
 * "12345" with only the alarm SMS on gives "4112345*100#"; an empty number clears the slot with
 * "4" + (index + 1) + "#", as an arming slot switched off does.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

public class SetContactActivity extends SmsForwardActivity {

    /**
     * Stored keys of the three switches, in row and command order.
     */
    public static final String[] SMS_KEYS = {"emergency_contacts_sms", "emergency_contacts_arm_sms", "emergency_contacts_remote_sms"};

    /**
     * Slot in emergency_contacts, 0..5.
     */
    private int index;
    /**
     * Edited copy of the contact; only Save writes it back.
     */
    private Map<String, Object> contact;

    @Override
    public void resetData() {
        if (datas == null) {
            index = getIntent().getIntExtra("index", 0);
            contact = getContacts(DeviceStore.loadDevice(new DatabaseHelper(this))).get(index);
            dbf.singleBut.setText(LanguageUtil.translate("Emergency Contacts"));

            datas = Lists.newArrayList();
            Map<String, Object> line = Maps.newHashMap();
            line.put("view", R.layout.under_line);
            Map<String, Object> leftLine = Maps.newHashMap();
            leftLine.put("view", R.layout.left_margin_under_line);
            Map<String, Object> blank = Maps.newHashMap();
            blank.put("view", R.layout.textview_cell);

            Map<String, Object> title = Maps.newHashMap();
            title.put("text", LanguageUtil.translate("Edit Phone") + "(" + (index + 1) + ")");
            title.put("view", R.layout.textview_center_cell);
            datas.add(title);
            datas.add(line);
            // Child 2 is the number field, looked up after the layout below.
            Map<String, Object> phone = Maps.newHashMap();
            phone.put("view", R.layout.edittext_cell);
            phone.put("hint", LanguageUtil.translate("Phone Number"));
            phone.put("input_type", InputType.TYPE_CLASS_PHONE);
            phone.put("text", contact.get("emergency_contacts_phone") == null ? "" : contact.get("emergency_contacts_phone"));
            datas.add(phone);
            datas.add(line);
            datas.add(blank);
            datas.add(line);

            String[] titles = {"Alarm SMS", "Arm/Disarm SMS", "Remote Control SMS"};
            for (int i = 0; i < SMS_KEYS.length; i++) {
                Map<String, Object> item = Maps.newHashMap();
                item.put("text", LanguageUtil.translate(titles[i]));
                item.put("view", R.layout.switch_cell);
                item.put("switch_on", Boolean.TRUE.equals(contact.get(SMS_KEYS[i])));
                item.put("mapkey", SMS_KEYS[i]);
                datas.add(item);
                datas.add(i == SMS_KEYS.length - 1 ? line : leftLine);
            }
            datas.add(blank);
        }
        resetListViewLayout();
        inputField = (EditText) contentView.getChildAt(2).findViewById(R.id.cellEditText);
        inputField.setSelection(inputField.getText().length());
    }

    @Override
    public void switchOnClick(View view, int position) {
        // Only the edited copy changes; nothing is sent before Save.
        contact.put((String) datas.get(position).get("mapkey"), ((ToggleButton) view).isChecked());
    }

    @Override
    public void onNextPageEvent() {
        final String phone = inputField.getText().toString().trim();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String cmd = "4" + (index + 1);
                if (phone.length() > 0) {
                    cmd += phone + "*";
                    for (String key : SMS_KEYS) {
                        cmd += Boolean.TRUE.equals(contact.get(key)) ? "1" : "0";
                    }
                }
                cmd += "#";
                new CommandBuilder().setContext(SetContactActivity.this).setCommand(cmd)
                        .setDescription(LanguageUtil.translate("CMD Set Emergency Contacts")).send();

                // A cleared number is removed, so ManageFragment shows "Edit Phone(n)" again.
                if (phone.length() > 0) {
                    contact.put("emergency_contacts_phone", phone);
                } else {
                    contact.remove("emergency_contacts_phone");
                }
                DatabaseHelper db = new DatabaseHelper(SetContactActivity.this);
                Map<String, Object> device = DeviceStore.loadDevice(db);
                ArrayList<Map<String, Object>> contacts = getContacts(device);
                contacts.set(index, contact);
                device.put("emergency_contacts", contacts);
                DeviceStore.saveDevice(db, device);
                onPrePageEvent();
            }
        });
        builder.setNegativeButton(LanguageUtil.translate("No"), null);
        TextView messageText = (TextView) builder.show().findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * The device's six contacts, with the defaults ManageFragment.resetData writes when the list is
     * missing (CheckFragment can open this page before that page has been built).
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Map<String, Object>> getContacts(Map<String, Object> device) {
        ArrayList<Map<String, Object>> contacts = (ArrayList<Map<String, Object>>) device.get("emergency_contacts");
        if (contacts == null) {
            contacts = Lists.newArrayList();
        }
        while (contacts.size() < 6) {
            Map<String, Object> map = Maps.newHashMap();
            for (String key : SMS_KEYS) {
                map.put(key, false);
            }
            contacts.add(map);
        }
        return contacts;
    }
}
