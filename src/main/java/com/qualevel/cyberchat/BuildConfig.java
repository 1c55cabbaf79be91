package com.qualevel.cyberchat;

/**
 * Auto-generated BuildConfig.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.qualevel.cyberchat";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.5.0";

    public static final String API_BASE = "https://chat-server.example";
    public static final String CHAT_URL = API_BASE + "/cyber-protect/chat";
}
