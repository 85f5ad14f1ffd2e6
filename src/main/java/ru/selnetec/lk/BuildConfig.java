package ru.selnetec.lk;

/**
 * Build constants (the Android Gradle plugin would generate this class). A partner build adds
 * TRACKER_ID, which MtsApplication looks up by reflection.
 */
public final class BuildConfig {
}
