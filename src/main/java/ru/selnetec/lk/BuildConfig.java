package ru.selnetec.lk;

/**
 * Build constants (the Android Gradle plugin would generate this class).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.selnetec.lk";
    public static final int VERSION_CODE = 149;
    public static final String VERSION_NAME = "3.2.2";
}
