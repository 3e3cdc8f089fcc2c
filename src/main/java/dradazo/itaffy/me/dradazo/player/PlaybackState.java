package dradazo.itaffy.me.dradazo.player;

/**
 * Playback mode shared by the playback screens. While it is 3, HDRecordPlayActivity ignores
 * progress reports.
 */
public class PlaybackState {
    public static int mode = 0;
}
