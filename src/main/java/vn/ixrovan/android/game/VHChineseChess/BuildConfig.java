package vn.ixrovan.android.game.VHChineseChess;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
