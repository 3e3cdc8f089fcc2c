package hsl.p2pipcam.activity;

/**
 * Stand-in (old camera SDK): parameter replies (JSON by type; set result 0 = ok) and the record
 * file list, one call per file with the total count.
 */
public interface SettingsListener {
    void callBack_getParam(long userid, long type, String param);

    void callBack_setParam(long userid, long type, int result);

    void recordFileList(long userid, int count, String fileName, String date, int size);
}
