package de.briremex.bmi_weight_control;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.briremex.bmi_weight_control";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "play";
    public static final int VERSION_CODE = 35;
    public static final String VERSION_NAME = "1.3.2";
}
