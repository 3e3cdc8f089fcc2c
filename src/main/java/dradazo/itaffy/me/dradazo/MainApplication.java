/*
 * Holds process-wide state and services. On start it sets up the crash handler, the SMS sender,
 * the stored log list, one app-wide SMS receiver, a native library, the HTTP client and the IPC
 * SDK, and registers itself on EventBus. Commands queue as CommandBuilder objects: sendBuilder
 * sends the head of the queue. The KEY_SMS_SENDED event then removes that head, logs the result,
 * posts status and progress events and, after a delay, frees sendStatus and sends the next
 * command. The same handler offers the IPC list for incoming alarm messages and runs the version
 * check once language loading finishes. Other classes reach the instance through share().
 */
package dradazo.itaffy.me.dradazo;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.gui.accessory.ListIPCActivity;
import dradazo.itaffy.me.dradazo.util.ApiClient;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.CrashHandler;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;
import dradazo.itaffy.me.dradazo.util.SMSDynamicReceiver;
import dradazo.itaffy.me.dradazo.util.SmsSender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.velrevia.sdk.VelreViaSDK;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;

import app.language.LanguageManager;
import config.AppConfig;
import com.crypto.AccessoryKeyCrypto;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class MainApplication extends Application implements Html.ImageGetter {
    public static String dpi;
    /**
     * Set in onCreate; until then share() returns null.
     */
    private static MainApplication instance;
    /**
     * One static client shared by every request this class makes, including the version check.
     */
    public static AsyncHttpClient httpClient = new AsyncHttpClient();
    public SmsSender smsObject;
    public Context currentContext;
    /**
     * Items are maps with phone, command and status keys, added by sendSMSByQueue.
     */
    public ArrayList<Object> smsQueue;
    /**
     * The head of this list is the command being sent. It stays in the list until its
     * KEY_SMS_SENDED event removes it.
     */
    public ArrayList<CommandBuilder> builders;
    public ArrayList<Map<String, Object>> logs;
    /**
     * 0 means idle and 1 means a command is in flight. sendBuilder sends only at 0, and the
     * delayed step in onEvent puts it back to 0.
     */
    public int sendStatus;
    /**
     * Denominator for the progress fraction, reset to the queue length on every enqueue.
     */
    public int totalSmsQueueSize;
    /**
     * The command whose result KEY_SMS_SENDED reports; its status is set from the event's error.
     */
    public CommandBuilder currentBuilder;


    /**
     * Time the last send was scheduled, used to space sends 12 seconds apart.
     */
    public static long lastSendTime;
    // The version server's address (a setting: the start and the tests point it at the stand-in).
    public static String versionServerUrl = "http://m.vendor.example/";

    public static MainApplication share() {
        return instance;
    }


    /**
     * Activities registered through addActivity, finished together by exitIPCActivitys and
     * exitApp.
     */
    private List<Activity> activityList = new ArrayList<Activity>();


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MainApplication", "app was inited.");

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        instance = this;

        smsQueue = Lists.newArrayList();
        smsObject = new SmsSender(this);
        sendStatus = 0;
        // The created helper is not kept; the code below uses only static DatabaseHelper methods.
        new DatabaseHelper(this);
        if (logs == null) {
            String logsJSON = DatabaseHelper.getString("KEY_LOGS");
            Gson gson = new Gson();
            // A missing or null stored value parses to null and is replaced by an empty list.
            // Entries come back as maps whose numbers, such as LOGS_TIME, are Doubles.
            logs = (ArrayList<Map<String, Object>>) gson.fromJson(logsJSON, ArrayList.class);
            if (logs == null) {
                logs = Lists.newArrayList();
            }
        }


        EventBus.getDefault().register(this);

        // One SMS receiver for the app, so that an SMS is posted once however many screens are open.
        IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // The highest priority value puts this receiver first among receivers of the SMS
        // broadcast.
        smsFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(new SMSDynamicReceiver(), smsFilter);

        //语音识别
        loadLib("libvoiceRecog.so");

        //初始化http
        initHttp();

        //初始化sdk
        initIPCSDK();


    }

    /**
     * 初始化http
     */
    private void initHttp() {
        ApiClient.init();
    }

    /**
     * 初始化ipcsdk
     */
    public void initIPCSDK() {
        // Both callbacks are empty, so the result of SDK initialization is not acted on here.
        VelreViaSDK.init(new VelreViaSDK.VelreViaInitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFali(int p2pHandle, int p2pXqHandle) {
            }
        }); //sdk初始化
    }

    public static void unInitIPCSDK() {
        VelreViaSDK.uninit();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Sends at once only when sendStatus is 0, and leaves sendStatus unchanged. This path bypasses
     * the 12-second spacing in sendBuilder.
     */
    public void sendSMSByQueue(String phonenos, String msgstr) {
        if (smsQueue == null) {
            smsQueue = Lists.newArrayList();

        }
        Map<String, String> msgItem = Maps.newHashMap();
        msgItem.put("KEY_PHONE", phonenos);
        msgItem.put("KEY_CMD", msgstr);
        msgItem.put("KEY_SMSSTATUS", "KEY_SMSSTATUS_READY");
        smsQueue.add(msgItem);
        totalSmsQueueSize = smsQueue.size();
        if (sendStatus == 0) {
            smsObject.send(this, phonenos, msgstr);
        }
    }

    /**
     * Each enqueue resets the progress denominator to the current queue length. After adding three
     * commands the total is 3, and once one is sent progress reads (3 - 2) / 3 ≈ 0.33.
     */
    public void addSMSByQueue(CommandBuilder builder) {
        if (builders == null) {
            builders = Lists.newArrayList();

        }

        builders.add(builder);

        totalSmsQueueSize = builders.size();
        sendBuilder();


    }

    /**
     * Does nothing while a command is in flight. With an empty queue it posts progress 1.
     * Otherwise it marks the head as current without removing it, sets sendStatus to 1, posts
     * KEY_SMSSTATUS_SENDING and schedules the send.
     */
    private void sendBuilder() {

        if (sendStatus == 0) {

            if (builders.size() <= 0) {
                sendStatus = 0;
                EventMessage event = new EventMessage("KEY_SMSSTATUS_PROGRESS", 1f);
                EventBus.getDefault().post(event);

            } else {
                CommandBuilder builder = builders.get(0);
                currentBuilder = builder;
                final String phonenos = builder.phoneNumbers;
                final String msgstr = builder.message;
                if (sendStatus == 0) {
                    sendStatus = 1;
                    EventMessage event = new EventMessage("KEY_SMSSTATUS_SENDING", builder);
                    EventBus.getDefault().post(event);



                    final MainApplication application = this;
                    // keep at least 12 seconds between two sent messages
                    long minInterval = 12000;
                    // The delay is 12000 ms minus the time since the last scheduled send, floored
                    // at 0. If that send was 5 s ago, the delay is 7000 ms; if it was 20 s ago,
                    // -8000 becomes 0.
                    long delay = System.currentTimeMillis() - lastSendTime;
                    lastSendTime = System.currentTimeMillis();
                    delay = minInterval - delay;
                    delay = (delay < 0) ? 0 : delay;

                    // For the number 88888888 no SMS goes out. A KEY_SMS_SENDED event is posted
                    // after 1 s, which drives the same completion path as a real send. After 4 s a
                    // code event follows.
                    if (!phonenos.equals("88888888")) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                smsObject.send(application, phonenos, msgstr);
                            }
                        }, delay);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {

                                EventMessage event = new EventMessage("KEY_SMS_SENDED", "");
                                EventBus.getDefault().post(event);

                            }
                        }, 1000);

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The code is "8" plus the command without its first character, so
                                // a command "X123" gives "8123". An empty command would make
                                // substring throw.
                                String code = currentBuilder.command.substring(1);

                                EventMessage event = new EventMessage("EVENT_SMS_REVICE_CODE", "8" + code);
                                EventBus.getDefault().post(event);

                            }
                        }, 4000);
                    }

                }

            }


        }

    }

    /**
     * Dispatches by event name. Only three names are handled: the send result, an incoming IPC
     * alarm message and the language-loading finish.
     */
    public void onEvent(EventMessage _event) {


        if (_event.name.equals("KEY_SMS_SENDED")) {

            // Removes the head that sendBuilder sent; currentBuilder still refers to it for the
            // status, the log and the events below.
            if (builders.size() > 0) {
                builders.remove(0);

            }
            String eventName = "KEY_SMSSTATUS_SENDED";
            if (_event.error != null) {
                currentBuilder.status = CommandBuilder.STATUS_ERROR;
                eventName = "KEY_SMSSTATUS_SENDEDERROR";
            } else {
                currentBuilder.status = CommandBuilder.STATUS_SENT;
            }

            // save log
            if (logs == null) {
                logs = Lists.newArrayList();
            }
            Map<String, Object> logItem = Maps.newHashMap();
            logItem.put("LOGS_STATUS", currentBuilder.status);
            logItem.put("LOGS_DESCRIPTION", currentBuilder.description);
            logItem.put("LOGS_TIME", System.currentTimeMillis());
            logs.add(logItem);

            // The whole list is written under KEY_LOGS after every result, and onCreate reads it
            // back on the next start.
            DatabaseHelper.put("KEY_LOGS", logs);

            EventMessage event = new EventMessage(eventName, currentBuilder);
            EventBus.getDefault().post(event);

            // The fraction of queued commands already sent: with a total of 4 and 1 left, p =
            // 0.75. It is forced to 1 once the queue is empty.
            float p = (float) (totalSmsQueueSize - builders.size()) / (float) totalSmsQueueSize;
            if (builders.size() <= 0) {
                p = 1f;

            }
            EventMessage eventProgress = new EventMessage("KEY_SMSSTATUS_PROGRESS", p);
            EventBus.getDefault().post(eventProgress);
            // sendStatus stays 1 until SMS_RESULT_DELAY passes, so commands added meanwhile only
            // queue; the delayed run then frees it and sends the next head.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    sendStatus = 0;
                    sendBuilder();

                }

            }, AppConstants.SMS_RESULT_DELAY);

        } else if (_event.name.equals("EVENT_SMS_REVICEIPC")) {
            // An application context has no activity window, so the window type is set to system
            // alert before show() for the dialog to appear.
            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), AlertDialog.THEME_HOLO_LIGHT);
            builder.setMessage(LanguageUtil.translate("Receive Alarm Message,Open IPC?"));
            builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes opens the IPC list only when the message text contains "a=openipc";
                    // otherwise the dialog just closes.
                    if (((String) _event.object).contains("a=openipc")) {
                        openIPCList();
                    }
                }
            });
            builder.setNegativeButton(LanguageUtil.translate("No"), null);

            final AlertDialog dialog = builder.create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();

            // Dialog views exist only after show(), which is why the message view is looked up
            // here.
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);


        } else if (_event.name.equals(LanguageManager.EVENT_FINISHED)) {
            // Runs only when the config enables it. A Status of -1 ends the process; otherwise a
            // newer server version triggers the update prompt.
            if (AppConfig.ENABLE_VERSION_CHECK) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = versionServerUrl + AppConfig.VERSION_PATH;

                        httpClient.get(url, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                                try {
                                    String s = new String(response, org.apache.http.protocol.HTTP.UTF_8);
                                    Gson gson = new Gson();
                                    // Kept in a field so the update dialog's Yes button can read
                                    // Url later.
                                    versionMap = gson.fromJson(s, Map.class);
                                    // Gson gives numbers as Double, hence the cast and truncation.
                                    // A missing Status makes the unboxing throw, and the outer
                                    // catch prints it.
                                    double tempStatus = (Double) versionMap.get("Status");
                                    int appStatus = (int) tempStatus;
                                    if (appStatus == -1) {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        System.exit(0);
                                    }


                                    try {
                                        TimeUnit.SECONDS.sleep(3);
                                    } catch (Exception e) {
                                    }
                                    String version = AppUtils.getVersionName(getApplicationContext());
                                    if (versionMap.containsKey("Data")) {
                                        String newVersion = (String) versionMap.get("Data");
                                        // With an installed "1.9" and a server "1.10",
                                        // compareVersions returns -1 and the prompt is requested.
                                        if (version != null && compareVersions(version, newVersion) < 0) {
                                            // The dialog is built in updateAlertHandler, which
                                            // belongs to the main thread because the Application
                                            // is constructed there, not on the HTTP callback's
                                            // thread.
                                            updateAlertHandler.sendEmptyMessage(0);
                                        }

                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();


            }

        }
    }

    // Compares dotted versions part by part as numbers, so "1.9" comes before "1.10"; a missing
    // part counts as 0.
    private static int compareVersions(String version, String newVersion) {
        // A part that is not a number, such as "0-beta", throws NumberFormatException; the version
        // check's catch absorbs it. "1.2" and "1.2.0" compare as equal.
        String[] parts = version.split("\\."), newParts = newVersion.split("\\.");
        for (int i = 0; i < Math.max(parts.length, newParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int newPart = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
            if (part != newPart) {
                return part < newPart ? -1 : 1;
            }
        }
        return 0;
    }

    private Handler updateAlertHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(LanguageUtil.translate("Warning"));
            builder.setMessage(LanguageUtil.translate("Found a new version,update?"));
            builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (versionMap != null && versionMap.containsKey("Url")) {
                        Uri uri = Uri.parse((String) versionMap.get("Url"));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }

                }
            });
            builder.setNegativeButton(LanguageUtil.translate("No"), null);
            final AlertDialog dialog = builder.create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();

            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    };
    /**
     * Kept in a field because the install dialog's listener reads it after openIPC returns.
     */
    private String ipcSupplier;


    private Map<String, Object> versionMap;

    private void openIPCList() {
        Intent intent = new Intent(this, ListIPCActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * A missing supplier counts as "tst". Suppliers other than "tst" and "hsl" return without any
     * action. When the supplier's app is installed, the decrypted key and accessory settings are
     * passed to it through the supplier's action. Otherwise the user is offered its download.
     */
    public void openIPC(Map<String, Object> map) {

        ipcSupplier = (String) map.get("accessory_ipc_supplier");
        if (ipcSupplier == null) {
            ipcSupplier = "tst";
        }

        String action = null;

        if (ipcSupplier.equals("tst")) {

            action = AppConfig.ACTION_TST;
        } else if (ipcSupplier.equals("hsl")) {
            action = AppConfig.ACTION_HSL;
        } else {
            return;
        }
        String packageName = AppUtils.findPackageName(this, ipcSupplier);

        if (packageName != null) {
            String key = (String) map.get("accessory_key");
            String decryptedKey = AccessoryKeyCrypto.decrypt(key);

            // A key that does not decrypt leaves the method without launching anything.
            if (decryptedKey != null && action != null) {
                try {
                    HashMap<String, Object> mDataMap = new HashMap<String, Object>();

                    // decrypted key has the form devID[:pwd]
                    String[] keyParts = decryptedKey.split(":");

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // "abc:pw" gives devID "abc" and pwd "pw"; "abc" alone gives an empty pwd; for
                    // "a:b:c" only "a" and "b" are used.
                    bundle.putString("devID", keyParts[0]);
                    if (keyParts.length > 1) {
                        bundle.putString("pwd", keyParts[1]);
                    } else {
                        bundle.putString("pwd", "");
                    }
                    bundle.putString("name", (String) map.get("accessory_name"));
                    // Unboxing throws when accessory_wifi is missing, and the catch below then
                    // prints it without launching.
                    bundle.putBoolean("wifi", (Boolean) map.get("accessory_wifi"));

                    mDataMap.put("key", key);
                    String id = (String) map.get("accessory_id");
                    mDataMap.put("id", id);
                    if ((Boolean) map.get("accessory_wifi")) {
                        mDataMap.put("wifi", 1);
                    } else {
                        mDataMap.put("wifi", 0);
                    }
                    mDataMap.put("ipc", map.get("accessory_ipc_supplier"));
                    try {
                        // Gson numbers arrive as Double, so 2.0 formats as "2" and parses to 2. A
                        // missing or non-numeric value makes format or parse throw, and 1 is used
                        // instead; the same holds for monitor and talk.
                        int accessory_ipc_move = Integer.parseInt(new java.text.DecimalFormat("0").format(map.get("accessory_ipc_move")));
                        bundle.putInt("accessory_ipc_move", accessory_ipc_move);
                        mDataMap.put("move", accessory_ipc_move);
                    } catch (Exception e) {
                        bundle.putInt("accessory_ipc_move", 1);
                        mDataMap.put("move", 1);
                    }

                    try {
                        int accessory_ipc_monitor = Integer.parseInt(new java.text.DecimalFormat("0").format(map.get("accessory_ipc_monitor")));
                        bundle.putInt("accessory_ipc_monitor", accessory_ipc_monitor);
                        mDataMap.put("monitor", accessory_ipc_monitor);
                    } catch (Exception e) {
                        bundle.putInt("accessory_ipc_monitor", 1);
                        mDataMap.put("monitor", 1);
                    }

                    try {
                        int accessory_ipc_talk = Integer.parseInt(new java.text.DecimalFormat("0").format(map.get("accessory_ipc_talk")));
                        bundle.putInt("accessory_ipc_talk", accessory_ipc_talk);
                        mDataMap.put("talk", accessory_ipc_talk);
                    } catch (Exception e) {
                        bundle.putInt("accessory_ipc_talk", 1);
                        mDataMap.put("talk", 1);
                    }

                    // The bundle and mDataMap carry the same values under different key names.
                    bundle.putSerializable("mDataMap", mDataMap);

                    Gson gson = new Gson();


                    // The current and default language maps are sent as JSON so the launched app
                    // can show the same texts.
                    String langStr = gson.toJson(LanguageManager.currentLangMap);
                    bundle.putString("langStr", langStr);
                    String defaultLangStr = gson.toJson(LanguageManager.defaultLangMap);
                    bundle.putString("defaultLangStr", defaultLangStr);

                    bundle.putString("userPwd", AppUtils.getUserPassword(this));
                    bundle.putString("userPhone", AppUtils.getUserPhone(this));

                    intent.putExtras(bundle);
                    intent.setAction(action);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(LanguageUtil.translate("Install IPC App?"));
            builder.setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = null;
                    if (ipcSupplier.equals("tst")) {
                        uri = Uri.parse(AppConfig.DOWNLOAD_TST);
                    } else if (ipcSupplier.equals("hsl")) {
                        uri = Uri.parse(AppConfig.DOWNLOAD_HSL);
                    }
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton(LanguageUtil.translate("No"), null);
            AlertDialog alert = builder.create();
            // Same system-alert window type as the other dialogs, since this context is the
            // Application.
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            alert.show();
            TextView messageText = (TextView) alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    }


    @Override
    public Drawable getDrawable(String source) {
        // Returns no image for any source.
        return null;
    }

    /**
     * Copies the named library into the app's private "jniLibs" directory and loads it from there.
     * System.load needs an absolute path, which is why the full file path is built.
     */
    public void loadLib(String soLibName) {
        File filesDir = getDir("jniLibs", Context.MODE_PRIVATE);
        File distFile = new File(filesDir.getAbsolutePath() + File.separator + soLibName);
        String jniLibPath = distFile.getAbsolutePath();
        AppUtils.copyLib(this, soLibName, jniLibPath);
        System.load(jniLibPath);

    }

    // add activity
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }


    /**
     * Finishes every registered activity but keeps the process running, unlike exitApp.
     */
    public void exitIPCActivitys() {
        for (Activity activity : activityList) {
            activity.finish();
        }
    }

    public void exitApp() {
        for (Activity activity : activityList) {
            activity.finish();
        }

        // Runs after every registered activity has been asked to finish, and ends the process.
        System.exit(0);
    }
}
