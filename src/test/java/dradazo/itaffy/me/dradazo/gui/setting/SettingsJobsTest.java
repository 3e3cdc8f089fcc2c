/*
 * Robolectric tests of the settings screens. Before each test a current device with PHONE and a
 * 6-character password is saved, and the last captured SMS is cleared. Each test opens screens
 * directly or through the screen that starts them, finds rows by the values in the screen's datas,
 * answers the dialogs, types through key events, and reads each command with sms(), which also
 * checks that it went to PHONE and fires its sent report. Here dialog() and next() idle the main
 * looper themselves, while the click helpers do not. After each test the application is
 * unregistered from EventBus and the language map is cleared.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dinsafer.smartalarm.R;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.gui.DeviceManageActivity;
import dradazo.itaffy.me.dradazo.gui.RightSettingActivity;
import dradazo.itaffy.me.dradazo.gui.SettingActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.EditAccessoryActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSirenActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSwitchActivity;
import dradazo.itaffy.me.dradazo.step.Step1Activity;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import app.language.LanguageManager;
import stubs.langserver.LanguageServer;

// The settings screens' jobs through the real app: a stored current device, screens started from
// the screens that open them, commands read from the SMS that MainApplication's queue sends.
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Used as the stored device's phone, as the required SMS destination, and as the number the
     * setup screen must show.
     */
    private static final String PHONE = "5550100";
    private MainApplication app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // The Robolectric application is the app's MainApplication, so the cast holds.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        // Gson parses single-quoted JSON leniently; every value here is a string.
        DeviceStore.saveDevice(db, json("{'id':'d1','name':'Home','phone':'" + PHONE + "','country_code':'1','pwd':'123456'}"));
        // Ensures sms() sees only messages sent during this test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(app);
        // Clears the static language map so a language picked in one test does not translate the
        // next test's screens.
        LanguageManager.currentLangMap = null;
    }

    private static Map<String, Object> json(String s) {
        // Into a plain Map, Gson turns every JSON number into a Double and nested objects into
        // maps.
        return new Gson().fromJson(s, Map.class);
    }

    private void store(String key, String value) {
        Map<String, Object> device = DeviceStore.loadDevice(db);
        // Replaces the whole list under key on the current device with the parsed JSON array.
        device.put(key, new Gson().fromJson(value, List.class));
        DeviceStore.saveDevice(db, device);
    }

    private Object stored(String key) {
        return DeviceStore.loadDevice(db).get(key);
    }

    private Map<String, Object> storedItem(String key, int i) {
        return (Map<String, Object>) ((List<?>) stored(key)).get(i);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    // The screen that the last action started.
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Runs what the last click posted, so the started intent is queued before it is taken.
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    // The row view whose data has this value under key.
    private static View child(BaseListActivity a, String key, Object value) {
        // Assumes datas and the content view's children line up by index. Equality is
        // type-sensitive: an Integer 1 does not match a stored Double 1.0.
        for (int i = 0; i < a.datas.size(); i++) {
            if (value.equals(a.datas.get(i).get(key))) {
                return a.contentView.getChildAt(i);
            }
        }
        // fail() throws, so the null return is never reached.
        fail("no row " + value);
        return null;
    }

    private static void click(BaseListActivity a, String text) {
        child(a, "text", LanguageUtil.translate(text)).performClick();
    }

    private static void toggle(BaseListActivity a, String text) {
        // Clicks the row's switch view, not the row itself.
        child(a, "text", LanguageUtil.translate(text)).findViewById(R.id.cellSwitch).performClick();
    }

    private static AlertDialog dialog() {
        // Idles first so a dialog shown by posted work exists; returns null when no dialog has
        // been shown.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
    }

    private static void time(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) dialog();
        // Sets the picker's time, then confirms it as a user would.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // Types on the keyboard, so the field's input type decides what gets in.
    private static void type(BaseListActivity a, String... texts) {
        // Texts are used in row order, one per row with an edit field; fewer texts than fields
        // fails with an index error.
        int n = 0;
        for (int i = 0; i < a.contentView.getChildCount(); i++) {
            EditText edit = (EditText) a.contentView.getChildAt(i).findViewById(R.id.cellEditText);
            if (edit != null) {
                edit.setText("");
                // Characters go in as virtual keyboard key events, so the field's input type
                // filters them; e.g. "1a2b3c4d" reaches a digits-only field as "1234".
                for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(texts[n++].toCharArray())) {
                    edit.dispatchKeyEvent(key);
                }
            }
        }
    }

    // The next SMS sent to the host, null when none; its sent report lets the queue go on.
    private static String sms() throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(13));
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (sent == null) {
            return null;
        }
        // Every command must go to the current device's phone.
        assertEquals(PHONE, sent.getDestinationAddress());
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The sent report lets the app's queue move on; the following 4 seconds let it handle the
        // report.
        sent.getSentIntent().send();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        return sent.getText();
    }

    @Test
    public void generalSettingsSendAndStore() throws Exception {
        // Stored values that none of the pickers offers.
        Map<String, Object> device = DeviceStore.loadDevice(db);
        // With values no picker offers, the first confirm has no selection, and the picker stays
        // open.
        for (String key : new String[]{"delay_arm_time", "delay_alarm_time", "siren_time", "speaker_volume"}) {
            device.put(key, "5");
        }
        DeviceStore.saveDevice(db, device);
        GeneralSettingActivity a = open(GeneralSettingActivity.class);
        Object[][] pickers = {
                {"Delay Time ARM", 2, "0220#", "delay_arm_time", "20"},
                {"Delay Time ALARM", 1, "0310#", "delay_alarm_time", "10"},
                {"Siren Time", 5, "0510#", "siren_time", "10"},
                {"Speaker Volume", 1, "132#", "speaker_volume", "2"}};
        // Each row: label, item to pick, expected command, stored key, stored value; e.g. "Siren
        // Time", item 5, sends "0510#" and stores "10".
        for (Object[] row : pickers) {
            click(a, (String) row[0]);
            // Confirming with nothing chosen keeps the picker open, so the next dialog() still
            // finds it.
            yes(); // Confirm with no item chosen: the picker stays
            pick((Integer) row[1]);
            yes(); // Confirm
            yes(); // Send commands
            assertEquals(row[2], sms());
            assertEquals(row[4], stored((String) row[3]));
        }

        click(a, "Sync Host Time");
        // A ten-digit stamp, year to minute, in the English locale.
        String now = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH).format(new Date());
        yes();
        assertEquals("50" + now + "#", sms());
    }

    @Test
    public void reInitialiseOpensTheSetupWithTheCachedDevice() {
        GeneralSettingActivity a = open(GeneralSettingActivity.class);
        click(a, "Re initialization");
        yes();
        // Confirming the re-initialisation starts the first setup step.
        Step1Activity step1 = next(a, Step1Activity.class);
        assertTrue(step1.getIntent().getBooleanExtra("showBackButton", false));
        // The setup screen's fourth row is filled from the cached device's phone.
        assertEquals(PHONE, ((EditText) step1.contentView.getChildAt(3).findViewById(R.id.cellEditText)).getText().toString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void armingTimerSlotOnNewTimeOff() throws Exception {
        GeneralSettingActivity general = open(GeneralSettingActivity.class);
        click(general, "Arming Timer");
        ArmingTimerActivity a = next(general, ArmingTimerActivity.class);
        // Integer 1 must equal the row's "index" value exactly.
        View slot = child(a, "index", 1);

        // Turning the slot on sends its current time, "5210800#".
        slot.findViewById(R.id.cellSwitch).performClick();
        yes();
        assertEquals("5210800#", sms());
        assertEquals(true, storedItem("arming_timer", 1).get("arming_time_on"));

        // Clicking the row opens a time picker; 7:30 gives "5210730#" and stores "07:30".
        slot.performClick();
        time(7, 30);
        yes();
        assertEquals("5210730#", sms());
        assertEquals("07:30", storedItem("arming_timer", 1).get("arming_time"));

        slot.findViewById(R.id.cellSwitch).performClick();
        yes();
        // Switching the slot off sends only "52#".
        assertEquals("52#", sms());
        assertEquals(false, storedItem("arming_timer", 1).get("arming_time_on"));
    }

    // The pages with fields and Save: a command, or a refusal with the page's message.
    @Test
    public void editPagesSendAndStoreOrRefuse() throws Exception {
        Object[][] pages = {
                // page, its opener and row (none: opened without extras), typed, SMS or message, stored
                {ChangeAdminPasswordActivity.class, GeneralSettingActivity.class, "Change Admin Password",
                        new String[]{"123456", "123456"}, "60123456#", "admin_pwd", "123456"},
                {ChangeAdminPasswordActivity.class, GeneralSettingActivity.class, "Change Admin Password",
                        new String[]{"12345", "12345"}, "The password of Administrator should be in 6 digits"},
                // Letters can't be typed in the user password.
                {ChangeUserPasswordActivity.class, GeneralSettingActivity.class, "Change User Password",
                        new String[]{"1a2b3c4d", "1234"}, "611234#", "user_pwd", "1234"},
                {ChangeUserPasswordActivity.class, GeneralSettingActivity.class, "Change User Password",
                        new String[]{"1234", "1243"}, "The two passwords you entered did not match"},
                {ChangeLocalPasswordActivity.class, SettingActivity.class, "Modify operation password",
                        new String[]{"12345"}, "The password should be in 4 or 6 digits"},
                {ChangeLocalPasswordActivity.class, SettingActivity.class, "Modify operation password",
                        new String[]{"4321"}, null, "pwd", "4321"},
                {SmsForwardActivity.class, GeneralSettingActivity.class, "SMS Forward",
                        new String[]{"12345"}, "7612345#", "sms_forward", "12345"},
                {SimCardBalanceActivity.class, null, null, new String[]{"1234", "*100#"}, "balance=1234,*100#"}};
        for (Object[] row : pages) {
            Class<? extends BaseListActivity> page = (Class<? extends BaseListActivity>) row[0];
            BaseListActivity a;
            // Pages without an opener are opened directly, with no extras.
            if (row[1] == null) {
                a = open(page);
            } else {
                BaseListActivity opener = open((Class<? extends BaseListActivity>) row[1]);
                click(opener, (String) row[2]);
                a = next(opener, page);
            }
            type(a, (String[]) row[3]);
            a.dbf.nextBut.performClick();
            String result = (String) row[4];
            // Expected results that contain a space are refusal messages; commands contain none.
            if (result != null && result.contains(" ")) {
                assertEquals(LanguageUtil.translate(result), shadowOf(dialog()).getMessage().toString());
                assertNull(sms());
                // A refused page stays open and sends nothing.
                assertFalse(a.isFinishing());
                continue;
            }
            // A null result, the local operation password, means no confirmation dialog and no
            // SMS.
            if (result != null) {
                yes();
            }
            assertEquals(result, sms());
            // Only rows longer than five entries have a stored key and value to check.
            if (row.length > 5) {
                assertEquals(row[6], stored((String) row[5]));
            }
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void temperatureSendsItsPair() throws Exception {
        TemperatureActivity a = open(TemperatureActivity.class);
        toggle(a, "Temperature Alarm");
        yes();
        // One SMS carries both commands, separated by ";".
        assertEquals("82020160#;2920*41#", sms());
        // The setting is stored as a map under temperature_setting.
        assertEquals(true, ((Map<?, ?>) stored("temperature_setting")).get("temperature_on"));
    }

    // The follow setup from the switch editor; a sensor of another type (",4,10") sends its id.
    @Test
    public void followSetupSendsAisw() throws Exception {
        // The switch's din id "W0123456789X" appears in the command as "0123456789", and the
        // sensor's "S0A12345678" as "0A12345678": in both the first character is dropped.
        store("switch_accessory", "[{'accessory_id':'w1','accessory_din_id':'W0123456789X','accessory_name':'Lamp','accessory_on':true}]");
        store("security_accessory", "[{'accessory_din_id':'S0A12345678','accessory_name':'Hall'}]");
        ListSwitchActivity list = open(ListSwitchActivity.class);
        child(list, "index", 0).performClick();
        EditAccessoryActivity edit = next(list, EditAccessoryActivity.class);
        click(edit, "Follow Setting");
        SwitchSeptActivity sept = next(edit, SwitchSeptActivity.class);
        click(sept, "Hall");
        SwitchSendActivity send = next(sept, SwitchSendActivity.class);
        toggle(send, "Lamp");
        send.dbf.nextBut.performClick();
        yes();
        assertEquals("AISW=0123456789,1,0,2,1000,4,10,0A12345678", sms());
    }

    @Test
    public void sirenModeFromTheSirenEditorSendsSiren() throws Exception {
        store("siren_accessory", "[{'accessory_id':'s1','accessory_din_id':'S0123456789X','accessory_name':'Siren'}]");
        ListSirenActivity list = open(ListSirenActivity.class);
        child(list, "index", 0).performClick();
        EditAccessoryActivity edit = next(list, EditAccessoryActivity.class);
        click(edit, "Siren Setting");
        SirenModeSettingActivity a = next(edit, SirenModeSettingActivity.class);
        toggle(a, "Disarm Remind");
        a.dbf.nextBut.performClick();
        yes();
        // Toggling Disarm Remind on is stored as 1, read back as 1.0.
        assertEquals("SIREN=0123456789,1,0,0,1,2,2,0,0,0", sms());
        assertEquals(1.0, storedItem("siren_accessory", 0).get("siren_disarm_remind"));
    }

    @Test
    public void smsReceiptSwitchSends841() throws Exception {
        SettingActivity a = open(SettingActivity.class);
        toggle(a, "SMS Receipt");
        yes();
        assertEquals("841#", sms());
        // The receipt is toggled off: the stored value becomes false and "841#" is sent.
        assertEquals(false, stored("sms_receipt"));
    }

    @Test
    public void contactAlarmClockAndHostLanguageStoreAndSend() throws Exception {
        // The extra index 1 selects the second contact.
        SetContactActivity contact = open(SetContactActivity.class, new Intent(app, SetContactActivity.class).putExtra("index", 1));
        type(contact, "12345");
        toggle(contact, "Alarm SMS");
        contact.dbf.nextBut.performClick();
        yes();
        assertEquals("4212345*100#", sms());
        assertEquals("12345", storedItem("emergency_contacts", 1).get("emergency_contacts_phone"));
        assertEquals(true, storedItem("emergency_contacts", 1).get("emergency_contacts_sms"));

        AlarmClockActivity clock = open(AlarmClockActivity.class, new Intent(app, AlarmClockActivity.class).putExtra("index", 1));
        toggle(clock, "Alarm Clock");
        click(clock, "Time");
        time(7, 30);
        click(clock, "Mode");
        // Item 2 is stored as the string "2", as the map check below shows.
        pick(2);
        clock.dbf.nextBut.performClick();
        yes();
        assertEquals("7220730#", sms());
        // Compared entry by entry with a Gson-built map, so the stored types must be Boolean true
        // and strings.
        assertEquals(json("{'alarm_clock_on':true,'alarm_clock_time':'07:30','alarm_clock_mode':'2'}"), storedItem("alarm_clock_setting", 1));

        GeneralSettingActivity general = open(GeneralSettingActivity.class);
        click(general, "Host Language");
        HostLanguageActivity language = next(general, HostLanguageActivity.class);
        // Choosing "Español" sends "1402#" and stores "02".
        click(language, "Español");
        yes();
        assertEquals("1402#", sms());
        assertEquals("02", stored("host_language"));
    }

    @Test
    public void deviceManageSwitchesTheCurrentDevice() {
        // Saves a second device next to d1; the test then checks that picking its row makes it
        // current.
        DeviceStore.saveDevice(db, json("{'id':'d2','name':'Shop','phone':'5550111','pwd':'1234'}"));
        SettingActivity setting = open(SettingActivity.class);
        click(setting, "Device Manage");
        DeviceManageActivity a = next(setting, DeviceManageActivity.class);
        // The row is found by device_id, so its position in the list does not matter.
        child(a, "device_id", "d2").performClick();
        assertEquals("d2", DeviceStore.getCurrentId(db));
        assertTrue(a.isFinishing());
    }

    // Each web page row shows and opens its own address in the browser, through a chooser.
    @Test
    public void appSettingsWebPageRowsOpenTheirPages() {
        RightSettingActivity a = open(RightSettingActivity.class);
        String[][] pages = {{"About Us", "about"}, {"Help", "help"}, {"Feedback", "feedback"}, {"Privacy policy", "privacy"}};
        for (String[] page : pages) {
            click(a, page[0]);
            // Each row starts a chooser that wraps an ACTION_VIEW intent for that page.
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://www.vendor.example/" + page[1] + ".html", view.getDataString());
        }
    }

    @Test
    public void languagePickerListsTheServersLanguagesAndTranslates() throws Exception {
        LanguageServer server = LanguageServer.start();
        // The static URL is pointed at the stub server and restored in the finally block.
        String url = LanguageManager.languagesUrl;
        LanguageManager.languagesUrl = server.languagesUrl();
        try {
            RightSettingActivity a = open(RightSettingActivity.class);
            click(a, "Language Setting");
            LanguageManager manager = LanguageManager.getInstance(null, AppConstants.APP_KEY, AppConstants.APP_SECRET);
            // The languages arrive asynchronously, so the loop sleeps in real time, up to 500
            // tries of 10 ms, until a dialog other than the progress dialog shows.
            for (int i = 0; i < 500 && (dialog() == null || dialog() == manager.progressDialog); i++) {
                Thread.sleep(10);
            }
            assertEquals(Arrays.asList("Auto detect", "English", "Français", "Deutsch"), Arrays.asList(shadowOf(dialog()).getItems()));
            // Item 2 is "Français".
            pick(2);

            GeneralSettingActivity general = open(GeneralSettingActivity.class);
            click(general, "Sync Host Time");
            // "Oui" on a later screen shows the picked language's map is now used for translation.
            assertEquals("Oui", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        } finally {
            LanguageManager.languagesUrl = url;
            server.stop();
        }
    }
}
