package ru.ixvomex.workspace.beta;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.workspace.beta";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "example";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "1.0.6";
    public static final boolean DEBUG = false;
}
