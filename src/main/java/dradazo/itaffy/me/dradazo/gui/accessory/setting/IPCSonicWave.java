/*
 * Plays home Wi-Fi credentials as an audio signal for a camera to pick up. resetData lays out a
 * hint plus SSID and password rows; getView fills the SSID row with the network the phone is on
 * and keeps references to both edit fields. Pressing Next, labelled play, sets music volume to 60
 * percent of its maximum and plays the encoded SSID and password through VoicePlayer over a fixed
 * set of 19 frequencies. The edit rows must have been built by getView before Next is pressed,
 * since onNextPageEvent reads the fields directly.
 */
package dradazo.itaffy.me.dradazo.gui.accessory.setting;

import dradazo.itaffy.me.dradazo.gui.accessory.ListAccessoryActivity;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;

import java.util.Map;

import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

public class IPCSonicWave extends ListAccessoryActivity {
    /**
     * Set by getView when the index-0 and index-1 rows are built; read by onNextPageEvent.
     */
    private EditText ssidEtView;
    private EditText pwdEtView;
    /**
     * Replaced by a new instance on every Next press.
     */
    private VoicePlayer player;

    @Override
    public void resetData() {
        super.resetData();
        dbf.singleBut.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.but_nav_singlemode_nor), null, null,
                null);
        dbf.singleBut.setText(LanguageUtil.translate("Sonic Wave"));
        dbf.nextBut.setText("play");
        dbf.nextBut.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                null);
        Map<String, Object> lineItem1 = Maps.newHashMap();
        lineItem1.put("view", R.layout.under_line);
        Map<String, Object> lineItem2 = Maps.newHashMap();
        lineItem2.put("view", R.layout.left_margin_under_line);
        Map<String, Object> blankItem = Maps.newHashMap();
        blankItem.put("view", R.layout.textview_cell);

        // Rows in order: top line, hint, SSID label, line, SSID field, line, password label, line,
        // password field, line; the same line map is added each time.
        datas.add(lineItem1);
        Map<String, Object> descriptionTvItem = Maps.newHashMap();
        descriptionTvItem.put("text", LanguageUtil.translate("Connect wifi by sending sonic wave"));
        descriptionTvItem.put("view", R.layout.textview_left_cell);
        datas.add(descriptionTvItem);

        Map<String, Object> wifiNameTvItem = Maps.newHashMap();
        wifiNameTvItem.put("text", LanguageUtil.translate("SSID"));
        wifiNameTvItem.put("view", R.layout.textview_left_cell);
        datas.add(wifiNameTvItem);
        datas.add(lineItem1);

        Map<String, Object> wifiNameEtItem = Maps.newHashMap();
        wifiNameEtItem.put("view", R.layout.edittext_cell);
        // The index key marks an edit row for getView: 0 is the SSID field, 1 the password field.
        wifiNameEtItem.put("index", 0);
        datas.add(wifiNameEtItem);
        datas.add(lineItem1);

        Map<String, Object> passwordTvItem = Maps.newHashMap();
        passwordTvItem.put("text", LanguageUtil.translate("Password"));
        passwordTvItem.put("view", R.layout.textview_left_cell);
        datas.add(passwordTvItem);
        datas.add(lineItem1);

        Map<String, Object> passwordEtItem = Maps.newHashMap();
        passwordEtItem.put("view", R.layout.edittext_cell);
        passwordEtItem.put("index", 1);
        datas.add(passwordEtItem);
        datas.add(lineItem1);


        resetListViewLayout();
        
    }

    /**
     * Builds rows from their maps as the list screens here do, and also wires up rows that carry
     * an index key as the SSID and password edit fields.
     */
    @Override
    public View getView(int position) {
        View v = null;
        if (datas != null) {
            Map<String, Object> item = (Map<String, Object>) getItem(position);
            LayoutInflater inflater = LayoutInflater.from(this);
            try {
                v = inflater.inflate((Integer) item.get("view"), null);

                try {
                    ImageView iv = (ImageView) v
                            .findViewById(R.id.cellIcon);
                    if (iv != null) {

                        if (item.get("icon") != null) {
                            int icon = (Integer) item.get("icon");
                            iv.setImageDrawable(getResources()
                                    .getDrawable(icon));
                        } else {
                            v.findViewById(R.id.cellIcon).setVisibility(
                                    View.GONE);
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    TextView tv = (TextView) v
                            .findViewById(R.id.cellText);
                    if (tv != null) {
                        String text = (String) item.get("text");
                        if (text != null) {

                            tv.setText(text);
                        } else {// 设置最小高度
                            ViewGroup vg = (ViewGroup)v;
                            vg.setMinimumHeight(AppUtils.dpToPx(this, 10.0F));
                        }
                    }
                } catch (Exception e) {
                }

                // 处理Edittext
                if (item.containsKey("index")) {
                    int index = (Integer) item.get("index");

                    if(index == 0){
                        //获取SSID
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String ssid = "";
                        try {
                            ssid = wifiInfo.getSSID();
                            ssid = ssid.replaceAll("\"", "");
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        // Each build of this row inflates a fresh view, so the field reference and
                        // the prefilled SSID are replaced every time the row is rebuilt.
                        ssidEtView = (EditText) v.findViewById(R.id.cellEditText);
                        // Without a Wi-Fi connection the system gives its unknown-network name.
                        if(!"".equals(ssid) && !WifiManager.UNKNOWN_SSID.equals(ssid)){
                            ssidEtView.setText(ssid);
                        }
                    }else if(index == 1){
                        pwdEtView = (EditText) v.findViewById(R.id.cellEditText);

                    }
                }

            } catch (Exception e) {
            }
        }
        return v;
    }

    /**
     * Taps and long presses on rows do nothing on this screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    @Override
    public void onItemLongClick(int position) {

    }

    @Override
    public void onNextPageEvent() {
        // Empty fields give empty strings; nothing is checked before playing.
        String ssid = ssidEtView.getText().toString();
        String pwd = pwdEtView.getText().toString();
        Log.i("123", "ssid = " + ssid);
        autoSetAudioVolume();
        player = new VoicePlayer();
        // 19 values from 4000 to 7600 in steps of 200.
        player.setFreqs(new int[]{
                4000, 4200, 4400, 4600, 4800, 5000, 5200, 5400, 5600, 5800,
                6000, 6200, 6400, 6600, 6800, 7000, 7200, 7400, 7600
        });
        player.play(DataEncoder.encodeSSIDWiFi(ssid,pwd),1,200);
    }

    /**
     * Example: a maximum of 15 gives (int)(15 * 0.6) = 9 and a maximum of 25 gives 15; the cast
     * truncates, so a maximum of 7 gives 4.
     */
    public void autoSetAudioVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int) (max * 0.6), AudioManager.ADJUST_SAME);
    }
}
