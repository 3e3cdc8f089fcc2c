package im.amomo.leveldb;

/**
 * Holds attribute resource ids for this package; it declares none.
 */
final class attr {
}
