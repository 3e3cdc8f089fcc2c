/*
 * Builds and drives the device-management page: resetData turns the stored device record into the
 * row maps in datas, with accessory rows showing counts and, for a six-character password,
 * settings and toggle rows. Each row's "action" string and each toggle row's "switch_action"
 * string equals the name of a method in this class; getView routes toggle clicks to switchOnClick,
 * which asks for confirmation and then calls the named method by reflection. The add button offers
 * a camera scan or a picked image. Camera results arrive as EVENT_SCAN_SUCCESS in onEvent; picked
 * images are decoded on a worker thread and posted through mHandler to readQRcodeResultControl.
 * Both paths turn the text into a device id and open EditAccessoryActivity, except results
 * starting with "!", which go to addHDCamera and a server lookup.
 */
package dradazo.itaffy.me.dradazo.fragment;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.gui.TipsAlert;
import dradazo.itaffy.me.dradazo.gui.accessory.EditAccessoryActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.HDListIPCActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListIPCActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListRemoteActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSecurityActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSirenActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSwitchActivity;
import dradazo.itaffy.me.dradazo.gui.setting.AlarmClockActivity;
import dradazo.itaffy.me.dradazo.gui.setting.GeneralSettingActivity;
import dradazo.itaffy.me.dradazo.gui.setting.SetContactActivity;
import dradazo.itaffy.me.dradazo.gui.setting.TemperatureActivity;
import dradazo.itaffy.me.dradazo.util.ApiClient;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.ImageEncoder;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;
import dradazo.itaffy.me.dradazo.util.CipherUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.codec.DinIdCodec;
import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.Result;
import com.mining.app.zxing.capture.MipcaActivityCapture;
import com.qrscan.QrImageDecoder;
import com.qrscan.UriPathResolver;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uses the inherited fields datas, dbf, controlView, mainActivity and scanActivity, and the
 * inherited resetListViewLayout, showAlert, checkDType and getView; datas is the row model that
 * resetData fills and getView and switchOnClick read by position.
 */
public class ManageFragment extends MainBaseFragment {

