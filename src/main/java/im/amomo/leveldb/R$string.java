package im.amomo.leveldb;

final class string {
    /**
     * Resource id of the application name string.
     */
    public static int app_name = 2130903040;
}
