/*
 * Collects two phone-style inputs on a screen that reuses the SMS-forward list page and its Save
 * button. After the user taps Yes in a confirmation dialog, it sends both values as one "balance="
 * command with confirmation and goes back a page. resetData builds the rows only once but looks up
 * both edit fields by row position on every call, so onNextPageEvent always reads the current
 * views.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.util.CommandBuilder;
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

public class SimCardBalanceActivity extends SmsForwardActivity {

    /**
     * Balance checking code field; the inherited inputField holds the carrier service number.
     */
    public EditText codeField;

    @Override
    public void onNextPageEvent() {
        final String text1 = inputField.getText().toString();
        final String text2 = codeField.getText().toString();
        // Both fields must be non-empty, otherwise nothing happens and no dialog is shown.
        if (text1.length() > 0 && text2.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(LanguageUtil.translate("Send commands"));
            builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Example: inputs "1234" and "*100#" produce "balance=1234,*100#".
                    String cmd = "balance=" + text1 + "," + text2;
                    new CommandBuilder()
                            .setContext(SimCardBalanceActivity.this)
                            .setCommand(cmd)
                            .setDescription(LanguageUtil.translate("CMD SIM Balance")).send();
                    onPrePageEvent();
                }
            });
            builder.setNegativeButton(LanguageUtil.translate("No"), null);
            // show() must come before findViewById, because the message view exists only once the
            // dialog has been built and shown.
            TextView messageText = (TextView) builder.show().findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void resetData() {
        // The same linedata1 map serves as every divider row, so changing it changes all dividers.
        if (datas == null) {
            datas = Lists.newArrayList();
            Map<String, Object> linedata1 = Maps.newHashMap();
            linedata1.put("view", R.layout.under_line);
            Map<String, Object> title1 = Maps.newHashMap();
            title1.put("text", LanguageUtil.translate("Sim Card Balance"));
            title1.put("view", R.layout.textview_center_cell);
            datas.add(title1);
            datas.add(linedata1);
            Map<String, Object> numberItem = Maps.newHashMap();
            numberItem.put("view", R.layout.edittext_cell);
            numberItem.put("hint", LanguageUtil.translate("Carrier Service Number"));
            datas.add(numberItem);
            datas.add(linedata1);
            Map<String, Object> codeItem = Maps.newHashMap();
            codeItem.put("view", R.layout.edittext_cell);
            codeItem.put("hint", LanguageUtil.translate("Balance Checking Code"));
            datas.add(codeItem);
            datas.add(linedata1);
        }
        resetListViewLayout();
        // Child indices follow the row order: 0 title, 1 divider, 2 first edit cell, 3 divider, 4
        // second edit cell. Adding or reordering rows means updating these indices. No
        // "input_type" key is put in the rows, so the phone input type is set here.
        View view1 = contentView.getChildAt(2);
        inputField = (EditText) view1.findViewById(R.id.cellEditText);
        inputField.setInputType(InputType.TYPE_CLASS_PHONE);
        view1 = contentView.getChildAt(4);
        codeField = (EditText) view1.findViewById(R.id.cellEditText);
        codeField.setInputType(InputType.TYPE_CLASS_PHONE);
    }
}
