/*
 * Opens the camera screens from their list activities under Robolectric and checks what reaches
 * the cameras and what the screens show. Each test stores a current device holding one camera with
 * storeOldCamera or storeHdCamera. It then opens the list and taps the camera row, and waits with
 * waitFor, which idles the main looper between polls because replies arrive on other threads.
 * Replies are caught by swapping a test listener into BridgeService, MyRender or a Camera's IO
 * session, and the screen's own listener is put back afterwards. Alert texts are compared after
 * translation through LanguageUtil.
 */
package zaltano.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crypto.AccessoryKeyCrypto;
import com.dinsafer.smartalarm.R;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

import constants.IpcConstants;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.EditAccessoryActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.HDListIPCActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListIPCActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.setting.IPCApActivity;
import dradazo.itaffy.me.dradazo.player.Camera;
import dradazo.itaffy.me.dradazo.util.CipherUtil;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import hsl.p2pipcam.activity.BridgeService;
import hsl.p2pipcam.activity.MyRender;
import hsl.p2pipcam.activity.SettingsListener;
import hsl.p2pipcam.nativecaller.NativeCaller;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import zaltano.util.RecordFile;

/**
 * The camera screens as the app opens them, from the camera lists, on the camera stand-ins. The
 * stand-ins keep their cameras across tests, so every test uses its own device IDs.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {
    /**
     * The list activity opened last; assertListShowsThumbnail pauses and resumes it so it shows
     * the record saved by the camera screen.
     */
    private ActivityController<? extends BaseListActivity> list;

    /** Runs the main looper until the condition holds; the stand-ins answer from their own threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 20 ms sleep, about ten seconds plus idle time, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Idling before each check lets work posted to the main thread run, including on the
            // first round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet; otherwise the message as a String, so callers can
        // compare it with equals.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for an alert with the code's message (in the app's language). */
    private static void waitForMessage(String message) throws Exception {
        // Translated once outside the lambda, which needs an effectively final value.
        final String shown = LanguageUtil.translate(message);
        waitFor(() -> shown.equals(lastMessage()));
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm() {
        // Idling after the click runs what the button posts before the caller looks at the next
        // alert.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The current device with one camera in the list of that key. */
    private static void storeDevice(String listKey, Map<String, Object> camera) {
        // Every call saves the same id D1, so the record from the previous call is replaced by one
        // holding only this camera.
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("id", "D1");
        device.put("phone", "5550100");
        device.put("pwd", "123456");
        // Copied into an ArrayList so the stored list is resizable; Arrays.asList alone is
        // fixed-size.
        device.put(listKey, new ArrayList<Object>(Arrays.asList(camera)));
        DeviceStore.saveDevice(new DatabaseHelper(RuntimeEnvironment.getApplication()), device);
    }

    private static void storeOldCamera(String devID, String pwd) {
        Map<String, Object> camera = new HashMap<String, Object>();
        camera.put("accessory_id", "cam-" + devID);
        camera.put("accessory_name", "Porch");
        // The key is the device ID and password joined by a colon, then encrypted; an empty
        // password gives e.g. OLD-PTZ: with nothing after the colon.
        camera.put("accessory_key", AccessoryKeyCrypto.encrypt(devID + ":" + pwd));
        camera.put("accessory_wifi", true);
        storeDevice("camera_accessory", camera);
    }

    private static Map<String, Object> storedCamera(String listKey) {
        // Read back from the database on each call, so it reflects what the screens saved since.
        return ((List<Map<String, Object>>) DeviceStore.loadDevice(new DatabaseHelper(RuntimeEnvironment.getApplication())).get(listKey)).get(0);
    }

    private <T extends Activity> T started(Activity from, Class<T> type) {
        // The intent the activity last asked to start must name the expected class; the activity
        // is then built with that intent and taken through setup.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the list's first camera as a tap on its row does. */
    private <T extends Activity> T openFromList(Class<? extends BaseListActivity> listType, Class<T> type) {
        list = Robolectric.buildActivity(listType).setup();
        // Child 2 of the content view is tapped as the first camera row.
        list.get().contentView.getChildAt(2).performClick();
        return started(list.get(), type);
    }

    private IPCMainActivity openOldCamera() throws Exception {
        final IPCMainActivity live = openFromList(ListIPCActivity.class, IPCMainActivity.class);
        // Waits until the screen reports a connection and isInitTakePicture has cleared.
        waitFor(() -> live.isConnect && !live.isInitTakePicture);
        return live;
    }

    /** What the old camera now holds for a parameter, asked as the app asks it. */
    private static JSONObject cameraParam(IPCMainActivity live, final int type) throws Exception {
        // One-element array so the anonymous listener can hand its value back to this method.
        final String[] reply = new String[1];
        BridgeService.setSettingsListener(new SettingsListener() {
            public void callBack_getParam(long id, long t, String param) {
                // Keeps only the reply for the requested type; replies of other types leave the
                // slot as it was.
                reply[0] = t == type ? param : reply[0];
            }

            public void callBack_setParam(long id, long t, int result) {
            }

            public void recordFileList(long id, int count, String name, String date, int size) {
            }
        });
        // Asked on the static userid of the IPCMainActivity opened last.
        NativeCaller.getDeviceParam(IPCMainActivity.userid, type);
        waitFor(() -> reply[0] != null);
        // Puts the screen back as settings listener so its own handling continues after this
        // query.
        BridgeService.setSettingsListener(live);
        return new JSONObject(reply[0]);
    }

    /** The luminance of the old camera's next picture, caught at the app's renderer. */
    private static byte[] picture(IPCMainActivity live) throws Exception {
        final byte[][] luminance = new byte[1][];
        live.myRender.setListener(new MyRender.RenderListener() {
            public void initComplete(int size, int width, int height) {
            }

            public void takePicture(byte[] yuv, int width, int height) {
                // Keeps the first width*height bytes, the Y plane of the YUV frame.
                luminance[0] = Arrays.copyOf(yuv, width * height);
            }
        });
        // Asks the renderer for its next frame, which reaches the listener set above.
        live.myRender.setTakePicture(true);
        waitFor(() -> luminance[0] != null);
        live.myRender.setListener(live);
        return luminance[0];
    }

    private static void assertNewestFirst(List<RecordFile> files) {
        for (int i = 1; i < files.size(); i++) {
            // Each start time must compare strictly greater than the next one as a string, so two
            // equal times also fail.
            assertTrue(files.get(i - 1).getStartTimeString().compareTo(files.get(i).getStartTimeString()) > 0);
        }
    }

    /** The list row shows the stored thumbnail (132x100) and the time the camera was last opened. */
    private void assertListShowsThumbnail(String listKey) {
        // Pausing and resuming makes the list show the thumbnail and time saved while the camera
        // screen was open.
        list.pause().resume();
        Map<String, Object> camera = storedCamera(listKey);
        assertTrue(new File((String) camera.get("accessory_image_path")).isFile());
        ImageView image = (ImageView) list.get().contentView.getChildAt(2).findViewById(R.id.ipcImage);
        // Only the width of the shown bitmap is checked.
        assertEquals(132, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        TextView time = (TextView) list.get().contentView.getChildAt(2).findViewById(R.id.cellContext);
        // Expected text is the translated LastOpen label, a colon and the stored
        // accessory_last_open value.
        assertEquals(LanguageUtil.translate("LastOpen") + ":" + camera.get("accessory_last_open"), time.getText().toString());
    }

    @Test
    public void oldCameraIsSetUpOnFirstUseThenOpensLiveAndTheListShowsItsFirstFrame() throws Exception {
        storeOldCamera("OLD-LIVE", "pw1234");
        // A new camera refuses the stored password: the app sets it up with it.
        final IPCMainActivity first = openFromList(ListIPCActivity.class, IPCMainActivity.class);
        // The first open is expected to end with the initialization alert.
        waitForMessage("IPC Initializing,Please connect again 1 minute later");
        // Its settings still open once the video shows; the alarm state was never read, yet the
        // motion toggle's spinner closes.
        picture(first);
        // Lets the posted work from the picture run before the settings button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        first.findViewById(R.id.nav_bar_right_btn).performClick();
        first.settingView.findViewById(R.id.motion_detect_btn).performClick();
        waitFor(() -> first.progressDialog == null);
        // Closed so the list can open the camera again below.
        first.finish();

        IPCMainActivity live = openOldCamera();
        // The second open is expected to pass with the stored password.
        assertFalse(live.errorPwd);
        assertListShowsThumbnail("camera_accessory");
    }

    @Test
    public void leavingTheOldCameraBeforeItsVideoShowsClosesItsConnectionAndNoFailureAlertFollows() throws Exception {
        // An empty password, as in the other old-camera tests after the first.
        storeOldCamera("OLD-LEAVE", "");
        // The static userid before opening; a new value means the screen has opened its device.
        final long before = IPCMainActivity.userid;
        list = Robolectric.buildActivity(ListIPCActivity.class).setup();
        list.get().contentView.getChildAt(2).performClick();
        // Left as soon as its device is open, before the camera is online.
        ActivityController<IPCMainActivity> live = Robolectric.buildActivity(IPCMainActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).create();
        // The screen is only created, never resumed, so the wait ends as soon as userid changes.
        waitFor(() -> IPCMainActivity.userid != before);
        final long opened = IPCMainActivity.userid;
        assertFalse(live.get().isConnect);
        // Left by the back button, then destroyed before the camera is online.
        live.get().findViewById(R.id.nav_bar_left_btn).performClick();
        live.destroy();

        // The closed screen's connection no longer answers.
        Thread.sleep(300);
        // After a 300 ms pause, a query on the closed id must get no reply within another 300 ms.
        final String[] reply = new String[1];
        BridgeService.setSettingsListener(new SettingsListener() {
            public void callBack_getParam(long id, long t, String param) {
                // Only replies from the closed connection's id fill the slot.
                reply[0] = id == opened ? param : reply[0];
            }

            public void callBack_setParam(long id, long t, int result) {
            }

            public void recordFileList(long id, int count, String name, String date, int size) {
            }
        });
        NativeCaller.getDeviceParam(opened, 9985);
        Thread.sleep(300);
        assertNull(reply[0]);
        // The connect check a minute later shows nothing on the closed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Advancing the looper 61 seconds runs work the screen delayed by a minute; the
        // connect-failure alert must not be the latest one.
        assertNotEquals(LanguageUtil.translate("Failed to connect to MatiSight™, please make sure the WLAN/Cellular Data is working."), lastMessage());
    }

    @Test
    public void ptzPressMovesTheOldCameraAndASnapshotIsSavedAsAFile() throws Exception {
        // Empty password for the camera.
        storeOldCamera("OLD-PTZ", "");
        IPCMainActivity live = openOldCamera();
        byte[] before = picture(live);
        live.findViewById(R.id.move_btn).performClick();
        View up = live.findViewById(R.id.up_btn);
        // The up button is held for 300 ms between ACTION_DOWN and ACTION_UP.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(300);
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The luminance after the move must differ from the luminance before it.
        assertFalse(Arrays.equals(before, picture(live)));

        live.findViewById(R.id.snapshot_btn).performClick();
        waitForMessage("Save the photo successfully");
        // Only JPEGs whose names start with this device ID and an underscore count, so one save
        // gives exactly one file.
        File[] saved = new File(Environment.getExternalStorageDirectory(), IpcConstants.FOLDER_NAME)
                .listFiles((dir, name) -> name.startsWith("OLD-PTZ_") && name.endsWith(".jpg"));
        assertEquals(1, saved.length);
    }

    @Test
    public void oldCameraSettingsReachTheCameraAndShowItsReplies() throws Exception {
        storeOldCamera("OLD-SET", "");
        IPCMainActivity live = openOldCamera();
        View settings = live.findViewById(R.id.nav_bar_right_btn);

        settings.performClick();
        live.settingView.findViewById(R.id.sync_timezone_cell).performClick();
        // The offset the camera holds is read back below.
        waitForMessage("MatiSight™'s timezone is synchronized with your smartphone.");
        // Seconds east of UTC, negated; the app's own reckoning may be one second off.
        int offset = -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        // Delta 1 allows the one-second difference; e.g. UTC+2 gives offset -7200, and any value
        // from -7201 to -7199 passes.
        assertEquals(offset, cameraParam(live, 8213).getInt("timezone"), 1);

        settings.performClick();
        live.settingView.findViewById(R.id.set_wifi_cell).performClick();
        live.ssidTextView.setText("HomeNet");
        live.pwdTextView.setText("secret12");
        live.pwdAgainTextView.setText("secret12");
        // The positive button sends the entered SSID and matching password to the camera.
        confirm();
        waitForMessage("Finish setting, please restart your MatiSight™.");
        // Parameter 8210 read back from the camera must hold the sent network and password.
        JSONObject wifi = cameraParam(live, 8210);
        assertEquals("HomeNet", wifi.getString("ssid"));
        assertEquals("secret12", wifi.getString("wpa_psk"));

        settings.performClick();
        live.settingView.findViewById(R.id.horizontal_flip_btn).performClick();
        // One tap on horizontal flip is expected to leave flip at 2.
        assertEquals(2, cameraParam(live, 8229).getInt("flip"));

        // The motion toggle starts from the camera's state; a tap arms it and its spinner closes.
        ToggleButton motion = (ToggleButton) live.settingView.findViewById(R.id.motion_detect_btn);
        assertFalse(motion.isChecked());
        motion.performClick();
        waitFor(() -> live.progressDialog == null);
        // The camera is expected to report motion_armed 1 after the tap.
        assertEquals(1, cameraParam(live, 8216).getInt("motion_armed"));

        settings.performClick();
        live.settingView.findViewById(R.id.format_cell).performClick();
        // Two confirmations in a row are needed before the format runs.
        confirm();
        confirm();
        waitForMessage("Format SD Card is completed");
    }

    @Test
    public void newPasswordReachesTheOldCameraAndIsStoredAsItsKey() throws Exception {
        storeOldCamera("OLD-PWD", "");
        IPCMainActivity live = openOldCamera();
        live.findViewById(R.id.nav_bar_right_btn).performClick();
        live.settingView.findViewById(R.id.generate_new_pwd).performClick();
        GenerateNewPwdActivity generate = started(live, GenerateNewPwdActivity.class);
        // The new password is the pwd extra the generator screen was started with.
        String pwd = generate.getIntent().getStringExtra("pwd");
        generate.findViewById(R.id.nav_bar_right_btn).performClick();
        confirm();
        waitForMessage("Your MatiSight™'s QRCode has been regenerated and saved into your album. MatiSight™ will restart right now. Please visit it about 1 minute later.");
        // The stored key must decrypt to the device ID, a colon and the new password.
        assertEquals("OLD-PWD:" + pwd, AccessoryKeyCrypto.decrypt((String) storedCamera("camera_accessory").get("accessory_key")));

        // The camera now takes the new password, which the list reads from the stored key.
        assertFalse(openOldCamera().errorPwd);
    }

    @Test
    public void oldRecordsListNewestFirstAndOnePlaysToItsEnd() throws Exception {
        storeOldCamera("OLD-REC", "");
        IPCMainActivity live = openOldCamera();
        live.findViewById(R.id.nav_bar_right_btn).performClick();
        live.settingView.findViewById(R.id.play_record_cell).performClick();
        final RecordSearchActivity search = started(live, RecordSearchActivity.class);
        // At least 24 records must be listed before the order is checked.
        waitFor(() -> search.fileList.size() >= 24);
        assertNewestFirst(search.fileList);

        ((ListView) search.findViewById(R.id.pull_refresh_list)).performItemClick(null, 0, 0);
        final RecordPlayActivity play = started(search, RecordPlayActivity.class);
        // The tapped first row, the newest record, is the one played.
        assertEquals(search.fileList.get(0).getName(), play.fileName);
        // Progress must first leave zero, so the later zero means the end was reached and not that
        // playback never began.
        waitFor(() -> play.seekBar.getProgress() > 0);
        // At the end the bar goes back to the start and the button shows paused.
        waitFor(() -> play.pauseBtn.isChecked());
        assertEquals(0, play.seekBar.getProgress());

        // The camera drops twice before it is back: its one wait dialog closes.
        BridgeService.onDeviceStatus(IPCMainActivity.userid, 11);
        ProgressDialog waiting = play.progressDialog;
        BridgeService.onDeviceStatus(IPCMainActivity.userid, 11);
        BridgeService.onDeviceStatus(IPCMainActivity.userid, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());
    }

    private static void storeHdCamera(String pid, String password) {
        // The HD camera's login is stored as encrypted JSON with pid, user, password and shake,
        // listen and talk flags.
        Map<String, Object> camera = new HashMap<String, Object>();
        camera.put("accessory_id", "hd-" + pid);
        camera.put("accessory_name", "Garden");
        camera.put("hd_camera_accessory", CipherUtil.encrypt("{\"pid\":\"" + pid
                + "\",\"user\":\"admin\",\"password\":\"" + password + "\",\"shake\":true,\"listen\":true,\"talk\":true}", "CAMERA_KEY_PLACEHOLDER"));
        storeDevice("hd_camera_accessory", camera);
    }

    @Test
    public void hdCameraOpensLiveAndItsRecordsForARangeListNewestFirstAndTheyPlayToTheirEndsAndAWrongPasswordFails() throws Exception {
        storeHdCamera("FDTAA-200001-HDLIV", "pw");
        HDIPCMainActivity live = openFromList(HDListIPCActivity.class, HDIPCMainActivity.class);
        // Live view counts as shown once the stored camera gains an image path.
        waitFor(() -> storedCamera("hd_camera_accessory").get("accessory_image_path") != null);
        assertListShowsThumbnail("hd_camera_accessory");

        live.findViewById(R.id.nav_bar_right_btn).performClick();
        // Item 0 of the menu from the right nav button opens record search.
        shadowOf(latest()).clickOnItem(0);
        final HDRecordSearchActivity search = started(live, HDRecordSearchActivity.class);
        // A short sleep and idle let the search screen's setup work arrive before the range menu
        // is opened.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        search.findViewById(R.id.nav_bar_right_btn).performClick();
        // Item 2 of the range menu; the search must then list at least 48 records.
        shadowOf(latest()).clickOnItem(2);
        waitFor(() -> search.fileList.size() >= 48);
        assertNewestFirst(search.fileList);

        search.listView.performItemClick(null, 0, 0);
        ActivityController<HDRecordPlayActivity> playing = Robolectric.buildActivity(HDRecordPlayActivity.class,
                shadowOf(search).getNextStartedActivity()).setup();
        final HDRecordPlayActivity play = playing.get();
        // The bar passes half way: its length and the play times are in one unit.
        waitFor(() -> play.seekBar.getProgress() * 2 >= play.seekBar.getMax());
        waitFor(() -> play.pauseBtn.isChecked());
        assertEquals(0, play.seekBar.getProgress());

        // The next record (an hour older) plays its own picture.
        search.listView.performItemClick(null, 1, 1);
        final HDRecordPlayActivity older = started(search, HDRecordPlayActivity.class);
        waitFor(() -> older.pauseBtn.isChecked());
        // Pixel (0,0) of the two players' snapshots must differ.
        assertTrue(hdPicture(play).getPixel(0, 0) != hdPicture(older).getPixel(0, 0));
        // Leaving the playback screen ends its camera session.
        final Camera session = (Camera) ReflectionHelpers.getField(play, "myCamera");
        playing.pause().stop().destroy();
        // Connect state 0 is waited for after destroy.
        waitFor(() -> session.getConnectState() == 0);

        // The same pid with a wrong password replaces the stored camera, and opening it must end
        // in the connect-failure alert.
        storeHdCamera("FDTAA-200001-HDLIV", "not-pw");
        openFromList(HDListIPCActivity.class, HDIPCMainActivity.class);
        waitForMessage("Failed to connect to MatiSight™, please make sure the WLAN/Cellular Data is working.");
    }

    private static Bitmap hdPicture(HDRecordPlayActivity play) {
        // Snapshot from the player's private myCamera field.
        return ((Camera) ReflectionHelpers.getField(play, "myCamera")).getSnapshot();
    }

    @Test
    public void hdCameraWifiListsTheCameraNetworksAndSendsTheChosenOne() throws Exception {
        storeHdCamera("FDTAA-200002-HDWIF", "pw");
        HDListIPCActivity hdList = Robolectric.buildActivity(HDListIPCActivity.class).setup().get();
        // Index 2, the same row openFromList taps, opens the editor for the stored camera.
        hdList.modifyAccessory(2);
        EditAccessoryActivity edit = started(hdList, EditAccessoryActivity.class);
        edit.apSetting();
        final IPCApActivity ap = started(edit, IPCApActivity.class);
        // The phone has joined the camera's access point.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // The joined network's SSID is set before the next button is pressed.
        shadowOf(joined).setSSID("IPCAM-200002");
        shadowOf((WifiManager) ap.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);

        ap.dbf.nextBut.performClick();
        waitFor(() -> latest() != null && latest().getListView() != null); // a progress dialog may come first
        // The scanned networks must be offered in this order.
        assertArrayEquals(new String[]{"HomeNet", "HomeNet-Guest", "Neighbour"}, shadowOf(latest()).getItems());
        shadowOf(latest()).clickOnItem(1);
        ((EditText) latest().findViewById(R.id.pwd_value)).setText("garden-1");
        ((EditText) latest().findViewById(R.id.pwd_again_value)).setText("garden-2");
        confirm();
        // Mismatched passwords end at an alert and nothing is checked as sent.
        assertEquals(LanguageUtil.translate("The two passwords you entered did not match"), lastMessage());

        final byte[][] sent = new byte[1][];
        ((Camera) ReflectionHelpers.getField(ap, "myCamera")).registerIOSessionListener(new ICameraIOSessionCallback() {
            public void receiveSessionState(HiCamera camera, int state) {
            }

            public void receiveIOCtrlData(HiCamera camera, int command, byte[] data, int status) {
                // Keeps the payload of command 16644, parsed below as the WiFi parameter
                // structure.
                sent[0] = command == 16644 ? data : sent[0];
            }
        });
        ap.dbf.nextBut.performClick();
        shadowOf(latest()).clickOnItem(1);
        ((EditText) latest().findViewById(R.id.pwd_value)).setText("garden-1");
        ((EditText) latest().findViewById(R.id.pwd_again_value)).setText("garden-1");
        confirm();
        // The AP screen must finish and the payload must arrive.
        waitFor(() -> ap.isFinishing() && sent[0] != null);
        VelreViaDefines.HI_P2P_S_WIFI_PARAM wifi = new VelreViaDefines.HI_P2P_S_WIFI_PARAM(sent[0]);
        // Packet.getString reads the byte field as text for comparison.
        assertEquals("HomeNet-Guest", Packet.getString(wifi.strSSID));
        assertEquals("garden-1", Packet.getString(wifi.strKey));

        // Set up through its access point, the camera opens live view with its own password.
        openFromList(HDListIPCActivity.class, HDIPCMainActivity.class);
        // The camera counts as opened live once its stored record gains an image path.
        waitFor(() -> storedCamera("hd_camera_accessory").get("accessory_image_path") != null);
    }
}
