package de.meldarix.smartbox.observer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.meldarix.smartbox.observer";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 45700;
    public static final String VERSION_NAME = "4.5.7";
}
