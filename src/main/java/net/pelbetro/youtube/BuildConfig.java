package net.pelbetro.youtube;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
