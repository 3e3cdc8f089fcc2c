/*
 * Shows the stored HD camera accessories as a list of rows and routes taps to a live-view screen,
 * the editor or deletion. resetData reads the device map from the database, builds the `datas` row
 * maps (spacers, one row per camera, separators) and hands them to resetListViewLayout.
 * resetListViewLayout inflates every row through getView and wires click, long-click and
 * detail-button handlers. Each action reloads the device from the database and finds its camera
 * through the row's "index" entry, so positions in `datas` and positions in the stored list are
 * kept separate.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CipherUtil;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.JsonUtils;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.language.LanguageManager;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

import zaltano.gui.HDIPCMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class HDListIPCActivity extends ListAccessoryActivity {
    String ipcSupplier;

    /**
     * Appends row maps after the superclass reset, then rebuilds the views. With two cameras
     * `datas` becomes [spacer, line, cam0, indented line, cam1, line, spacer]. Position 4
     * therefore maps to stored index 1.
     */
    @Override
    public void resetData() {
        super.resetData();

        dbf.singleBut.setText(LanguageUtil.translate(getResources().getString(R.string.title_activity_xiaohei)));
        DatabaseHelper db = new DatabaseHelper(this);
        Map<String, Object> device = DeviceStore.loadDevice(db);
        // A missing "hd_camera_accessory" key yields null, which sends the list to the single "No
        // Data" row below.
        ArrayList<Map<String, Object>> accessories = (ArrayList<Map<String, Object>>) device.get("hd_camera_accessory");

        if (accessories != null && accessories.size() > 0) {
            // The same underline map is added more than once; it only names a layout, so sharing
            // it is harmless.
            Map<String, Object> underLine = Maps.newHashMap();
            underLine.put("view", R.layout.under_line);

            Map<String, Object> leftMarginUnderLine = Maps.newHashMap();
            leftMarginUnderLine.put("view", R.layout.left_margin_under_line);

            Map<String, Object> emptyView = Maps.newHashMap();
            emptyView.put("view", R.layout.textview_cell);
            datas.add(emptyView);
            datas.add(underLine);

            int size = accessories.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> accessory = accessories.get(i);
                Map<String, Object> item = Maps.newHashMap();
                item.put("text", accessory.get("accessory_name"));
                try {
                    item.put(AppConstants.ITEM_IMAGE_PATH, accessory.get(AppConstants.ACCESSORY_IMAGE_PATH));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Without a recorded open time the row shows just the translated label, with
                    // no colon or value.
                    if (accessory.get(AppConstants.ACCESSORY_LAST_OPEN_TIME) == null) {
                        item.put(AppConstants.ITEM_LAST_OPEN_TEXT, LanguageUtil.translate("LastOpen"));
                    } else {
                        item.put(AppConstants.ITEM_LAST_OPEN_TEXT, LanguageUtil.translate("LastOpen") + ":" + accessory.get(AppConstants.ACCESSORY_LAST_OPEN_TIME));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                item.put("view", R.layout.ipc_cell);
                // Stores the position in the stored list so later taps can map a row back to its
                // camera despite the spacer and separator rows.
                item.put("index", i);
                datas.add(item);
                // The last camera gets a full-width underline; the others get the left-margin
                // variant.
                if (i == (size - 1))
                    datas.add(underLine);
                else
                    datas.add(leftMarginUnderLine);
            }
            datas.add(emptyView);
        } else {
            Map<String, Object> item = Maps.newHashMap();
            item.put("text", LanguageUtil.translate("No Data"));
            item.put("view", R.layout.textview_center_cell);
            datas.add(item);
        }

        // Views are rebuilt right after the data changes, so the screen never shows rows for a
        // stale `datas`.
        resetListViewLayout();
    }

    @Override
    public void resetListViewLayout() {
        // Clearing first keeps repeated rebuilds from onResume and events from stacking duplicate
        // rows.
        contentView.removeAllViews();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            View v = getView(i);
            // Copied into a final local so each listener keeps the row's own position rather than
            // the loop variable.
            final int idx = i;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the position as both position and id with no AdapterView. Spacer and
                    // separator rows have no "index", so watchVideo ignores taps on them.
                    onItemClick(null, v, idx, idx);
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(idx);
                    // Returning true consumes the long press, so the normal click does not also
                    // fire and open the video.
                    return true;
                }
            });
            try {
                // Only layouts that contain an ipc_detail button get the extra handler; for other
                // rows the lookup is null and is skipped.
                ImageButton btn = (ImageButton) v.findViewById(R.id.ipc_detail);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAlert(idx);
                        }
                    });
                }
            } catch (Exception e) {
            }
            contentView.addView(v);
        }
    }

    @Override
    public View getView(int position) {
        View convertView = null;
        if (datas != null) {
            Map<String, Object> data = (Map<String, Object>) getItem(position);
            LayoutInflater inflater = LayoutInflater.from(this);
            try {
                convertView = inflater.inflate(((Integer) data.get("view")).intValue(), null);

                TextView tv = (TextView) convertView.findViewById(R.id.cellText);
                if (tv != null) {
                    String text = (String) data.get("text");
                    // A row with no text, such as the blank spacer, is given a 10 dp minimum
                    // height when its layout has a cellText view.
                    if (text != null) {
                        tv.setText(text);
                    } else {
                        ViewGroup viewGroup = (ViewGroup) convertView;
                        viewGroup.setMinimumHeight(AppUtils.dpToPx(this, 10f));
                    }
                }
                ImageView imageView = (ImageView) convertView.findViewById(R.id.ipcImage);
                if (imageView != null) {
                    String path = (String) data.get(AppConstants.ITEM_IMAGE_PATH);
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    // An image path that cannot be decoded, including a missing one, falls back to
                    // the default camera drawable.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ipc_default));
                    }
                }

                TextView timeTV = (TextView) convertView.findViewById(R.id.cellContext);
                if (timeTV != null) {
                    String timeText = (String) data.get(AppConstants.ITEM_LAST_OPEN_TEXT);
                    if (timeText != null) {
                        timeTV.setText(timeText);
                    } else {
                        timeTV.setText(LanguageUtil.translate("Last Opened:Never"));
                    }
                }
            } catch (Exception e) {
            }
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        watchVideo(position);
    }

    @Override
    public void modifyAccessory(int position) {
        if (datas != null) {
            Map<String, Object> data = datas.get(position);
            if (data.get("index") != null) {
                int index = (Integer) data.get("index");
                DatabaseHelper db = new DatabaseHelper(HDListIPCActivity.this);
                Map<String, Object> device = DeviceStore.loadDevice(db);
                ArrayList<Map<String, Object>> accessories = (ArrayList<Map<String, Object>>) device.get("hd_camera_accessory");
                Map<String, Object> accessory = accessories.get(index);
                Bundle bundle = new Bundle();
                bundle.putBoolean("new_accessory", false);
                bundle.putInt("index", index);
                for (String key : accessory.keySet()) {
                    switch (accessory.get(key).getClass().toString()) {
                        case "class java.lang.String":
                            // The encrypted camera entry is decrypted into the loaded map before
                            // being copied, so the editor receives plain text.
                            if (key.equals("hd_camera_accessory")) {
                                accessory.put(key, CipherUtil.decrypt((String) accessory.get(key), "CAMERA_KEY_PLACEHOLDER"));
                            }
                            bundle.putString(key, (String) accessory.get(key));
                            break;
                        case "class java.lang.Boolean":
                            bundle.putBoolean(key, (Boolean) accessory.get(key));
                            break;
                        case "class java.lang.Double":
                            if ("accessory_wifi".equals(key)) {
                                // Rounds the number to a whole string before comparing. For
                                // example, 1.0 becomes "1" and gives true, while 0.0 or 2.0 gives
                                // false.
                                DecimalFormat df = new DecimalFormat("0");
                                String wifi = df.format(accessory.get("accessory_wifi"));
                                if (Integer.parseInt(wifi) == 1) {
                                    bundle.putBoolean("accessory_wifi", true);
                                } else {
                                    bundle.putBoolean("accessory_wifi", false);
                                }
                                break; // the editor reads the flag as a boolean
                            }
                            bundle.putDouble(key, (Double) accessory.get(key));
                            break;
                        case "class java.lang.Integer":
                            bundle.putInt(key, (Integer) accessory.get(key));
                            break;
                    }
                }
                pushViewController(EditAccessoryActivity.class, bundle, true);
            }
        }
    }

    @Override
    public void deleteAccessory(int position) {
        if (datas != null) {
            Map<String, Object> data = datas.get(position);
            if (data.get("index") != null) {
                int index = (Integer) data.get("index");
                DatabaseHelper db = new DatabaseHelper(HDListIPCActivity.this);
                Map<String, Object> device = DeviceStore.loadDevice(db);
                ArrayList<Map<String, Object>> accessories = (ArrayList<Map<String, Object>>) device.get("hd_camera_accessory");
                accessories.remove(index);
                device.put("hd_camera_accessory", accessories);
                DeviceStore.saveDevice(db, device);
                // The rebuild is posted to the UI thread because it recreates views.
                HDListIPCActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetData();
                    }
                });
                // Tells other screens listening on the EventBus that the accessory set changed.
                de.greenrobot.event.EventBus.getDefault().post(new EventMessage("EVENT_REFRESH_MANAGE_FRAGMENT", null));
            }
        }
    }

    /**
     * Decrypts the camera's stored configuration and opens HDIPCMainActivity with its id, name,
     * capability flags and the full JSON. The JSON "shake" flag is passed under the bundle key
     * "move".
     */
    public void watchVideo(int position) {
        if (datas != null) {
            Map<String, Object> data = datas.get(position);
            if (data.get("index") != null) {
                int index = (Integer) data.get("index");
                DatabaseHelper db = new DatabaseHelper(HDListIPCActivity.this);
                Map<String, Object> device = DeviceStore.loadDevice(db);
                ArrayList<Map<String, Object>> accessories = (ArrayList<Map<String, Object>>) device.get("hd_camera_accessory");
                Map<String, Object> accessory = accessories.get(index);
                // String.valueOf turns a missing entry into the text "null" rather than throwing
                // here.
                String encryptIPC = String.valueOf(accessory.get("hd_camera_accessory"));
                String ipcStr = CipherUtil.decrypt(encryptIPC, "CAMERA_KEY_PLACEHOLDER");
                Bundle bundle = new Bundle();
                bundle.putInt("index", index);
                bundle.putString("id", String.valueOf(accessory.get("accessory_id")));
                bundle.putString("name", String.valueOf(accessory.get("accessory_name")));
                try {
                    JSONObject jsonObject = new JSONObject(ipcStr);
                    bundle.putBoolean("move", JsonUtils.getBoolean(jsonObject, "shake"));
                    bundle.putBoolean("listen", JsonUtils.getBoolean(jsonObject, "listen"));
                    bundle.putBoolean("talk", JsonUtils.getBoolean(jsonObject, "talk"));
                    // Defaults HDMode to 0 so that both the "key" JSON and the separate int carry
                    // the same mode.
                    if (!JsonUtils.has(jsonObject,"HDMode")) {
                        jsonObject.put("HDMode",0);
                    }
                    bundle.putString("key", jsonObject.toString());
                    bundle.putInt("HDMode", JsonUtils.getInt(jsonObject,"HDMode"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 传递语言表
                Gson gson = new Gson();
                // The translation tables are serialized to JSON strings so that plain Bundle
                // strings can carry them.
                bundle.putString("langStr", gson.toJson(LanguageManager.currentLangMap));
                bundle.putString("defaultLangStr", gson.toJson(LanguageManager.defaultLangMap));


                pushViewController(HDIPCMainActivity.class, bundle, true);
            }
        }
    }

    @Override
    public void onEvent(EventMessage eventMessage) {
        super.onEvent(eventMessage);
        if (eventMessage.name.equals(AppConstants.EVENT_REFRESH_IPC_LIST)) {
            resetData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetData();
    }
}
