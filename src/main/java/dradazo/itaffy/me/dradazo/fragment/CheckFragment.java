/*
 * Builds the device-check page of the main pager. resetData fills the inherited datas list with
 * row maps: "view" picks a layout and "action" matches one of the check methods below. Each check
 * method either sends a fixed command through CommandBuilder or opens a picker dialog to choose
 * one. The picker dialogs use reflection to stay open until a Yes/No confirmation is answered. The
 * next button opens the scanner, and the result comes back in onEvent as EVENT_SCAN_SUCCESS, where
 * the scanned id is decrypted and turned into a per-accessory command. onEvent also shows one-time
 * tutorial tips and prompts, gated by stored flags.
 */
package dradazo.itaffy.me.dradazo.fragment;

import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.gui.TipsAlert;
import dradazo.itaffy.me.dradazo.gui.setting.SetContactActivity;
import dradazo.itaffy.me.dradazo.gui.setting.SimCardBalanceActivity;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.codec.DinIdCodec;
import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mining.app.zxing.capture.MipcaActivityCapture;

import java.lang.reflect.Field;
import java.util.Map;

public class CheckFragment extends MainBaseFragment {

    /**
     * Holds the picker dialog across the nested confirmation. The Yes handler can then restore and
     * dismiss the picker, not the confirmation dialog it is passed.
     */
    public DialogInterface dialogInterface;

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments itself.
     */
    public static CheckFragment newInstance() {
        CheckFragment fragment = new CheckFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void resetUI() {
        controlView.setVisibility(View.GONE);
        dbf.preBut.setVisibility(View.GONE);
        dbf.nextBut.setText("");
        dbf.nextBut.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.but_nav_scan_nor), null);
        int padding = AppUtils.dpToPx(getActivity(), 10);
        dbf.nextBut.setPadding(0, 0, padding, 0);
    }

    @Override
    public void resetData() {
        // The single button is relabelled on every reset, not only the first.
        dbf.singleBut.setText(LanguageUtil.translate("Device Info"));

        // The existing list object is cleared and reused, so any holder of the same reference sees
        // the new rows. Lists.newArrayList() runs only on the first reset.
        if (this.datas == null) {
            this.datas = Lists.newArrayList();
        } else {
            this.datas.clear();
        }

        // Three layout-only maps with no text or action. The same instances are added many times,
        // so changing one changes every row that uses it.
        Map<String, Object> lineCell = Maps.newHashMap();
        lineCell.put("view", R.layout.under_line);
        Map<String, Object> lineCellLeft = Maps.newHashMap();
        lineCellLeft.put("view", R.layout.left_margin_under_line);
        Map<String, Object> textCell = Maps.newHashMap();
        textCell.put("view", R.layout.textview_cell);
        // List order is display order: header, full line, Accessories Status, indented line,
        // Logs Events, indented line, Sim Card Balance, full line, then another header before the
        // status group.
        this.datas.add(textCell);
        this.datas.add(lineCell);


        Map<String, Object> item = Maps.newHashMap();
        item.put("text", LanguageUtil.translate("Accessories Status"));
        item.put("view", R.layout.arrow_cell);
        item.put("action", "checkAccessoriesStatus");
        this.datas.add(item);
        this.datas.add(lineCellLeft);


        item = Maps.newHashMap();
        item.put("text", LanguageUtil.translate("Logs Events"));
        item.put("view", R.layout.arrow_cell);
        item.put("action", "checkLogs");
        this.datas.add(item);
        this.datas.add(lineCellLeft);

        item = Maps.newHashMap();
        item.put("text", LanguageUtil.translate("Sim Card Balance"));
        item.put("view", R.layout.arrow_cell);
        item.put("action", "checkSimBalance");
        this.datas.add(item);
        this.datas.add(lineCell);

        this.datas.add(textCell);



        // Every status row is followed by the indented line except the last, Contacts, which
        // closes the group with a full line and a header.
        this.datas.add(lineCell);
        item = Maps.newHashMap();
        item.put("text", LanguageUtil.translate("System Status"));
        item.put("view", R.layout.normal_cell);
        item.put("action", "checkSystemStatus");
        this.datas.add(item);
        this.datas.add(lineCellLeft);

        item = Maps.newHashMap();
        item.put("text", LanguageUtil.translate("Arming Time"));
        item.put("view", R.layout.normal_cell);
        item.put("action", "checkArmingTime");
        this.datas.add(item);
        this.datas.add(lineCellLeft);

        item = Maps.newHashMap();
        item.put("text", LanguageUtil.translate("Informing Strategies"));
        item.put("view", R.layout.normal_cell);
        item.put("action", "checkInformingStrategies");
        this.datas.add(item);
        this.datas.add(lineCellLeft);

        item = Maps.newHashMap();
        // The translation key includes its trailing space and is looked up exactly as written.
        item.put("text", LanguageUtil.translate("Arming Timer "));
        item.put("view", R.layout.normal_cell);
        item.put("action", "checkArmingTimer");
        this.datas.add(item);
        this.datas.add(lineCellLeft);

        item = Maps.newHashMap();
        item.put("text", LanguageUtil.translate("Alarm Status"));
        item.put("view", R.layout.normal_cell);
        item.put("action", "checkAlarmStatus");
        this.datas.add(item);
        this.datas.add(lineCellLeft);

        item = Maps.newHashMap();
        item.put("text", LanguageUtil.translate("Temperature Now"));
        item.put("view", R.layout.normal_cell);
        item.put("action", "checkTemperature");
        this.datas.add(item);
        this.datas.add(lineCellLeft);

        item = Maps.newHashMap();
        item.put("text", LanguageUtil.translate("Contacts"));
        item.put("view", R.layout.normal_cell);
        item.put("action", "checkContacts");
        this.datas.add(item);

        this.datas.add(lineCell);

        this.datas.add(textCell);


        // Only when SHOW_CMD_LOGS is true does the list get the Command Logs row plus its closing
        // line and header.
        if (AppConstants.SHOW_CMD_LOGS) {
            item = Maps.newHashMap();
            item.put("text", LanguageUtil.translate("Command Logs"));
            item.put("view", R.layout.normal_cell);
            item.put("action", "checkCmdLogs");
            this.datas.add(item);

            this.datas.add(lineCell);

            this.datas.add(textCell);
        }


        this.resetListViewLayout();

    }

    /**
     * Opens a list of five accessory categories. Tapping one stores a command and description in
     * the inherited cmd and description fields, then asks for confirmation before anything is
     * sent.
     */
    public void checkAccessoriesStatus() {
        final CharSequence[] items = new CharSequence[] {
                LanguageUtil.translate("Security Accessory Trigger Mode"),
                LanguageUtil.translate("Remote Controller List"),
                LanguageUtil.translate("MatiSight" + "\u2122" +" List Linking Status"),
                LanguageUtil.translate("Smart Switch List"),
                LanguageUtil.translate("Siren List")
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle( LanguageUtil.translate("Accessories Status"));
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves the picker and marks it as not showing, so it stays on screen while the
                // Yes/No question is open. Answering No closes only the confirmation and leaves
                // the picker up.
                dialogInterface = dialog;
                canCloseDialog(dialog,false);
                // Cleared first so a stale command never carries over. A tap index outside 0 to 4
                // returns before any confirmation is built.
                cmd = null;
                if(which == 0) {
                    cmd = "*#9011#";
                    description = LanguageUtil.translate("CMD Check Security Accessory List");
                }
                else if(which == 1) {
                    cmd = "*#9012#";
                    description = LanguageUtil.translate("CMD Check Remote Control List");
                }
                else if(which == 2) {
                    cmd = "*#9013#";
                    description = LanguageUtil.translate("CMD Check IPC List");
                }
                else if(which == 3) {
                    cmd = "*#9014#";
                    description = LanguageUtil.translate("CMD Check Switch List");
                }else if(which == 4) {
                    cmd = "*#9015#";
                    description = LanguageUtil.translate("CMD Check Siren List");
                }else {
                    return;
                }

                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
                confirmBuilder.setMessage(LanguageUtil.translate("Send commands"));
                confirmBuilder.setPositiveButton(LanguageUtil.translate("Yes"),new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cmd and description are read from the fields when Yes is pressed. They
                        // therefore hold whatever item was picked last.
                        new CommandBuilder().setContext(mainActivity)
                                .setCommand(cmd)
                                .setDescription(description)
                                .send();
                        // The flag must be restored before dismiss. While it is still false, the
                        // picker would not close.
                        canCloseDialog(dialogInterface, true);
                        dialogInterface.dismiss();
                    }
                });

                confirmBuilder.setNegativeButton(LanguageUtil.translate("No"),null);
                // show() returns the dialog, and only then does the platform message view exist to
                // be centred.
                TextView msg =  (TextView)confirmBuilder.show().findViewById(android.R.id.message);
                msg.setGravity(Gravity.CENTER);

            }
        });

        // Cancel restores the flag so the dialog closes as a normal button press, even after an
        // item tap left it marked as not showing.
        builder.setNegativeButton(LanguageUtil.translate("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                canCloseDialog(dialog, true);
            }
        });
        // The negative button exists only after show(), so its text size of 22 dp units is set on
        // the shown dialog.
        builder.show().getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
    }

    /**
     * Uses the same picker-and-confirm flow as checkAccessoriesStatus, but picks how many log
     * entries to request. The count follows a comma, so the second item gives "*#9009#,20" and any
     * other index returns without asking.
     */
    public void checkLogs() {
        final CharSequence[] items = new CharSequence[] {
                LanguageUtil.translate("Last 10"),
                LanguageUtil.translate("Last 20"),
                LanguageUtil.translate("Last 30"),
                LanguageUtil.translate("Last 50")};

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(LanguageUtil.translate("Logs Events"));
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogInterface = dialog;
                canCloseDialog(dialog,false);
                cmd = null;
                if(which == 0) cmd = "*#9009#,10";
                else if (which == 1) cmd = "*#9009#,20";
                else if (which == 2) cmd = "*#9009#,30";
                else if (which == 3) cmd = "*#9009#,50";
                else return;

                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
                confirmBuilder.setMessage(LanguageUtil.translate("Send commands"));
                confirmBuilder.setPositiveButton(LanguageUtil.translate("Yes"),new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new CommandBuilder().setContext(mainActivity)
                                .setCommand(cmd)
                                .setDescription(LanguageUtil.translate("CMD Check Logs"))
                                .send();
                        canCloseDialog(dialogInterface, true);
                        dialogInterface.dismiss();
                    }
                });

                confirmBuilder.setNegativeButton(LanguageUtil.translate("No"), null);
                TextView msg =  (TextView)confirmBuilder.show().findViewById(android.R.id.message);
                msg.setGravity(Gravity.CENTER);

            }
        });

        builder.setNegativeButton(LanguageUtil.translate("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                canCloseDialog(dialog, true);
            }
        });
        builder.show().getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
    }

    /**
     * Sets the private mShowing flag, declared in the dialog class's superclass, by reflection.
     * While the flag is false, the framework's dismiss does nothing, which keeps a list dialog
     * open after an item tap; passing true lets the next dismiss close it. Any reflection failure
     * is only printed, and the dialog keeps its normal behaviour.
     */
    private void canCloseDialog(DialogInterface dialog, boolean canClose) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, canClose);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkSimBalance() {
        // Pushes the SIM balance screen with no bundle.
        mainActivity.pushViewController(SimCardBalanceActivity.class,null,true);
    }

    /**
     * Each check method below sends one fixed command with a translated description through
     * sendCmdWithAlert. They differ only in the command string and the description key.
     */
    public void checkSystemStatus() {
        this.sendCmdWithAlert("*#9001#",LanguageUtil.translate("CMD Check System Status"));
    }

    public void checkArmingTime() {
        this.sendCmdWithAlert("*#9002#",LanguageUtil.translate("CMD Check Arming Time"));
    }

    public void checkInformingStrategies() {
        this.sendCmdWithAlert("*#9003#",LanguageUtil.translate("CMD Check Informing Strategires"));
    }

    public void checkArmingTimer() {
        this.sendCmdWithAlert("*#9005#", LanguageUtil.translate("CMD Check Armin Timer"));
    }

    public void checkAlarmStatus() {
        this.sendCmdWithAlert("*#9004#",LanguageUtil.translate("CMD Check Alarm Status"));
    }

    public void checkTemperature() {
        this.sendCmdWithAlert("*#9006#",LanguageUtil.translate("CMD Check Temperature"));
    }

    public void checkContacts() {
        this.sendCmdWithAlert("*#9008#",LanguageUtil.translate("CMD Check Contacts"));
    }

    /**
     * Lists the application's in-memory log entries, newest first, each as its index and
     * LOGS_DESCRIPTION. With no logs, the dialog message is empty.
     */
    public void checkCmdLogs() {
        MainApplication app = (MainApplication)getActivity().getApplication();
        String logString = "";
        Map<String,Object> log;
        for (int i=app.logs.size()-1; i>=0; i--) {
            log = app.logs.get(i);
            // Each pass appends to the accumulated string. For two logs "a" then "b", the result
            // is " 1:b \n 0:a \n", with a leading space on each entry.
            logString = String.format("%s %d:%s \n", logString, i, (String)log.get("LOGS_DESCRIPTION"));
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(logString)
                .setPositiveButton(LanguageUtil.translate("Ok"), null)
                .show();
    }

    @Override
    public View pageViewDS(int page) {
        // Inflated with a null parent, so the XML root's layout params are not applied until the
        // caller adds the view somewhere.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.icon_step_pagecontrol, null);
        LinearLayout layoutView = (LinearLayout) v.findViewById(R.id.step_pagecontrol_content);

        int padding = AppUtils.dpToPx(getActivity(), 10);
        switch (page) {
            case 0:
                layoutView.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_info_sel));
                break;
            case 1:
                v.setPadding(padding, 0, 0, 0);
                layoutView.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_home_nor));
                break;
            case 2:
                v.setPadding(padding, 0, 0, 0);
                layoutView.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_setting_nor));
                break;
        }
        return v;
    }

    @Override
    public void onNextPageEvent() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_PRESENT_FROM_FRAGMENT", true);
        mainActivity.presentViewController(MipcaActivityCapture.class, bundle, true);
    }



    @Override
    public void onEvent(EventMessage event) {
        super.onEvent(event);

        if (event.name.equals("EVENT_SCAN_SUCCESS")) {

            int position = mainActivity.viewPager.getCurrentItem();
            if (position != 0) return;

            // Kept in a field so the UI-thread runnable below can finish the scanner and clear the
            // reference.
            scanActivity = (MipcaActivityCapture)event.object;
            if (scanActivity.scanSucceeded) {
                String result = scanActivity.resultText;

                String dinId = null;
                boolean isJsonKey = false;

                Map<String,Object> qrcode = null;
                // The scan result may be JSON or a bare id. If parsing into a Map succeeds,
                // isJsonKey is set and the id comes from the map's "id" entry. If parsing throws,
                // the raw text is used as the id.
                try {
                    Gson gson = new Gson();
                    qrcode = gson.fromJson(result, Map.class);
                    isJsonKey = true;
                } catch (JsonSyntaxException e) {}

                // Closes the scanner on the UI thread while this handler carries on. The text was
                // already copied into result, so clearing scanActivity does not affect it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanActivity.closeCapture(true);
                        scanActivity = null;
                    }
                });

                if(isJsonKey) {
                    dinId = (String)qrcode.get("id");
                }else {
                    dinId = result;
                }

                // The decrypted string is read by position: character 0 is the type and characters
                // 1 to 10 are the system id. For a decrypted "2ABCDEFGHIJ", dType is "2", systemId
                // is "ABCDEFGHIJ" and the command becomes "*#9013#,ABCDEFGHIJ".
                // Text that does not decrypt is read as it is, as on the Manage page. Text shorter
                // than 11 characters gets no type, so it is rejected like an unknown type.
                String decryptedId = DinIdCodec.toDinId(dinId);

                String dType = decryptedId.length() < 11 ? "" : decryptedId.substring(0,1);//Dtype

                // If checkDType rejects the type, showAlert runs and nothing is built or sent.
                if(!this.checkDType(dType)) {
                    showAlert();
                    return;
                }
                String systemId =decryptedId.substring(1,11);



                // Type digits 0 to 4 map onto the same command prefixes as the accessory picker,
                // with the system id after a comma. The description shows the scanned id, not the
                // decrypted one.
                cmd = null;
                if(dType.equals("0")) {
                    cmd = "*#9011#,"+systemId;
                    description = LanguageUtil.translateFormat("CMD Check Security Accessory %s",dinId);
                }else if(dType.equals("1")) {
                    cmd = "*#9012#,"+systemId;
                    description = LanguageUtil.translateFormat("CMD Check Remote Control %s",dinId);
                }
                else if(dType.equals("2")) {
                    cmd = "*#9013#,"+systemId;
                    description = LanguageUtil.translateFormat("CMD Check IPC %s",dinId);
                }
                else if(dType.equals("3")) {
                    cmd = "*#9014#,"+systemId;
                    description = LanguageUtil.translateFormat("CMD Check Switch %s",dinId);
                }
                else if(dType.equals("4")) {
                    cmd = "*#9015#,"+systemId;
                    description = LanguageUtil.translateFormat("CMD Check Siren %s",dinId);
                }
                else return;

                // cmd is always non-null here because the final else returns.
                if (cmd != null) {
                    new CommandBuilder().setContext(mainActivity)
                            .setCommand(cmd)
                            .setDescription(description)
                            .send();
                }
            }

        } else if (event.name.equals("EVENT_ON_PAGE_SELECTED")) {

            // On page 0, once the main guide has been seen, the switch-hands tip appears once. Its
            // flag is stored right after the tip is shown, so later page selections skip it.
            int position = mainActivity.viewPager.getCurrentItem();
            if (position == 0) {
                if (DatabaseHelper.getBoolean(AppConstants.GUIDE_SHOWN)) {
                    if (!DatabaseHelper.getBoolean(AppConstants.GUIDE_SWITCH_HANDS_SHOWN)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int[] location = new int[2];
                                int offset = 0;
                                dbf.singleBut.getLocationInWindow(location);

                                // The tip's y position is the single button's window y plus an
                                // offset: 90 dp above it in single mode, 30 dp below otherwise.
                                if(isSingle) {
                                    offset -= AppUtils.dpToPx(getActivity(), 90);
                                }else {
                                    offset += AppUtils.dpToPx(getActivity(), 30);
                                }

                                TipsAlert tipsAlert = new TipsAlert(getActivity());
                                tipsAlert.showTips(location[1]+offset, LanguageUtil.translate("Tutorial:switch hands control"));
                                DatabaseHelper.putBoolean(AppConstants.GUIDE_SWITCH_HANDS_SHOWN, true);
                            }
                        });
                    }
                }
            }

        }  else if (event.name.equals("EVENT_SINGLE_MODE")) {

            // On page 0, once the main guide has been seen, the add-contact prompt is offered only
            // once.
            int position = mainActivity.viewPager.getCurrentItem();
            if (position != 0) return;

            if(DatabaseHelper.getBoolean(AppConstants.GUIDE_SHOWN)) {
                if(!DatabaseHelper.getBoolean(AppConstants.GUIDE_ADD_CONTACT_SHOWN)) {

                    // The flag is stored before the delayed dialog, so a second event during the
                    // 1000 ms wait does not queue another prompt.
                    DatabaseHelper.putBoolean(AppConstants.GUIDE_ADD_CONTACT_SHOWN, true);

                    // The Handler is created on the calling thread and runs the body after 1000
                    // ms. runOnUiThread then makes sure the dialog is built on the UI thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(LanguageUtil.translate("Warning"))
                                            .setMessage(LanguageUtil.translate("Add contact"))
                                            .setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Opens the contact editor at index 0.
                                                    // setCancelable(false) means only Yes or No can
                                                    // close the prompt.
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("index", 0);
                                                    mainActivity.pushViewController(SetContactActivity.class, bundle, true);
                                                }
                                            })
                                            .setNegativeButton(LanguageUtil.translate("No"), null)
                                            .setCancelable(false)
                                            .show();
                                }
                            });
                        }
                    }, 1000);

                }
            }

        }
    }


}
