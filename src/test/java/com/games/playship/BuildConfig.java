package com.games.playship;

/** The build's generated BuildConfig, as a debug build of the app has it. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
