/*
 * Builds a settings screen for one follow trigger picked on the previous screen and sends the
 * resulting AISW command to the switch. resetData copies the extras (follow key, switch id, sensor
 * id and name, title) into fields and lays out the rows. switchOnClick changes modecode and
 * onItemClick changes key. After the user confirms, onNextPageEvent reads both fields to assemble
 * the command. modecode starts at the "no" entry, so saving without touching the switch sends that
 * code.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public class SwitchSendActivity extends BaseListActivity {

    private Bundle bundle;
    /**
     * Keys are "no" (switch off) or the first two characters of key (",1", ",2", ",4"). Values are
     * the segment written into the command right after controlCode.
     */
    private HashMap<String, String> modeMap = new HashMap<String, String>();
    private String key;
    /**
     * Fixed segment placed between the ten-character device id and modecode in every command this
     * screen sends.
     */
    private String controlCode = ",1,0,2";
    private String modecode;
    private String dinID;
    /**
     * Check-mark image views keyed by list index as a string. getView fills it and onItemClick
     * reads it to move the mark.
     */
    private HashMap<String, ImageView> imageViewMap = new HashMap<String, ImageView>();
    /**
     * -1 means no row has been marked yet.
     */
    private int selectedRow = -1;
    private String sensorName;
    private String sensorDinID;
    private String switchname;
    private String followTitle;
    private static final String CHECKKEY = "checkkey";

    /**
     * modeMap is refilled on every call, but rows are built only while datas is null, so a
     * repeated call keeps the existing rows.
     */
    @Override
    public void resetData() {
        super.resetData();

        modeMap.put("no","," + "0000");
        modeMap.put(",1",",0000");
        modeMap.put(",2",",0001");           //Alarm
        modeMap.put(",4",",1000");
        bundle = getIntent().getExtras();
        if(bundle != null){
            key = bundle.getString("followkey");
            Log.i("123","key = " + key );
            dinID = bundle.getString("dinID");
            Log.i("123","dinID = " + dinID);
            sensorDinID = bundle.getString("sensorDinID");
            Log.i("123","sensorDinID = " + sensorDinID );
            switchname = bundle.getString("switchname");
            // A missing sensorName extra leaves the field as it was instead of setting it to null.
            if (bundle.getString("sensorName") != null){
                sensorName = bundle.getString("sensorName");
            }
            followTitle = bundle.getString("KEY_FOLLOW_TITLE");
        }
        modecode = modeMap.get("no");

        if(datas == null) {
            datas = Lists.newArrayList();

            // The same separator map instance is added after every row, so all separators share
            // one map.
            Map<String, Object> cellLine = Maps.newHashMap();
            cellLine.put("view", R.layout.under_line);

            Map<String, Object> cellText = Maps.newHashMap(); //label
            cellText.put("view", R.layout.textview_cell);
            cellText.put("text", followTitle);
            datas.add(cellText);
            datas.add(cellLine);

            Map<String, Object> switchItem = Maps.newHashMap();
            switchItem.put("text", switchname);
            switchItem.put("view", R.layout.switch_cell);
            datas.add(switchItem);
            datas.add(cellLine);

            // key must be non-null here. Only ",4,6" and ",4,8" add a sensor label and two check
            // rows; any other key shows just the title and the switch.
            if(key.equals(",4,6")){
                Map<String, Object> cellSensorName = Maps.newHashMap(); //label
                cellSensorName.put("view", R.layout.textview_cell);
                // Characters 1 and 2 of the sensor id are passed to DeviceStore.getAccessoryTypeName,
                // so sensorDinID needs at least three characters.
                cellSensorName.put("text", DeviceStore.getAccessoryTypeName(sensorDinID.substring(1, 3)) + " : " + sensorName);
                datas.add(cellSensorName);
                datas.add(cellLine);

                Map<String, Object> lowWaterItem = Maps.newHashMap();
                lowWaterItem.put("text",LanguageUtil.translate("Low Water Level"));
                lowWaterItem.put("view",R.layout.switch_chk_cell);
                // Tapping this row copies this value into key, so the command carries the tapped
                // row's trigger instead of the one passed in.
                lowWaterItem.put("checkkey",",4,6");
                datas.add(lowWaterItem);
                datas.add(cellLine);

                Map<String, Object> normalWaterItem = Maps.newHashMap();
                normalWaterItem.put("text", LanguageUtil.translate("Normal Water Level"));
                normalWaterItem.put("view",R.layout.switch_chk_cell);
                normalWaterItem.put("checkkey",",4,7");
                datas.add(normalWaterItem);
                datas.add(cellLine);
            }else if(key.equals(",4,8")){
                Map<String, Object> cellSensorName = Maps.newHashMap(); //label
                cellSensorName.put("view", R.layout.textview_cell);
                cellSensorName.put("text", DeviceStore.getAccessoryTypeName(sensorDinID.substring(1, 3)) + " : " + sensorName);
                datas.add(cellSensorName);
                datas.add(cellLine);

                Map<String, Object> doorOpenItem = Maps.newHashMap();
                doorOpenItem.put("text",LanguageUtil.translate("Door Open"));
                doorOpenItem.put("view",R.layout.switch_chk_cell);
                doorOpenItem.put("checkkey",",4,8");
                datas.add(doorOpenItem);
                datas.add(cellLine);

                Map<String, Object> doorCloseItem = Maps.newHashMap();
                doorCloseItem.put("text", LanguageUtil.translate("Door Close"));
                doorCloseItem.put("view",R.layout.switch_chk_cell);
                doorCloseItem.put("checkkey",",4,9");
                datas.add(doorCloseItem);
                datas.add(cellLine);
            }

        }
        resetListViewLayout();
    }

    @Override
    public void resetUI() {
        dbf.nextBut.setVisibility(View.VISIBLE);
        dbf.nextBut.setText(LanguageUtil.translate("Save"));
        // 10 dp converted to pixels for this screen's density, applied as right padding only.
        int padding = AppUtils.dpToPx(this,10.0F);
        dbf.nextBut.setPadding(0,0,padding ,0);
    }

    @Override
    public void onNextPageEvent() {
        Log.i("123","onNextPageEvent");
        // The command is built and sent only from the Yes handler. No just dismisses the dialog,
        // leaving key and modecode unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The key's trigger number follows its last comma: ",2" gives 2, ",4,10" gives 10.
                // From 6 up, the sensor id without its first character is appended.
                String trigger = key.substring(key.lastIndexOf(",") + 1);
                String cmd = null;
                if (Integer.valueOf(trigger) < 6){
                    // substring(1, 11) takes characters 1 to 10, so dinID needs at least 11
                    // characters. Example: key ",2" with the switch on gives modecode ",0001" and
                    // the command "AISW=" + id + ",1,0,2,0001,2".
                    cmd = "AISW=" + dinID.substring(1, 11) + controlCode + modecode + key;
                    Log.i("123","cmd = " + cmd );
                }else{
                    // Example: key ",4,8" with the switch on gives modecode ",1000", and the
                    // sensor id minus its first character is appended: "AISW=" + id +
                    // ",1,0,2,1000,4,8," + sensor part.
                    cmd = "AISW=" + dinID.substring(1, 11) + controlCode + modecode + key + "," + sensorDinID.substring(1);
                    Log.i("123","cmd = " + cmd );
                }

                if(cmd != null) {
                    new CommandBuilder().setContext(SwitchSendActivity.this).
                            setCommand(cmd).
                            setDescription(LanguageUtil.translate("CMD Set SMS Forward")).
                            send();

                    // After sending, the screen steps back to the previous page.
                    onPrePageEvent();
                }

            }
        });
        builder.setNegativeButton(LanguageUtil.translate("No"),null);
        AlertDialog dialog = builder.show();
        // The message view is looked up only after show(), once the dialog's content exists, and
        // is then centred.
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    @Override
    public View getView(int index) {
        // Wires the switch row's toggle to switchOnClick and keeps track of each row's check-mark
        // image. Failures in either block are printed and the view is still returned.
        View v = super.getView(index);


        try {
            ToggleButton tg = (ToggleButton) v.findViewById(R.id.cellSwitch);
            if(tg != null) {
                // The row index is stored as the tag so the shared click handler can recover the
                // position.
                tg.setTag(index);
                tg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int tag = Integer.parseInt(v.getTag().toString());
                        switchOnClick(v,tag);
                    }
                });

                // Reads "switch_on" from the row data. If that entry is absent, the unboxing
                // throws and the exception is caught below.
                boolean ischecked = (Boolean) datas.get(index).get("switch_on");
                tg.setChecked(ischecked);

            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        try{
            ImageView imageView = (ImageView) v.findViewById(R.id.cellImage);
            // The first row with a cellImage seen while the map is empty is shown and becomes
            // selectedRow; later rows are hidden. A row without cellImage throws at setVisibility
            // before the put, so it is never stored.
            if(imageViewMap.size() == 0) {
                imageView.setVisibility(View.VISIBLE);
                selectedRow = index;

            } else {
                imageView.setVisibility(View.GONE);
            }
            imageViewMap.put(String.valueOf(index),imageView);

        }catch (Exception e){
            e.printStackTrace();
        }
        return v;

    }


    /**
     * Example: key ",4,10" turned on gives substring ",4", so modecode is ",1000". Turning the
     * switch off always sets modecode back to ",0000".
     */
    @Override
    public void switchOnClick(View v, int position) {
        ToggleButton tg = (ToggleButton) v;
        if(tg.isChecked()) {
            // Both check rows on one screen share the ",4" prefix, so choosing the other row does
            // not require modecode to be recomputed. The position argument is used only for logging.
            modecode = modeMap.get(key.substring(0,2));
            Log.i("123","isChecked position = " + position + "modecode = " + modecode);

        } else {
            modecode = modeMap.get("no");
            Log.i("123","noChecked position = " + position + "modecode = " + modecode);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        Log.i("123","onItemClick position = " + position );
        // Only rows whose check image was stored in getView react to a tap.
        boolean hasImage = imageViewMap.get(String.valueOf(position)) != null ;
        boolean hasImages = imageViewMap.size() != 0;

        if((hasImage) & (hasImages)){
            if (selectedRow != -1) {
                // The previous mark is hidden before the new one is shown, so at most one row is
                // marked.
                imageViewMap.get(String.valueOf(selectedRow)).setVisibility(View.GONE);
            }
            selectedRow = position;
            imageViewMap.get(String.valueOf(position)).setVisibility(View.VISIBLE);

            // The command sent later uses this row's checkkey, e.g. ",4,9" for the second door
            // row.
            key = (String)datas.get(position).get(CHECKKEY);
            Log.i("123","onclick key = " + key);
        }

    }

}
