/*
 * Changes the user password on the device. Two password fields are read, and the page checks that
 * the first is 4 characters long and that both match. After the user confirms, it sends "61" +
 * password + "#" and stores the value as user_pwd. resetData builds the rows once and binds the
 * inherited inputField and this class's retypeField to child positions 2 and 4. Unlike the admin
 * page, it writes only user_pwd and leaves pwd untouched.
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

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 修改用户密码
 */
public class ChangeUserPasswordActivity extends SmsForwardActivity{

    /**
     * Holds the retyped password. It is compared with the inherited inputField.
     */
    public EditText retypeField;

    @Override
    public void onNextPageEvent() {
        final String text1 = inputField.getText().toString();
        String text2 = retypeField.getText().toString();

        // Only the length is checked here. The numeric input type set in resetData is what limits
        // the keyboard to digits.
        if (text1.length() != 4) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(LanguageUtil.translate("The password of User should be in 4 digits"));
            builder.setNegativeButton(LanguageUtil.translate("OK"), null);
            AlertDialog dialog = builder.show();
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
        else if (!text1.equals(text2)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(LanguageUtil.translate("The two passwords you entered did not match"));
            builder.setNegativeButton(LanguageUtil.translate("OK"), null);
            AlertDialog dialog = builder.show();
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(LanguageUtil.translate("Send commands"));
            builder.setPositiveButton(LanguageUtil.translate("Yes"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Worked example: "1234" produces the command "611234#".
                            String cmd = "61" + text1 + "#";

                            new CommandBuilder().setContext(ChangeUserPasswordActivity.this).setCommand(cmd).setDescription(LanguageUtil.translate("CMD Change User Password")).send();

                            DatabaseHelper db = new DatabaseHelper(ChangeUserPasswordActivity.this);
                            Map<String, Object> device = DeviceStore.loadDevice(db);
                            // Only user_pwd is updated. The stored pwd keeps its value.
                            device.put("user_pwd", text1);
                            DeviceStore.saveDevice(db, device);

                            // Leaves the page only after the send and the save. On "No" the page
                            // stays open.
                            onPrePageEvent();
                        }
                    });
            builder.setNegativeButton(LanguageUtil.translate("No"), null);
            AlertDialog dialog = builder.show();
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void resetData() {
        // Rows are built once. Later calls reuse datas and only re-bind the fields.
        if (datas == null) {
            datas = Lists.newArrayList();

            Map<String, Object> lineItem = Maps.newHashMap();
            lineItem.put("view", R.layout.under_line);

            Map<String, Object> textItem = Maps.newHashMap();
            textItem.put("text", LanguageUtil.translate("Change User Password"));
            textItem.put("view", R.layout.textview_center_cell);

            datas.add(textItem);

            datas.add(lineItem);

            Map<String, Object> item1 = Maps.newHashMap();
            item1.put("view", R.layout.edittext_cell);
            item1.put("hint", LanguageUtil.translate("New Password"));

            datas.add(item1);

            datas.add(lineItem);

            Map<String, Object> item2 = Maps.newHashMap();
            item2.put("view", R.layout.edittext_cell);
            item2.put("hint", LanguageUtil.translate("Retype Password"));

            datas.add(item2);

            datas.add(lineItem);
        }

        // The layout must exist before the lookups that follow. Child 2 is "New Password" and
        // child 4 is "Retype Password".
        resetListViewLayout();

        // 设为密码格式
        View v = contentView.getChildAt(2);
        inputField = (EditText)v.findViewById(R.id.cellEditText);
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        v = contentView.getChildAt(4);
        retypeField = (EditText)v.findViewById(R.id.cellEditText);
        retypeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }
}
