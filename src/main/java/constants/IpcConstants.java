/*
 * Names used with the cameras: the alias the app gives a camera and the storage folder of its
 * snapshots and thumbnails.
 */
package constants;

public class IpcConstants {
    public static final String DEVICE_ALIAS = "Smart Alarm";
    public static final String FOLDER_NAME = "SmartAlarm";
}
