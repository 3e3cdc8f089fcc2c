/*
 * Loads a per-app language configuration and a Snappy-compressed translation bundle, caches both
 * in DatabaseHelper, and builds string maps for the default language, the device-matched language
 * and the user's saved choice. loadLanguages gets the configuration from the network or a
 * timestamped local copy, and selectLanguage derives matchedLang from the device locale.
 * loadFromCache then reuses or downloads the bundle at the configuration's CDNPath and passes
 * downloaded bytes to handleResponseBytes, and applyLanguageData fills the maps. State is shared
 * through a lazily created singleton and static fields, and HTTP callbacks and the background
 * thread return to the UI thread through the context cast to Activity. A load ends by showing a
 * language picker, showing an error dialog or posting EVENT_FINISHED on the EventBus, and
 * loadLocalFallback rebuilds the maps from stored data or bundled assets.
 */
package app.language;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.iq80.snappy.Snappy;

public class LanguageManager {
    /**
     * getRequestUrl appends appKey to this base as one more path segment.
     */
    public static String languagesUrl = "http://local.langserver.example/api/languages";
    public static String langKeyPref = "CURRENTLANGSKEY";
    /**
     * cacheForever and noCache are sentinels for isCacheValid's timeInterval; any other value is a
     * maximum age in milliseconds, compared against System.currentTimeMillis differences.
     */
    public static int cacheForever = -1;
    public static int noCache = 0;
    /**
     * When set, loadLanguages, loadFromCache and the dialog helpers return at once.
     */
    public static boolean disabled = false;
    public static String EVENT_FINISHED = "EVENT_FINISHED";

    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private volatile static LanguageManager instance = null;
    public Context context;

    /**
     * Set just before the configuration request and cleared on failure or once the bundle is read,
     * so a second loadLanguages call in that window is dropped rather than queued.
     */
    public boolean loading;
    public ProgressDialog progressDialog;
    public String appKey;
    public String appSecret;
    public String cdnPath;
    public com.loopj.android.http.AsyncHttpClient httpClient;
    /**
     * Parsed configuration JSON: "Data" maps display labels to entries holding "IOS_Key" and
     * "Language", and "CDNPath" gives the bundle URL.
     */
    public static Map<String, Object> configData;
    /**
     * Parsed bundle JSON: "Status" and a "Data" list with one item per language.
     */
    public static Map<String, Object> langData;
    public static boolean showDialog;
    public static boolean showLoading;
    public static boolean useDefaultLang;

    /**
     * Map for the saved language, or for the system-matched language when useDefaultLang is set.
     */
    public static Map<String, String> currentLangMap;
    public static Map<String, String> langMap;
    public static Map<String, String> defaultLangMap;
    public static String savedLangKey;

    /**
     * Language name chosen by selectLanguage from the device locale, "default" when nothing
     * matches.
     */
    public static String matchedLang;

    private void ensureHttpClient() {
        if (httpClient == null) {
            httpClient = new com.loopj.android.http.AsyncHttpClient();
        }
    }

    /**
     * For example, appKey "abc" yields languagesUrl + "/abc".
     */
    public String getRequestUrl() {
        return String.format("%s/%s", languagesUrl, this.appKey);
    }

