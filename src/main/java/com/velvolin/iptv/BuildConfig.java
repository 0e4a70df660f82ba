package com.velvolin.iptv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.crystal.iptv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "crystal";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2";
    public static final String API_BASE = "https://portal.example/";
    public static final String USER_AGENT = "Crystal-IPTV";
}
