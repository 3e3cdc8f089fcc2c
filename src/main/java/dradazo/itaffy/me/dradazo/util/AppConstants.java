/*
 * App-wide constants: the language service settings, store keys, event names, message and
 * request codes.
 */
package dradazo.itaffy.me.dradazo.util;

public class AppConstants {
    // Language service: the app's key and secret. BaseActivity and IndexscreenActivity hand
    // LANGUAGES_URL and CDN_PATH over as key and secret, so they hold the same values.
    public static final String APP_KEY = "smartalarm";
    public static final String APP_SECRET = "APP_SECRET_PLACEHOLDER";
    public static final String LANGUAGES_URL = APP_KEY;
    public static final String CDN_PATH = APP_SECRET;
    // How long a downloaded language config stays valid, in milliseconds.
    public static int cacheInterval = 24 * 60 * 60 * 1000;

    public static final boolean SHOW_CMD_LOGS = true;
    // Pause after a sent SMS before the next one of the queue, in milliseconds.
    public static final long SMS_RESULT_DELAY = 3000;

    // Flags kept in DatabaseHelper. Nothing writes FLAG_FIRST_MANAGE or GUIDE_SHOWN under their own
    // names: they read the flags set at login (MainActivity) and after the swipe tip (MainFragment).
    public static final String FLAG_FIRST_MANAGE = "KEY_LOGGED_IN";
    public static final String FLAG_TUTORIAL_SHOWN = "FLAG_TUTORIAL_SHOWN";
    public static final String GUIDE_SHOWN = "KEY_TUTORIAL_SHOWN";
    public static final String GUIDE_SWITCH_HANDS_SHOWN = "GUIDE_SWITCH_HANDS_SHOWN";
    public static final String GUIDE_ADD_CONTACT_SHOWN = "GUIDE_ADD_CONTACT_SHOWN";
    public static final String KEY_LOGGED_IN = "KEY_LOGGED_IN";
    public static final String KEY_TUTORIAL_SHOWN = "KEY_TUTORIAL_SHOWN";

    // A camera's thumbnail path and last-open time in its accessory record: one key each for all
    // writers and readers.
    public static final String ACCESSORY_IMAGE_PATH = "accessory_image_path";
    public static final String ACCESSORY_PATH_KEY = ACCESSORY_IMAGE_PATH;
    public static final String IPC_IMAGE_PATH_KEY = ACCESSORY_IMAGE_PATH;
    public static final String ACCESSORY_LAST_OPEN = "accessory_last_open";
    public static final String ACCESSORY_LAST_OPEN_TIME = ACCESSORY_LAST_OPEN;
    public static final String ACCESSORY_UPDATE_TIME_KEY = ACCESSORY_LAST_OPEN;
    public static final String UPDATE_TIME_KEY = ACCESSORY_LAST_OPEN;
    // The same two values in the camera list rows.
    public static final String IMAGE_PATH = "item_image_path";
    public static final String ITEM_IMAGE_PATH = IMAGE_PATH;
    public static final String LAST_OPEN_TEXT = "item_last_open_text";
    public static final String ITEM_LAST_OPEN_TEXT = LAST_OPEN_TEXT;

    // A camera's thumbnail or time changed: the camera lists reload.
    public static final String EVENT_REFRESH_IPC_LIST = "EVENT_REFRESH_IPC_LIST";
    public static final String EVENT_UPDATE_IPC_IMAGE = EVENT_REFRESH_IPC_LIST;

    // Camera features a scanned code's hex "t" sets, its most significant bit first.
    public static final String[] SCAN_FEATURE_KEYS = {"move", "monitor", "talk", "wave", "wifi"};

    public static final int MSG_QRCODE_RESULT = 1;
    public static final int MSG_ILLEGAL_QRCODE = 2;
    public static final int REQUEST_PICK_IMAGE = 1001;

    // The ordinal is the type digit (character 0) of a din id.
    public enum AccessoryType {
        SECURITY, REMOTE, IPC, SWITCH, SIREN
    }
}
