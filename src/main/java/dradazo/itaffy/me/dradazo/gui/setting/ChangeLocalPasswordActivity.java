/*
 * Changes only the password stored in the app; nothing is sent to the device. One numeric password
 * field must be 4 or 6 characters long. If it is, the value is saved under pwd, an EVENT_RE_INIT
 * message is posted and the page is closed. resetData builds the title and field rows once, then
 * binds the inherited inputField to the field at child position 2 and limits it to 6 characters.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.text.InputFilter;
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
 * 修改本地操作密码
 */
public class ChangeLocalPasswordActivity extends SmsForwardActivity{

    @Override
    public void onNextPageEvent() {
        final String text1 = inputField.getText().toString();

        // An empty field is checked first so it gets its own prompt. The length rule below would
        // reject it anyway.
        if (text1.length() == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(LanguageUtil.translate("Please Input Device Password"));
            builder.setNegativeButton(LanguageUtil.translate("OK"), null);
            AlertDialog dialog = builder.show();
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
        else if (text1.length() != 4 && text1.length() != 6) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(LanguageUtil.translate("The password should be in 4 or 6 digits"));
            builder.setNegativeButton(LanguageUtil.translate("OK"), null);
            AlertDialog dialog = builder.show();
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
        else {

            DatabaseHelper db = new DatabaseHelper(this);
            Map<String, Object> device = DeviceStore.loadDevice(db);
            device.put("pwd", text1);
            DeviceStore.saveDevice(db, device);

            // Posted only after the save, so the message follows the new pwd value being written.
            de.greenrobot.event.EventBus.getDefault().post(new EventMessage("EVENT_RE_INIT", null));

            popViewController(true);
        }
    }

    @Override
    public void resetData() {

        // Rows are built once. Later calls only rebuild the layout and re-bind the field.
        if (datas == null) {
            datas = Lists.newArrayList();

            Map<String, Object> lineItem = Maps.newHashMap();
            lineItem.put("view", R.layout.under_line);

            Map<String, Object> textItem = Maps.newHashMap();
            textItem.put("text", LanguageUtil.translate("Modify operation password"));
            textItem.put("view", R.layout.textview_center_cell);

            datas.add(textItem);

            datas.add(lineItem);

            Map<String, Object> item1 = Maps.newHashMap();
            item1.put("view", R.layout.edittext_cell);
            item1.put("hint", LanguageUtil.translate("New Password"));

            datas.add(item1);
            datas.add(lineItem);
        }

        resetListViewLayout();

        // 设为密码格式
        View v = contentView.getChildAt(2);
        // Child 2 is the only edit row: title, separator, field, separator.
        inputField = (EditText)v.findViewById(R.id.cellEditText);
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Input is capped at 6 characters, so longer entries cannot be typed.
        inputField.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(6)});
    }

}
