package com.bridadex.tx;

public final class BuildConfig {
    public static final String CHANNEL = "gw";

    public static final String HOME_URL = "https://app.example/MOS/Yd/app/index.html";

    public static final int VERSION_CODE = 206;
    public static final String VERSION_NAME = "2.0.6";
    public static final String APPLICATION_ID = "com.bridadex.tx";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
