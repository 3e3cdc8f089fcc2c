/*
 * Runs the app end to end under Robolectric with its real application class: the launcher start
 * and splash hand-off, the three setup screens, commands queued through CommandBuilder and sent as
 * SMS, and SMS broadcasts coming back in. Tests follow the app from screen to screen by taking
 * each started intent off the shadow application and building that activity, and they find views
 * by their translated text. run() advances the main looper second by second and answers each
 * outgoing SMS through its sent intent, while onEvent records the SMS-receive events posted on the
 * default EventBus. Device records and command logs go through DatabaseHelper, so a test stores
 * its device before it launches or sends.
 */
package dradazo.itaffy.me.dradazo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.fragment.MainBaseFragment;
import dradazo.itaffy.me.dradazo.fragment.MainFragment;
import dradazo.itaffy.me.dradazo.gui.MainActivity;
import dradazo.itaffy.me.dradazo.gui.SettingActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListIPCActivity;
import dradazo.itaffy.me.dradazo.step.Step1Activity;
import dradazo.itaffy.me.dradazo.step.Step2Activity;
import dradazo.itaffy.me.dradazo.step.Step3Activity;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import app.language.LanguageManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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

import stubs.versionserver.VersionServer;

// The start, the setup steps and the SMS pipeline, through the real MainApplication.
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Each SMS-receive event as "name object", in arrival order; tests compare the whole list, so
     * an event posted twice shows up as an extra entry.
     */
    private final List<String> events = new ArrayList<String>();
    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        // The default bus is a static singleton, so this registration has to be undone in tearDown
        // or later tests would keep delivering to this instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The application instance is taken off the static bus as well, so it cannot receive
        // events posted by the next test.
        EventBus.getDefault().unregister(MainApplication.share());
    }

    /**
     * EventBus finds this handler by the name onEvent and its EventMessage parameter, so the name,
     * the parameter type and the public modifier must stay.
     */
    public void onEvent(EventMessage event) {
        // The prefix keeps both kinds seen here, EVENT_SMS_REVICE_CODE and EVENT_SMS_REVICEIPC,
        // and drops every other event.
        if (event.name.startsWith("EVENT_SMS_REVICE")) {
            events.add(event.name + " " + event.object);
        }
    }

    /**
     * Fixed id and password with the given phone; no country code is stored, and the tests expect
     * commands to go to this phone exactly as given.
     */
    private void storeDevice(String phone) {
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("id", "d1");
        device.put("phone", phone);
        device.put("pwd", "123456");
        DeviceStore.saveDevice(db, device);
    }

    // Starts the launcher screen and runs the looper until the splash has handed on.
    private void launch() {
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Two seconds of looper time run every task due in that span; the splash must have
        // finished within it or the assertion below fails.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
    }

    private Activity open(Intent intent) {
        try {
            // The class named by the intent's component is built with that same intent, so extras
            // the app put on it reach the new screen.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Opens the screen the app started last, checking its class.
    private Activity next(Class<?> expected) {
        // Taking the intent removes it from the shadow's record, so each started screen is checked
        // once; when nothing was started the next line fails on a null intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    // The shown TextView (button, field) whose text or hint is the given one.
    private static TextView find(View view, String text) {
        // Matches text or hint, so an empty field is found by its hint; String.valueOf turns a
        // missing hint into "null", which no key here equals, and isShown leaves out views that
        // are hidden or sit under a hidden parent.
        if (view instanceof TextView && view.isShown() && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return (TextView) view;
        }
        // Depth-first over the children in order, returning the first match; for a view that is
        // not a ViewGroup the loop condition is false at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView find(Activity activity, String text) {
        // Keys are translated first because the screens show translated text; the untranslated key
        // is the assertion message, naming what was not found.
        TextView view = find(activity.getWindow().getDecorView(), LanguageUtil.translate(text));
        assertNotNull(text, view);
        return view;
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // Runs the looper second by second; each SMS that SmsManager takes is reported back through
    // its sent intent with the next of the given results, as the radio does.
    private List<String> run(int seconds, int... results) throws Exception {
        List<String> sent = new ArrayList<String>();
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < seconds; i++) {
            // One second per round lets the app's timed sends fall between checks; if two messages
            // went out within one second, only the later would be seen.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            ShadowSmsManager.TextSmsParams sms = smsManager.getLastSentTextMessageParams();
            if (sms != null) {
                smsManager.clearLastSentTextMessageParams();
                sent.add(sms.getDestinationAddress() + " " + sms.getText());
                // The nth message picked up gets results[n-1] as its result code and any later one
                // RESULT_OK: with run(40, RESULT_OK, RESULT_ERROR_GENERIC_FAILURE) the first
                // succeeds and the second fails.
                sms.getSentIntent().send(sent.size() <= results.length ? results[sent.size() - 1] : Activity.RESULT_OK);
            }
        }
        return sent;
    }

    private List<Map<String, Object>> logs() {
        // Gson reads the stored JSON into maps whose numbers are Doubles, which is why the tests
        // compare statuses as (double).
        return new Gson().fromJson(db.getString("KEY_LOGS"), List.class);
    }

    // An SMS_RECEIVED broadcast carrying one GSM deliver PDU (text in UCS-2).
    private static Intent smsReceived(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(4);
        // The length byte counts the sender's digits before padding: 10 for "8612345678".
        pdu.write(from.length());
        pdu.write(0x91);
        // An odd count gets an F so the digits fill whole octets: "123" becomes "123F".
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its two digits swapped and read as hex: "86" goes out as
            // 0x68, and the padded tail "3F" as 0xF3.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        byte[] rest = {0, 8, 0x52, 0x21, 0x61, (byte) 0x80, 0, 0, 0};
        // UTF-16BE gives two bytes per character, so "801#" has an 8-byte body; write(int) keeps
        // only the low 8 bits of the count, so texts must stay under 128 characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(rest, 0, rest.length);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        // The "pdus" array and "format" extras are what
        // Telephony.Sms.Intents.getMessagesFromIntent reads to rebuild the message.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    @Test
    public void aFirstStartSetsUpTheDeviceAndALaterStartGoesStraightToMain() {
        launch();
        Activity step1 = next(Step1Activity.class);
        find(step1, "Country Code").setText("86");
        find(step1, "Phone Number").setText("12345678");
        find(step1, "Step2").performClick();
        Activity step2 = next(Step2Activity.class);
        find(step2, "Password").setText("123456");
        find(step2, "Step3").performClick();
        Activity step3 = next(Step3Activity.class);
        // The confirmation screen must show country code and phone together before DONE is
        // pressed.
        find(step3, "86 12345678");
        find(step3, "DONE").performClick();
        shadowOf(getMainLooper()).idle();

        Map<String, Object> device = DeviceStore.loadDevice(db);
        assertEquals(Arrays.asList("86", "12345678", "123456"),
                Arrays.asList(device.get("country_code"), device.get("phone"), device.get("pwd")));
        assertTrue(step1.isFinishing() && step2.isFinishing() && step3.isFinishing());
        // Taking MainActivity's intent here empties the record, so the next() after the second
        // launch sees only what that launch started.
        next(MainActivity.class);

        // With a record now stored, the second launch must skip setup and open the main screen.
        launch();
        next(MainActivity.class);
    }

    // The first-run flag survives, so a later start keeps the single mode that the user switched.
    @Test
    public void aLaterStartKeepsTheSingleModeTheUserChose() {
        storeDevice("12345678");
        launch();
        assertTrue(MainBaseFragment.isSingle);
        MainActivity main = (MainActivity) next(MainActivity.class);
        for (Object page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof MainFragment) {
                ((MainFragment) page).dbf.singleBut.performClick();
            }
        }
        assertFalse(MainBaseFragment.isSingle);

        // The first launch left the flag on; this second launch must not turn it back on.
        launch();
        assertFalse(MainBaseFragment.isSingle);
    }

    @Test
    public void setupRefusesAnEmptyPhoneAndAPasswordOfTheWrongLength() {
        Activity step1 = Robolectric.buildActivity(Step1Activity.class).setup().get();
        find(step1, "Step2").performClick();
        assertEquals(LanguageUtil.translate("Please Input Phone Number"), alertMessage());
        // Nothing had been started before, so null means the refused step opened no screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        find(step1, "Phone Number").setText("12345678");
        find(step1, "Step2").performClick();
        Activity step2 = next(Step2Activity.class);
        find(step2, "Step3").performClick();
        assertEquals(LanguageUtil.translate("Please Input Device Password"), alertMessage());
        // Five digits, while the six-digit "123456" passes in the first test.
        find(step2, "Password").setText("12345");
        find(step2, "Step3").performClick();
        assertEquals(LanguageUtil.translate("The password should be in 4 or 6 digits"), alertMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Two commands queued back to back: each goes out once, in order, 12 s apart, and each sent
    // result (the second one failed) is logged.
    @Test
    public void commandsGoToTheDevicePhoneOnceEachInOrderAndTheirResultsAreLogged() throws Exception {
        storeDevice("12345678");
        // Both commands are queued before any looper time passes, so their order and the gap
        // between them are left to the app.
        new CommandBuilder().setContext(app).setCommand("801#").setDescription("Arm").send();
        new CommandBuilder().setContext(app).setCommand("803#").setDescription("Disarm").send();

        List<String> sent = run(40, Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE);

        // Each command went out exactly once, to the stored phone, in the order queued.
        assertEquals(Arrays.asList("12345678 801#", "12345678 803#"), sent);
        List<Map<String, Object>> logs = logs();
        assertEquals(2, logs.size());
        assertEquals(Arrays.asList("Arm", (double) CommandBuilder.STATUS_SENT),
                Arrays.asList(logs.get(0).get("LOGS_DESCRIPTION"), logs.get(0).get("LOGS_STATUS")));
        assertEquals(Arrays.asList("Disarm", (double) CommandBuilder.STATUS_ERROR),
                Arrays.asList(logs.get(1).get("LOGS_DESCRIPTION"), logs.get(1).get("LOGS_STATUS")));
    }

    // A command given 1 s after the last one's sent report still goes out, once, and is logged once.
    @Test
    public void aCommandGivenSoonAfterTheLastSentReportGoesOutOnce() throws Exception {
        storeDevice("12345678");
        new CommandBuilder().setContext(app).setCommand("801#").setDescription("Arm").send();
        List<String> sent = new ArrayList<String>();
        // One second at a time, for at most 13 seconds, until the first SMS is picked up, so its
        // sent report is known to have been delivered in that second.
        for (int i = 0; i < 13 && sent.isEmpty(); i++) {
            sent.addAll(run(1));
        }
        run(1);
        new CommandBuilder().setContext(app).setCommand("803#").setDescription("Disarm").send();
        sent.addAll(run(40));

        assertEquals(Arrays.asList("12345678 801#", "12345678 803#"), sent);
        // Two entries, so neither command was logged twice.
        assertEquals(2, logs().size());
    }

    @Test
    public void theDemoHostSendsNoSmsAndRepliesItself() throws Exception {
        storeDevice("88888888");
        new CommandBuilder().setContext(app).setCommand("*#9001#").setDescription("Check").send();

        // With the device phone 88888888, six seconds pass without any SMS reaching SmsManager;
        // the reply event is compared as it stands.
        assertEquals(0, run(6).size());
        assertEquals(Arrays.asList("EVENT_SMS_REVICE_CODE 8#9001#"), events);
        assertEquals(1, logs().size());
    }

    // When the texts have loaded, the version check finds a newer version (1.10 after 1.9); Yes
    // opens its Url.
    @Test
    public void theVersionCheckOffersANewerVersionAndYesOpensItsUrl() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        VersionServer server = VersionServer.start();
        String host = MainApplication.versionServerUrl;
        // The old URL is kept and put back below, before the assertions, so later tests see it
        // unchanged.
        MainApplication.versionServerUrl = server.url();
        EventBus.getDefault().post(new EventMessage(LanguageManager.EVENT_FINISHED, ""));
        // Up to 100 rounds of 100 ms real time, since the reply comes over a real connection; each
        // idle runs whatever has been posted to the main thread meanwhile.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        server.stop();
        MainApplication.versionServerUrl = host;

        assertEquals(LanguageUtil.translate("Found a new version,update?"), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.vendor.example/app/download.html", view.getDataString());
    }

    // Opening a camera whose app is not installed offers the app's store page.
    @Test
    public void aCameraWhoseAppIsMissingOffersItsInstall() {
        Map<String, Object> camera = new HashMap<String, Object>();
        // Only the supplier is set, and no app for it is installed in the test's package manager,
        // so the install offer appears.
        camera.put("accessory_ipc_supplier", "hsl");
        MainApplication.share().openIPC(camera);
        assertEquals(LanguageUtil.translate("Install IPC App?"), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=hsl.ipcam", store.getDataString());
    }

    // With two screens open, an SMS from the device's phone is posted once; an alarm asking to
    // open the cameras brings the app's dialog, whose Yes opens the camera list.
    @Test
    public void anSmsFromTheDevicePhoneIsPostedOnceOnTheBus() {
        storeDevice("12345678");
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(SettingActivity.class).setup();

        // Only the second sender, 86 followed by the stored phone, yields an event; the first is
        // ignored.
        app.sendBroadcast(smsReceived("8699999999", "801#"));
        app.sendBroadcast(smsReceived("8612345678", "801#"));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("EVENT_SMS_REVICE_CODE 801#"), events);

        app.sendBroadcast(smsReceived("8612345678", "Alarm a=openipc"));
        shadowOf(getMainLooper()).idle();
        assertEquals("EVENT_SMS_REVICEIPC Alarm a=openipc", events.get(1));
        // Exactly two events in all: the alarm text is not also posted as a code event.
        assertEquals(2, events.size());
        assertEquals(LanguageUtil.translate("Receive Alarm Message,Open IPC?"), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(ListIPCActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
