/*
 * Build settings: the version check, and the external camera apps (their open actions and where
 * to get them).
 */
package config;

public class AppConfig {
    public static final boolean ENABLE_VERSION_CHECK = true;
    // Path of the version service, below its host.
    public static final String VERSION_PATH = "api/version";
    public static final String ACTION_TST = "tst.ipcam.action.OPEN_IPC";
    public static final String ACTION_HSL = "hsl.ipcam.action.OPEN_IPC";
    public static final String DOWNLOAD_TST = "market://details?id=tst.ipcam";
    public static final String DOWNLOAD_HSL = "market://details?id=hsl.ipcam";
}
