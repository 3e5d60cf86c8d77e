package se.alvotia.greece;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
