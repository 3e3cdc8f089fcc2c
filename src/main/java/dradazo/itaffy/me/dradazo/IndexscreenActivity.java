/*
 * Runs the full-screen start screen. On creation it migrates the stored alarm-clock settings once.
 * On each resume it copies the stored single-mode flag into MainBaseFragment.isSingle and loads
 * the local language fallback. It then waits on EventBus for the language manager's finished
 * event. One second after that event it opens Step1Activity when DeviceStore has no current id, or
 * MainActivity otherwise, and closes itself. Events reach it only between onStart and onStop,
 * because registration is tied to those callbacks.
 */
package dradazo.itaffy.me.dradazo;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.fragment.MainBaseFragment;
import dradazo.itaffy.me.dradazo.gui.BaseActivity;
import dradazo.itaffy.me.dradazo.gui.MainActivity;
import dradazo.itaffy.me.dradazo.step.Step1Activity;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import app.language.LanguageManager;

public class IndexscreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_indexscreen);

        setAlarmClockData();

        getCurrentLanguage();


    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only while the screen is visible, so a finished event posted after
        // onStop is not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        DatabaseHelper db = new DatabaseHelper(this);
        LanguageManager languageManager = LanguageManager.getInstance(this, AppConstants.APP_KEY, AppConstants.CDN_PATH);
        // When the first-run flag reads false, both flags are written and single mode is switched
        // on. On later runs the stored single-mode value is copied into the static field instead.
        if (!(db.getBoolean("KEY_ISNOTFRISTRUN"))) {
            db.putBoolean("KEY_ISNOTFRISTRUN", true);
            db.putBoolean("is_single_mode", true);
            MainBaseFragment.isSingle = true;
        } else {
            boolean isSingleMode = db.getBoolean("is_single_mode");
            MainBaseFragment.isSingle = isSingleMode;
        }

        languageManager.loadLocalFallback();
        // The lookup is guarded so a layout without the version view still works. A version name
        // of "2.3" is shown as "v2.3".
        TextView versionview = (TextView) findViewById(R.id.versionid);
        if (versionview != null) {
            String version = AppUtils.getVersionName(this.getApplicationContext());
            versionview.setText("v" + version);
        }
        super.onResume();

    }

    public void enterPage() {
        try {
            DatabaseHelper db = new DatabaseHelper(this);

            String currentID = DeviceStore.getCurrentId(db);
            Intent mainIntent;
            if (currentID == null) {
                mainIntent = new Intent(this, Step1Activity.class);
            } else {
                mainIntent = new Intent(this, MainActivity.class);
            }

            startActivity(mainIntent);
            // Finishing the start screen keeps it out of the back stack of the screen that was
            // opened.
            finish();
        } catch (RuntimeException e) {
            // A RuntimeException while reading the store or starting the next screen is only
            // logged, and the start screen stays open.
            Log.e("err###", e.toString());
        }
    }

    public void onEvent(EventMessage event) {
        if (event.name.equals(LanguageManager.EVENT_FINISHED)) {
            // The one-second delay keeps the start screen visible after loading finishes, and
            // enterPage then does the routing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterPage();
                }
            }, 1000);

        }

    }


    /**
     * Runs once, guarded by DEVICE_ISUPDATE_AFTER_SHARE. Every alarm of every stored device has
     * its mode lowered by one and clamped to 0..3, then is saved back as a string. For example, 1
     * becomes "0", 4 becomes "3", 6 becomes "3" and 0 becomes "0".
     */
    public void setAlarmClockData() {
        DatabaseHelper db = new DatabaseHelper(this);
        String devicesJSON = db.getString("KEY_DEVICES");
        if (devicesJSON != null) {
            Gson gson = new Gson();
            // Gson turns JSON numbers in an untyped Map into Double, so a stored mode of 2 comes
            // back as 2.0.
            Map<String, Object> devices = (Map<String, Object>) gson.fromJson(devicesJSON, Map.class);
            if (devices != null && devices.size() > 0) {

                boolean isUpDate = db.getBoolean("DEVICE_ISUPDATE_AFTER_SHARE");
                if (!isUpDate) {
                    for (String deviceKey : devices.keySet()) {
                        Map<String, Object> device = (Map<String, Object>) devices.get(deviceKey);
                        // A device without alarm settings gets an empty list stored under the key.
                        ArrayList<Map<String, Object>> alarms = (ArrayList<Map<String, Object>>) device.get("alarm_clock_setting");
                        if (alarms == null) {
                            alarms = new ArrayList<Map<String, Object>>();
                        }
                        for (Map<String, Object> alarm : alarms) {
                            int alarmMode = 0;
                            try {
                                String alarmModeStr = alarm.get("alarm_clock_mode").toString();
                                alarmMode = Integer.valueOf(alarmModeStr);
                            } catch (Exception e) {
                                // Reached when the mode is a Double such as 2.0, whose text "2.0"
                                // Integer.valueOf rejects. DecimalFormat("0") formats it as "2".
                                alarmMode = Integer.parseInt(new java.text.DecimalFormat("0").format(alarm.get("alarm_clock_mode")));
                            }
                            int saveAlarmMode = alarmMode - 1;
                            if (saveAlarmMode < 0) {
                                saveAlarmMode = 0;
                            } else if (saveAlarmMode > 3) {
                                saveAlarmMode = 3;
                            }
                            alarm.put("alarm_clock_mode", saveAlarmMode + "");
                        }
                        device.put("alarm_clock_setting", alarms);
                        DeviceStore.saveDevice(db, device);
                    }
                    db.putBoolean("DEVICE_ISUPDATE_AFTER_SHARE", true);
                }

            }
        }

    }

    /**
     * Takes the language from the resources' configuration but the country from the default
     * locale, so the two can come from different sources, e.g. {"en", "US"}.
     */
    public String[] getCurrentLanguage() {
        Locale locale  = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = Locale.getDefault().getCountry();
        return new String[] { language, country };
    }


}
