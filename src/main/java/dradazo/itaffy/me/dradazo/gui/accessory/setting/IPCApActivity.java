/*
 * Guides the user through putting an IP camera onto a home Wi-Fi network by way of the camera's
 * own access point. resetData reads the camera from the "hd_camera_accessory" intent extra and
 * derives the access point name, "IPCAM-" plus the second dash-separated part of its pid. Next
 * either sends the user to the system Wi-Fi settings or, once the phone is on that access point,
 * connects to the camera; connection state 4 triggers a request for the networks the camera can
 * see, and the reply fills two index-aligned lists. Picking a network and entering a matching
 * password sends it to the camera, and the camera's reply closes the screen.
 * isNeedToShowWifiDialog carries the wish to show the network list across the trip to system
 * settings and across the asynchronous connect.
 */
package dradazo.itaffy.me.dradazo.gui.accessory.setting;

import dradazo.itaffy.me.dradazo.gui.accessory.ListAccessoryActivity;
import dradazo.itaffy.me.dradazo.player.Camera;
import dradazo.itaffy.me.dradazo.player.CameraInfo;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.JsonUtils;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Maps;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import zaltano.util.Translator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the camera's session listener in resetData, so receiveSessionState and
 * receiveIOCtrlData are driven by that camera's connection and command replies.
 */
public class IPCApActivity extends ListAccessoryActivity  implements ICameraIOSessionCallback{

    /**
     * Parsed access point records, index-aligned with mWifiData; sendWifiSetting reads mode,
     * encryption type and raw SSID bytes from the entry at the chosen index.
     */
    private List<VelreViaDefines.SWifiAp> wifi_list = Collections
            .synchronizedList(new ArrayList<VelreViaDefines.SWifiAp>());
    private ProgressDialog progressDialog;
    /**
     * Display names of the same access points, used as the rows of the list dialog and as the SSID
     * shown in the input form.
     */
    private ArrayList<String> mWifiData = new ArrayList<>();
    /**
     * Inflated once and reused by every input dialog, so it has to be detached from its previous
     * dialog before each reuse.
     */
    private View wifiView;
    private EditText ssidTextView;
    private EditText pwdTextView;
    private EditText pwdAgainTextView;
    private Camera myCamera;
    private String id;
    /**
     * Set when Next starts the flow, so that onResume and the AP list reply know to carry it on;
     * cleared once the list dialog has been shown.
     */
    private boolean isNeedToShowWifiDialog = false;

