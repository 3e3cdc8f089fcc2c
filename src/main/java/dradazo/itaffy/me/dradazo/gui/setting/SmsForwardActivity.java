/*
 * Sets the SMS forwarding phone number using one edit row prefilled from the stored device record.
 * On Save and then Yes, it sends a command made of "76", the number and "#", stores the number
 * under "sms_forward", and goes back a page. SimCardBalanceActivity extends it and reuses resetUI,
 * the keyboard layout listener and inputField. While MainBaseFragment.isSingle is set,
 * the layout listener turns single mode off when the keyboard appears and back on when it hides.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.fragment.MainBaseFragment;
import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

public class SmsForwardActivity extends BaseListActivity {

    /**
     * Root list view whose size changes are used to tell whether the soft keyboard is open.
     */
    public View activityRootView;
    /**
     * Edit field of the third row, looked up again on each resetData; subclasses read it too.
     */
    public EditText inputField;

    @Override
    public void resetUI() {
        // Clears the drawables so both buttons show text only.
        dbf.singleBut.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        dbf.nextBut.setVisibility(View.VISIBLE);
        dbf.nextBut.setText(LanguageUtil.translate("Save"));
        dbf.nextBut.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        ViewGroup.LayoutParams params = dbf.nextBut.getLayoutParams();
        // The 10dp right margin is set only for LinearLayout or RelativeLayout params; with any
        // other params type the button keeps its margins.
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) params;
            int px = AppUtils.dpToPx(this, 10.0F);
            lParams.setMargins(0, 0, px, 0);
            dbf.nextBut.setLayoutParams(lParams);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) params;
            int px = AppUtils.dpToPx(this, 10.0F);
            lParams.setMargins(0, 0, px, 0);
            dbf.nextBut.setLayoutParams(lParams);
        }
    }

    @Override
    public void onNextPageEvent() {
        // The number is read once, when Save is tapped; an empty field is accepted.
        final String phone = inputField.getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: phone "12345" gives "7612345#".
                String cmd = "76" + phone + "#";
                new CommandBuilder().setContext(SmsForwardActivity.this).setCommand(cmd)
                        .setDescription(LanguageUtil.translate("CMD Set SMS Forward")).send();
                // The number is stored locally right after the command is handed to
                // CommandBuilder, whatever its outcome.
                DatabaseHelper db = new DatabaseHelper(SmsForwardActivity.this);
                Map<String, Object> device = DeviceStore.loadDevice(db);
                device.put("sms_forward", phone);
                DeviceStore.saveDevice(db, device);
                onPrePageEvent();
            }

        });
        builder.setNegativeButton(LanguageUtil.translate("No"), null);
        TextView messageText = (TextView) builder.show().findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRootView = findViewById(R.id.list_root_view);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Height of the whole window's root minus the height of this list root.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 100) { // a large height difference means the soft keyboard is shown
                    if (MainBaseFragment.isSingle)
                        onSingleModelEvent(false);
                } else {
                    if (MainBaseFragment.isSingle)
                        onSingleModelEvent(true);
                }
            }
        });
    }

    @Override
    public void resetData() {
        // Rows are built only once, so the stored number is read only on the first call.
        if (datas == null) {
            datas = Lists.newArrayList();
            Map<String, Object> linedata1 = Maps.newHashMap();
            linedata1.put("view", R.layout.under_line);
            Map<String, Object> title1 = Maps.newHashMap();
            title1.put("text", LanguageUtil.translate("SMS Forward"));
            title1.put("view", R.layout.textview_center_cell);
            datas.add(title1);
            datas.add(linedata1);
            DatabaseHelper db = new DatabaseHelper(this);
            Map<String, Object> device = DeviceStore.loadDevice(db);
            Map<String, Object> numberItem = Maps.newHashMap();
            numberItem.put("view", R.layout.edittext_cell);
            numberItem.put("hint", LanguageUtil.translate("SMS Forward Number"));
            // The "input_type" key is applied by the base list when it builds the edit cell.
            numberItem.put("input_type", InputType.TYPE_CLASS_PHONE);
            if (device.get("sms_forward") != null) {
                // Prefills the saved number, or an empty string when none is stored.
                numberItem.put("text", device.get("sms_forward"));
            } else {
                numberItem.put("text", "");
            }
            datas.add(numberItem);
            datas.add(linedata1);
        }
        resetListViewLayout();
        // Child 2 is the edit row, after the title and the divider.
        View view1 = contentView.getChildAt(2);
        inputField = (EditText) view1.findViewById(R.id.cellEditText);
        String text = inputField.getText().toString();
        // Puts the cursor after any prefilled text.
        if (text != null && text.length() > 0) {
            inputField.setSelection(text.length());
        }
    }
}
