/*
 * Chooses the alarm host's language (GeneralSettingActivity.setHostLanguage). One switch row per
 * language, the stored one switched on; tapping another row or its switch asks "Send commands",
 * and Yes sends the choice, stores its value under the device key "host_language" and goes back.
 * No caller shows the command, so it follows GeneralSettingActivity's pickers (two-digit prefix,
 * two-digit value, "#"): "14" + value + "#", for example Español gives "1402#".
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

public class HostLanguageActivity extends BaseListActivity {

    /**
     * Parallel arrays: each language is shown in itself and sent and stored as its value.
     */
    public String[] languageTitles = {"English", "中文", "Español", "Français", "Deutsch", "Italiano"};
    public String[] languageValues = {"00", "01", "02", "03", "04", "05"};

    @Override
    public void resetData() {
        dbf.singleBut.setText(LanguageUtil.translate("Host Language"));
        String current = (String) DeviceStore.loadDevice(new DatabaseHelper(this)).get("host_language");
        int idx = Arrays.asList(languageValues).indexOf(current);
        if (datas == null) {
            datas = Lists.newArrayList();
        } else {
            datas.clear();
        }
        Map<String, Object> line = Maps.newHashMap();
        line.put("view", R.layout.under_line);
        Map<String, Object> leftLine = Maps.newHashMap();
        leftLine.put("view", R.layout.left_margin_under_line);
        Map<String, Object> blank = Maps.newHashMap();
        blank.put("view", R.layout.textview_cell);
        datas.add(blank);
        datas.add(line);
        for (int i = 0; i < languageTitles.length; i++) {
            Map<String, Object> item = Maps.newHashMap();
            item.put("text", languageTitles[i]);
            item.put("view", R.layout.switch_cell);
            item.put("switch_on", i == idx);
            // "index" marks a language row for the handlers below.
            item.put("index", i);
            datas.add(item);
            datas.add(i == languageTitles.length - 1 ? line : leftLine);
        }
        datas.add(blank);
        resetListViewLayout();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (datas.get(position).get("index") != null) {
            setHostLanguage((Integer) datas.get(position).get("index"));
        }
    }

    @Override
    public void switchOnClick(View view, int position) {
        onItemClick(null, view, position, position);
    }

    /**
     * Asks before sending; Yes sends, stores and goes back, No redraws the stored choice.
     */
    public void setHostLanguage(final int idx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageUtil.translate("Send commands"));
        builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String cmd = "14" + languageValues[idx] + "#";
                new CommandBuilder().setContext(HostLanguageActivity.this).setCommand(cmd)
                        .setDescription(LanguageUtil.translate("CMD Set Host Language")).send();
                DatabaseHelper db = new DatabaseHelper(HostLanguageActivity.this);
                Map<String, Object> device = DeviceStore.loadDevice(db);
                device.put("host_language", languageValues[idx]);
                DeviceStore.saveDevice(db, device);
                onPrePageEvent();
            }
        });
        builder.setNegativeButton(LanguageUtil.translate("No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetData();
            }
        });
        AlertDialog dialog = builder.show();
        dialog.setCancelable(false);
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }
}
