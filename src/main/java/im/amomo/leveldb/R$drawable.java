package im.amomo.leveldb;

final class drawable {
    /**
     * Launcher icon resource id; code should use this constant, not the literal.
     */
    public static int ic_launcher = 2130837504;
}
