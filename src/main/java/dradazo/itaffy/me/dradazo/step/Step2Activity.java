/*
 * Password step of the setup flow. It shows one numeric password row, prefilled from the cached
 * device record, and on Next checks the length and writes the password back into that record
 * before moving to Step3Activity. The record is a JSON map stored under KEY_CACHE_DEVICE through
 * DatabaseHelper and is read with Gson. The page indicator has four pages, and page 1 is
 * highlighted as the current one. onCreate calls resetData, which builds the row and lays it out.
 */
package dradazo.itaffy.me.dradazo.step;

import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.util.Map;

public class Step2Activity extends BaseStepActivity {
    private EditText passwordText;
    private View passwordView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetData();
    }

    @Override
    public void onNextPageEvent() {
        // passwordText exists once onCreate has run, because resetData lays out the row through
        // getView.
        String password = passwordText.getText().toString();
        //密码需要为4位或6位
        if (password.length() == 0) {
            showInputAlert(LanguageUtil.translate("Please Input Device Password"));
        } else if (password.length() != 4 && password.length() != 6) {
            showInputAlert(LanguageUtil.translate("The password should be in 4 or 6 digits"));
        } else {
            DatabaseHelper db = new DatabaseHelper(this);
            String cacheStr = db.getString("KEY_CACHE_DEVICE");
            // Without a cached device record the screen stays on this step and shows no message.
            if (cacheStr != null) {
                Gson gson = new Gson();
                Map<String,Object> cacheDevice = gson.fromJson(cacheStr, Map.class);
                cacheDevice.put("pwd",password);
                db.put("KEY_CACHE_DEVICE",cacheDevice);
                pushViewController(Step3Activity.class,null,true);
            }

        }
    }

    @Override
    public void onPrePageEvent() {
        // Previous returns to the screen below this one in the flow.
        popViewController(true);
    }

    @Override
    public void onProgressEvent(float progress) {

    }

    @Override
    public void onPageContrlClickEvent(View v) {
        super.onPageContrlClickEvent(v);
    }

    @Override
    public View pageViewDS(int page) {
        View v = super.pageViewDS(page);
        LinearLayout layout = (LinearLayout)v.findViewById(R.id.step_pagecontrol_content);
        TextView stepTextView = (TextView)v.findViewById(R.id.step_pagecontrol_content_text);
        // Every page shows its 1-based number unless a case replaces it. Page 2 has no case, so it
        // keeps the default background and shows "3".
        stepTextView.setText(Integer.toString(page + 1));
        switch (page) {
            case 0: {
                layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_tips_sel));
                stepTextView.setText("");
                break;
            }
            case 1 : {
                layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_tips_hig));
                stepTextView.setTextColor(getResources().getColor(R.color.step_text_hig));
                break;
            }

            //完成
            case 3: {
                layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_tips2_nor));
                stepTextView.setText(LanguageUtil.translate("DONE"));
                break;
            }
        }
        return v;
    }

    @Override
    public int maxPagesDS() {
        return 4;
    }

    @Override
    public Map<String, String> viewTextDS() {
        // The keys name the texts for the previous and next buttons and for the tips line.
        Map<String,String> textItem = Maps.newHashMap();
        textItem.put("pre_but_text",LanguageUtil.translate("Step1"));
        textItem.put("next_but_text",LanguageUtil.translate("Step3"));
        textItem.put("step_tips_text",LanguageUtil.translate("Enter the password, the default one is 123456. For your safety, change it after the authorization"));
        return textItem;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public View getView(int i) {
        // The row view is inflated once and cached, and every index returns that same view; it is
        // null while datas is unset.
        View view = null;
        if (datas != null) {
            if(passwordView == null) {
                Map<String,Object> item = (Map<String, Object>)getItem(i);
                passwordView = LayoutInflater.from(this).inflate(R.layout.edittext_cell, null);
                passwordText = (EditText) passwordView.findViewById(R.id.cellEditText);
                passwordText.setHint((String)item.get("hint"));
                // This gives a numeric password keyboard, and the 6-character cap matches the
                // longest length that onNextPageEvent accepts.
                passwordText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                passwordText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                ImageView cellIcon = (ImageView)passwordView.findViewById(R.id.cellIcon);
                cellIcon.setImageDrawable(getResources().getDrawable(((Integer)item.get("icon")).intValue()));
            }
            view = passwordView;
        }
        return view;
    }

    public void resetData() {
        // Each call appends another row item to datas and creates the list first if needed.
        if (datas == null) {
            datas = Lists.newArrayList();
        }
        Map<String,Object> item = Maps.newHashMap();
        item.put("hint", LanguageUtil.translate("Password"));
        item.put("icon",R.drawable.icon_cell_phone);
        datas.add(item);
        // The layout must happen before the prefill below, because getView creates passwordText
        // during it.
        resetListViewLayout();

        DatabaseHelper db = new DatabaseHelper(this);
        String cacheStr = db.getString("KEY_CACHE_DEVICE");
        if (cacheStr != null) {
            Gson gson = new Gson();
            Map<String,Object> cacheDevice = gson.fromJson(cacheStr, Map.class);
            String pwd = (String) cacheDevice.get("pwd");
            // A stored password is restored with the cursor placed after its last character.
            if (pwd != null) {
                passwordText.setText(pwd);
                passwordText.setSelection(pwd.length());
            }
            String phone = (String)cacheDevice.get("phone");
            // A cached phone of "88888888" replaces any restored password with "123456" and moves
            // the cursor to position 6, because this check runs after the one above.
            if (phone.equals("88888888")) {
                passwordText.setText("123456");
                passwordText.setSelection(6);
            }
        }


    }
}
