package jp.Fenrano.brs.trial;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
