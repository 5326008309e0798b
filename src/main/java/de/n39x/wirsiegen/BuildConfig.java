package de.n39x.wirsiegen;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
