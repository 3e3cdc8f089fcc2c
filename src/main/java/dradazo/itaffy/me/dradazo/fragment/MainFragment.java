/*
 * Main control screen: it wires one shared click listener to the arm, home and disarm pad buttons
 * (plus their "hands" twins on dbf) and to four quick-access buttons, then fills their labels and
 * builds the row list shown in list mode. Clicks either send a command code through
 * sendCmdWithAlert, dial the stored device phone, or push a camera or switch list screen through
 * mainActivity. The listener must exist before resetUI attaches it, and resetUI must fill the
 * button fields before resetData sets their text. onSingleModelEvent switches between the list and
 * the control pad, and pageViewDS draws the page indicator.
 */
package dradazo.itaffy.me.dradazo.fragment;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.gui.RightSettingActivity;
import dradazo.itaffy.me.dradazo.gui.SettingActivity;
import dradazo.itaffy.me.dradazo.gui.TipsAlert;
import dradazo.itaffy.me.dradazo.gui.accessory.HDListIPCActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListIPCActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSwitchActivity;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

public class MainFragment extends MainBaseFragment {

    Button cameraBut;
    Button listenBut;
    Button powerBut;
    Button sosBut;

    View.OnClickListener viewClickHandler;

    /**
     * An empty Bundle is still attached so getArguments returns a non-null object for this
     * fragment.
     */
    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built before the base view setup runs, so viewClickHandler is already non-null if that
        // setup calls resetUI and attaches it to the buttons.
        setViewClickHandler();
        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }
    
    
    public void setViewClickHandler() {
        // One listener serves every button and dispatches by view id; each pad button and its
        // hands counterpart share a case, so both trigger the same action.
        viewClickHandler = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case  R.id.but_conl_arm:
                    case R.id.but_conl_arm_hands:
                        armClick();
                        break;
                    case R.id.but_conl_home:
                    case R.id.but_conl_home_hands:
                        homeClick();
                        break;
                    case R.id.but_conl_disarm:
                    case R.id.but_conl_disarm_hands:
                        disarmClick();
                        break;
                    case R.id.but_conl_sos:
                        sosClick();
                        break;
                    case R.id.but_conl_listen:
                        listenClick();
                        break;
                    case R.id.but_conl_camera:
                        cameraClick();
                        break;
                    case R.id.but_conl_power:
                        powerClick();
                        break;
                    default:
                        break;
                }
            }
        };
    }
    
    
    @Override
    public void resetUI() {
        //action bar
        dbf.nextBut.setText("");
        // Both action bar buttons lose their text and show only an icon: the next button on its
        // right side, the previous button on its left.
        dbf.nextBut.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.icon_nav_appsetting),null);
        dbf.preBut.setText("");
        dbf.preBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_cell_setting),null,null,null);
        //controlpad button
        ImageButton armBut = (ImageButton)rootView.findViewById(R.id.but_conl_arm);
        // The pad buttons are local and only get the listener; their hands twins on dbf get the
        // same listener so either control arms, home-arms or disarms.
        armBut.setOnClickListener(viewClickHandler);
        dbf.handsArmBut.setOnClickListener(viewClickHandler);
        ImageButton homeBut = (ImageButton)rootView.findViewById(R.id.but_conl_home);
        homeBut.setOnClickListener(viewClickHandler);
        dbf.handsHomeBut.setOnClickListener(viewClickHandler);
        ImageButton disarmBut = (ImageButton)rootView.findViewById(R.id.but_conl_disarm);
        disarmBut.setOnClickListener(viewClickHandler);
        dbf.handsDisarmBut.setOnClickListener(viewClickHandler);
        //quick access button
        sosBut = (Button)rootView.findViewById(R.id.but_conl_sos);
        // The quick-access buttons are kept in fields because resetData later sets their labels;
        // calling resetData before resetUI would find them null.
        sosBut.setOnClickListener(viewClickHandler);
        listenBut = (Button)rootView.findViewById(R.id.but_conl_listen);
        listenBut.setOnClickListener(viewClickHandler);
        cameraBut = (Button)rootView.findViewById(R.id.but_conl_camera);
        cameraBut.setOnClickListener(viewClickHandler);
        powerBut = (Button)rootView.findViewById(R.id.but_conl_power);
        powerBut.setOnClickListener(viewClickHandler);
    }
    
    @Override
    public void resetData() {
        //update ui text
        DatabaseHelper db = new DatabaseHelper(getActivity());
        // The stored device record supplies the name shown on the single-mode button; the other
        // labels are fixed keys passed through LanguageUtil.translate.
        Map<String,Object> userDevice =  DeviceStore.loadDevice(db);
        String deviceName = (String)userDevice.get("name");
        //controlpad
        dbf.singleBut.setText(LanguageUtil.translate(deviceName));
        dbf.handsArmBut.setText(LanguageUtil.translate("Arm"));
        dbf.handsHomeBut.setText(LanguageUtil.translate("Home Arm"));
        dbf.handsDisarmBut.setText(LanguageUtil.translate("Disarm"));
        //quick use
        sosBut.setText(LanguageUtil.translate("SOS"));
        listenBut.setText(LanguageUtil.translate("Monitor"));
        cameraBut.setText(LanguageUtil.translate("IP Camera"));
        powerBut.setText(LanguageUtil.translate("Smart Switch"));
        //update listview data
        if (datas == null) {
            // Reusing and clearing the existing list keeps the same list object across refreshes
            // instead of replacing it.
            datas = Lists.newArrayList();
        } else {
            datas.clear();
        }
        // Each row is a map whose "view" key picks its layout; the first map is the full-width
        // separator and lineCellLeft is the indented separator placed between rows of one section.
        Map<String,Object> data = Maps.newHashMap();
        data.put("view",R.layout.under_line);
        Map<String,Object> lineCellLeft = Maps.newHashMap();
        lineCellLeft.put("view",R.layout.left_margin_under_line);
        datas.add(data);
        data = Maps.newHashMap();
        data.put("view",R.layout.textview_cell);
        datas.add(data);
        // Index 0 is the full-width separator only because the list was just cleared; the same map
        // object is added again after each header and section, so the finished list holds 15
        // entries: separator, header, separator, SOS, indent, Monitor, separator, Plugin Control,
        // separator, IP Camera, indent, HD camera, indent, Smart Switch, separator.
        datas.add(this.datas.get(0));
        data = Maps.newHashMap();
        data.put("text",LanguageUtil.translate("SOS"));
        data.put("icon",R.drawable.icon_cell_sos);
        data.put("view",R.layout.normal_cell);
        // The "action" string matches the name of the sosClick method below; keep the two in step
        // when renaming either.
        data.put("action","sosClick");
        datas.add(data);
        datas.add(lineCellLeft);
        data = Maps.newHashMap();
        data.put("text",LanguageUtil.translate("Monitor"));
        data.put("icon",R.drawable.icon_cell_phone);
        data.put("view",R.layout.normal_cell);
        data.put("action","listenClick");
        datas.add(data);
        datas.add(this.datas.get(0));
        //plugin
        data = Maps.newHashMap();
        data.put("text",LanguageUtil.translate("Plugin Control"));
        data.put("view",R.layout.textview_cell);
        datas.add(data);
        datas.add(this.datas.get(0));
        data = Maps.newHashMap();
        data.put("text",LanguageUtil.translate("IP Camera"));
        data.put("icon",R.drawable.icon_cell_camera);
        data.put("view",R.layout.arrow_cell);
        data.put("action","mainListCameraClick");
        datas.add(data);
        datas.add(lineCellLeft);
        data = Maps.newHashMap();
        // The HD camera row takes its text from a string resource and then translates it, unlike
        // the other rows, which translate fixed keys.
        data.put("text",LanguageUtil.translate(getResources().getString(R.string.title_activity_xiaohei)));
        data.put("icon",R.drawable.icon_cell_camera);
        data.put("view",R.layout.arrow_cell);
        data.put("action","HDcameraClick");
        datas.add(data);
        datas.add(lineCellLeft);
        data = Maps.newHashMap();
        data.put("text",LanguageUtil.translate("Smart Switch"));
        data.put("icon",R.drawable.icon_cell_power);
        data.put("view",R.layout.arrow_cell);
        data.put("action","powerClick");
        datas.add(data);
        datas.add(this.datas.get(0));
        // Called only after every row is in place, so the list is laid out from the complete
        // 15-entry data.
        resetListViewLayout();
    }
    

    public void armClick() {
        // Each control sends its own code with a translated label: arm "801#", home arm "802#",
        // disarm "803#" and SOS "804#".
        sendCmdWithAlert("801#", LanguageUtil.translate("CMD ARM"));
    }

    public void homeClick() {
        sendCmdWithAlert("802#", LanguageUtil.translate("CMD Home ARM"));
    }

    public void disarmClick() {
      sendCmdWithAlert("803#", LanguageUtil.translate("CMD DISARM"));
    }

    public void sosClick() {
        //        send 804# sos
       sendCmdWithAlert("804#", LanguageUtil.translate("CMD SOS"));
    }

    public void listenClick() {
        // The number dialed is the country code followed by the phone, both read from the stored
        // device; for example, "44" and "12345" dial "4412345".
        DatabaseHelper db = new DatabaseHelper(getActivity());
        Map<String,Object> userDevice =  DeviceStore.loadDevice(db);
        String phoneNumber = (String)userDevice.get("phone");
        String countryCode = (String)userDevice.get("country_code");
        AppUtils.dial(mainActivity, countryCode + phoneNumber);
        //call phone
    }

    public void cameraClick() {

        // The quick button offers a two-item chooser: index 0 opens ListIPCActivity and index 1
        // opens HDListIPCActivity, while Cancel has no listener and only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(new String[]{LanguageUtil.translate(getResources().getString(R.string.hsl_camera)),
                LanguageUtil.translate(getResources().getString(R.string.title_activity_xiaohei))
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    mainActivity.pushViewController(ListIPCActivity.class, null, true);
                } else if (which == 1) {
                    mainActivity.pushViewController(HDListIPCActivity.class, null, true);
                }
            }
        });
        builder.setNegativeButton(LanguageUtil.translate("Cancel"), null);
        builder.show();
    }

    public void mainListCameraClick() {
        // The list rows call these direct versions, so they skip the chooser and open one camera
        // list each.
        mainActivity.pushViewController(ListIPCActivity.class, null, true);
    }

    public void HDcameraClick() {
        mainActivity.pushViewController(HDListIPCActivity.class, null, true);
    }

    public void powerClick() {
        mainActivity.pushViewController(ListSwitchActivity.class, null, true);
    }

    /*********************************************** override Function*******************************************************/

    @Override
    public View pageViewDS(int page){

        // Layout depends on the saved password's length: with exactly 6 characters there are three
        // indicators (info, selected home, setting), with padding on pages 1 and 2. Otherwise page
        // 0 is the selected home and page 1's content is hidden. Any other page returns the view
        // with no background set.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.icon_step_pagecontrol, null);
        LinearLayout layout = (LinearLayout)v.findViewById(R.id.step_pagecontrol_content);
        int padding = AppUtils.dpToPx(getActivity(), 10.0F);
        String pwd = AppUtils.getUserPassword(mainActivity);
        if (pwd.length() == 6) {
            switch (page) {
                case 0:
                    layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_info_nor));
                    break;
                case 1:
                    v.setPadding(padding,0,0,0);
                    layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_home_sel));
                    break;
                case 2:
                    v.setPadding(padding,0,0,0);
                    layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_setting_nor));
                    break;

            }
        }else {
            switch (page) {
                case 0:
                    v.setPadding(padding,0,0,0);
                    layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_home_sel));
                    break;
                case 1:
                    v.setPadding(padding,0,0,0);
                    layout.setVisibility(View.GONE);
                    break;

            }
        }
        return v;
    }

    @Override
    public void onPrePageEvent(){
        // The previous-page and next-page gestures open the two settings screens modally rather
        // than turning a page.
        mainActivity.presentViewController(SettingActivity.class, null, true);
    }

    @Override
    public void onNextPageEvent() {
       mainActivity.presentViewController(RightSettingActivity.class,null,true);
    }

    @Override
    public void onSingleModelEvent(boolean isSingle){
        // Single mode shows only the control pad; list mode shows the scroll list plus the hands
        // control row, so exactly one set of arm buttons is visible.
        super.onSingleModelEvent(isSingle);
        if (isSingle) {
            scrollView.setVisibility(View.GONE);
            controlView.setVisibility(View.VISIBLE);
            dbf.handsControl.setVisibility(View.GONE);
        }
        else {
            scrollView.setVisibility(View.VISIBLE);
            controlView.setVisibility(View.GONE);
            dbf.handsControl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEvent(EventMessage event) {
        super.onEvent(event);
        // The swipe tutorial shows once after a login success with the logged-in flag set; storing
        // KEY_TUTORIAL_SHOWN keeps later logins from showing it again.
        if (event.name.equals("EVENT_LOGIN_SUCCESS")) {
            if (DatabaseHelper.getBoolean(AppConstants.KEY_LOGGED_IN)) {
                if (!DatabaseHelper.getBoolean(AppConstants.KEY_TUTORIAL_SHOWN)) {
                    TipsAlert tips = new TipsAlert(getActivity());
                    tips.showTips(0, LanguageUtil.translate("Tutorial:swipe left or right"));
                    DatabaseHelper.putBoolean(AppConstants.KEY_TUTORIAL_SHOWN, true);
                }
            }
        }

    }
}
