/*
 * Robolectric tests that drive the accessory screens the way the app opens them: each test saves a
 * current device through DeviceStore, starts activities with Robolectric, follows the intent each
 * screen starts, clicks rows and dialog buttons, and reads the command text captured by
 * ShadowSmsManager. The main looper is idled after every click, so work the app posts runs before
 * the next check. sms() advances the clock, reads and clears the last sent message, then fires its
 * sent intent so the next queued message can go out. Every activity started here, plus the
 * application, is collected in subscribers and unregistered from the default EventBus after each
 * test.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.mining.app.zxing.capture.MipcaActivityCapture;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.fragment.ManageFragment;
import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.gui.MainActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.setting.SwitchAccessory;
import dradazo.itaffy.me.dradazo.gui.accessory.setting.SwitchTemperature;
import dradazo.itaffy.me.dradazo.gui.accessory.setting.SwitchTimer;
import dradazo.itaffy.me.dradazo.gui.accessory.setting.SwitchTimerSetting;
import dradazo.itaffy.me.dradazo.util.CipherUtil;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

// The accessory jobs through the real MainApplication: a stored current device, the screens as
// the app opens them, the SMS the host gets.
@RunWith(RobolectricTestRunner.class)
public class AccessoryJobsTest {
    private static final String SWITCH = "3123456789012";
    /**
     * Eleven characters; the add command expects DOOR.substring(1, 11), "0B87654321", everything
     * after the first character, and the follow command ends with the same ten characters.
     */
    private static final String DOOR = "00B87654321";
    // Screens and pages that this test's app registered on the (JVM-wide) EventBus.
    private final List<Object> subscribers = new ArrayList<Object>();
    /**
     * Opened fresh in setUp on the Robolectric application; store() and stored() both read and
     * write the current device through it.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The application is added too, so its registration is removed with the screens' if it has
        // one; the bus is shared across tests, so a subscriber left behind would still receive the
        // next test's events.
        subscribers.add(MainApplication.share());
        for (Object subscriber : subscribers) {
            // Only objects still registered are unregistered, since a screen may never have
            // registered or may have unregistered itself.
            if (EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
    }

    /**
     * Arguments alternate key, value; a later duplicate key replaces the earlier value, and an odd
     * count fails with an index error on the missing value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    // Makes the current device: an admin (6-character) or user (4-character) password, and the
    // given accessory lists (key, entries...).
    private void store(String pwd, Object... lists) {
        // Each call builds the device with the same id D1, so a second call in one test writes
        // that device again with the new lists.
        Map<String, Object> device = map("id", "D1", "phone", "5550100", "pwd", pwd, "country_code", "+86");
        for (int i = 0; i < lists.length; i += 2) {
            ArrayList<Object> list = new ArrayList<Object>();
            // A null entry gives an empty list, which is how the list tests get the "No Data" row;
            // each list holds at most one accessory.
            if (lists[i + 1] != null) {
                list.add(lists[i + 1]);
            }
            device.put((String) lists[i], list);
        }
        DeviceStore.saveDevice(db, device);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> stored(String key) {
        return (List<Map<String, Object>>) DeviceStore.loadDevice(db).get(key);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, so its list is built before
        // the test looks at it.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        subscribers.add(activity);
        return activity;
    }

    // Starts the screen that the given one opened last, checking which it is.
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is taken once; a missing intent fails with a NullPointerException on the next
        // line.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock and runs everything posted for that span,
        // including delayed tasks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted, such as the next dialog or a queued send.
        idle(0);
    }

    private static void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle(0);
    }

    // The text of the SMS the queue sent since the last call, or null; reports it sent, so the
    // queue goes on.
    private static String sms() throws Exception {
        // A null result means nothing was sent during these 13 seconds.
        idle(13);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        if (params == null) {
            return null;
        }
        // Cleared so a later call returns null unless a new message is sent; otherwise the same
        // text would be read twice.
        sms.clearLastSentTextMessageParams();
        // Firing the sent PendingIntent acts as the delivery report; the extra 4 seconds let the
        // queue react to it.
        params.getSentIntent().send();
        idle(4);
        return params.getText();
    }

    private static View row(BaseListActivity screen, int position) {
        // Rows are the content view's children by position; in the list tests row 0 is "No Data"
        // when empty and row 2 is the first accessory.
        return screen.contentView.getChildAt(position);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.cellText)).getText().toString();
    }

    // The rows of the screen showing this text (translated).
    private static List<View> rows(BaseListActivity screen, String text) {
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < screen.contentView.getChildCount(); i++) {
            TextView cell = (TextView) row(screen, i).findViewById(R.id.cellText);
            // Compared with the translated text so the lookup works under any app language; rows
            // without a cellText view are skipped.
            if (cell != null && cell.getText().toString().equals(LanguageUtil.translate(text))) {
                rows.add(row(screen, i));
            }
        }
        return rows;
    }

    private static void tap(BaseListActivity screen, String text) {
        // Fails with an index error when no row shows the text.
        rows(screen, text).get(0).performClick();
        idle(0);
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        idle(0);
    }

    private static boolean shows(View view, String text) {
        // Depth-first search over the view tree; only a whole-text match counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // An accessory as the list stores it; its system id is 1234567890.
    private static Map<String, Object> accessory(String key, String type) {
        // The din id is the type followed by "1234567890AB", e.g. "01234567890AB" for security,
        // and the delete command expects the ten characters after the type.
        Map<String, Object> a = map("accessory_id", "ID" + type, "accessory_name", "Old", "accessory_din_id", type + "1234567890AB");
        if (key.equals("security_accessory")) {
            a.putAll(map("accessory_mode_index", "0", "accessory_delay", false, "accessory_remind", false));
        } else if (key.equals("switch_accessory")) {
            a.put("accessory_on", false);
        } else if (key.equals("camera_accessory") || key.equals("hd_camera_accessory")) {
            // Stored as a number, which loads as a Double.
            a.put("accessory_wifi", 1);
            if (key.equals("hd_camera_accessory")) {
                // For HD cameras the type is null, so the din id built above would start with
                // "null"; it is removed and the encrypted camera record is stored under the list
                // key instead.
                a.remove("accessory_din_id");
                a.put(key, CipherUtil.encrypt("{\"id\":\"c1\",\"pid\":\"IPC-1\",\"user\":\"u\"}", "CAMERA_KEY_PLACEHOLDER"));
            }
        }
        return a;
    }

    // Each list: shows "No Data" or its accessories, opens the editor (cameras by their detail
    // button) which renames it, deletes after confirmation with AINFO=2,<type>,<id>; HD cameras,
    // and cameras and switches of a 4-character user, are deleted locally.
    @Test
    public void listsShowEditAndDelete() throws Exception {
        // Screen, stored list, AINFO type (null: deleted locally), deleted locally for a user.
        Object[][] lists = {
                {ListSecurityActivity.class, "security_accessory", "0", false},
                {ListRemoteActivity.class, "remote_accessory", "1", false},
                {ListIPCActivity.class, "camera_accessory", "2", true},
                {HDListIPCActivity.class, "hd_camera_accessory", null, true},
                {ListSwitchActivity.class, "switch_accessory", "3", true},
                {ListSirenActivity.class, "siren_accessory", "4", false},
        };
        // Runs every list with the admin password, then only the lists flagged true with the user
        // password.
        for (String pwd : new String[]{"123456", "1234"}) {
            for (Object[] list : lists) {
                String key = (String) list[1];
                String type = (String) list[2];
                boolean camera = key.contains("camera");
                boolean user = pwd.length() == 4;
                if (user && !(Boolean) list[3]) {
                    continue;
                }
                // Local deletions show no confirmation and send no SMS.
                boolean local = type == null || user;
                store(pwd, key, null);
                @SuppressWarnings("unchecked")
                ListAccessoryActivity screen = start((Class<ListAccessoryActivity>) list[0], null);
                assertEquals(LanguageUtil.translate("No Data"), text(row(screen, 0)));

                // The screen is already open, so the refresh event is what makes it reload the
                // newly stored accessory; idle(0) delivers it.
                store(pwd, key, accessory(key, type));
                EventBus.getDefault().post(new EventMessage("EVENT_REFRESH_MANAGE_FRAGMENT", null));
                idle(0);
                assertEquals("Old", text(row(screen, 2)));

                // Cameras open the editor through item 0 of their detail dialog; other rows open
                // it on click.
                if (camera) {
                    row(screen, 2).findViewById(R.id.ipc_detail).performClick();
                    choose(0);
                } else {
                    row(screen, 2).performClick();
                }
                // Peeked, not taken, so next() below still finds the same intent.
                Intent edit = shadowOf(screen).peekNextStartedActivity();
                if (camera) {
                    // The stored number 1 reaches the editor as a Boolean true extra.
                    assertEquals(key, Boolean.TRUE, edit.getExtras().get("accessory_wifi"));
                }
                EditAccessoryActivity editor = next(screen, EditAccessoryActivity.class);
                ((EditText) row(editor, 2).findViewById(R.id.cellEditText)).setText("New");
                // Saving finishes the editor, and the list row shows the new name without
                // restarting the list.
                editor.dbf.nextBut.performClick();
                idle(0);
                assertTrue(key, editor.isFinishing());
                assertEquals(key, "New", text(row(screen, 2)));

                row(screen, 2).performLongClick();
                // Item 1 of the long-press menu is delete.
                choose(1);
                if (!local) {
                    yes();
                }
                // E.g. admin and security type "0" expect "AINFO=2,0,1234567890".
                assertEquals(key + " " + pwd, local ? null : "AINFO=2," + type + ",1234567890", sms());
                // The stored list is emptied whether the deletion went by SMS or was local.
                assertEquals(key, 0, stored(key).size());
                assertEquals(LanguageUtil.translate("No Data"), text(row(screen, 0)));
            }
        }
    }

    // Add, scan, name and save: the host gets the add command, the list and the manage page's
    // count show the new accessory.
    @Test
    public void scannedAccessoryIsNamedSavedAndListed() throws Exception {
        store("123456");
        MainActivity main = start(MainActivity.class, null);
        // The pages are added to subscribers so tearDown unregisters them as well.
        for (Object page : main.getSupportFragmentManager().getFragments()) {
            subscribers.add(page);
            if (page instanceof ManageFragment) {
                ((ManageFragment) page).onNextPageEvent();
            }
        }
        // Item 0 of the dialog that the manage page opens starts the scanner.
        choose(0);
        MipcaActivityCapture scan = next(main, MipcaActivityCapture.class);
        // The scanner's content holds a form whose child 0 is the code field and child 1 the
        // submit control.
        ViewGroup form = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(DOOR);
        form.getChildAt(1).performClick();
        idle(0);

        // The editor is started from the main screen, not from the scanner.
        EditAccessoryActivity editor = next(main, EditAccessoryActivity.class);
        ((EditText) row(editor, 2).findViewById(R.id.cellEditText)).setText("Front Door");
        editor.dbf.nextBut.performClick();
        yes();
        // "AINFO=1,0,0B87654321,0,0,0": DOOR without its first character.
        assertEquals("AINFO=1,0," + DOOR.substring(1, 11) + ",0,0,0", sms());
        assertEquals("Front Door", stored("security_accessory").get(0).get("accessory_name"));
        // The manage page's label shows the count of stored security accessories, here 1.
        assertTrue(shows(main.getWindow().getDecorView(), LanguageUtil.translate("Accessory Security") + " (1)"));
        assertEquals("Front Door", text(row(start(ListSecurityActivity.class, null), 2)));
    }

    // The switch list of a stored switch (system id 1234567890, follow id 123456) and a door
    // sensor to follow.
    private ListSwitchActivity switchList(Object timers) {
        // The door sensor is stored with no id, only a name and din id; timers are stored under
        // switch_follow_timer as given, null included.
        store("123456", "security_accessory", map("accessory_name", "Door", "accessory_din_id", DOOR),
                "switch_accessory", map("accessory_id", "S", "accessory_name", "Lamp", "accessory_din_id", SWITCH,
                        "accessory_on", false, "switch_follow_timer", timers));
        return start(ListSwitchActivity.class, null);
    }

    private EditAccessoryActivity switchEditor(Object timers) {
        ListSwitchActivity list = switchList(timers);
        row(list, 2).performClick();
        return next(list, EditAccessoryActivity.class);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> storedSwitch(String key) {
        Map<String, Object> value = stored("switch_accessory").get(0);
        // A null key returns the whole switch; any other key returns the nested map under it.
        return key == null ? value : (Map<String, Object>) value.get(key);
    }

    @Test
    public void switchTurnsOnAndOffAfterConfirmation() throws Exception {
        ListSwitchActivity list = switchList(null);
        click(row(list, 2), R.id.cellBtnOn);
        yes();
        // The On button's command ends "*11" and the Off button's "*10", as the next check shows.
        assertEquals("AISW=1234567890,0,*11", sms());
        click(row(list, 2), R.id.cellBtnOff);
        yes();
        assertEquals("AISW=1234567890,0,*10", sms());
    }

    @Test
    public void followAccessorySendsAndStores() throws Exception {
        EditAccessoryActivity editor = switchEditor(null);
        tap(editor, "Follow Accessory");
        SwitchAccessory follow = next(editor, SwitchAccessory.class);
        tap(follow, "Empty");
        // Choosing item 1 selects the door sensor: its din id is what gets stored below.
        choose(1);
        click(rows(follow, "When Trigger On").get(0), R.id.cellBtnOn);
        follow.dbf.nextBut.performClick();
        yes();
        assertEquals("AISW=123456,1,0,1,710,1,0,0B87654321,3000", sms());
        assertEquals(DOOR, storedSwitch(null).get("switch_follow_accessory_id"));
        // Stored numbers load back as Double, so 1 is compared as 1.0.
        assertEquals(1.0, storedSwitch(null).get("switch_follow_accessory_trigger_on"));
    }

    @Test
    public void followTemperatureSendsAndStores() throws Exception {
        EditAccessoryActivity editor = switchEditor(null);
        tap(editor, "Follow Temperature");
        SwitchTemperature follow = next(editor, SwitchTemperature.class);
        click(rows(follow, "Enable").get(0), R.id.cellSwitch);
        // The first "When Trigger" row is set on and the second off.
        click(rows(follow, "When Trigger").get(0), R.id.cellBtnOn);
        click(rows(follow, "When Trigger").get(1), R.id.cellBtnOff);
        follow.dbf.nextBut.performClick();
        yes();
        assertEquals("AISW=123456,3,1,120,160,020", sms());
        assertEquals(1.0, storedSwitch("switch_follow_temperature").get("switch_follow_temperature_on"));
        assertEquals(2.0, storedSwitch("switch_follow_temperature").get("switch_follow_temperature_below_min"));
    }

    // Group 2 is stored disabled on Workday; switching Enable on keeps Workday.
    @Test
    public void timerGroupSendsAndStores() throws Exception {
        // Whole numbers in this map load back as Double after saving.
        Map<String, Object> group = map("switch_follow_timer_enable", 0, "switch_follow_timer_repeat", 2,
                "switch_follow_timer_time", "0705", "switch_follow_timer_switch", 1);
        // Four groups; group 2 on screen is index 1 of the stored list.
        EditAccessoryActivity editor = switchEditor(Arrays.asList(map(), group, map(), map()));
        tap(editor, "Follow Timer");
        SwitchTimer timer = next(editor, SwitchTimer.class);
        tap(timer, LanguageUtil.translate("Timer Group") + " 2");
        SwitchTimerSetting setting = next(timer, SwitchTimerSetting.class);
        click(rows(setting, "Enable").get(0), R.id.cellSwitch);
        // Turning Enable on leaves exactly one Workday row, so the stored repeat value is kept.
        assertEquals(1, rows(setting, "Workday").size());
        setting.dbf.nextBut.performClick();
        yes();
        assertEquals("AISW=123456,2,2,2,1,0705", sms());
        @SuppressWarnings("unchecked")
        Map<String, Object> stored = ((List<Map<String, Object>>) storedSwitch(null).get("switch_follow_timer")).get(1);
        assertEquals(1.0, stored.get("switch_follow_timer_enable"));
        assertEquals(2.0, stored.get("switch_follow_timer_repeat"));
    }
}
