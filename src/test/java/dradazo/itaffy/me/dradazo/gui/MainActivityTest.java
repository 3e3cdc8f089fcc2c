/*
 * Drives the main screen's pager pages under Robolectric and checks, control by control, the SMS
 * each sends to the device phone, the screen it opens and the dialog it raises. start() stores a
 * device record with phone 5550100, country code +44, the given password and any extra JSON
 * fields, then builds MainActivity, and page(i) reaches its fragments. sms() advances the looper
 * and delivers each sent message's report, answer() presses a dialog button and started() takes
 * the next started intent, so tests proceed as click, answer, check. Static fields and the bus
 * subscription are reset around each test because they outlive a single test.
 */
package dradazo.itaffy.me.dradazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.fragment.CheckFragment;
import dradazo.itaffy.me.dradazo.fragment.MainBaseFragment;
import dradazo.itaffy.me.dradazo.fragment.MainFragment;
import dradazo.itaffy.me.dradazo.fragment.ManageFragment;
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
import dradazo.itaffy.me.dradazo.gui.setting.SimCardBalanceActivity;
import dradazo.itaffy.me.dradazo.gui.setting.TemperatureActivity;
import dradazo.itaffy.me.dradazo.util.ApiClient;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.crypto.AccessoryKeyCrypto;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mining.app.zxing.capture.MipcaActivityCapture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import app.language.LanguageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.accessoryserver.AccessoryServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so close() can end the activity's lifecycle; the tip test replaces it with a rebuilt
     * activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void resetStatics() {
        // Static fields keep their values between tests in one run, so the send time and the
        // single-mode flag are reset before each test.
        MainApplication.lastSendTime = 0;
        MainBaseFragment.isSingle = false;
        // The texts, as the start screen loads them before it opens the main screen.
        LanguageManager.getInstance(app, AppConstants.LANGUAGES_URL, AppConstants.CDN_PATH).loadLocalFallback();
    }

    @After
    public void close() {
        if (controller != null) {
            // Runs the rest of the lifecycle so this test's activity does not stay alive into the
            // next.
            controller.pause().stop().destroy();
        }
        // The application is taken off the static default bus too, for the same reason.
        EventBus.getDefault().unregister(app);
    }

    private MainActivity start(String pwd, String record) {
        // The extra fields are spliced in after the password, so a non-empty record string must
        // start with a comma, as in ",'knock_over_sos':false"; Gson accepts the single quotes.
        DeviceStore.saveDevice(new DatabaseHelper(app), new Gson().fromJson("{'id':'d1','name':'Home','phone':'5550100',"
                + "'country_code':'+44','pwd':'" + pwd + "'" + record + "}", Map.class));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private MainBaseFragment page(int i) {
        // Index follows the fragment manager's list, which the tests take as pager order: 0 check,
        // 1 main, 2 manage with the six-digit password.
        return (MainBaseFragment) controller.get().getSupportFragmentManager().getFragments().get(i);
    }

    private static void idle(int seconds) {
        // Advancing the main looper runs every task due within that time; idle(0) runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // The SMS sent since the last call, as "phone text" (null for none); its sent report is delivered.
    private static String sms() throws Exception {
        // Thirteen seconds give a queued command time to go out before SmsManager is checked.
        idle(13);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        if (params == null) {
            // Null means nothing reached SmsManager, which the tests assert after a No.
            return null;
        }
        // Cleared so the next call does not return the same message again.
        sms.clearLastSentTextMessageParams();
        // Delivering the sent report, then four more seconds, lets the app finish with this
        // command before the test moves on.
        params.getSentIntent().send();
        idle(4);
        return params.getDestinationAddress() + " " + params.getText();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        // Runs what the click queued, such as the next dialog or a started screen.
        idle(0);
    }

    private Intent started() {
        // Removes the intent it returns, so each started screen is seen once; null when nothing
        // was started.
        return shadowOf(app).getNextStartedActivity();
    }

    // The row showing this text, translated (a count in brackets stays as it is).
    private static View row(MainBaseFragment page, String key) {
        int count = key.indexOf(" (");
        // A bracketed count stays untranslated: "Smart Switch (3)" becomes the translation of
        // "Smart Switch" followed by " (3)".
        String text = count < 0 ? LanguageUtil.translate(key) : LanguageUtil.translate(key.substring(0, count)) + key.substring(count);
        // Only direct children of the page's contentView that carry a cellText view are compared,
        // by exact text.
        for (int i = 0; i < page.contentView.getChildCount(); i++) {
            TextView cell = page.contentView.getChildAt(i).findViewById(R.id.cellText);
            if (cell != null && cell.getText().toString().equals(text)) {
                return page.contentView.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void pagerShowsThreePagesForTheAdminPasswordAndTwoForTheUserOne() {
        // The six-digit password gives three pages, check, main and manage, and the pager opens on
        // the middle one.
        MainActivity activity = start("123456", "");
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(page(0) instanceof CheckFragment);
        assertTrue(page(2) instanceof ManageFragment);
        assertEquals(1, activity.viewPager.getCurrentItem());

        Map<String, Object> device = DeviceStore.loadDevice(new DatabaseHelper(app));
        // A four-digit password, picked up by the re-init event, leaves two pages with main first
        // and selected.
        device.put("pwd", "1234");
        DeviceStore.saveDevice(new DatabaseHelper(app), device);
        EventBus.getDefault().post(new EventMessage("EVENT_RE_INIT", null));
        idle(0);
        assertEquals(2, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(page(0) instanceof MainFragment);
        assertEquals(0, controller.get().viewPager.getCurrentItem());
    }

    @Test
    public void mainPageSendsArmHomeDisarmAndSosAfterYes() throws Exception {
        start("123456", "");
        View root = page(1).rootView;
        int[] buttons = {R.id.but_conl_arm, R.id.but_conl_home, R.id.but_conl_disarm, R.id.but_conl_sos,
                R.id.but_conl_arm_hands, R.id.but_conl_home_hands, R.id.but_conl_disarm_hands};
        // Parallel to buttons: the hands-control buttons send the same codes as arm, home and
        // disarm.
        String[] commands = {"801#", "802#", "803#", "804#", "801#", "802#", "803#"};
        for (int i = 0; i < buttons.length; i++) {
            root.findViewById(buttons[i]).performClick();
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals("5550100 " + commands[i], sms());
        }
        // The SOS row asks first; answering No must send nothing.
        row(page(1), "SOS").performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(sms());
    }

    @Test
    public void mainPageListenDialsAndTheOtherButtonsOpenTheirScreens() {
        start("123456", "");
        MainBaseFragment main = page(1);
        main.rootView.findViewById(R.id.but_conl_listen).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Country code and phone are joined: "+44" and "5550100" give tel:+445550100.
        assertEquals("tel:+445550100", call.getDataString());

        // Item 0 of the camera chooser opens the camera list, item 1 the HD camera list.
        for (int which = 0; which < 2; which++) {
            main.rootView.findViewById(R.id.but_conl_camera).performClick();
            shadowOf(dialog()).clickOnItem(which);
            assertEquals((which == 0 ? ListIPCActivity.class : HDListIPCActivity.class).getName(), started().getComponent().getClassName());
        }
        main.rootView.findViewById(R.id.but_conl_power).performClick();
        assertEquals(ListSwitchActivity.class.getName(), started().getComponent().getClassName());
        // The page's previous and next buttons open the two settings screens.
        main.dbf.preBut.performClick();
        assertEquals(SettingActivity.class.getName(), started().getComponent().getClassName());
        main.dbf.nextBut.performClick();
        assertEquals(RightSettingActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void checkPageRowsSendTheirQueries() throws Exception {
        start("123456", "");
        MainBaseFragment check = page(0);
        // Each row's Yes sends its own query, and the label doubles as the assertion message; the
        // trailing space in "Arming Timer " is part of the key.
        String[][] rows = {{"System Status", "*#9001#"}, {"Arming Time", "*#9002#"}, {"Informing Strategies", "*#9003#"},
                {"Alarm Status", "*#9004#"}, {"Arming Timer ", "*#9005#"}, {"Temperature Now", "*#9006#"}, {"Contacts", "*#9008#"}};
        for (String[] r : rows) {
            row(check, r[0]).performClick();
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals(r[0], "5550100 " + r[1], sms());
        }
        // The first five come from the Accessories Status picker's items 0 to 4, the last four
        // from the Logs Events picker's items 0 to 3; for example i = 6 picks item 1 of Logs
        // Events and expects "*#9009#,20".
        String[] picked = {"*#9011#", "*#9012#", "*#9013#", "*#9014#", "*#9015#", "*#9009#,10", "*#9009#,20", "*#9009#,30", "*#9009#,50"};
        for (int i = 0; i < picked.length; i++) {
            row(check, i < 5 ? "Accessories Status" : "Logs Events").performClick();
            AlertDialog picker = dialog();
            shadowOf(picker).clickOnItem(i < 5 ? i : i - 5);
            answer(AlertDialog.BUTTON_POSITIVE);
            // Yes must close the picker as well as send.
            assertFalse(picker.isShowing());
            assertEquals("5550100 " + picked[i], sms());
        }
    }

    @Test
    public void checkPageSimBalanceRowOpensTheBalanceScreen() {
        start("123456", "");
        row(page(0), "Sim Card Balance").performClick();
        assertEquals(SimCardBalanceActivity.class.getName(), started().getComponent().getClassName());
    }

    // The scanner the page has just opened, with this text typed in and OK tapped.
    private MipcaActivityCapture scan(String text) {
        // Built from the intent the page has just started, so a page action must open the scanner
        // right before this call.
        MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, started()).setup().get();
        ViewGroup layout = (ViewGroup) scanner.findViewById(android.R.id.content);
        // The form is found by position: its first child is the text field, its second the OK
        // button.
        ViewGroup form = (ViewGroup) layout.getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(text);
        form.getChildAt(1).performClick();
        idle(0);
        return scanner;
    }

    @Test
    public void checkPageScanSendsTheAccessorysQueryAndAnUnknownTypeGetsTheAlert() throws Exception {
        start("123456", "").viewPager.setCurrentItem(0);
        // On the check page the next button is shown and opens the scanner.
        assertEquals(View.VISIBLE, page(0).dbf.nextBut.getVisibility());
        page(0).dbf.nextBut.performClick();
        // The expected query carries the scanned id from its second character on: "0B12345678"
        // from "30B12345678".
        MipcaActivityCapture scanner = scan(AccessoryKeyCrypto.encrypt("30B12345678"));
        assertTrue(scanner.isFinishing());
        assertEquals("5550100 *#9014#,0B12345678", sms());

        // Three refused codes: an encrypted one with another leading digit, a plain URL and a bare
        // "3"; the dialog record is reset each time so message() reads the new alert.
        for (String code : new String[]{AccessoryKeyCrypto.encrypt("70B12345678"), "http://example.com/", "3"}) {
            ShadowAlertDialog.reset();
            page(0).dbf.nextBut.performClick();
            scan(code);
            assertEquals(LanguageUtil.translate("Illegal QRCode"), message(dialog()));
        }
        // None of the refused codes sent anything.
        assertNull(sms());
    }

    @Test
    public void managePageCountsEachKindAndItsRowsOpenTheirScreens() {
        // The counts in the rows follow the list lengths: two security, one remote, one HD camera,
        // three switches, one siren, and no IP camera list at all gives (0).
        start("123456", ",'security_accessory':[{},{}],'remote_accessory':[{}],'hd_camera_accessory':[{}],"
                + "'switch_accessory':[{},{},{}],'siren_accessory':[{}]");
        MainBaseFragment manage = page(2);
        // A third element means the row opens a chooser first and the picked item must reach the
        // screen as its "index" extra; other rows pass no "index", which reads as -1.
        Object[][] rows = {{"Accessory Security (2)", ListSecurityActivity.class}, {"RC/Keypad (1)", ListRemoteActivity.class},
                {"IP Camera (0)", ListIPCActivity.class}, {"HD Camera (1)", HDListIPCActivity.class},
                {"Smart Switch (3)", ListSwitchActivity.class}, {"Siren (1)", ListSirenActivity.class},
                {"Temperature Setting", TemperatureActivity.class}, {"General Setting", GeneralSettingActivity.class},
                {"Emergency Contacts", SetContactActivity.class, 4}, {"Alarm Clock Setting", AlarmClockActivity.class, 2}};
        for (Object[] r : rows) {
            row(manage, (String) r[0]).performClick();
            if (r.length > 2) {
                shadowOf(dialog()).clickOnItem((Integer) r[2]);
            }
            Intent intent = started();
            assertEquals(((Class<?>) r[1]).getName(), intent.getComponent().getClassName());
            assertEquals(r.length > 2 ? r[2] : -1, intent.getIntExtra("index", -1));
        }
    }

    @Test
    public void manageSwitchesSendAndStoreTheirStateAndNoPutsThemBack() throws Exception {
        // A record from before the check-door switch: the knock flag without the door one.
        start("123456", ",'knock_over_sos':false");
        MainBaseFragment manage = page(2);
        // For each switch, No must leave it unchecked and send nothing, while Yes sends its code
        // and stores true under its field, even check_door_arm, which the record lacked.
        String[][] switches = {{"Knock over to SOS", "knock_over_sos", "17250#"}, {"Check door before ARM", "check_door_arm", "2923*31#"}};
        for (String[] sw : switches) {
            ToggleButton toggle = row(manage, sw[0]).findViewById(R.id.cellSwitch);
            toggle.performClick();
            answer(AlertDialog.BUTTON_NEGATIVE);
            assertFalse(toggle.isChecked());
            assertNull(sms());
            toggle.performClick();
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals("5550100 " + sw[2], sms());
            assertEquals(true, DeviceStore.loadDevice(new DatabaseHelper(app)).get(sw[1]));
        }
    }

    // Opens the Manage page's add chooser and picks scanner (0) or album (1).
    private void add(int which) {
        // The manage page's next button opens the add chooser.
        page(2).dbf.nextBut.performClick();
        shadowOf(dialog()).clickOnItem(which);
    }

    // The next screen opened, waiting for the page's worker thread or server reply.
    private Intent awaitStarted() throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s of real time, idling the looper each round so work
        // posted from another thread runs; null if nothing starts.
        for (int i = 0; i < 200; i++) {
            idle(0);
            Intent intent = started();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(25);
        }
        return null;
    }

    // The next dialog after the one shown now, waiting for the server's reply.
    private AlertDialog awaitDialog() throws InterruptedException {
        AlertDialog shown = dialog();
        // Compares by identity with the dialog shown at the start; once the rounds run out that
        // same dialog comes back.
        for (int i = 0; i < 200 && dialog() == shown; i++) {
            idle(0);
            Thread.sleep(25);
        }
        return dialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aScannedOrAlbumCodeOpensTheEditorFilledInAndAStoredOneGetsTheExistsAlert() throws Exception {
        // The stored security accessory with id 00B12345678, named Front door, is what the third
        // scan hits.
        MainActivity activity = start("123456", ",'security_accessory':[{'accessory_din_id':'00B12345678','accessory_name':'Front door'}]");
        add(0);
        // A scanned JSON code carries the encrypted id and the key; the editor must receive both
        // plus the type and type name.
        scan("{'id':'" + AccessoryKeyCrypto.encrypt("00612345678") + "','key':'k1'}");
        Intent editor = started();
        assertEquals(EditAccessoryActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("00612345678", editor.getStringExtra("accessory_din_id"));
        assertEquals(0, editor.getIntExtra("accessory_type", -1));
        assertEquals("Door Contact", editor.getStringExtra("accessory_s_type"));
        assertEquals("k1", editor.getStringExtra("accessory_key"));

        add(1);
        Intent pick = started();
        // The album choice asks for any image.
        assertEquals("image/*", pick.getType());
        File image = File.createTempFile("code", ".png");
        // A 200 by 200 QR image of an encrypted id is drawn pixel by pixel, black where the matrix
        // bit is set and white elsewhere, then saved as PNG.
        BitMatrix matrix = new QRCodeWriter().encode(AccessoryKeyCrypto.encrypt("30612345678"), BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage png = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                png.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ImageIO.write(png, "png", image);
        // The image comes back as the picker's result, and the editor is waited for with
        // awaitStarted rather than read at once.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        editor = awaitStarted();
        assertEquals("30612345678", editor.getStringExtra("accessory_din_id"));
        assertEquals(3, editor.getIntExtra("accessory_type", -1));

        add(0);
        scan(AccessoryKeyCrypto.encrypt("00B12345678"));
        // An id already stored gets an alert naming the stored accessory.
        assertTrue(message(dialog()).contains("Front door"));

        add(0);
        scan("3");
        assertEquals(LanguageUtil.translate("Illegal QRCode"), message(dialog()));
    }

    @Test
    public void anHdCameraCodeIsLookedUpOnTheServerAndAnUnknownOrStoredOneGetsItsAlert() throws Exception {
        AccessoryServer server = AccessoryServer.start();
        try {
            // The API client is pointed at the stub server and initialised again after the change.
            ApiClient.baseUrl = server.url();
            ApiClient.init();
            start("123456", ",'hd_camera_accessory':[{'accessory_id':'!HD00000002','accessory_name':'Yard'}]");
            add(0);
            // The editor gets the id and the server's camera as JSON, whose pid is checked.
            scan("!HD00000001");
            Intent editor = awaitStarted();
            assertEquals(EditAccessoryActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals("!HD00000001", editor.getStringExtra("accessory_id"));
            Map<String, Object> camera = new Gson().fromJson(editor.getStringExtra("hd_camera_accessory"), Map.class);
            assertEquals("VVVV-000001-HDCAM", camera.get("pid"));

            add(0);
            // A code unknown to the server gets the illegal-code alert only after the reply, hence
            // awaitDialog.
            scan("!HD00000009");
            assertEquals(LanguageUtil.translate("Illegal QRCode"), message(awaitDialog()));

            add(0);
            // A code already stored is refused with its name, and the test reads that alert at
            // once without waiting on the server.
            scan("!HD00000002");
            assertTrue(message(dialog()).contains("Yard"));
        } finally {
            // Stopped in finally so a failing assertion does not leave the server running.
            server.stop();
        }
    }

    // The tips shown since the last call.
    private static List<String> tips() {
        List<String> texts = new ArrayList<String>();
        // Every dialog shown since the last reset is searched for a tips text view.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView tip = dialog.findViewById(R.id.tips_txt_description);
            if (tip != null) {
                texts.add(tip.getText().toString());
            }
        }
        // Reset so the next call sees only dialogs shown after this one.
        ShadowDialog.reset();
        return texts;
    }

    private static List<String> tip(String key) {
        // The translation may hold HTML, so it is compared after Html.fromHtml has turned it into
        // plain text.
        return Arrays.asList(Html.fromHtml(LanguageUtil.translate(key), Html.FROM_HTML_MODE_LEGACY).toString());
    }

    @Test
    public void eachTipShowsOnceAsItsStoredFlagSays() {
        MainActivity activity = start("123456", "");
        // Each page's tip shows on its first visit: the main page at start, then check, then
        // manage.
        assertEquals(tip("Tutorial:swipe left or right"), tips());
        activity.viewPager.setCurrentItem(0);
        assertEquals(tip("Tutorial:switch hands control"), tips());
        activity.viewPager.setCurrentItem(2);
        assertEquals(tip("Tutorial:add accessory"), tips());
        activity.viewPager.setCurrentItem(0);
        // Single mode on the check page leads, a second later, to the add-contact prompt, whose
        // Yes opens the first contact slot.
        page(0).dbf.singleBut.performClick();
        idle(1);
        assertEquals(LanguageUtil.translate("Add contact"), message(dialog()));
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent contact = started();
        assertEquals(SetContactActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(0, contact.getIntExtra("index", -1));

        ShadowAlertDialog.reset();
        page(0).dbf.singleBut.performClick();
        activity.viewPager.setCurrentItem(2);
        controller.pause().stop().destroy();
        // After a rebuilt activity, revisiting the check and manage pages must raise no alert
        // dialog.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().viewPager.setCurrentItem(0);
        controller.get().viewPager.setCurrentItem(2);
        idle(1);
        assertNull(dialog());
    }
}