    @Override
    public void resetData() {
        super.resetData();
        dbf.singleBut.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.but_nav_singlemode_nor), null, null,
                null);
        dbf.singleBut.setText(LanguageUtil.translate(getResources().getString(R.string.xiaohei_ap)));
        dbf.nextBut.setText(LanguageUtil.translate(getResources().getString(R.string.next)));
        dbf.nextBut.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                null);
        Map<String, Object> lineItem1 = Maps.newHashMap();
        lineItem1.put("view", R.layout.under_line);
        Map<String, Object> lineItem2 = Maps.newHashMap();
        lineItem2.put("view", R.layout.left_margin_under_line);
        Map<String, Object> blankItem = Maps.newHashMap();
        blankItem.put("view", R.layout.textview_cell);
        datas.add(lineItem1);

        CameraInfo cameraInfo = new CameraInfo();
        try {
            // Expects a JSON object with at least id, pid and user; the key keeps the whole JSON
            // text. A parse error is caught here and the rest of the setup still runs.
            JSONObject object = new JSONObject(getIntent().getStringExtra("hd_camera_accessory"));
            cameraInfo.setId(JsonUtils.getString(object, "id"));
            cameraInfo.setKey(object.toString());
            cameraInfo.setIpcType(1);
            myCamera = new Camera(JsonUtils.getString(object, "pid"), JsonUtils.getString(object, "user"), "admin");
            // Example: a pid of "ABC-123456-DEF" gives an id of "123456", so the expected access
            // point is "IPCAM-123456".
            id = JsonUtils.getString(object, "pid").split("-")[1];
            // From here on, session and command callbacks for this camera reach this activity
            // until onDestroy unregisters it.
            myCamera.registerIOSessionListener(this);
            cameraInfo.setCamera(myCamera);
        } catch (JSONException e) {
        }
        // Builds the reusable input form before any network can be picked from the list.
        initWifiView();

        Map<String, Object> descriptionTvItem = Maps.newHashMap();
        // Fills the #AP_Name placeholder in the hint with the access point name the user must
        // join.
        descriptionTvItem.put("text", LanguageUtil.translate(getResources().getString(R.string.xiaohei_ap_hint)).replace("#AP_Name", "IPCAM-" + id));
        descriptionTvItem.put("view", R.layout.textview_left_cell);
        datas.add(descriptionTvItem);
        resetListViewLayout();
    }

    /**
     * The SSID field is read-only, so the name can only come from the network picked in the list;
     * both password fields mask their input.
     */
    private void initWifiView() {
        wifiView = LayoutInflater.from(this).inflate(R.layout.set_wifi, null);
        TextView ssidLabel = (TextView) wifiView
                .findViewById(R.id.ssid_label);
        ssidLabel.setText(Translator.translate("SSID"));
        TextView pwdLabel = (TextView) wifiView
                .findViewById(R.id.pwd_label);
        pwdLabel.setText(Translator.translate("Password"));
        TextView pwdAgainLabel = (TextView) wifiView
                .findViewById(R.id.pwd_again_label);
        pwdAgainLabel.setText(Translator.translate("Password Again"));

        this.ssidTextView = (EditText) wifiView
                .findViewById(R.id.ssid_value);
        this.ssidTextView.setEnabled(false);
        this.pwdTextView = (EditText) wifiView
                .findViewById(R.id.pwd_value);
        this.pwdTextView
                .setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.pwdTextView.requestFocus();
        this.pwdAgainTextView = (EditText) wifiView
                .findViewById(R.id.pwd_again_value);
        this.pwdAgainTextView
                .setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /**
     * Builds each row from its map: "view" gives the layout, "icon" an optional image and "text"
     * an optional label. Rows without an icon hide the image view, and rows without text get a 10
     * dp minimum height so they act as spacers. Any error leaves the row partly filled or returns
     * null, and with no data the result is null.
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

            } catch (Exception e) {
            }
        }
        return v;
    }


    @Override
    protected void onResume() {
        super.onResume();
        String wifiSSID = AppUtils.getWifiSsid(this);
        Log.i("IPCApActivity","IPCAM-" + id);
        // The system reports the SSID in double quotes, e.g. "\"IPCAM-123456\"", so the quotes are
        // stripped before comparing. The connect only runs when Next was already pressed, the
        // phone is now on the camera's access point and the camera is not already in state 4.
        if (wifiSSID != null && wifiSSID.replace("\"", "").equals("IPCAM-" + id) && isNeedToShowWifiDialog && myCamera.getConnectState() != 4) {
            // The user cannot cancel this wait dialog; it closes on a state 0 or 3 callback, when
            // the AP list arrives, or when the screen closes.
            progressDialog = ProgressDialog.show(this, "",
                    Translator.translate("Please wait"), true, false,
                    new Dialog.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
            myCamera.connect();
        }
    }

    /**
     * Each tapped row index is passed on unchanged, so it addresses the same entry in mWifiData
     * and wifi_list.
     */
    private void showWifiDialog(ArrayList<String> list) {

        android.app.AlertDialog.Builder listDialog = new android.app.AlertDialog.Builder(this);
        listDialog.setTitle("Wifi Setting");
        listDialog.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showWifiInputDialog(which);
            }
        });
        listDialog.show();
    }

    /**
     * Three paths: off the camera's access point, open the system Wi-Fi settings and carry on in
     * onResume; on it but not in state 4, connect and wait for the AP list reply; already in state
     * 4, show the list from the last reply straight away.
     */
    @Override
    public void onNextPageEvent() {
        String wifiSSID = AppUtils.getWifiSsid(this);
        if (wifiSSID != null && wifiSSID.replace("\"", "").equals("IPCAM-" + id)) {
            if(myCamera.getConnectState() !=4) {
                progressDialog = ProgressDialog.show(this, "",
                        Translator.translate("Please wait"), true, false,
                        new Dialog.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        });
                myCamera.connect();
                isNeedToShowWifiDialog = true;
            } else {
                // Uses the list from the most recent reply; no new request is sent on this path.
                showWifiDialog(mWifiData);
            }
        } else {
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            isNeedToShowWifiDialog = true;
        }
    }


    @Override
    public void receiveSessionState(HiCamera hiCamera, int state) {
        Log.i("IPCApActivity", "ipc status:" + state);
        // Callbacks for any other camera object are ignored.
        if (hiCamera == myCamera) {
            // State 4 is the point where the AP list request is sent. If the phone has left the
            // camera's access point by then, the screen closes instead. A failed connection
            // (0 or 3) closes the wait dialog, so Next can try again.
            if (state == 4) {
                //获取wifi列表
                String wifiSSID = AppUtils.getWifiSsid(this);
                if (wifiSSID != null && wifiSSID.replace("\"", "").equals("IPCAM-" + id)){
                    // Command 16645 with an empty payload is the request whose reply
                    // receiveIOCtrlData parses as the AP list.
                    myCamera.sendIOCtrl(16645, new byte[0]);
                } else {
                    // Dialog and navigation work from this callback is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            popViewController(true);
                        }
                    });

                }
            } else if (state == 0 || state == 3) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void receiveIOCtrlData(HiCamera hiCamera, int command, byte[] bytes, int state) {
        // Only replies for this camera with a state of 0 are handled.
        if (hiCamera == myCamera && state == 0) {
            if (command == 16645) {
                // Reply layout: a 4-byte little-endian count, then count records of `size` bytes
                // each. Each record holds 32 SSID bytes followed by mode, enctype, signal and
                // status bytes.
                int count = Packet.byteArrayToInt_Little(bytes, 0); // 4 bytes
                int size = VelreViaDefines.SWifiAp.getTotalSize();

                // Both lists are rebuilt together so their indexes stay aligned, on the UI thread
                // that reads them.
                final List<VelreViaDefines.SWifiAp> aps = new ArrayList<VelreViaDefines.SWifiAp>();
                final List<String> ssids = new ArrayList<String>();

                // 40 bytes is the 4-byte count plus the first 36 bytes of one record. A count of
                // zero or less, or a shorter reply, leaves both lists empty, and the UI step below
                // still clears the old entries.
                if (count > 0 && bytes.length >= 40) {
                    int pos = 4;
                    // Record n starts at 4 + n*size. The loop stops early if fewer than 36 bytes
                    // of a record remain, even when count claims more.
                    for (int n = 0; n < count && n * size + pos + 36 <= bytes.length; n++) {

                        byte[] ssid = new byte[32]; // MAX_LENGTH_SSID = 32;

                        System.arraycopy(bytes, n * size + pos, ssid, 0,
                                32);

                        byte mode = bytes[n * size + pos + 32];
                        byte enctype = bytes[n * size + pos + 33];
                        byte signal = bytes[n * size + pos + 34];
                        byte status = bytes[n * size + pos + 35];
                        // The SSID text and its raw 32 bytes are kept side by side; the raw bytes
                        // are what sendWifiSetting sends back to the camera.
                        ssids.add(Packet.getString(ssid));

                        aps.add(new VelreViaDefines.SWifiAp(ssid, mode,
                                enctype, signal, status));

                    }

                }
                this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        wifi_list.clear();
                        wifi_list.addAll(aps);
                        mWifiData.clear();
                        mWifiData.addAll(ssids);
                        Log.i("IPCApActivity", "ipc wifi:" + mWifiData);
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Clearing the flag first means a later AP list reply only refreshes the
                        // lists and does not open the dialog again.
                        if(isNeedToShowWifiDialog) {
                            isNeedToShowWifiDialog= false;
                            showWifiDialog(mWifiData);
                        }
                    }
                });
            } else if (command == 16644) {
                Log.i("IPCApActivity", "success");
                this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        popViewController(true);
                    }
                });
            }

        }
    }

    /**
     * Resets the reused form: SSID from the picked row, both password fields blank. Checks run in
     * order: empty SSID, mismatched passwords, empty password; each failure shows a centred
     * message and sends nothing.
     */
    private void showWifiInputDialog(final int index) {

        ssidTextView.setText(mWifiData.get(index));
        // A view can have only one parent, and Android throws when adding a view that still has
        // one, so the form is detached from the previous dialog first.
        ViewGroup vg = (ViewGroup)wifiView.getParent();
        if (vg != null) {
            vg.removeView(wifiView);
        }
        pwdTextView.setText("");
        pwdAgainTextView.setText("");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Translator.translate("Wifi Setting"));
        builder.setView(wifiView);
        builder.setNegativeButton(Translator.translate("Cancel"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(Translator.translate("Confirm"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(


                    DialogInterface dialog, int which) {
                String wifiName = ssidTextView.getText().toString();
                if ("".equals(wifiName)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            IPCApActivity.this);
                    builder.setMessage(Translator
                            .translate("empty ssid is forbidden"));
                    builder.setNegativeButton(Translator.translate("OK"), null);
                    AlertDialog alertDialog = builder.show();
                    TextView messageText = (TextView) alertDialog
                            .findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                } else {
                    String pwd1 = pwdTextView.getText().toString();
                    String pwd2 = pwdAgainTextView.getText().toString();
                    if (!pwd1.equals(pwd2)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                IPCApActivity.this);
                        builder.setMessage(Translator
                                .translate("The two passwords you entered did not match"));
                        builder.setNegativeButton(Translator.translate("OK"),
                                null);
                        AlertDialog alertDialog = builder.show();
                        TextView messageText = (TextView) alertDialog
                                .findViewById(android.R.id.message);
                        messageText.setGravity(Gravity.CENTER);
                    } else {
                        if ("".equals(pwd1) || "".equals(pwd2)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    IPCApActivity.this);
                            builder.setMessage(Translator
                                    .translate("empty password is forbidden"));
                            builder.setNegativeButton(Translator.translate("OK"),
                                    null);
                            AlertDialog alertDialog = builder.show();
                            TextView messageText = (TextView) alertDialog
                                    .findViewById(android.R.id.message);
                            messageText.setGravity(Gravity.CENTER);
                        } else {
                            if (ssidTextView.getText().toString().length() > 0) {
                                dialog.dismiss();
                                // Both password fields are equal at this point, so the second
                                // field's text is the password sent.
                                sendWifiSetting(index, pwdAgainTextView.getText()
                                        .toString());
                            }
                        }
                    }
                }

            }
        });
        Dialog dialog = builder.show();
        // Tapping outside does not close the form; only its buttons do.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops session callbacks from reaching a destroyed activity and ends its session.
        myCamera.unregisterIOSessionListener(this);
        myCamera.disconnect();
        // Dismissing here keeps a wait dialog from staying attached to a finished activity.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    /**
     * Sends command 16644 with a parameter block built from the chosen record's mode, encryption
     * type and raw SSID bytes plus the password bytes. The index comes from the list dialog, so it
     * relies on wifi_list still matching mWifiData.
     */
    private void sendWifiSetting(int index, String password) {
        // Unlike the other wait dialogs, this one can be cancelled; cancelling only hides it, and
        // the 16644 reply can still close the screen.
        this.progressDialog = ProgressDialog.show(IPCApActivity.this,
                "", Translator.translate("Please wait"), true, true,
                new Dialog.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });


        // password.getBytes() uses the platform default charset, which is UTF-8 on Android.
        myCamera.sendIOCtrl(
                16644,
                VelreViaDefines.HI_P2P_S_WIFI_PARAM.parseContent(0, 0,
                        wifi_list.get(index).Mode,
                        wifi_list.get(index).EncType,
                        wifi_list.get(index).strSSID,
                        password.getBytes()));

    }
}