    // Checking a non-permanent entry also refreshes its timestamp.
    public boolean isCacheValid(String requestUrl, int timeInterval) {
        // noCache returns false without touching the store; an interval rewrites the stamp on
        // every check, so checks spaced closer than the interval keep the entry valid
        // indefinitely.
        boolean result = false;

        if (timeInterval != noCache) {
            String cacheKey = String.format("%s%s", "CACHE://", requestUrl);
            long last = DatabaseHelper.getLong(cacheKey);

            // With cacheForever, an entry is valid once touchCache has stamped it (after its data
            // was saved); checking it writes no timestamp.
            if (timeInterval == cacheForever && last > 0) {
                result = true;
            } else if (timeInterval != cacheForever) {
                long now = System.currentTimeMillis();
                DatabaseHelper.putLong(cacheKey, now);

                // Example: last stamp 1000, now 1500, interval 600 gives 500 <= 600, so the entry
                // is valid.
                if ((now - last) <= timeInterval) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Called after data is saved, so that a later cacheForever check finds a stamp.
     */
    public void touchCache(String requestUrl) {
        String cacheKey = String.format("%s%s", "CACHE://", requestUrl);
        long now = System.currentTimeMillis();
        DatabaseHelper.putLong(cacheKey, now);
    }

    public void loadInBackground(final boolean showDialog) {
        // loadFromCache runs on a new thread; its UI work goes through runOnUiThread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                loadFromCache(showDialog);
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    public void loadLanguages(final boolean showLoading, final boolean showDialog) {
        if (disabled) {
            return;
        }

        if (loading) {
            return;
        }

        // These assign the static flags, so later calls, including the error dialog's retry, see
        // the latest values.
        this.showDialog = showDialog;
        this.showLoading = showLoading;

        if (showLoading) {
            showLoadingDialog();
        }

        final String fullPath = getRequestUrl();

        // Check local cache.
        if (isCacheValid(fullPath, AppConstants.cacheInterval) && !this.showDialog) {
            // The cached configuration is used only when no picker is requested. If reading or
            // parsing throws a RuntimeException, the code falls through to the network request,
            // and loading is never set on this path.
            try {
                String configStr = DatabaseHelper.getString(fullPath);
                Gson gson = new Gson();
                Map<String, Object> configMap = gson.fromJson(configStr, Map.class);
                configData = configMap;
                selectLanguage();
                cdnPath = (String) configData.get("CDNPath");
                this.loadInBackground(showDialog);
                return;
            } catch (RuntimeException e) {

            }
        }

        // loading is raised only once a request is about to be made.
        loading = true;
        ensureHttpClient();

        // The configuration arrives as plain JSON text, hence the String-based success callback.
        this.httpClient.get(getRequestUrl(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseText) {
                Gson gson = new Gson();
                Map<String, Object> configMap = gson.fromJson(responseText, Map.class);
                Log.d("response:", responseText);

                // The configuration is saved under the bare URL and then stamped, so a later call
                // within cacheInterval can reuse it without a request.
                DatabaseHelper.put(fullPath, configMap);
                touchCache(fullPath);

                configData = configMap;
                selectLanguage();
                cdnPath = (String) configData.get("CDNPath");
                // The handler goes straight on to the bundle with the same showDialog flag.
                loadFromCache(showDialog);
            }

            @Override
            public void onFailure(Throwable error, String responseText) {
                loading = false;

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading dialog is hidden and the error dialog shows either way; the
                        // event is posted at once only when a picker was requested.
                        hideLoadingDialog();

                        if (showDialog) {
                            postFinishedEvent();
                        }

                        showErrorDialog(LanguageUtil.translate("Loading language files failed. Please make sure you can visit Internet through WiFi or data network."));
                    }
                });
            }
        });
    }

