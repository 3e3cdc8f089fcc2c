package im.amomo.leveldb;

public final class R {
    /**
     * Holds attribute resource ids for this package; it declares none.
     */
    public static final class attr {
    }

    public static final class drawable {
        /**
         * Launcher icon resource id; code should use this constant, not the literal.
         */
        public static int ic_launcher = 2130837504;
    }

    public static final class string {
        /**
         * Resource id of the application name string.
         */
        public static int app_name = 2130903040;
    }
}
