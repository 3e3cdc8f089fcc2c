/*
 * Last setup step: shows the alarm host's number; DONE stores the cached device (KEY_CACHE_DEVICE)
 * as the current device, posts EVENT_INIT_FINISH so every step screen closes, and opens the main
 * screen afresh.
 */
package dradazo.itaffy.me.dradazo.step;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.gui.MainActivity;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.util.Map;
import java.util.UUID;

public class Step3Activity extends BaseStepActivity {
    /**
     * Parsed copy of KEY_CACHE_DEVICE; resetData sets it and DONE saves it.
     */
    private Map<String, Object> cacheDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetData();
    }

    @Override
    public void onNextPageEvent() {
        // A device set up for the first time gets its id here.
        if (cacheDevice.get("id") == null) {
            // A random UUID; an id already in the cache is kept, so saving again reuses it.
            cacheDevice.put("id", UUID.randomUUID().toString());
        }
        DatabaseHelper db = new DatabaseHelper(this);
        DeviceStore.saveDevice(db, cacheDevice);
        // Marks the saved device as the current one.
        db.put(DeviceStore.KEY_CURRENT_ID, cacheDevice.get("id"));
        // Posted before the main screen starts, so step screens listening for it can close.
        EventBus.getDefault().post(new EventMessage("EVENT_INIT_FINISH", null));
        // With CLEAR_TOP, a MainActivity already in the task has the activities above it finished
        // and comes to the front.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void onPrePageEvent() {
        popViewController(true);
    }

    @Override
    public View pageViewDS(int page) {
        View v = super.pageViewDS(page);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.step_pagecontrol_content);
        TextView stepTextView = (TextView) v.findViewById(R.id.step_pagecontrol_content_text);
        stepTextView.setText(Integer.toString(page + 1));
        // Steps 1 and 2 are done, this is step 3, and the last mark reads "DONE".
        if (page < 2) {
            layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_tips_sel));
            // Finished steps show their mark without a number.
            stepTextView.setText("");
        } else if (page == 2) {
            layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_tips_hig));
            stepTextView.setTextColor(getResources().getColor(R.color.step_text_hig));
        } else {
            layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_tips2_nor));
            stepTextView.setText(LanguageUtil.translate("DONE"));
        }
        return v;
    }

    @Override
    public int maxPagesDS() {
        return 4;
    }

    @Override
    public Map<String, String> viewTextDS() {
        Map<String, String> textItem = Maps.newHashMap();
        textItem.put("pre_but_text", LanguageUtil.translate("Step2"));
        textItem.put("next_but_text", LanguageUtil.translate("DONE"));
        textItem.put("step_tips_text", LanguageUtil.translate("Tap DONE to control this alarm host"));
        return textItem;
    }

    @Override
    public View getView(int i) {
        return BaseListActivity.inflateRow(this, datas.get(i));
    }

    public void resetData() {
        // Reads the cache Step1Activity stored.
        cacheDevice = new Gson().fromJson(new DatabaseHelper(this).getString("KEY_CACHE_DEVICE"), Map.class);
        Map<String, Object> item = Maps.newHashMap();
        item.put("view", R.layout.textview_center_cell);
        // A country code 86 and phone 12345678 show as "86 12345678".
        item.put("text", cacheDevice.get("country_code") + " " + cacheDevice.get("phone"));
        datas = Lists.newArrayList();
        datas.add(item);
        resetListViewLayout();
    }
}