    public void loadFromCache(boolean showDialog) {
        if (disabled) {
            return;
        }

        // cdnPath is set from the configuration just before each call. Because the check uses
        // cacheForever, a bundle URL that has been stamped once is not downloaded again, and only
        // a new CDNPath leads to a new download.
        String cdnResultPath = cdnPath;

        // Check local cache.
        if (isCacheValid(cdnResultPath, cacheForever)) {
            loading = false;

            // Every bundle is stored under this one fixed key, so it holds whichever bundle was
            // parsed last, whatever its URL.
            String jsonStr = DatabaseHelper.getString("responseResultMap");
            Gson gson = new Gson();
            langData = gson.fromJson(jsonStr, Map.class);
            applyLanguageData();
            touchCache(cdnResultPath);

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both branches hide the spinner; with a picker it is shown first, so the two
                    // dialogs never leave a gap on screen.
                    if (showDialog) {
                        showLanguagePicker();
                        hideLoadingDialog();
                    } else {
                        hideLoadingDialog();
                        postFinishedEvent();
                    }
                }
            });
        } else {
            ensureHttpClient();

            this.httpClient.get(cdnResultPath, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    handleResponseBytes(cdnResultPath, responseBody, showDialog);
                }

                @Override
                public void onFailure(Throwable error, String responseText) {
                    loading = false;

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();

                            showErrorDialog(LanguageUtil.translate("Loading language files failed. Please make sure you can visit Internet through WiFi or data network."));

                            if (showDialog) {
                                postFinishedEvent();
                            }
                        }
                    });
                }
            });
        }
    }

    // The language file is Snappy-compressed JSON.
    public void handleResponseBytes(final String fullPath, byte[] responseBody, boolean showDialog) {
        try {
            loading = false;
            // The whole response array is decompressed, and the result is decoded as UTF-8 before
            // JSON parsing.
            byte[] cbs = Snappy.uncompress(responseBody, 0, responseBody.length);
            String result = new String(cbs, "UTF-8");

            Gson gson = new Gson();
            langData = gson.fromJson(result, Map.class);
            // Gson puts JSON numbers into an untyped Map as Double, so a Status of 1 arrives as
            // 1.0 and equals 1 after unboxing.
            final Double status = (Double) langData.get("Status");

            // The parsed bundle is stored before Status is checked, so a bundle whose status is
            // not 1 still replaces the stored copy.
            DatabaseHelper.put("responseResultMap", langData);

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == 1) {
                        applyLanguageData();

                        // loadLocalFallback passes the literal "", so a bundle read from the
                        // assets gets no cache stamp.
                        if (fullPath != "") {
                            touchCache(fullPath);
                        }

                        if (showDialog) {
                            hideLoadingDialog();
                            showLanguagePicker();
                        } else {
                            hideLoadingDialog();
                            postFinishedEvent();
                        }
                    } else {
                        hideLoadingDialog();

                        showErrorDialog(LanguageUtil.translate("Loading language files failed. Please make sure you can visit Internet through WiFi or data network."));

                        if (showDialog) {
                            postFinishedEvent();
                        }
                    }
                }
            });

        } catch (IOException | RuntimeException e) {
            // A payload that does not decompress or parse fails like a failed download.
            e.printStackTrace();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The user then chooses between finishing and retrying in the error dialog.
                    hideLoadingDialog();

                    showErrorDialog(LanguageUtil.translate("Loading language files failed. Please make sure you can visit Internet through WiFi or data network."));

                    if (showDialog) {
                        postFinishedEvent();
                    }
                }
            });
        }
    }

    public void applyLanguageData() {
        // Each item has a "Language" name and a "Data" list of Key/Value pairs and is also stored
        // raw under its name. The three name checks are independent, so one item can fill more
        // than one map.
        ArrayList<Map<String, Object>> langItems = (ArrayList<Map<String, Object>>) langData.get("Data");

        for (int i = 0; i < langItems.size(); i++) {
            Map<String, Object> langItem = langItems.get(i);
            String key = (String)langItem.get("Language");
            DatabaseHelper.put(key, langItem);

            ArrayList<Map<String, String>> langsArray = (ArrayList<Map<String, String>>)langItem.get("Data");

            if ("default".equals(key)) {
                defaultLangMap = parseLangMap(langsArray);
            }

            if (key.equals(matchedLang)) {
                langMap = parseLangMap(langsArray);
            }

            if (key.equals(savedLangKey)) {
                currentLangMap = parseLangMap(langsArray);
            }
        }

        // Example: savedLangKey "default" and matchedLang "French" make currentLangMap the French
        // map. If no item matched, langMap keeps whatever value it had before.
        if (useDefaultLang) {
            currentLangMap = langMap;
        }
    }

    public Map<String, String> parseLangMap(ArrayList<Map<String, String>> items) {
        // A LinkedHashMap keeps the bundle's order; for a repeated Key the later value wins.
        Map<String, String> langMap = Maps.newLinkedHashMap();

        for (int j=0; j<items.size(); j++) {
            Map<String, String> item = items.get(j);
            String key = item.get("Key");
            String val = item.get("Value");

            // Example: {Key: "Go on", Value: "Empty"} maps "Go on" to itself, so untranslated
            // strings show their key.
            if (val.equals("Empty") || val.equals("")) {
                val = key;
            }

            langMap.put(key, val);
        }

        return langMap;
    }

    public static LanguageManager getInstance(Context context, String key, String secret) {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                if (instance == null) {
                    instance = new LanguageManager();
                }
            }
        }

        // A null context leaves the previous one in place, while key and secret are overwritten on
        // every call; the system language result is not used here.
        if (context != null) {
            instance.context = context;
        }

        instance.appKey = key;
        instance.appSecret = secret;
        getSystemLanguage();
        return instance;
    }

    public static String getSystemLanguage() {
        // Returns the default locale's language code in lower case, such as "en" for English (US).
        Locale locale = Locale.getDefault();
        String local = locale.getLanguage();
        return local.toLowerCase();
    }

    public static String selectLanguage() {
        Map<String, Object> dataMap = (Map<String, Object>)configData.get("Data");
        Iterator it = dataMap.entrySet().iterator();

        // The saved key is re-read on every call; null, empty or "default" is normalised to
        // "default" and turns on useDefaultLang.
        savedLangKey = DatabaseHelper.getString(langKeyPref);

        if (savedLangKey == null || savedLangKey.equals("") || savedLangKey.equals("default")) {
            useDefaultLang = true;
            savedLangKey = "default";
        } else {
            useDefaultLang = false;
        }

        // The first entry, in the map's iteration order, whose IOS_Key equals the system language
        // ignoring the key's case wins. Example: system "fr" and IOS_Key "FR" with Language
        // "French" give "French". Entries that throw, such as one without IOS_Key, are skipped.
        matchedLang = "default";
        String systemLan = getSystemLanguage();

        while (it.hasNext()) {
            try {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
                Map<String, Object> val = (Map<String, Object>) entry.getValue();
                String aKey = (String) val.get("IOS_Key");

                if (aKey.toLowerCase().equals(systemLan)) {
                    matchedLang = (String) val.get("Language");
                    return matchedLang;
                }
            } catch (RuntimeException e) {

            }
        }

        return matchedLang;
    }

    private void showLoadingDialog() {
        if (disabled) {
            return;
        }

        // Any earlier spinner is dismissed first, so only one is held; hideLoadingDialog only
        // hides it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("LOADING");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideLoadingDialog() {
        if (disabled) {
            return;
        }

        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    private void showLanguagePicker() {
        if (disabled) {
            return;
        }

        // labels holds the configuration's display keys, with "Default" shown as "Auto detect",
        // and languages holds the matching "Language" values at the same index, so the tapped
        // position picks the language.
        Map<String, Object> dataMap = (Map<String, Object>)configData.get("Data");
        Iterator it = dataMap.entrySet().iterator();

        String[] labels = new String[dataMap.size()];
        final String[] languages = new String[dataMap.size()];
        int i = 0;

        while (it.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
            String key = entry.getKey();
            Map<String, Object> val = (Map<String, Object>) entry.getValue();

            if (key.equals("Default")) {
                key = "Auto detect";
            }

            labels[i] = key;
            String langName = (String) val.get("Language");
            languages[i] = langName;

            i++;
        }

        String title = LanguageUtil.translate("Select Language");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(labels,new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String key = languages[which];

                if (key.equals("default")) {
                    useDefaultLang = true;
                } else {
                    useDefaultLang = false;
                }

                // The choice is saved before selectLanguage reads it back, and applyLanguageData
                // then rebuilds the maps from the bundle already in memory, with no download.
                DatabaseHelper.put(langKeyPref, key);

                selectLanguage();
                applyLanguageData();

                postFinishedEvent();
            }
        });

        // Swallow the search and back keys so the picker cannot be dismissed.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_BACK))
                    return true;
                else
                    return false;
            }
        });

        builder.show();
    }

    public void showErrorDialog(String message) {
        // "Go on" finishes the flow as it stands; "Load again" restarts with a spinner and the
        // last static showDialog value.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(LanguageUtil.translate("Go on"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postFinishedEvent();
                    }
                })
                .setNegativeButton(LanguageUtil.translate("Load again"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadLanguages(true, showDialog);
                    }
                })
                .show();
    }

    public void postFinishedEvent() {
        // Subscribers get an EventMessage carrying EVENT_FINISHED and an empty payload.
        EventMessage event = new EventMessage(EVENT_FINISHED, "");
        de.greenrobot.event.EventBus.getDefault().post(event);
    }

    public void loadLocalFallback() {
        // The stored configuration and bundle are tried first; if both parse and the bundle is
        // non-empty, the maps are built and the flow ends without the assets. Any
        // RuntimeException, such as nothing stored yet, falls through to the assets.
        final String fullPath = getRequestUrl();

        try {
            String configStr = DatabaseHelper.getString(fullPath);
            Gson gson = new Gson();
            Map<String, Object> configMap = gson.fromJson(configStr, Map.class);
            configData = configMap;

            String jsonStr = DatabaseHelper.getString("responseResultMap");
            Gson gson2 = new Gson();
            langData = gson2.fromJson(jsonStr, Map.class);

            if (langData.size() > 0) {
                selectLanguage();
                applyLanguageData();
                postFinishedEvent();
                return;
            }
        } catch (RuntimeException e) {

        }

        // The compressed bundle and its JSON configuration ship as app assets.
        String fileName = "local.langs";
        String langCategoryName = "local.json";

        try {
            InputStream in =this.context.getResources().getAssets().open(langCategoryName);
            // The configuration asset is read into memory and parsed like the network
            // configuration, which sets matchedLang and cdnPath.
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();

            String response = new String(buffer, "UTF-8");
            Gson gson = new Gson();
            Map<String, Object> configMap = gson.fromJson(response, Map.class);
            Log.d("response:", response);

            configData = configMap;
            selectLanguage();
            cdnPath = (String) configData.get("CDNPath");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            InputStream in =this.context.getResources().getAssets().open(fileName);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();

            // "default" is saved as the language choice; handleResponseBytes gets an empty path
            // and showDialog false, so a valid bundle ends in the finished event rather than a
            // picker.
            DatabaseHelper.put(langKeyPref, "default");

            handleResponseBytes("", buffer, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
