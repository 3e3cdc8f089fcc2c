/*
 * Small helpers: the current device's phone, country code and password, sizes, map reads, array
 * lookups, and the phone's Wi-Fi, dialler, browser and installed apps.
 */
package dradazo.itaffy.me.dradazo.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class AppUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // Copies the library soLibName from the app's assets to destPath.
    public static void copyLib(Context context, String soLibName, String destPath) {
        try {
            InputStream in = context.getAssets().open(soLibName);
            OutputStream out = new FileOutputStream(destPath);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Log.e("AppUtils", "copyLib " + soLibName, e);
        }
    }

    // The first installed package whose name contains the supplier name, or null.
    public static String findPackageName(Context context, String supplier) {
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.packageName.contains(supplier)) {
                return info.packageName;
            }
        }
        return null;
    }

    private static String deviceValue(Context context, String key) {
        return (String) DeviceStore.loadDevice(new DatabaseHelper(context)).get(key);
    }

    // The current device's password: 4 characters for a user, 6 for the admin.
    public static String getUserPassword(Context context) {
        return deviceValue(context, "pwd");
    }

    public static String getUserPhone(Context context) {
        return deviceValue(context, "phone");
    }

    public static String getCountryCode(Context context) {
        return deviceValue(context, "country_code");
    }

    public static void dial(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // A number stored in a JSON map (Gson reads numbers as Double), or def when absent.
    public static double getDouble(Map<String, Object> map, String key, double def) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public static String getString(Map<String, Object> map, String key, String def) {
        Object value = map.get(key);
        return value == null ? def : value.toString();
    }

    public static boolean toBoolean(int value) {
        return value != 0;
    }

    public static int toInt(boolean value) {
        return value ? 1 : 0;
    }

    // -1 when absent.
    public static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    // The SSID of the current Wi-Fi network as Android reports it (in quotes), or null.
    public static String getWifiSsid(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getSSID();
    }

    // An image file as a Drawable, or null.
    public static Drawable loadDrawable(String path) {
        return Drawable.createFromPath(path);
    }

    // Opens the page in the browser, through a chooser titled with the page's title.
    public static void openWebPage(Context context, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(Intent.createChooser(intent, title));
    }
}
