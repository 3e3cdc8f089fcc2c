/*
 * Builds a list of the camera accessories stored under "camera_accessory" in the device record and
 * sends taps on each row to live viewing, editing or deletion. resetData turns the stored list
 * into row maps in datas. Each map names a layout, and accessory rows also carry the accessory's
 * position under "index". resetListViewLayout then inflates every row through getView and attaches
 * click, long-click and detail-button handlers. watchVideo, modifyAccessory and deleteAccessory
 * each reload the device record and look the accessory up by that "index", so datas must be
 * rebuilt whenever the stored list changes; onResume and the refresh event do this.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.language.LanguageManager;

import com.crypto.AccessoryKeyCrypto;
import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zaltano.gui.IPCMainActivity;

public class ListIPCActivity extends ListAccessoryActivity {

    /**
     * Supplier of the camera most recently opened by watchVideo, read from
     * "accessory_ipc_supplier" and set to "tst" when that key is absent.
     */
    String ipcSupplier;

    @Override
    public void resetData() {
        super.resetData();
        dbf.singleBut.setText(LanguageUtil.translate("IP Camera"));
        DatabaseHelper db = new DatabaseHelper(this);
        @SuppressWarnings("unchecked")
        ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) DeviceStore.loadDevice(db).get("camera_accessory");
        // Rows are added as a blank cell, a full underline, then each camera row followed by a
        // left-margin separator (the last camera gets a full underline instead), then a closing
        // blank cell. With two cameras this adds blank, line, cam0, margin-line, cam1, line,
        // blank, and only cam0 and cam1 carry an "index" (0 and 1).
        if (accessoryList != null && accessoryList.size() > 0) {
            // The same lineItem and blankItem maps are added to datas more than once; getView only
            // reads them, so sharing them is harmless.
            Map<String, Object> lineItem = Maps.newHashMap();
            lineItem.put("view", R.layout.under_line);

            Map<String, Object> leftMarginLineItem = Maps.newHashMap();
            leftMarginLineItem.put("view", R.layout.left_margin_under_line);

            Map<String, Object> blankItem = Maps.newHashMap();
            blankItem.put("view", R.layout.textview_cell);
            datas.add(blankItem);
            datas.add(lineItem);

            int size = accessoryList.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> accessory = accessoryList.get(i);
                Map<String, Object> item = Maps.newHashMap();
                // "index" keeps the accessory's position in the stored list, because positions in
                // datas also count the blank and separator rows.
                item.put("text", accessory.get("accessory_name"));

                try {
                    item.put(AppConstants.IMAGE_PATH, accessory.get(AppConstants.ACCESSORY_IMAGE_PATH));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Without a recorded last-open value the row shows only the translated label;
                    // otherwise it shows label, a colon and the stored value.
                    if (accessory.get(AppConstants.ACCESSORY_LAST_OPEN) == null) {
                        item.put(AppConstants.LAST_OPEN_TEXT, LanguageUtil.translate("LastOpen"));
                    } else {
                        item.put(AppConstants.LAST_OPEN_TEXT, LanguageUtil.translate("LastOpen") + ":" + accessory.get(AppConstants.ACCESSORY_LAST_OPEN));
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
                item.put("view", R.layout.ipc_cell);
                item.put("index", i);
                datas.add(item);
                if (i == size - 1) {
                    datas.add(lineItem);
                } else {
                    datas.add(leftMarginLineItem);
                }
            }
            datas.add(blankItem);
        } else {
            // A null or empty camera list gives a single centered "No Data" row with no "index",
            // so tapping it does nothing in watchVideo.
            Map<String, Object> textItem = Maps.newHashMap();
            textItem.put("text", LanguageUtil.translate("No Data"));
            textItem.put("view", R.layout.textview_center_cell);
            datas.add(textItem);
        }

        resetListViewLayout();
    }

    @Override
    public void resetListViewLayout() {
        // All row views are recreated on every call, so each handler captures a position in the
        // current datas. idx is that datas position, not the accessory index; watchVideo and the
        // base class map it back through the row's "index".
        contentView.removeAllViews();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            View v = getView(i);
            final int idx = i;
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(null, v, idx, idx);
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(idx);
                    // Returning true marks the long press as handled, so the plain click listener
                    // does not also fire for the same touch.
                    return true;
                }
            });

            try {
                // Rows whose layout has no ipc_detail button get null here, and no detail handler
                // is attached.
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

        // Inflates the layout id stored under "view" and fills whichever of cellText, ipcImage and
        // cellContext that layout contains. Any exception is swallowed, so a failing row can come
        // back partly filled or as null.
        View v = null;
        if (datas != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) getItem(position);
            LayoutInflater inflater = LayoutInflater.from(this);
            try {
                v = inflater.inflate((int) item.get("view"), null);

                TextView tv = (TextView) v.findViewById(R.id.cellText);
                if (tv != null) {
                    String text = (String) item.get("text");
                    if (text != null) {
                        tv.setText(text);
                    } else {
                        // A row with a text view but no text, such as the blank spacer cell, is
                        // given a minimum height of 10 dp instead.
                        ViewGroup vg = (ViewGroup) v;
                        vg.setMinimumHeight(AppUtils.dpToPx(this, 10.0F));
                    }
                }
                ImageView imageView = (ImageView) v.findViewById(R.id.ipcImage);
                if (imageView != null) {
                    String imagePath = (String) item.get(AppConstants.IMAGE_PATH);
                    // decodeFile yields null for a null path or a missing or unreadable file, and
                    // the ipc_default drawable is shown in that case.
                    Bitmap ipcImage = BitmapFactory.decodeFile(imagePath);
                    if (ipcImage != null) {
                        imageView.setImageBitmap(ipcImage);
                    } else {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ipc_default));
                    }
                }
                TextView timeView = (TextView) v.findViewById(R.id.cellContext);
                if (timeView != null) {
                    String timeText = (String) item.get(AppConstants.LAST_OPEN_TEXT);
                    if (timeText != null) {
                        timeView.setText(timeText);
                    } else {
                        // A camera row built without a last-open text falls back to this fixed
                        // translated string.
                        timeView.setText(LanguageUtil.translate("Last Opened:Never"));
                    }
                }
            } catch (Exception e) {

            }
        }
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row, including separators, comes here; watchVideo opens a camera only for rows
        // that carry an "index".
        watchVideo(position);
    }

    @Override
    public void modifyAccessory(int position) {
        // Reloads the camera list from the store and copies every field of the chosen accessory
        // into the bundle for EditAccessoryActivity, with "new_accessory" false and the stored
        // position under "index".
        if (datas != null) {
            Map<String, Object> item = datas.get(position);
            if (item.get("index") != null) {
                final int idx = (int) item.get("index");

                DatabaseHelper db = new DatabaseHelper(this);
                @SuppressWarnings("unchecked")
                ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) DeviceStore
                        .loadDevice(db).get("camera_accessory");
                Map<String, Object> accessory = accessoryList.get(idx);
                Bundle bundle = new Bundle();

                bundle.putBoolean("new_accessory", false);
                bundle.putInt("index", idx);
                // Copy each stored value into the bundle according to its runtime type
                Iterator it = accessory.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    // Every stored value must be non-null, since calling getClass on null throws.
                    // Values of types other than String, Integer, Double or Boolean are left out
                    // of the bundle.
                    Class<?> c = accessory.get(key).getClass();
                    // Class.toString() gives "class " followed by the fully qualified name, which
                    // is the text the case labels match.
                    switch (c.toString()) {

                        case "class java.lang.String": {
                            bundle.putString(key, (String) accessory.get(key));
                            break;
                        }
                        case "class java.lang.Integer": {
                            bundle.putInt(key, (int) accessory.get(key));
                            break;
                        }
                        case "class java.lang.Double": {
                            if ("accessory_wifi".equals(key)) {
                                // DecimalFormat("0") rounds to a whole number with half-even
                                // rounding, so 1.0 gives "1", 0.5 gives "0" and 1.5 gives "2";
                                // only a result of 1 counts as on.
                                DecimalFormat df = new DecimalFormat("0");
                                int wifi = Integer.parseInt(df.format(accessory.get("accessory_wifi")));
                                if (wifi == 1) {
                                    bundle.putBoolean("accessory_wifi", true);
                                } else {
                                    bundle.putBoolean("accessory_wifi", false);
                                }
                                break; // the editor reads the flag as a boolean
                            }
                            bundle.putDouble(key, (double) accessory.get(key));
                            break;
                        }
                        case "class java.lang.Boolean": {
                            bundle.putBoolean(key, (boolean) accessory.get(key));
                            break;
                        }
                    }
                }
                pushViewController(EditAccessoryActivity.class, bundle, true);
            }
        }
    }

    @Override
    public void deleteAccessory(int position) {
        // Deletes the chosen camera from the stored list, then rebuilds the rows. The deletion
        // either happens at once or after the user confirms, depending on the user password
        // length.
        if (datas != null) {
            Map<String, Object> item = datas.get(position);
            if (item.get("index") != null) {
                final int idx = (int) item.get("index");

                // With a 4-character user password the accessory is removed locally without a command
                if (AppUtils.getUserPassword(this).length() == 4) {
                    DatabaseHelper db = new DatabaseHelper(this);
                    Map<String, Object> device = DeviceStore.loadDevice(db);
                    @SuppressWarnings("unchecked")
                    ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) device
                            .get("camera_accessory");
                    String dinSystemID = (String) accessoryList.get(idx).get("accessory_din_id");
                    // Keeps characters 1 through 10 of the stored id, ten characters in all, so
                    // "accessory_din_id" must be at least 11 characters long or substring throws;
                    // for example "X0123456789AB" becomes "0123456789".
                    dinSystemID = dinSystemID.substring(1, 11);
                    // Removing an entry shifts every later camera down one place. The rows are
                    // rebuilt afterwards so their "index" values match the store again.
                    accessoryList.remove(idx);
                    device.put("camera_accessory", accessoryList);
                    DeviceStore.saveDevice(db, device);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            resetData();
                        }
                    });
                    // The EVENT_REFRESH_MANAGE_FRAGMENT message is only sent after the shortened
                    // list has been saved.
                    de.greenrobot.event.EventBus.getDefault().post(new EventMessage("EVENT_REFRESH_MANAGE_FRAGMENT", null));
                } else {
                    // Here nothing changes until "Yes" is tapped. The list is reloaded inside the
                    // handler, but idx is still the position chosen when the dialog opened.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(LanguageUtil.translate("Send commands"));
                    builder.setNegativeButton(LanguageUtil.translate("No"), null);
                    builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DatabaseHelper db = new DatabaseHelper(ListIPCActivity.this);
                            Map<String, Object> device = DeviceStore.loadDevice(db);
                            @SuppressWarnings("unchecked")
                            ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) device
                                    .get("camera_accessory");
                            String dinSystemID = (String) accessoryList.get(idx).get("accessory_din_id");
                            dinSystemID = dinSystemID.substring(1, 11);
                            accessoryList.remove(idx);
                            device.put("camera_accessory", accessoryList);
                            DeviceStore.saveDevice(db, device);

                            // The command is the fixed prefix plus the ten-character id taken
                            // above. The removal has already been saved when the command is sent.
                            String cmd = "AINFO=2,2," + dinSystemID;
                            new CommandBuilder()
                                    .setContext(ListIPCActivity.this)
                                    .setCommand(cmd)
                                    .setWaitResponse(true)
                                    .setDescription(LanguageUtil.translate("CMD Delete IPC"))
                                    .send();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    resetData();
                                }
                            });
                            de.greenrobot.event.EventBus.getDefault().post(new EventMessage("EVENT_REFRESH_MANAGE_FRAGMENT", null));
                        }
                    });
                    // The dialog's message view exists only after show(), so the centering has to
                    // be applied afterwards.
                    AlertDialog alertDialog = builder.show();
                    TextView messageText = (TextView) alertDialog
                            .findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                }

            }
        }
    }

    /**
     * Opens IPCMainActivity for the chosen camera. The stored "accessory_key" is decrypted and
     * split on ":" into device id and password. The remaining settings go both into the bundle and
     * into mDataMap, which travels inside the bundle as one serializable map. A key that decrypts
     * to null opens nothing, and any exception while filling the bundle is printed, so the screen
     * is not opened.
     */
    public void watchVideo(int position) {
        if (datas != null) {
            Map<String, Object> item = datas.get(position);
            if (item.get("index") != null) {
                final int idx = (int) item.get("index");
                DatabaseHelper db = new DatabaseHelper(this);
                Map<String, Object> device = DeviceStore.loadDevice(db);
                @SuppressWarnings("unchecked")
                ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) device
                        .get("camera_accessory");
                Map<String, Object> accessory = accessoryList.get(idx);
                ipcSupplier = null;
                ipcSupplier = (String) accessory.get("accessory_ipc_supplier");
                if (ipcSupplier == null) {
                    ipcSupplier = "tst";
                }
                String decryptString;
                String key = (String) accessory.get("accessory_key");

                decryptString = AccessoryKeyCrypto.decrypt(key);
                if (decryptString != null) {
                    try {
                        HashMap<String, Object> mDataMap = new HashMap<String, Object>();
                        // If the decrypted text has no ":", data holds one element and the
                        // password is sent as an empty string.
                        String[] data = decryptString.split(":");
                        Log.i("123", "devID = " + data[0]);
                        Bundle bundle = new Bundle();
                        bundle.putString("devID", data[0]);
                        if (data.length > 1) {
                            bundle.putString("pwd", data[1]);
                        } else {
                            bundle.putString("pwd", "");
                        }
                        bundle.putString("name", (String) accessory.get("accessory_name"));

                        try {
                            // The flag may be stored as a Boolean or as a number. The cast fails
                            // on a number, and the fallback rounds it, treating 1 as on and
                            // anything else as off. A missing value makes both paths throw, which
                            // ends in the outer catch.
                            bundle.putBoolean("wifi", (boolean) accessory.get("accessory_wifi"));
                        } catch (Exception e) {
                            DecimalFormat df = new DecimalFormat("0");
                            int wifi = Integer.parseInt(df.format(accessory.get("accessory_wifi")));
                            if (wifi == 1) {
                                bundle.putBoolean("wifi", true);
                            } else {
                                bundle.putBoolean("wifi", false);
                            }
                        }

                        mDataMap.put("key", key);

                        String id = (String) accessory.get("accessory_id");
                        mDataMap.put("id", id);

                        // mDataMap stores the wifi flag as 1 or 0 rather than as a boolean.
                        if ((boolean) bundle.get("wifi")) {
                            mDataMap.put("wifi", 1);
                        } else {
                            mDataMap.put("wifi", 0);
                        }

                        mDataMap.put("ipc", ipcSupplier);

                        // A missing or non-numeric value makes format or parseInt throw, so move,
                        // monitor and talk fall back to 1. Numbers are rounded half-even, as in
                        // modifyAccessory.
                        try {
                            DecimalFormat df = new DecimalFormat("0");
                            int move = Integer.parseInt(df.format(accessory.get("accessory_ipc_move")));
                            bundle.putInt("accessory_ipc_move", move);
                            mDataMap.put("move", move);
                        } catch (Exception e) {
                            bundle.putInt("accessory_ipc_move", 1);
                            mDataMap.put("move", 1);
                        }
                        try {
                            DecimalFormat df = new DecimalFormat("0");
                            int monitor = Integer.parseInt(df.format(accessory.get("accessory_ipc_monitor")));
                            bundle.putInt("accessory_ipc_monitor", monitor);
                            mDataMap.put("monitor", monitor);
                        } catch (Exception e) {
                            bundle.putInt("accessory_ipc_monitor", 1);
                            mDataMap.put("monitor", 1);
                        }
                        try {
                            DecimalFormat df = new DecimalFormat("0");
                            int talk = Integer.parseInt(df.format(accessory.get("accessory_ipc_talk")));
                            bundle.putInt("accessory_ipc_talk", talk);
                            mDataMap.put("talk", talk);
                        } catch (Exception e) {
                            bundle.putInt("accessory_ipc_talk", 1);
                            mDataMap.put("talk", 1);
                        }

                        // Unlike the three settings above, a missing or unreadable wave value
                        // falls back to 0.
                        try {
                            DecimalFormat df = new DecimalFormat("0");
                            int wave = Integer.parseInt(df.format(accessory.get("accessory_ipc_wave")));
                            bundle.putInt("accessory_ipc_wave", wave);
                            mDataMap.put("wave", wave);
                        } catch (Exception e) {
                            bundle.putInt("accessory_ipc_wave", 0);
                            mDataMap.put("wave", 0);
                        }

                        bundle.putSerializable("mDataMap", mDataMap);

                        Gson gson = new Gson();
                        // The current and default language maps travel as strings under "langStr"
                        // and "defaultLangStr", together with the user's password and phone.
                        bundle.putString("langStr", gson.toJson(LanguageManager.currentLangMap));

                        bundle.putString("defaultLangStr", gson.toJson(LanguageManager.defaultLangMap));

                        bundle.putString("userPwd", AppUtils.getUserPassword(this));
                        bundle.putString("userPhone", AppUtils.getUserPhone(this));

                        pushViewController(IPCMainActivity.class, bundle, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    public void onEvent(EventMessage event) {
        super.onEvent(event);
        // Any other event is left to the base class handler called above.
        if (event.name.equals(AppConstants.EVENT_REFRESH_IPC_LIST)) {
            resetData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume makes the list reflect the store each time the screen comes
        // back to the foreground.
        resetData();
    }
}
