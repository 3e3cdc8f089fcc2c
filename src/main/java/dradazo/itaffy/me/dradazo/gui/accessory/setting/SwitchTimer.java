/*
 * Lists four timer groups for a switch accessory and opens the editor for the one tapped.
 * resetData builds the row maps in datas, and getView turns each map into an inflated cell.
 * onItemClick forwards the incoming intent extras, plus the chosen group, to SwitchTimerSetting.
 * The first resetData call must run before any click, because that call is what captures the
 * extras Bundle.
 */
package dradazo.itaffy.me.dradazo.gui.accessory.setting;

import dradazo.itaffy.me.dradazo.gui.accessory.ListAccessoryActivity;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;

import java.util.Map;

public class SwitchTimer extends ListAccessoryActivity {

    /**
     * Labels for the four groups; a row's index selects its label here, and the same label becomes
     * the title of the next screen.
     */
    private String[] itemNames = new String[]{
            LanguageUtil.translate("Timer Group") + " 1",
            LanguageUtil.translate("Timer Group") + " 2",
            LanguageUtil.translate("Timer Group") + " 3",
            LanguageUtil.translate("Timer Group") + " 4"};

    private Bundle bundle;

    /**
     * resetData can run more than once, so the header setup and the capture of extras happen only
     * on the first call.
     */
    private boolean isInit = true;

    /**
     * 更新表單
     */

    @Override
    public void resetData() {
        super.resetData();

        if (isInit) {

            dbf.singleBut.setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getDrawable(R.drawable.but_nav_singlemode_nor),
                    null, null, null);
            dbf.singleBut.setText(LanguageUtil.translate("Follow Timer"));
            dbf.nextBut.setVisibility(View.GONE);

            bundle = getIntent().getExtras();

            isInit = false;
        }

        // Each row is a map: "view" holds the layout id to inflate, "text" holds the label, and
        // "index" marks a tappable group row.
        Map<String, Object> lineItem = Maps.newHashMap();
        lineItem.put("view", R.layout.under_line);

        Map<String, Object> leftMarginLineItem = Maps.newHashMap();
        leftMarginLineItem.put("view", R.layout.left_margin_under_line);

        Map<String, Object> blankItem = Maps.newHashMap();
        blankItem.put("view", R.layout.textview_cell);

        // The layout is a blank spacer, a full-width line, the four groups separated by indented
        // lines, then a closing full-width line.
        datas.add(blankItem);
        datas.add(lineItem);


        Map<String, Object> timerOneItem = Maps.newHashMap();
        timerOneItem.put("text", itemNames[0]);
        timerOneItem.put("view", R.layout.arrow_cell);
        timerOneItem.put("index", 0);
        datas.add(timerOneItem);

        datas.add(leftMarginLineItem);

        Map<String, Object> timerTwoItem = Maps.newHashMap();
        timerTwoItem.put("text", itemNames[1]);
        timerTwoItem.put("view", R.layout.arrow_cell);
        timerTwoItem.put("index", 1);
        datas.add(timerTwoItem);

        datas.add(leftMarginLineItem);

        Map<String, Object> timerThreeItem = Maps.newHashMap();
        timerThreeItem.put("text", itemNames[2]);
        timerThreeItem.put("view", R.layout.arrow_cell);
        timerThreeItem.put("index", 2);
        datas.add(timerThreeItem);

        datas.add(leftMarginLineItem);

        Map<String, Object> timerFourItem = Maps.newHashMap();
        timerFourItem.put("text", itemNames[3]);
        timerFourItem.put("view", R.layout.arrow_cell);
        timerFourItem.put("index", 3);
        datas.add(timerFourItem);

        datas.add(lineItem);

        resetListViewLayout();

    }

    @Override
    public View getView(int position) {

        View v = null;

        if (datas == null)
            return v;

        Map<String, Object> item = (Map<String, Object>) getItem(position);
        LayoutInflater inflater = LayoutInflater.from(this);

        try {
            // A row whose "view" is missing or cannot be inflated yields a null view.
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
                    // Rows with no "text", such as the blank spacer, keep at least 10dp of height
                    // instead of collapsing.
                    ViewGroup vg = (ViewGroup) v;
                    vg.setMinimumHeight(AppUtils.dpToPx(this, 10.0F));
                }
            }
        } catch (Exception e) {
        }


        return v;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> item = (Map<String, Object>) getItem(position);

        // Only group rows carry "index", so taps on spacer and line rows do nothing.
        if (item.containsKey("index")) {

            int index = (Integer) item.get("index");
            // Groups are sent 1-based, so row index 0 becomes 1, and SwitchTimerSetting subtracts
            // 1 to pick its entry in the stored timer list. The extras Bundle is changed in place,
            // so its accessory_din_id and accessory_name keys also reach the next screen.
            bundle.putInt("index", index + 1);
            bundle.putString("title", itemNames[index]);

            pushViewController(SwitchTimerSetting.class, bundle, true);

        }

    }

    @Override
    public void onItemLongClick(int position) {

    }


}