    /**
     * Attaches an empty argument bundle, so getArguments() is non-null on a fresh instance.
     */
    public static ManageFragment newInstance() {
        ManageFragment fragment = new ManageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Hides controlView and the previous button and makes the next button icon-only, with the
     * add-device drawable on its right; onNextPageEvent handles presses of that button.
     */
    @Override
    public void resetUI() {
    	controlView.setVisibility(View.GONE);
    	dbf.preBut.setVisibility(View.GONE);
    	
    	dbf.nextBut.setText("");
    	dbf.nextBut.setCompoundDrawablesWithIntrinsicBounds(
    			null, null, getResources().getDrawable(R.drawable.but_nav_adddevice_nor), null);
    	// Right padding comes from AppUtils.dpToPx with 10.0, so the icon keeps the same inset on
    	// every screen density.
    	int padding = AppUtils.dpToPx(getActivity(), 10.0f);
    	dbf.nextBut.setPadding(0, 0, padding, 0);
    }
    
    /**
     * Fills in default settings missing from the stored device record, saving the record only if
     * something was added, then rebuilds datas from scratch and calls resetListViewLayout.
     */
    @Override
    public void resetData() {

    	dbf.singleBut.setText(LanguageUtil.translate("Device Setting"));
    	
    	DatabaseHelper db = new DatabaseHelper(getActivity());
    	
    	Map<String, Object> device = DeviceStore.loadDevice(db);
    	
    	boolean changed = false;
    	
    	// Creates six empty contact slots with every SMS flag false; setContact reads indices 0 to
    	// 5, so the list must hold at least six entries.
    	if (device.get("emergency_contacts") == null) {
    		ArrayList<Map<String, Object>> contacts = Lists.newArrayList();
    		for (int i=0; i<6; i++) {
    			Map<String, Object> map = Maps.newHashMap();
    			map.put("emergency_contacts_sms", false);
    			map.put("emergency_contacts_arm_sms", false);
    			map.put("emergency_contacts_remote_sms", false);
    			contacts.add(map);
        	}
    		device.put("emergency_contacts", contacts);
    		changed = true;
    	}
    	
    	// Four alarm slots, each off at "00:00" in mode "1", one for each of the four entries
    	// setAlarm offers.
    	if (device.get("alarm_clock_setting") == null) {
    		ArrayList<Map<String, Object>> alarms = Lists.newArrayList();
    		for (int i=0; i<4; i++) {
    			Map<String, Object> map = Maps.newHashMap();
        		map.put("alarm_clock_on", false);
        		map.put("alarm_clock_time", "00:00");
        		map.put("alarm_clock_mode", "1");
        		alarms.add(map);
        	}
    		device.put("alarm_clock_setting", alarms);
    		changed = true;
    	}
    	
    	// Both flags are written only when knock_over_sos is missing. A record that has
    	// knock_over_sos but no check_door_arm is left as it is, and the Boolean.TRUE.equals test
    	// further down reads that case as false.
    	if (device.get("knock_over_sos") == null) {
    		device.put("knock_over_sos", false);
    		device.put("check_door_arm", false);
    		changed = true;
    	}
    	
    	// The record is written back only when at least one default was added, so an unchanged
    	// record causes no write.
    	if (changed) {
    		DeviceStore.saveDevice(db, device);
    	}
    	
    	// The existing list is cleared and refilled rather than replaced, so any holder of the
    	// datas reference sees the new rows.
    	if (datas == null) {
    		datas = Lists.newArrayList();
    	} else {
    		datas.clear();
    	}
    	
    	// Both separator maps are single instances added at several positions in datas; they carry
    	// only a layout id.
    	Map<String, Object> lineCell = Maps.newHashMap();
    	lineCell.put("view", R.layout.under_line);
    	
    	Map<String, Object> lineCellLeft = Maps.newHashMap();
    	lineCellLeft.put("view", R.layout.left_margin_under_line);
    	
    	Map<String, Object> textCell = Maps.newHashMap();
    	textCell.put("text", LanguageUtil.translate("Plugin Manager"));
    	textCell.put("view", R.layout.textview_cell);
    	datas.add(textCell);
    	
    	datas.add(lineCell);
    	
    	Map<String, Object> securitycell = Maps.newHashMap();
    	
    	// A missing accessory list counts as zero; a list with three entries gives a label such as
    	// "Accessory Security (3)". The "action" value names the method that opens this category.
    	ArrayList<Map<String, Object>> securityAccessories = (ArrayList<Map<String, Object>>) device.get("security_accessory");
    	int securityCount = 0;
    	if (securityAccessories != null) {
    		securityCount = securityAccessories.size();
    	}
    	securitycell.put("text", LanguageUtil.translate("Accessory Security") + " (" + String.valueOf(securityCount) + ")");
    	securitycell.put("icon", R.drawable.icon_cell_security);
    	securitycell.put("view", R.layout.arrow_cell);
    	securitycell.put("action", "listSecurityAccessory");
    	datas.add(securitycell);
    	
    	datas.add(lineCellLeft);
    	
    	Map<String, Object> remotecell = Maps.newHashMap();
    	
    	ArrayList<Map<String, Object>> remoteAccessories = (ArrayList<Map<String, Object>>) device.get("remote_accessory");
    	int remoteCount = 0;
    	if (remoteAccessories != null) {
    		remoteCount = remoteAccessories.size();
    	}
    	remotecell.put("text", LanguageUtil.translate("RC/Keypad") + " (" + String.valueOf(remoteCount) + ")");
    	remotecell.put("icon", R.drawable.icon_cell_remote);
    	remotecell.put("view", R.layout.arrow_cell);
    	remotecell.put("action", "listRemote");
    	datas.add(remotecell);
    	
    	datas.add(lineCellLeft);
    	
    	Map<String, Object> ipccell = Maps.newHashMap();
    	
    	ArrayList<Map<String, Object>> cameras = (ArrayList<Map<String, Object>>) device.get("camera_accessory");
    	int cameraCount = 0;
    	if (cameras != null) {
    		cameraCount = cameras.size();
    	}
    	ipccell.put("text", LanguageUtil.translate("IP Camera") + " (" + String.valueOf(cameraCount) + ")");
    	ipccell.put("icon", R.drawable.icon_cell_camera);
    	ipccell.put("view", R.layout.arrow_cell);
    	ipccell.put("action", "listIPC");
    	datas.add(ipccell);
    	
    	datas.add(lineCellLeft);

        Map<String, Object> hdipccell = Maps.newHashMap();

        ArrayList<Map<String, Object>> hdCameras = (ArrayList<Map<String, Object>>) device.get("hd_camera_accessory");
        int hdCount = 0;
        if (hdCameras != null) {
            hdCount = hdCameras.size();
        }
        // Unlike the other rows, this label comes from a string resource that is then passed
        // through LanguageUtil.translate.
        hdipccell.put("text", LanguageUtil.translate(getResources().getString(R.string.title_activity_xiaohei)) + " (" + String.valueOf(hdCount) + ")");
        hdipccell.put("icon", R.drawable.icon_cell_camera);
        hdipccell.put("view", R.layout.arrow_cell);
        hdipccell.put("action", "listHDIPC");
        datas.add(hdipccell);

        datas.add(lineCellLeft);

        Map<String, Object> switchcell = Maps.newHashMap();
    	
    	ArrayList<Map<String, Object>> switches = (ArrayList<Map<String, Object>>) device.get("switch_accessory");
    	int switchCount = 0;
    	if (switches != null) {
    		switchCount = switches.size();
    	}
    	switchcell.put("text", LanguageUtil.translate("Smart Switch") + " (" + String.valueOf(switchCount) + ")");
    	switchcell.put("icon", R.drawable.icon_cell_power);
    	switchcell.put("view", R.layout.arrow_cell);
    	switchcell.put("action", "listSwitch");
    	datas.add(switchcell);
    	
    	datas.add(lineCellLeft);
    	
    	Map<String, Object> sirencell = Maps.newHashMap();
    	
    	ArrayList<Map<String, Object>> sirens = (ArrayList<Map<String, Object>>) device.get("siren_accessory");
    	int sirenCount = 0;
    	if (sirens != null) {
    		sirenCount = sirens.size();
    	}
    	sirencell.put("text", LanguageUtil.translate("Siren") + " (" + String.valueOf(sirenCount) + ")");
    	sirencell.put("icon", R.drawable.icon_cell_siren);
    	sirencell.put("view", R.layout.arrow_cell);
    	sirencell.put("action", "listSiren");
    	datas.add(sirencell);
    	
    	datas.add(lineCell);
    	
    	// A six-character pwd unlocks the System Setting section; the scan handlers below let a
    	// four-character password add only types "2" and "3".
    	String password = (String) device.get("pwd");
    	if (password.length() == 6) {
    		textCell = Maps.newHashMap();
            textCell.put("text", LanguageUtil.translate("System Setting"));
            textCell.put("view", R.layout.textview_cell);
        	datas.add(textCell);
        	
        	datas.add(lineCell);
        	
            Map<String, Object> cell = Maps.newHashMap();
        	cell.put("text", LanguageUtil.translate("Emergency Contacts"));
        	cell.put("icon", R.drawable.icon_cell_contacts);
        	cell.put("view", R.layout.arrow_cell);
        	cell.put("action", "setContact");
        	datas.add(cell);
        	
        	datas.add(lineCellLeft);
        	
        	cell = Maps.newHashMap();
        	cell.put("text", LanguageUtil.translate("Alarm Clock Setting"));
        	cell.put("icon", R.drawable.icon_cell_clock);
        	cell.put("view", R.layout.arrow_cell);
        	cell.put("action", "setAlarm");
        	datas.add(cell);
        	
        	datas.add(lineCellLeft);
        	
        	cell = Maps.newHashMap();
        	cell.put("text", LanguageUtil.translate("Temperature Setting"));
        	cell.put("icon", R.drawable.icon_cell_temperature);
        	cell.put("view", R.layout.arrow_cell);
        	cell.put("action", "setTemperature");
        	datas.add(cell);
        	
        	datas.add(lineCellLeft);
        	
        	cell = Maps.newHashMap();
        	cell.put("text", LanguageUtil.translate("General Setting"));
        	cell.put("icon", R.drawable.icon_cell_generalsetting);
        	cell.put("view", R.layout.arrow_cell);
        	cell.put("action", "setGeneral");
        	datas.add(cell);
        	
        	datas.add(lineCellLeft);
        	
        	cell = Maps.newHashMap();
        	cell.put("text", LanguageUtil.translate("Knock over to SOS"));
        	cell.put("icon", R.drawable.icon_cell_knocksos);
        	// switch_cell rows carry "switch_action" instead of "action"; switchOnClick looks up a
        	// method of that name taking one boolean.
        	cell.put("view", R.layout.switch_cell);
        	cell.put("switch_action", "setKnockSOS");
        	// The stored value is used as is; getView unboxes it to boolean to set the toggle.
        	cell.put("switch_on", device.get("knock_over_sos"));
        	datas.add(cell);
            // The check-door row is added only while the static EventMessage.SHOW_CHECK_DOOR flag
            // is true.
            if (EventMessage.SHOW_CHECK_DOOR) {
                datas.add(lineCellLeft);

                cell = Maps.newHashMap();
                cell.put("text", LanguageUtil.translate("Check door before ARM"));
                cell.put("icon", R.drawable.icon_cell_checkdoor);
                cell.put("view", R.layout.switch_cell);
                cell.put("switch_action", "setCheckDoor");
                try {
                    // Boolean.TRUE.equals gives false for a missing or non-Boolean value, so the
                    // row always holds a real Boolean.
                    cell.put("switch_on", Boolean.TRUE.equals(device.get("check_door_arm")));

                } catch (Exception e) {
                    cell.put("switch_on", false);

                }
                datas.add(cell);
            }
        	
        	datas.add(lineCell);
    	}
    	
    	// A trailing textview_cell row with no text ends the list.
    	Map<String, Object> lastCell = Maps.newHashMap();
    	lastCell.put("view", R.layout.textview_cell);
    	datas.add(lastCell);
    	
    	resetListViewLayout();
    }
    
    /**
     * Each list screen is pushed with no bundle; the screen reads its data itself.
     */
    public void listSecurityAccessory() {
    	mainActivity.pushViewController(ListSecurityActivity.class, null, true);
    }
    
    public void listRemote() {
    	mainActivity.pushViewController(ListRemoteActivity.class, null, true);
    }
    
    public void listIPC() {
    	mainActivity.pushViewController(ListIPCActivity.class, null, true);
    }

    public void listHDIPC() {
        mainActivity.pushViewController(HDListIPCActivity.class, null, true);
    }
    
    public void listSwitch() {
    	mainActivity.pushViewController(ListSwitchActivity.class, null, true);
    }
    
    public void listSiren() {
    	mainActivity.pushViewController(ListSirenActivity.class, null, true);
    }
    
    /**
     * The labels default to "Edit Phone(n)"; any slot with a stored phone number shows that number
     * instead. The tapped position, 0 to 5, goes to SetContactActivity as "index".
     */
    public void setContact() {
    	String[] items = {
    			LanguageUtil.translate("Edit Phone") + "(1)", 
    			LanguageUtil.translate("Edit Phone") + "(2)",
    			LanguageUtil.translate("Edit Phone") + "(3)",
    			LanguageUtil.translate("Edit Phone") + "(4)",
    			LanguageUtil.translate("Edit Phone") + "(5)",
    			LanguageUtil.translate("Edit Phone") + "(6)"
			};
    	
    	int length = items.length;
    	
    	DatabaseHelper db = new DatabaseHelper(getActivity());
    	Map<String, Object> device = DeviceStore.loadDevice(db);
    	ArrayList<Map<String, Object>> contacts = (ArrayList<Map<String, Object>>) device.get("emergency_contacts");
    	
    	// Relies on emergency_contacts holding six entries, as the defaults from resetData
    	// provide; a shorter list would fail in contacts.get(i).
    	for (int i=0; i<length; i++) {
    		Map<String, Object> map = contacts.get(i);
	    	if (map.get("emergency_contacts_phone") != null) {
	    		items[i] = (String) map.get("emergency_contacts_phone");
	    	}
	    }
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(LanguageUtil.translate("Edit Phone"));
        builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = new Bundle();
		    			bundle.putInt("index", which);
		    			mainActivity.pushViewController(SetContactActivity.class, bundle, true);
		    			
					}
				});
        
        builder.setNegativeButton(LanguageUtil.translate("Cancel"), null);
        
        AlertDialog alert = builder.show();
        
        // The negative button is enlarged only after show(), because AlertDialog.getButton returns
        // the button only once the dialog has been created.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
    }
    
    /**
     * Four fixed entries; the tapped position, 0 to 3, goes to AlarmClockActivity as "index" and
     * matches the four default alarm slots.
     */
    public void setAlarm() {
    	String[] items = {
    			LanguageUtil.translate("Edit Alarm") + "(1)", 
    			LanguageUtil.translate("Edit Alarm") + "(2)",
    			LanguageUtil.translate("Edit Alarm") + "(3)",
    			LanguageUtil.translate("Edit Alarm") + "(4)",
			};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(LanguageUtil.translate("Edit Alarm"));
        builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = new Bundle();
		    			bundle.putInt("index", which);
		    			mainActivity.pushViewController(AlarmClockActivity.class, bundle, true);
		    			
					}
				});
        
        builder.setNegativeButton(LanguageUtil.translate("Cancel"), null);
        AlertDialog alert = builder.show();
        
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
    }
    
    public void setTemperature() {
    	mainActivity.pushViewController(TemperatureActivity.class, null, true);
    }
    
    public void setGeneral() {
    	mainActivity.pushViewController(GeneralSettingActivity.class, null, true);
    }
    
    /**
     * Called by reflection from switchOnClick under the name stored in "switch_action", so the
     * name and single boolean parameter must stay as they are. It sends one of two fixed command
     * strings, with a translated description, through CommandBuilder and then stores the new flag
     * in the device record.
     */
    public void setKnockSOS(boolean isOn) {
    	
    	String cmd, description;
    	
    	if (isOn) {
    		cmd = "17250#";
    		description = LanguageUtil.translate("CMD Knock Off To Alarm ON");
    		
    	} else {
    		cmd = "17000#";
    		description = LanguageUtil.translate("CMD Knock Off To Alarm OFF");
    	}
    	
    	new CommandBuilder().setContext(mainActivity)
		.setCommand(cmd)
    	.setDescription(description)
    	.send();
    	
    	// The record is reloaded right before the write, so changes saved elsewhere since
    	// resetData are kept; only knock_over_sos is overwritten.
    	DatabaseHelper db = new DatabaseHelper(getActivity());
    	
    	Map<String, Object> device = DeviceStore.loadDevice(db);
    	
    	device.put("knock_over_sos", isOn);
    	
    	DeviceStore.saveDevice(db, device);
    }

    /**
     * Works like setKnockSOS for the check-door option: one of two fixed commands is sent, then
     * check_door_arm is saved. The name is also referenced by string in resetData.
     */
    public void setCheckDoor(boolean isOn) {

        String cmd, description;

        if (isOn) {
            cmd = "2923*31#";
            description = LanguageUtil.translate("CMD Check Door Before ARM ON");

        } else {
            cmd = "2923*30#";
            description = LanguageUtil.translate("CMD Check Door Before ARM OFF");
        }

        new CommandBuilder().setContext(mainActivity)
                .setCommand(cmd)
                .setDescription(description)
                .send();

        DatabaseHelper db = new DatabaseHelper(getActivity());

        Map<String, Object> device = DeviceStore.loadDevice(db);

        device.put("check_door_arm", isOn);

        DeviceStore.saveDevice(db, device);
    }
    
    /**
     * Runs after the ToggleButton has already flipped itself, so isChecked() is the requested new
     * state. Yes applies it through the row's switch_action method; No or Back flips the toggle
     * back so it again matches the stored value.
     */
    public void switchOnClick(View v, final int position) {
    	final ToggleButton toggle = (ToggleButton)v;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String switchAction = (String) datas.get(position).get("switch_action");
				if (switchAction != null) {
					try {
						
						// getDeclaredMethod finds only methods declared in the runtime class that
						// take a primitive boolean; a switch_action that names no such method is
						// logged and the toggle keeps its new state.
						Method method = ManageFragment.this.getClass().getDeclaredMethod(switchAction, Boolean.TYPE);
						try {
							// Any exception from the invoked method is only logged; the toggle is
							// not reverted in that case.
							method.invoke(ManageFragment.this, toggle.isChecked());
						} catch (Exception e) {
							Log.d("", e.toString());
						}
						
					} catch (NoSuchMethodException e) {
						Log.d("", "NoSuchMethodException");
					}
				}
				
			}
        	
        });
        
        builder.setNegativeButton(LanguageUtil.translate("No"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reverts the visual state only; no command is sent and nothing is saved.
				toggle.setChecked(!toggle.isChecked());
			}
		});
        
        final AlertDialog dialog = builder.show();
        // The listener returns true for every key, so all key events are consumed here; Back
        // dismisses the dialog and reverts the toggle as No does.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	dialog.dismiss();
        			toggle.setChecked(!toggle.isChecked());
                }
                return true;
            }
        });
        
        // Outside touches cannot dismiss the dialog, so the toggle cannot be left changed without
        // a Yes or No answer.
        dialog.setCanceledOnTouchOutside(false);
        
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }
    
    /**
     * Builds the page-indicator view for pager position page. With a six-character password the
     * switch handles positions 0 to 2 (info, home, setting); otherwise it handles 0 and 1 (home,
     * setting). The setting icon is the selected variant, and every position after 0 gets 10dp
     * left padding; other positions keep the layout's default background.
     */
    @Override
    public View pageViewDS(int page) {
    	View v = LayoutInflater.from(getActivity()).inflate(R.layout.icon_step_pagecontrol, null);
    	
    	LinearLayout layout = (LinearLayout) v.findViewById(R.id.step_pagecontrol_content);
    	
    	int padding = AppUtils.dpToPx(getActivity(), 10.0f);
    	
    	String password = AppUtils.getUserPassword(mainActivity);
    	
    	if (password.length() == 6) {
	    	switch (page) {
	        case 0:
	        	layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_info_nor));
	            break;
	        case 1:
	        	v.setPadding(padding, 0, 0, 0);
	        	layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_home_nor));
	            break;
	            
	        case 2:
	        	v.setPadding(padding, 0, 0, 0);
	        	layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_setting_sel));
	            break;
	    	}
    	} else {
    		
    		switch (page) {
            case 0:
            	layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_home_nor));
                break;
                
            case 1:
            	v.setPadding(padding, 0, 0, 0);
            	layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_setting_sel));
                break;
        	}
    	}
        
        return v;
    }
    
    @Override
    public void onNextPageEvent() {
    	
    	// Offers two sources for a code. Entry 0 presents the capture screen, whose result comes
    	// back as EVENT_SCAN_SUCCESS. Entry 1 opens an image picker, whose result comes back with
    	// AppConstants.REQUEST_PICK_IMAGE.
    	AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		
		String[] items = {LanguageUtil.translate("Scan QR Code or Bar Code"), 
				LanguageUtil.translate("Select QRCode from album")};
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Bundle bundle = new Bundle();
					// KEY_PRESENT_FROM_FRAGMENT is passed to the capture screen in its bundle.
					bundle.putBoolean("KEY_PRESENT_FROM_FRAGMENT", true);
					mainActivity.presentViewController(MipcaActivityCapture.class, bundle, true);
				} else if (which == 1) {
					Intent pickIntent = new Intent();
					//兼容性判断
					if (Build.VERSION.SDK_INT < 19) {
						//android4.4以下
						pickIntent.setAction(Intent.ACTION_GET_CONTENT);
					} else { 
						// ACTION_OPEN_DOCUMENT exists from API 19, so older versions fall back to
						// ACTION_GET_CONTENT; both are limited to openable images.
						pickIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
					}
					pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
					pickIntent.setType("image/*");
					// The activity, not the fragment, starts the picker, so Android delivers the
					// result to the activity's onActivityResult with this request code.
					getActivity().startActivityForResult(pickIntent, AppConstants.REQUEST_PICK_IMAGE);
				}
				
			}
		});
		
		builder.setNegativeButton(LanguageUtil.translate("Cancel"), null);
		builder.show();
    	
    }
    
    /**
     * Base handling runs first, then the event name picks one of three branches: a camera scan
     * result, a request to rebuild the list, or a page change that may show the tutorial tip.
     */
    @Override
    public void onEvent(EventMessage event){
    	
    	super.onEvent(event);
    	
    	if (event.name.equals("EVENT_SCAN_SUCCESS")) {
    		// While the pager shows position 0, the scan event is left unhandled and the capture
    		// screen is not closed here.
    		int i = mainActivity.viewPager.getCurrentItem();
			if (i == 0) {
				return;
			}
			
			// The capture screen is kept in scanActivity so it can be closed here or in
			// addHDCamera.
			scanActivity = (MipcaActivityCapture) event.object;
			
    		if (scanActivity.scanSucceeded) {
    			String scanResult = scanActivity.resultText;
				
				// Results that start with "!" skip JSON and raw-id parsing. They are looked up by
				// code and on the server in addHDCamera.
				if (scanResult != null && scanResult.startsWith("!")) {
					
					addHDCamera(scanResult);
					
				} else {
        			
					String id;
					Map<String, Object> scandata = null;
					boolean autoAdd = false;
					
					try {
						Gson gson = new Gson();
        		 		// A JSON object result becomes a Map in which Gson stores every number as
        		 		// a Double, which is why the fields below are cast through Double. Any
        		 		// other text throws JsonSyntaxException and is treated as a raw id.
        		 		scandata = gson.fromJson(scanResult, Map.class);
        		 		
        		 		autoAdd = true;
        		 		
            		} catch (JsonSyntaxException jsonSyntaxException) {
            			autoAdd = false;
            		}
					
					// The capture screen is closed on the UI thread, and the reference is dropped
					// so addHDCamera will not close it a second time.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							scanActivity.closeCapture(true);
							scanActivity = null;
						}
					});
					
					if (autoAdd) {
						id = (String) scandata.get("id");
						if (scandata.containsKey("t")) {
							// "t" is a hex bit mask; each bit maps to one feature key
							String t = (String) scandata.get("t");
							// Example: t = "a" gives 10, then "1010", padded to "01010", so
							// feature keys 0, 2 and 4 get 0.0 and keys 1 and 3 get 1.0. Values are
							// stored as doubles to match Gson's numbers.
							String bt = Integer.toBinaryString(Integer.valueOf(t, 16));
							
							int l = bt.length();
							// Left-pads with zeros to at least five digits; a longer binary string
							// is kept whole and maps one key per digit.
							if (l < 5) {
								for (int i1=0; i1<5-l; i1++) {
									bt = "0" + bt;
								}
							}
							
							l = bt.length();
							
							for (int i1=0; i1<l; i1++) {
								String s = "" + bt.charAt(i1);
								if ("1".equals(s)) {
									//true
									scandata.put(AppConstants.SCAN_FEATURE_KEYS[i1], 1.0d);
								} else {
									//false
									scandata.put(AppConstants.SCAN_FEATURE_KEYS[i1], 0.0d);
								}
							}
						}
					} else {
						// Non-JSON text is used as the raw id.
						id = scanResult;
					}
					
					// The first character of the converted id is the device type, and characters
					// 1–2 are the sub-type id. A checked type must pass checkDType before the
					// sub-type is looked up; an id too short to hold both gets no type.
					String dinID = DinIdCodec.toDinId(id);
					
					// Example: a converted id "312..." gives dType "3", and the sub-type below is
					// "12".
					String dType = dinID.length() < 3 ? "" : dinID.substring(0, 1);
					if (!checkDType(dType)) {
        				
        				showAlert();
						
					} else if (AppUtils.getUserPassword(getActivity()).length() == 4 && !dType.equals("2") && !(dType.equals("3"))) {
						
						// A four-character password may add only types "2" and "3"; any other type
						// gets a permission dialog and nothing is added.
						AlertDialog alert = new AlertDialog.Builder(mainActivity)
	                     .setMessage(LanguageUtil.translate("You do not have permission to add this accessory"))
	                     .setNegativeButton(LanguageUtil.translate("Yes"), null)
	                     .show();
	                     
						TextView messageText = (TextView)alert.findViewById(android.R.id.message);
				        messageText.setGravity(Gravity.CENTER);
						
					} else {
						// Characters 1 to 2 are looked up as the sub-type name; a null name means
						// the sub-type is not known and the generic alert is shown.
						String sTypeID = dinID.substring(1, 3);
						String sType = DeviceStore.getAccessoryTypeName(sTypeID);
						if (sType == null) {
							
							showAlert();
							
						} else {
							
							DatabaseHelper db = new DatabaseHelper(getActivity());
							// A stored accessory with the same converted id blocks a duplicate;
							// the dialog names the existing one instead.
							String accessoryName = DeviceStore.findAccessoryName(db, dinID);
							if (accessoryName != null) {
								
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								
								String message = LanguageUtil.translate("This accessory of") + sType 
										+ LanguageUtil.translate("already exists and was named as") + accessoryName 
										+ LanguageUtil.translate("Please visit or modify it from the Accessory menu");
				        		
				        		builder.setMessage(message);
				        		
				        		builder.setNegativeButton(LanguageUtil.translate("OK"), null);
								AlertDialog alert = builder.show();
								
								TextView messageText = (TextView)alert.findViewById(android.R.id.message);
						        messageText.setGravity(Gravity.CENTER);
				        		
							} else {
								// Base bundle for EditAccessoryActivity, marked as new and off. It
								// keeps both the scanned id and its converted form.
								final Bundle bundle = new Bundle();
						        bundle.putBoolean("new_accessory", true);
					        	bundle.putString("accessory_id", id);
					        	bundle.putString("accessory_din_id", dinID);
					        	// dType is a single character here, so Integer.valueOf yields one
					        	// digit.
					        	bundle.putInt("accessory_type", Integer.valueOf(dType));
					        	bundle.putString("accessory_s_type", sType);
					        	bundle.putBoolean("accessory_on", false);
					        	
				        		// Only JSON scans carry the extra fields. Missing ones get
				        		// defaults: id_8 "none", supplier "tst", wifi false, move, monitor
				        		// and talk 1, and wave 0.
				        		if (autoAdd) {
				        			
				        			bundle.putString("accessory_key", (String) scandata.get("key"));
				        			
				        			if (scandata.get("id_8") == null) {
				        				bundle.putString("accessory_id_8", "none");
				        			} else {
				        				bundle.putString("accessory_id_8", (String) scandata.get("id_8"));
				        			}
				        			
				        			if (scandata.get("ipc") == null) {
				        				bundle.putString("accessory_ipc_supplier", "tst");
				        			} else {
				        				bundle.putString("accessory_ipc_supplier", (String) scandata.get("ipc"));
				        			}
				        			
				        			if (scandata.get("wifi") == null) {
				        				bundle.putBoolean("accessory_wifi", false);
				        			} else {
				        				
				        				// The Gson Double is truncated to int, so 1.0 gives wifi
				        				// true and any other value, such as 0.0 or 2.0, gives
				        				// false.
				        				int wifi = (int) ((double)((Double) scandata.get("wifi")));
				        				
				        				bundle.putBoolean("accessory_wifi", wifi == 1);
				        			}
				        			
				        			if (scandata.get("move") == null) {
				        				bundle.putInt("accessory_ipc_move", 1);
				        			} else {
				        				bundle.putInt("accessory_ipc_move", (int) ((double)((Double) scandata.get("move"))));
				        			}
				        			
				        			if (scandata.get("monitor") == null) {
				        				bundle.putInt("accessory_ipc_monitor", 1);
				        			} else {
				        				bundle.putInt("accessory_ipc_monitor", (int) ((double)((Double) scandata.get("monitor"))));
				        			}
				        			
				        			if (scandata.get("talk") == null) {
				        				bundle.putInt("accessory_ipc_talk", 1);
				        			} else {
				        				bundle.putInt("accessory_ipc_talk", (int) ((double)((Double) scandata.get("talk"))));
				        			}
				        			
				        			Log.i("123", "扫描：1.move = " + scandata.get("move") + " | ipc_monitor = " + scandata.get("monitor") + " | ipc_talk = " + scandata.get("talk"));
				        			
				        			if (scandata.containsKey("wave")) {
					        			bundle.putInt("accessory_ipc_wave", (int) ((double)((Double) scandata.get("wave"))));
					        		} else {
					        			bundle.putInt("accessory_ipc_wave", 0);
					        		}
				        		}
				        		
				        		Log.i("123", "scan.bundle = " + bundle);
				        		
				        		// The push is posted to the UI thread, like the closing of the
				        		// capture screen above.
				        		getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mainActivity.pushViewController(EditAccessoryActivity.class, bundle, true);
									}
								});
				        		
							}
							
						}
						
					}
            		
        		}
			}
			
    	} else if (event.name.equals("EVENT_REFRESH_MANAGE_FRAGMENT")) {
			
			// Rebuilding the rows touches the list views, so resetData is posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetData();
				}
			});
			
    	} else if (event.name.equals("EVENT_ON_PAGE_SELECTED")) {
    		int i = mainActivity.viewPager.getCurrentItem();
    		
    		List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
    		// Compares the fragment at the pager's current index in the support fragment manager's
    		// list with this class.
    		if (fragments.get(i) instanceof ManageFragment) {
    			// The tip shows only when FLAG_FIRST_MANAGE is set and FLAG_TUTORIAL_SHOWN is not;
    			// FLAG_TUTORIAL_SHOWN is then set, so the tip appears once.
    			if (DatabaseHelper.getBoolean(AppConstants.FLAG_FIRST_MANAGE) 
        				&& !DatabaseHelper.getBoolean(AppConstants.FLAG_TUTORIAL_SHOWN)) {
	    			int location[] = new int[2];
	    			dbf.nextBut.getLocationInWindow(location);
	    			
	    			// The tip's y position is the next button's window y plus an offset: 90dp less
	    			// when MainBaseFragment.isSingle is set, 30dp more otherwise.
	    			int offset = 0;
	    			if (MainBaseFragment.isSingle) {
	    				offset -= AppUtils.dpToPx(getActivity(), 90.0f);
	    			} else {
	    				offset += AppUtils.dpToPx(getActivity(), 30.0f);
	    			}
	    			
	    			TipsAlert tips = new TipsAlert(getActivity());
		    		tips.showTips(location[1] + offset, LanguageUtil.translate("Tutorial:add accessory"));
		    		
	    			DatabaseHelper.putBoolean(AppConstants.FLAG_TUTORIAL_SHOWN, true);
	    		}
    		}
    	}
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Cancelled picks are ignored.
		if (resultCode == Activity.RESULT_OK) {
			// Request 1002 decodes the chosen image, re-encodes it as PNG (lossless, so the
			// quality value has no effect) and passes the bytes with the bitmap's width and height
			// to ImageEncoder.encode.
			if (requestCode == 1002) {
				try {
	                Uri selectedImageUri = data.getData();

	                Bitmap bitMap = BitmapFactory.decodeStream(mainActivity.getContentResolver().openInputStream(selectedImageUri));
	                ByteArrayOutputStream stream = new ByteArrayOutputStream();  
	                bitMap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	                byte[] byteArray = stream.toByteArray();

	                ImageEncoder encoder = new ImageEncoder();
	                encoder.encode(byteArray, bitMap.getWidth(), bitMap.getHeight());
	                
	            } catch (FileNotFoundException e) {
	            }
			} else if (requestCode == AppConstants.REQUEST_PICK_IMAGE) {
				if (data != null) {
					// The resolved path is kept in the photoPath field, where the worker thread
					// reads it.
					photoPath = UriPathResolver.getPath(mainActivity, data.getData());
					// A non-cancelable progress dialog stays up until the worker thread has posted
					// its result.
					final ProgressDialog mProgress = new ProgressDialog(mainActivity);
					mProgress.setMessage(LanguageUtil.translate("Processing……"));
					mProgress.setCancelable(false);
					mProgress.show();
					
					// Decoding runs off the UI thread; the outcome goes through mHandler as
					// MSG_QRCODE_RESULT with the decoded text, or as MSG_ILLEGAL_QRCODE when
					// nothing was found.
					new Thread(new Runnable() {
						@Override
						public void run() {
							QrImageDecoder decoder = new QrImageDecoder(mainActivity);
							Result result = decoder.decode(photoPath);
							if (result != null) {
								Message m = mHandler.obtainMessage();
								m.what = AppConstants.MSG_QRCODE_RESULT;
								m.obj = result.getText();
								mHandler.sendMessage(m);
								mProgress.dismiss();
							} else {
								Message m = mHandler.obtainMessage();
								m.what = AppConstants.MSG_ILLEGAL_QRCODE;
								mHandler.sendMessage(m);
								mProgress.dismiss();
							}
						}
						
					}).start();
					
				}
				
			}
		}
	}
	
	private String photoPath;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that creates the fragment. Decoded text is wrapped in a MipcaActivityCapture object that is
	 * never started; it only carries resultText into readQRcodeResultControl.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == AppConstants.MSG_QRCODE_RESULT) {
				String result = (String) msg.obj;
				MipcaActivityCapture activityCapture = new MipcaActivityCapture();
				activityCapture.resultText = result;
				readQRcodeResultControl(activityCapture);
			} else if (msg.what == AppConstants.MSG_ILLEGAL_QRCODE) {
				AlertDialog alert = new AlertDialog.Builder(mainActivity)
	                     .setMessage(LanguageUtil.translate("Illegal QRCode"))
	                     .setNegativeButton(LanguageUtil.translate("Yes"), null)
	                     .show();
	           
				TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		        messageText.setGravity(Gravity.CENTER);
			}
		};
	};
	
	/**
	 * Handles text decoded from a picked image the same way the scan branch of onEvent handles
	 * camera text, except that there is no capture screen to close and the permission refusal is a
	 * Toast instead of a dialog.
	 */
	public void readQRcodeResultControl(MipcaActivityCapture activityCapture) {
		
		String scanResult = activityCapture.resultText;	
			Log.i("123", "scanResult = " + scanResult);
			// Results starting with "!" skip parsing and go to addHDCamera; scanActivity is null
			// on this path unless a capture screen is still held, so nothing else is closed.
			if (scanResult != null && scanResult.startsWith("!")) {
				
				addHDCamera(scanResult);
				
			} else {
			
			String id;
			Map<String, Object> scandata = null;
			boolean autoAdd = false;
			
			try {
				Gson gson = new Gson();
    		 	// As in onEvent, Gson numbers arrive as Double and non-JSON text throws
    		 	// JsonSyntaxException, which turns the text into a raw id.
    		 	scandata = gson.fromJson(scanResult, Map.class);
    		 	autoAdd = true;
    		} catch (JsonSyntaxException jsonSyntaxException) {
    			autoAdd = false;
    		}
			
			if (autoAdd) {
				id = (String) scandata.get("id");
				if (scandata.containsKey("t")) {
					// "t" is a hex bit mask; each bit maps to one feature key
					String t = (String) scandata.get("t");
					// Example: t = "3" gives "11", padded to "00011", so feature keys 0 to 2 get
					// 0.0 and keys 3 and 4 get 1.0.
					String bt = Integer.toBinaryString(Integer.valueOf(t, 16));
					
					int l = bt.length();
					if (l < 5) {
						for (int i1=0; i1<5-l; i1++) {
							bt = "0" + bt;
						}
					}
					
					l = bt.length();
					
					for (int i1=0; i1<l; i1++) {
						String s = "" + bt.charAt(i1);
						if ("1".equals(s)) {
							//true
							scandata.put(AppConstants.SCAN_FEATURE_KEYS[i1], 1.0d);
						} else {
							//false
							scandata.put(AppConstants.SCAN_FEATURE_KEYS[i1], 0.0d);
						}
					}
				}
			} else {
				id = scanResult;
			}
			
			String dinID = DinIdCodec.toDinId(id);
			
			// Same split as in onEvent: the first character of the converted id is the type,
			// characters 1 to 2 the sub-type, and an id shorter than three characters gives an
			// empty type.
			String dType = dinID.length() < 3 ? "" : dinID.substring(0, 1);
			if (!checkDType(dType)) {
				
				showAlert();
				
			} else if (AppUtils.getUserPassword(mainActivity).length() == 4 && !dType.equals("2") && !(dType.equals("3"))) {
				
				Toast.makeText(mainActivity, LanguageUtil.translate("You do not have permission to add this accessory"), Toast.LENGTH_SHORT).show();
				
			} else {
				String sTypeID = dinID.substring(1, 3);
				String sType = DeviceStore.getAccessoryTypeName(sTypeID);
				if (sType == null) {
					
					showAlert();
					
				} else {
					
					DatabaseHelper db = new DatabaseHelper(mainActivity);
					// A stored accessory with this converted id stops the add and is named in the
					// dialog.
					String accessoryName = DeviceStore.findAccessoryName(db, dinID);
					if (accessoryName != null) {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
						
						String message = LanguageUtil.translate("This accessory of") + sType 
								+ LanguageUtil.translate("already exists and was named as") + accessoryName 
								+ LanguageUtil.translate("Please visit or modify it from the Accessory menu");
		        		
		        		builder.setMessage(message);
		        		
		        		builder.setNegativeButton(LanguageUtil.translate("OK"), null);
						AlertDialog alert = builder.show();
						
						TextView messageText = (TextView)alert.findViewById(android.R.id.message);
				        messageText.setGravity(Gravity.CENTER);
		        		
					} else {
						final Bundle bundle = new Bundle();
				        bundle.putBoolean("new_accessory", true);
			        	bundle.putString("accessory_id", id);
			        	bundle.putString("accessory_din_id", dinID);
			        	bundle.putInt("accessory_type", Integer.valueOf(dType));
			        	bundle.putString("accessory_s_type", sType);
			        	bundle.putBoolean("accessory_on", false);
			        	
		        		// Same defaults for missing JSON fields as in onEvent; raw-id scans send
		        		// only the base keys.
		        		if (autoAdd) {
		        			
		        			bundle.putString("accessory_key", (String) scandata.get("key"));
		        			
		        			if (scandata.get("id_8") == null) {
		        				bundle.putString("accessory_id_8", "none");
		        			} else {
		        				bundle.putString("accessory_id_8", (String) scandata.get("id_8"));
		        			}
		        			
		        			if (scandata.get("ipc") == null) {
		        				bundle.putString("accessory_ipc_supplier", "tst");
		        			} else {
		        				bundle.putString("accessory_ipc_supplier", (String) scandata.get("ipc"));
		        			}
		        			
		        			if (scandata.get("wifi") == null) {
		        				bundle.putBoolean("accessory_wifi", false);
		        			} else {
		        				
		        				int wifi = (int) ((double)((Double) scandata.get("wifi")));
		        				
		        				bundle.putBoolean("accessory_wifi", wifi == 1);
		        			}
		        			
		        			if (scandata.get("move") == null) {
		        				bundle.putInt("accessory_ipc_move", 1);
		        			} else {
		        				bundle.putInt("accessory_ipc_move", (int) ((double)((Double) scandata.get("move"))));
		        			}
		        			
		        			if (scandata.get("monitor") == null) {
		        				bundle.putInt("accessory_ipc_monitor", 1);
		        			} else {
		        				bundle.putInt("accessory_ipc_monitor", (int) ((double)((Double) scandata.get("monitor"))));
		        			}
		        			
		        			if (scandata.get("talk") == null) {
		        				bundle.putInt("accessory_ipc_talk", 1);
		        			} else {
		        				bundle.putInt("accessory_ipc_talk", (int) ((double)((Double) scandata.get("talk"))));
		        			}
		        			
		        			
		        			if (scandata.containsKey("wave")) {
			        			bundle.putInt("accessory_ipc_wave", (int) ((double)((Double) scandata.get("wave"))));
			        		} else {
			        			bundle.putInt("accessory_ipc_wave", 0);
			        		}
		        		}
		        		
		        		mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mainActivity.pushViewController(EditAccessoryActivity.class, bundle, true);
							}
						});
					}
					
				}
				
			}
		}
	}
	
	/**
	 * Closes any held capture screen and then checks by the full scanned code whether the camera
	 * is already stored. If not, it shows a progress dialog and asks the server for the code. A
	 * successful reply's "Result" string is decrypted and handed, as JSON text, to
	 * EditAccessoryActivity under hd_camera_accessory, with the scanned code as accessory_id.
	 */
	public void addHDCamera(final String scanResult) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null when the code came from a picked image or the capture screen was already
				// closed, so the screen is closed once at most.
				if (scanActivity != null) {
					scanActivity.closeCapture(true);
					scanActivity = null;
				}
			}
		});
		
		DatabaseHelper db = new DatabaseHelper(getActivity());
		// Existing HD cameras are matched by the whole scanned code, not by a converted id.
		String accessoryName = DeviceStore.findAccessoryNameByCode(db, scanResult);
		if (accessoryName != null) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			String message = LanguageUtil.translate("This accessory of") + LanguageUtil.translate(getResources().getString(R.string.title_activity_xiaohei)) 
					+ LanguageUtil.translate("already exists and was named as") + accessoryName 
					+ LanguageUtil.translate("Please visit or modify it from the Accessory menu");
    		
    		builder.setMessage(message);
    		
    		builder.setNegativeButton(LanguageUtil.translate("OK"), null);
			AlertDialog alert = builder.show();
			
			TextView messageText = (TextView)alert.findViewById(android.R.id.message);
	        messageText.setGravity(Gravity.CENTER);
			
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// progressDialog is a field because the Retrofit callbacks, not this method,
					// dismiss it.
					progressDialog = ProgressDialog.show(getActivity(), null, LanguageUtil.translate("Loading..."));
					progressDialog.setCancelable(true);
				}
			});
			
			// enqueue runs the request asynchronously; Retrofit on Android delivers onResponse and
			// onFailure on the main thread, where the alerts and the push are made.
			ApiClient.getService().getAccessoryInfo(scanResult).enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// An error status (the server knows no such code) has no body: the same alert as a failure.
						if (!response.isSuccessful()) {
							showAlert();
							return;
						}
						try {
							String result = response.body().string();
							
							// An empty body ends the call with only the progress dialog dismissed:
							// no alert and no push.
							if (!Strings.isNullOrEmpty(result)) {
								JSONObject object = new JSONObject(result);
								// The decrypted text is passed on without being parsed here; a
								// missing "Result" key raises JSONException and the generic alert.
								String cameraJson = CipherUtil.decrypt(object.getString("Result"), "YOUR_RESULT_DECRYPTION_KEY");
								
								Log.i("scan", cameraJson);
								
								Bundle bundle = new Bundle();
								bundle.putString("hd_camera_accessory", cameraJson);
								bundle.putBoolean("new_accessory", true);
								bundle.putString("accessory_id", scanResult);
								mainActivity.pushViewController(EditAccessoryActivity.class, bundle, true);
							}
						} catch (IOException e) {
							e.printStackTrace();
							showAlert();
						} catch (JSONException e) {
							
							e.printStackTrace();
							showAlert();
						}
					}
					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// Network or conversion failures show the same generic alert as an unknown
						// code.
						showAlert();
					}
				});
			
		}
	}
	
	/**
	 * Shared by addHDCamera and its callbacks; it holds the most recent loading dialog.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Adds toggle handling to the base row view. Only switch_cell rows contain cellSwitch; for
	 * other rows toggle is null and the view comes back unchanged.
	 */
	@Override
	public View getView(int position) {
		View v = super.getView(position);
		try {
			// Only switch_cell rows contain cellSwitch. For other rows toggle is null and the view
			// comes back unchanged.
			final ToggleButton toggle = (ToggleButton)v.findViewById(R.id.cellSwitch);
			if (toggle != null) {
				// The row index is stored as the tag and parsed back in the listener, which passes
				// it to switchOnClick to find switch_action in datas.
				toggle.setTag(position);
				toggle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int row = Integer.parseInt(v.getTag().toString());
						switchOnClick(v, row);
						
					}
				});
				
				// Unboxing switch_on throws if the value is null; the empty catch then returns the
				// view with the toggle as inflated.
				toggle.setChecked((boolean) datas.get(position).get("switch_on"));
			}
			
		} catch (Exception e) {}
		
		return v;
	}
    
}
