/*
 * First setup step: the country code and phone number of the alarm host, kept in KEY_CACHE_DEVICE
 * for the next steps. The demo button takes the demo host 88888888. The back button shows when the
 * extra showBackButton is true, the demo button unless the extra showDemoButton is "noShow".
 */
package dradazo.itaffy.me.dradazo.step;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.util.Map;

public class Step1Activity extends BaseStepActivity {
    /**
     * Bound by resetData once the list is laid out; onNextPageEvent and the demo button read them,
     * so resetData must run first.
     */
    private EditText countryCodeText;
    private EditText phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back button stays only when the extra is true; with no display fragment the step is
        // skipped.
        if (displayFragment != null && !getIntent().getBooleanExtra("showBackButton", false)) {
            displayFragment.preBut.setVisibility(View.INVISIBLE);
        }
        // Builds the rows and binds the two fields before any button can be used.
        resetData();
    }

    @Override
    public void onNextPageEvent() {
        String phone = phoneText.getText().toString().trim();
        // An empty or all-space number only shows an alert; nothing is stored.
        if (phone.length() == 0) {
            showInputAlert(LanguageUtil.translate("Please Input Phone Number"));
            return;
        }
        DatabaseHelper db = new DatabaseHelper(this);
        // Updates the existing cache, so keys it already holds from an earlier pass are kept.
        Map<String, Object> cacheDevice = cachedDevice(db);
        cacheDevice.put("country_code", countryCodeText.getText().toString().trim());
        cacheDevice.put("phone", phone);
        // Stored before moving on; Step3Activity reads the same key.
        db.put("KEY_CACHE_DEVICE", cacheDevice);
        pushViewController(Step2Activity.class, null, true);
    }

    @Override
    public void onPrePageEvent() {
        popViewController(true);
    }

    private Map<String, Object> cachedDevice(DatabaseHelper db) {
        String cacheStr = db.getString("KEY_CACHE_DEVICE");
        // No stored cache, or a stored JSON null, gives an empty map.
        Map<String, Object> cacheDevice = cacheStr == null ? null : new Gson().fromJson(cacheStr, Map.class);
        return cacheDevice == null ? Maps.<String, Object>newHashMap() : cacheDevice;
    }

    @Override
    public View pageViewDS(int page) {
        View v = super.pageViewDS(page);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.step_pagecontrol_content);
        TextView stepTextView = (TextView) v.findViewById(R.id.step_pagecontrol_content_text);
        // Marks are numbered from 1 for pages 0..3.
        stepTextView.setText(Integer.toString(page + 1));
        // This is step 1 of the 4 marks; the last one reads "DONE".
        if (page == 0) {
            layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_tips_hig));
            stepTextView.setTextColor(getResources().getColor(R.color.step_text_hig));
        } else if (page == 3) {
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
        textItem.put("pre_but_text", LanguageUtil.translate("Back"));
        textItem.put("next_but_text", LanguageUtil.translate("Step2"));
        textItem.put("step_tips_text", LanguageUtil.translate("Enter the phone number of the alarm host"));
        return textItem;
    }

    @Override
    public View getView(int i) {
        // Rows are drawn by the shared list helper from each map's "view" and fields.
        return BaseListActivity.inflateRow(this, datas.get(i));
    }

    public void resetData() {
        Map<String, Object> cacheDevice = cachedDevice(new DatabaseHelper(this));
        datas = Lists.newArrayList();
        // Prefilled from the cache so returning to this step keeps what was typed; a missing key
        // gives null text.
        datas.add(editRow(R.drawable.icon_cell_country, "Country Code", cacheDevice.get("country_code")));
        datas.add(editRow(R.drawable.icon_cell_phone, "Phone Number", cacheDevice.get("phone")));
        resetListViewLayout();
        // The rows sit between lines: line, country code, line, phone, line.
        countryCodeText = (EditText) contentView.getChildAt(1).findViewById(R.id.cellEditText);
        // These child indices count the line rows; adding a row above shifts them.
        phoneText = (EditText) contentView.getChildAt(3).findViewById(R.id.cellEditText);

        // A missing extra shows the button too.
        if (!"noShow".equals(getIntent().getStringExtra("showDemoButton"))) {
            Button demoBut = new Button(this);
            demoBut.setText(LanguageUtil.translate("Demo"));
            demoBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fills only the phone and goes straight on, keeping whatever country code is
                    // in its field.
                    phoneText.setText("88888888");
                    onNextPageEvent();
                }
            });
            // Added after the list rows, so it sits below them and children 1 and 3 are unchanged.
            contentView.addView(demoBut);
        }
    }

    private Map<String, Object> editRow(int icon, String hint, Object text) {
        Map<String, Object> item = Maps.newHashMap();
        item.put("view", R.layout.edittext_cell);
        item.put("icon", icon);
        item.put("hint", LanguageUtil.translate(hint));
        item.put("text", text);
        item.put("input_type", InputType.TYPE_CLASS_PHONE);
        return item;
    }
}
